/*
 * Holds a geocoding answer as nested Result, Geometry and Location objects. Result flattens the
 * coordinates into getLat and getLng, so callers never reach the private nested classes.
 */
package com.quasavo.lib.location;

import java.util.List;

/**
 * Geocoding answer: status "OK" with at least one result, or "ZERO_RESULTS" with none.
 */
public class GeocodeResponse {
    private String status;
    private List<Result> results;

    public String getStatus() {
        return status;
    }

    public List<Result> getResults() {
        return results;
    }

    public static class Result {
        private String formatted_address;
        private Geometry geometry;

        public String getFormatted_address() {
            return formatted_address;
        }

        /**
         * Needs geometry and its location to be set; if either is null this throws
         * NullPointerException, and so does getLng.
         */
        public double getLat() {
            return geometry.location.lat;
        }

        public double getLng() {
            return geometry.location.lng;
        }
    }

    private static class Geometry {
        private Location location;
    }

    private static class Location {
        private double lat;
        private double lng;
    }
}
