/*
 * Holds the latest temperature, humidity and CO2 readings of one Quasavo as strings, all null
 * until set.
 */
package com.quasavo.sentriapp.data;

public class SensorData {
	private String mTempF = null;
	private String mHumidity = null;
	private String mCo2 = null;

	// temp_f; humidity; co2
	public SensorData() {

	}

	public String getTempF() {
		return mTempF;
	}

	public void setTempF(String temp_f) {
		mTempF = temp_f;
	}

	public String getHumidity() {
		return mHumidity;
	}

	public void setHumidity(String humidity) {
		mHumidity = humidity;
	}

	public String getCo2() {
		return mCo2;
	}

	public void setCo2(String co2) {
		mCo2 = co2;
	}

	/**
	 * Overwrites all three values, including with nulls from the source. A null source fails on
	 * its first getter.
	 */
	public void copy(SensorData data) {
		mTempF = data.getTempF();
		mHumidity = data.getHumidity();
		mCo2 = data.getCo2();
	}

}
