package com.quasavo.lib.location;

/**
 * api.ipify.org with format=json: the public address the request came from.
 */
public class IpLookupResponse {
    private String ip;

    public String getIp() {
        return ip;
    }

    @Override
    public String toString() {
        return "IpLookupResponse{ip='" + ip + "'}";
    }
}
