/*
 * Supplies the text, colors, string resource ids and chart data that trending screens use to show
 * humidity, temperature and CO2 readings. Each method switches on a sensor type constant or on a
 * category string ("day", "week", "month"), and most of them fall back to the temperature
 * resources or return null when the type is unknown. Temperatures come in as Fahrenheit and are
 * rounded into the chosen unit by getTemperatureFloat. getComparisonText compares one reading with
 * the mean and standard deviation of a list of readings. getLineDataSet turns readings into a
 * single chart series whose x values are list positions.
 */
package com.quasavo.lib.util;

import UI.charting.data.Entry;
import UI.charting.data.LineDataSet;

import android.content.Context;
import android.content.res.Resources;

import com.quasavo.lib.R;
import com.quasavo.lib.content.TrendingDataItem;
import com.quasavo.lib.content.Type;

import java.util.ArrayList;
import java.util.LinkedList;

public class TrendingHelper {

	private static final String TAG = "TrendingHelper";

	/**
	 * Inclusive threshold for isTempFAbnormal: 122 counts as abnormal, 121 does not.
	 */
	private static final int TEMPF_ABNORMAL = 122;

	/**
	 * Returns null for any sensor type other than the three handled; every unit other than Celsius
	 * gets the Fahrenheit sign.
	 */
	public static String getSensorUnitText(Context context,
			int sensorType, int tempUnit) {
		String unitText = null;
		switch (sensorType) {
		case Type.Data.Trending.HUMIDITY:
			unitText = context.getString(R.string.percent_sign);
			break;
		case Type.Data.Trending.TEMPERATURE:
			if (tempUnit == TemperatureUtil.TemperatureUnit.CELCIUS) {
				unitText = context.getString(R.string.degree_c);
			} else {
				unitText = context.getString(R.string.degree_f);
			}
			break;
		case Type.Data.Trending.CO2:
			unitText = context.getString(R.string.ppm);
			break;
		}
		return unitText;
	}

	/**
	 * A "day" label is the hour, with the weekday in front when onlyDay is set; any other category
	 * returns null.
	 */
	public static String getLineChartXAxisLabelText(String category,
			long dateTimeStamp, boolean onlyDay, boolean isUse24HrFormat) {
		String labelText = null;
		if ("day".equals(category)) {
			if (onlyDay) {
				String weekDayText = CommonUtil.getWeekDay(dateTimeStamp);
				labelText = weekDayText + ", "
						+ CommonUtil.getHour(dateTimeStamp, isUse24HrFormat);
			} else {
				labelText = CommonUtil.getHour(dateTimeStamp, isUse24HrFormat);
			}
		} else if ("week".equals(category)) {
			labelText = CommonUtil.getWeekDay(dateTimeStamp);
		} else if ("month".equals(category)) {
			labelText = CommonUtil.getMonthDate(dateTimeStamp);
		}
		return labelText;
	}

	public static String getXAxisLabelTextToHMSFormat(
			long dateTimeStamp, boolean isUse24HrFormat) {
		return CommonUtil.getHourMinute(dateTimeStamp, isUse24HrFormat);
	}

	public static boolean isTempFAbnormal(int tempF) {
		return tempF >= TEMPF_ABNORMAL;
	}

	/**
	 * Returns null for a null or empty list, and also for sensor types other than humidity and
	 * temperature. The result ends with a space so the caller can append its own text after it,
	 * and it is empty when the reading is within one standard deviation of the mean.
	 */
	public static String getComparisonText(Resources res, double value,
			LinkedList<TrendingDataItem> scoreData, int quasavoSensorType) {
		String text = null;
		if (scoreData == null || scoreData.size() == 0) {
			return text;
		}
		ArrayList<Double> arr = new ArrayList<Double>();
		for (TrendingDataItem item : scoreData) {
			arr.add(item.getValue().getFirstValue());
		}
		double std = CommonUtil.calculateStandardDeviation(arr);
		double mean = CommonUtil.calculateMean(arr);
		if (std == Double.MIN_VALUE || std == Double.MIN_VALUE) {
			SLog.e(TAG, "calculate mean or std problem " + std + " " + mean);
			return text;
		}
		// Example: mean 70, std 2, value 73 exceeds 72, so relativity is 1 and temperature gives
		// the "warmer than" text.
		int relativity = getRelativity(value, mean, std);
		SLog.d(TAG, "sensor = " + value + " mean=" + mean + " std=" + std
				+ " relativity = " + relativity);

		switch (quasavoSensorType) {
		case Type.Data.Trending.HUMIDITY:
			if (relativity > 0) {
				text = res.getString(R.string.wetter_than) + " ";
			} else if (relativity < 0) {
				text = res.getString(R.string.dryer_than) + " ";
			} else {
				text = "";
			}
			break;
		case Type.Data.Trending.TEMPERATURE:
			if (relativity > 0) {
				text = res.getString(R.string.warmer_than) + " ";
			} else if (relativity < 0) {
				text = res.getString(R.string.cooler_than) + " ";
			} else {
				text = "";
			}
			break;
		}
		return text;

	}

	/*
	 * return 1 if value is significantly larger than the mean, and -1 if it is
	 * smaller. Otherwise, 0
	 */
	private static int getRelativity(double value, double mean, double std) {
		// Both comparisons are strict, so a value exactly one deviation from the mean returns 0.
		if (value > mean + std) {
			return 1;
		} else if (value < mean - std) {
			return -1;
		} else {
			return 0;
		}
	}

	/**
	 * Unknown sensor types fall back to the temperature fill color, as the two theme color methods
	 * below also do.
	 */
	public static int getQuasavoFillColor(Resources res, int sensorType) {
		int fillColor;
		switch (sensorType) {
		case Type.Data.Trending.HUMIDITY:
			fillColor = res.getColor(R.color.quasavo_trending_humidity_fill_color);
			break;
		case Type.Data.Trending.TEMPERATURE:
			fillColor = res.getColor(R.color.quasavo_trending_temp_fill_color);
			break;
		case Type.Data.Trending.CO2:
			fillColor = res.getColor(R.color.quasavo_trending_air_fill_color);
			break;
		default:
			fillColor = res.getColor(R.color.quasavo_trending_temp_fill_color);
			break;
		}

		return fillColor;
	}

	public static int getQuasavoThemeColor(Resources res, int sensorType) {
		int themeColor;
		switch (sensorType) {
		case Type.Data.Trending.HUMIDITY:
			themeColor = res
					.getColor(R.color.quasavo_trending_humidity_theme_color);
			break;
		case Type.Data.Trending.TEMPERATURE:
			themeColor = res
					.getColor(R.color.quasavo_trending_temp_theme_color);
			break;
		case Type.Data.Trending.CO2:
			themeColor = res.getColor(R.color.quasavo_trending_air_theme_color);
			break;
		default:
			themeColor = res.getColor(R.color.quasavo_trending_temp_theme_color);
			break;
		}

		return themeColor;
	}

	public static int getMobileThemeColor(Resources res, int sensorType) {
		int themeColor;
		switch (sensorType) {
		case Type.Data.Trending.HUMIDITY:
			themeColor = res
					.getColor(R.color.mobile_trending_humidity_theme_color);
			break;
		case Type.Data.Trending.TEMPERATURE:
			themeColor = res
					.getColor(R.color.mobile_trending_temp_theme_color);
			break;
		case Type.Data.Trending.CO2:
			themeColor = res.getColor(R.color.mobile_trending_air_theme_color);
			break;
		default:
			themeColor = res
					.getColor(R.color.mobile_trending_temp_theme_color);
			break;
		}

		return themeColor;
	}

	/**
	 * The float sentinel is what getTemperatureFloat returns for an unknown unit, so both a
	 * missing reading and an unknown unit show the default sensor text. Example: 72.6 in
	 * Fahrenheit gives "73".
	 */
	public static String getTemperatureText(Context context, float temperatureF,
			int tempUnit) {
		if (temperatureF == -2.1474836E09F
				|| getTemperatureFloat(temperatureF, tempUnit) == -2.1474836E09F) {
			return context.getResources().getString(
					R.string.default_sensor_text);
		} else {
			return String.valueOf(getTemperatureInt(temperatureF, tempUnit));
		}
	}
	
	public static String getTemperatureText(Context context, String temperatureF,
			int tempUnit) {
		// Text that cannot be parsed as a float shows the default text instead of throwing from
		// parseFloat.
		if (!CommonUtil.canBeConvertiedToFloat(temperatureF)) {
			return context.getResources().getString(
					R.string.default_sensor_text);
		} else {
			return getTemperatureText(context, Float.parseFloat(temperatureF), tempUnit);
		}
	}
	
	public static String getPrecipProbabilityText(Context context, String probability, boolean includePercentageSign) {
		if (!CommonUtil.canBeConvertiedToFloat(probability)) {
			return context.getResources().getString(
					R.string.default_sensor_text);
		} else {
			float probabilityFloat = Float.parseFloat(probability);
			String text;
			// Values up to 1.0 are read as fractions and scaled, so "0.35" becomes "35" and "1"
			// becomes "100"; larger values such as "40" are kept as the original string.
			if(probabilityFloat <= 1.0f) {
				text = String.valueOf(Math.round(probabilityFloat * 100.0f));
			} else {
				text = probability;
			}
			if(includePercentageSign) {
				text += context.getString(R.string.percent_sign);
			}
			return text;
		}
	}

	public static String getSensorText(Context context, String sensorValue) {
		if (!CommonUtil.canBeConvertiedToInteger(sensorValue)) {
			return context.getResources().getString(
					R.string.default_sensor_text);
		} else {
			return getSensorText(context, Integer.parseInt(sensorValue));
		}
	}

	public static String getSensorText(Context context, int sensorValue) {
		// Integer.MIN_VALUE marks a missing reading and is shown as the default text.
		if (sensorValue == Integer.MIN_VALUE) {
			return context.getResources().getString(
					R.string.default_sensor_text);
		} else {
			return Integer.toString(sensorValue);
		}
	}

	/**
	 * Returns a whole number stored in a float; an unknown unit returns the sentinel that
	 * getTemperatureText checks for.
	 */
	private static float getTemperatureFloat(float temperatureF, int tempUnit) {
		float temperatureFloat;
		switch (tempUnit) {
		case TemperatureUtil.TemperatureUnit.FAHRENHEIT:
			temperatureFloat = Math.round(temperatureF);
			break;
		case TemperatureUtil.TemperatureUnit.CELCIUS:
			temperatureFloat = Math.round(TemperatureUtil.F2C(temperatureF));
			break;
		default:
			temperatureFloat = -2.1474836E09F;
			break;
		}
		return temperatureFloat;
	}

	private static int getTemperatureInt(float temperatureF, int tempUnit) {
		float temperatureFloat = getTemperatureFloat(temperatureF, tempUnit);
		// The value is already rounded, so this only converts it to int.
		return Math.round(temperatureFloat);
	}

	/**
	 * Only temperature values are converted and rounded into the chosen unit; other sensor types
	 * pass through unchanged.
	 */
	private static float handleDataSetValue(float value, int quasavoSensorType,
			int tempUnit) {
		switch (quasavoSensorType) {
		case Type.Data.Trending.TEMPERATURE:
			if (Type.Data.Trending.TEMPERATURE == quasavoSensorType) {
				value = getTemperatureFloat(value, tempUnit);
			}
		case Type.Data.Trending.HUMIDITY:
			break;
		}
		return value;
	}

	public static ArrayList<LineDataSet> getLineDataSet(
			LinkedList<TrendingDataItem> allLineChartData,
			int quasavoSensorType, int tempUnit) {

		ArrayList<Entry> yVals = new ArrayList<Entry>();
		float tempFloat;
		int index = 0;
		// The x value of each entry is its position in the list, so the points stay evenly spaced
		// whatever their timestamps.
		for (TrendingDataItem itemData : allLineChartData) {
			try {
				tempFloat = (float) itemData.getValue().getFirstValue();
				Entry entry = new Entry(handleDataSetValue(
						tempFloat,
						quasavoSensorType, tempUnit), index);
				yVals.add(entry);
			} catch (NumberFormatException e) {
				// A value that fails to parse still gets an entry at 0, so the indexes stay in
				// line with the list.
				Entry entry = new Entry(0, index);
				yVals.add(entry);
			}
			index++;
		}
		ArrayList<LineDataSet> setList = new ArrayList<LineDataSet>();
		// One series with a null label; the list always holds exactly this one set.
		LineDataSet set = new LineDataSet(yVals, null);
		setList.add(set);
		return setList;
	}

	/**
	 * Unknown sensor types fall back to the temperature title, as both intro text methods below
	 * also do.
	 */
	public static int getTitleTextResId(int sensorType) {
		int textResId;
		switch (sensorType) {
		case Type.Data.Trending.HUMIDITY:
			textResId = R.string.indoor_humidity;
			break;
		case Type.Data.Trending.TEMPERATURE:
			textResId = R.string.indoor_temperature;
			break;
		case Type.Data.Trending.CO2:
			textResId = R.string.indoor_air_quality;
			break;
		default:
			textResId = R.string.indoor_temperature;
			break;
		}
		return textResId;
	}

	public static int getIntro2TextResourceId(int quasavoSensorType) {
		int intro2TextId;
		switch (quasavoSensorType) {
		case Type.Data.Trending.HUMIDITY:
			intro2TextId = R.string.hum_info_intro2;
			break;
		case Type.Data.Trending.TEMPERATURE:
			intro2TextId = R.string.temp_info_intro2;
			break;
		case Type.Data.Trending.CO2:
			intro2TextId = R.string.air_info_intro2;
			break;
		default:
			intro2TextId = R.string.temp_info_intro2;
			break;
		}
		return intro2TextId;
	}

	public static int getIntro1TextResourceId(int quasavoSensorType) {
		int intro1TextId;
		switch (quasavoSensorType) {
		case Type.Data.Trending.HUMIDITY:
			intro1TextId = R.string.hum_info_intro1;
			break;
		case Type.Data.Trending.TEMPERATURE:
			intro1TextId = R.string.temp_info_intro1;
			break;
		case Type.Data.Trending.CO2:
			intro1TextId = R.string.air_info_intro1;
			break;
		default:
			intro1TextId = R.string.temp_info_intro1;
			break;
		}
		return intro1TextId;
	}

	public static String getMinMaxDateText(Context context,
			long dateTimeStamp, String category, boolean isUse24HrFormat) {
		String dateTimeStrn = null;
		if ("day".equals(category)) {
			dateTimeStrn = CommonUtil.getTodayYesterdayNowText(context,
					dateTimeStamp);
			// Within the current hour the hour is left off, so only the today, yesterday or now
			// text is shown.
			if (!CommonUtil.isSameHour(dateTimeStamp,
					System.currentTimeMillis())) {
				dateTimeStrn += ", "
						+ CommonUtil.getHour(dateTimeStamp, isUse24HrFormat);
			}

		} else {
			// For any other category a time stamp from today shows the "today" text; otherwise
			// "week" gives the long weekday, "month" gives the month date, and any other category
			// returns null.
			if (CommonUtil.isSameDay(dateTimeStamp, System.currentTimeMillis())) {
				dateTimeStrn = context.getString(R.string.today);
			} else {
				if ("week".equals(category)) {
					dateTimeStrn = CommonUtil.getWeekDayLong(dateTimeStamp);
				} else if ("month".equals(category)) {
					dateTimeStrn = CommonUtil.getMonthDate(dateTimeStamp);
				}
			}
		}
		return dateTimeStrn;
	}
}
