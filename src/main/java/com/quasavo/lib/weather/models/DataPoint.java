package com.quasavo.lib.weather.models;

/**
 * Weather at one moment. time is in seconds since the epoch, as the weather server sends it.
 */
public class DataPoint {
    private long time;
    private String summary;
    private double temperature;

    public long getTimeInMillis() {
        return time * 1000L;
    }

    public String getSummary() {
        return summary;
    }

    public double getTemperature() {
        return temperature;
    }
}
