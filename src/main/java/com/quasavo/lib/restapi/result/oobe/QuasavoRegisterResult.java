/*
 * Holds five encrypted strings: an access token, three cs2 values and a trial expiry time.
 * getJSONObject re-packs them under different key names, so ppcs_init_str, ppcs_did and ppcs_apil
 * carry the cs2 init string, did and license.
 */
package com.quasavo.lib.restapi.result.oobe;

import org.json.JSONException;
import org.json.JSONObject;

public class QuasavoRegisterResult {
    // Encrypted access token
    private String encrypted_access_token;
    // Encrypted CS2 init string
    private String encrypted_cs2_init_string;
    // Encrypted CS2 did
    private String encrypted_cs2_did;
    // Encrypted CS2 api license
    private String encrypted_cs2_api_license;
    // Encrypted trail expire time
    private String encrypted_trail_expire_time;

    public String getEncrypted_access_token() {
        return encrypted_access_token;
    }

    public String getEncrypted_cs2_api_license() {
        return encrypted_cs2_api_license;
    }

    public String getEncrypted_cs2_did() {
        return encrypted_cs2_did;
    }

    public String getEncrypted_cs2_init_string() {
        return encrypted_cs2_init_string;
    }

    public String getEncrypted_trail_expire_time() {
        return encrypted_trail_expire_time;
    }

    /**
     * Builds a new JSONObject on each call. Because the five keys are distinct, accumulate stores
     * each value once instead of building arrays.
     */
    public JSONObject getJSONObject() {
        JSONObject json = new JSONObject();
        try {
            // With org.json, a null value leaves the key out, so an unfilled field is missing from
            // the result rather than mapped to null.
            json.accumulate("access_token", this.encrypted_access_token);

            json.accumulate("ppcs_init_str", this.encrypted_cs2_init_string);
            json.accumulate("ppcs_did", this.encrypted_cs2_did);
            json.accumulate("ppcs_apil", this.encrypted_cs2_api_license);
            json.accumulate("trial_expire_time", this.encrypted_trail_expire_time);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String toString() {
        return "QuasavoRegisterResult{" +
                "encrypted_access_token='" + encrypted_access_token + '\'' +
                ", encrypted_cs2_init_string='" + encrypted_cs2_init_string + '\'' +
                ", encrypted_cs2_did='" + encrypted_cs2_did + '\'' +
                ", encrypted_cs2_api_license='" + encrypted_cs2_api_license + '\'' +
                ", encrypted_trail_expire_time='" + encrypted_trail_expire_time + '\'' +
                '}';
    }
}
