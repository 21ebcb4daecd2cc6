/*
 * Describes one paired device: its status, home and device names, id, a version string and three
 * cs2 connection values. All fields are strings read through getters and stay null until filled.
 */
package com.quasavo.lib.restapi.result.oobe;

/**
 * http/json
 */
public class QuasavoInfoResult {
    private String status;
    private String home_name;
    private String quasavo_name;
    private String quasavo_id;
    private String cs2_api_license;
    private String cs2_init_string;
    private String cs2_did;
    private String version;

    public String getStatus() {
        return status;
    }

    public String getHome_name() {
        return home_name;
    }

    public String getQuasavo_name() {
        return quasavo_name;
    }

    public String getQuasavo_id() {
        return quasavo_id;
    }

    public String getCs2_api_license() {
        return cs2_api_license;
    }

    public String getCs2_init_string() {
        return cs2_init_string;
    }

    public String getCs2_did() {
        return cs2_did;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Prints every field except version, so two results that differ only in version print the same
     * text.
     */
    @Override
    public String toString() {
        return "QuasavoInfoResult{" +
                "status='" + status + '\'' +
                ", home_name='" + home_name + '\'' +
                ", quasavo_name='" + quasavo_name + '\'' +
                ", quasavo_id='" + quasavo_id + '\'' +
                ", cs2_api_license='" + cs2_api_license + '\'' +
                ", cs2_init_string='" + cs2_init_string + '\'' +
                ", cs2_did='" + cs2_did + '\'' +
                '}';
    }
}
