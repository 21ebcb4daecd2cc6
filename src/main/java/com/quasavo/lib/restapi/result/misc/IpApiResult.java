/*
 * Read-only holder for one IP geolocation answer: the outcome, the looked-up address, its city and
 * coordinates, exposed through getters, with toString printing all five for logs.
 */
package com.quasavo.lib.restapi.result.misc;

/**
 * ip-api.com /json/: status is "success" or "fail"; query is the address that was looked up.
 */
public class IpApiResult {
    private String status;
    private String query;
    private String city;
    /**
     * The coordinates have no initializer, so if never assigned they read 0.0, the same as a real
     * zero coordinate.
     */
    private double lat;
    private double lon;

    public String getStatus() {
        return status;
    }

    public String getQuery() {
        return query;
    }

    public String getCity() {
        return city;
    }

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }

    @Override
    public String toString() {
        return "IpApiResult{" +
                "status='" + status + '\'' +
                ", query='" + query + '\'' +
                ", city='" + city + '\'' +
                ", lat=" + lat +
                ", lon=" + lon +
                '}';
    }
}
