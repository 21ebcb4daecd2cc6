package com.quasavo.lib.weather;

import com.quasavo.lib.util.Houdini;

/**
 * One weather lookup for a latitude/longitude pair, kept as strings as in WeatherData. RestApi
 * appends API_KEY to the weather server's address and puts toString(), "lat,lng", after it.
 */
public class WeatherRequest {
    public static final String API_KEY = Houdini.get().getWeatherApiKey();

    private final String mLatitude;
    private final String mLongitude;

    public WeatherRequest(String latitude, String longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    @Override
    public String toString() {
        return mLatitude + "," + mLongitude;
    }
}
