package com.quasavo.lib.location;

/**
 * The output-format path segment of a geocoding call; RestApi puts toString() into the path and
 * the address or latlng goes into the query map.
 */
public class GeocodeRequest {
    private static final String OUTPUT_JSON = "json";

    @Override
    public String toString() {
        return OUTPUT_JSON;
    }
}
