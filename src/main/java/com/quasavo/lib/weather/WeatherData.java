/*
 * Holds the weather for one location: its latitude and longitude as strings, the current data
 * point and a list of forecast points, all set by the caller through setters.
 */
package com.quasavo.lib.weather;

import android.text.TextUtils;

import com.quasavo.lib.util.CommonUtil;
import com.quasavo.lib.weather.models.DataPoint;

import java.util.List;

public class WeatherData {

	private String mLatitude;
	private String mLongitude;
	private DataPoint mCurrentWeather = null;
	private List<DataPoint> mForecastWeather = null;

	public long getCurrentWeatherTime() {
		// Returns 0 when no current weather has been set.
		return mCurrentWeather == null ? 0 : mCurrentWeather.getTimeInMillis();
	}

	public boolean isLocationMatch(String latitude, String longitude) {
		// TextUtils.equals treats two nulls as equal, so an unset location matches null
		// coordinates.
		return TextUtils.equals(latitude, mLatitude)
				&& TextUtils.equals(longitude, mLongitude);
	}

	public boolean hasLocation() {
		// A location counts as set only when both coordinates are numeric strings, not merely
		// non-null.
		return CommonUtil.isStringNumber(mLatitude)
				&& CommonUtil.isStringNumber(mLongitude);
	}

	public String getLatitude() {
		return mLatitude;
	}

	public void setLatitude(String latitude) {
		this.mLatitude = latitude;
	}

	public String getLongitude() {
		return mLongitude;
	}

	public void setLongitude(String longitude) {
		this.mLongitude = longitude;
	}

	public void setCurrentWeather(DataPoint currentWeather) {
		this.mCurrentWeather = currentWeather;
	}

	public void setForecastWeather(List<DataPoint> forecastWeather) {
		this.mForecastWeather = forecastWeather;
	}

	public DataPoint getCurrentWeather() {
		return mCurrentWeather;
	}

	public List<DataPoint> getForecastWeather() {
		return mForecastWeather;
	}

}
