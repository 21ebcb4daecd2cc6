/*
 * Stores trend series per measurement and period for one Quasavo. getTrendingData picks one of
 * three per-measurement wrappers by data type, creating it on first use. It then returns that
 * wrapper's day, week or month list. Callers fill and read these lists directly, since the same
 * list object is returned each time.
 */
package com.quasavo.sentriapp.data;

import com.quasavo.lib.content.TrendingDataItem;
import com.quasavo.lib.content.Type;

import java.util.LinkedList;

public class TrendingDataWrapper {
	private DataWrapper mTempTrendWrapper = null;
	private DataWrapper mHumidityTrendWrapper = null;
	private DataWrapper mCo2TrendWrapper = null;

	public TrendingDataWrapper() {

	}

	public LinkedList<TrendingDataItem> getTrendingData(int dataType, String type) {
		DataWrapper data = null;
		// data types: 102 temperature, 103 humidity, 105 co2
		switch (dataType) {
			case Type.Data.Trending.TEMPERATURE:
				if (mTempTrendWrapper == null) {
					mTempTrendWrapper = new DataWrapper();
				}
				data = mTempTrendWrapper;
				break;
			case Type.Data.Trending.HUMIDITY:
				if (mHumidityTrendWrapper == null) {
					mHumidityTrendWrapper = new DataWrapper();
				}
				data = mHumidityTrendWrapper;
				break;
			case Type.Data.Trending.CO2:
				if (mCo2TrendWrapper == null) {
					mCo2TrendWrapper = new DataWrapper();
				}
				data = mCo2TrendWrapper;
				break;
			default:
				break;
		}

		// An unknown data type returns null without creating any wrapper. A known type with an
		// unknown or differently cased period string also returns null, but its wrapper has
		// already been created. For example, (HUMIDITY, "week") returns the humidity week list,
		// while (HUMIDITY, "Week") returns null.
		if(null == data) {
			return null;
		}

		if("day".equals(type)){
			return data.getDayData();
		}else if("week".equals(type)){
			return data.getWeekData();
		}else if("month".equals(type)){
			return data.getMonthData();
		}else{
			return null;
		}
	}

	private static class DataWrapper {
		private LinkedList<TrendingDataItem> mDayData = new LinkedList<TrendingDataItem>();
		private LinkedList<TrendingDataItem> mWeekData = new LinkedList<TrendingDataItem>();
		private LinkedList<TrendingDataItem> mMonthData = new LinkedList<TrendingDataItem>();

		public DataWrapper() {

		}

		public LinkedList<TrendingDataItem> getDayData() {
			return mDayData;
		}

		public LinkedList<TrendingDataItem> getWeekData() {
			return mWeekData;
		}

		public LinkedList<TrendingDataItem> getMonthData() {
			return mMonthData;
		}

	}
}
