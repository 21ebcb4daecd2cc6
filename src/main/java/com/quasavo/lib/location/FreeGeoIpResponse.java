/*
 * Holds where a looked-up address is, its city and coordinates, behind read-only getters, and
 * toString prints all four fields.
 */
package com.quasavo.lib.location;

/**
 * freegeoip.net/json/{ip}: where an address is. An empty request path looks up the caller.
 */
public class FreeGeoIpResponse {
    private String ip;
    private String city;
    /**
     * Nothing in this class assigns the fields, so each getter returns null or 0.0 unless the
     * fields are filled from outside.
     */
    private double latitude;
    private double longitude;

    public String getIp() {
        return ip;
    }

    public String getCity() {
        return city;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        return "FreeGeoIpResponse{" +
                "ip='" + ip + '\'' +
                ", city='" + city + '\'' +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                '}';
    }
}
