package com.quasavo.lib.weather.models;

import java.util.List;

/**
 * The weather now and the daily forecast, the two parts WeatherData keeps.
 */
public class WeatherResponse {
    private DataPoint currently;
    private DataBlock daily;

    public DataPoint getCurrently() {
        return currently;
    }

    /**
     * Null when the answer carries no daily block.
     */
    public List<DataPoint> getDaily() {
        return daily == null ? null : daily.data;
    }

    private static class DataBlock {
        private List<DataPoint> data;
    }
}
