/*
 * Keeps request parameters in a string-to-string HashMap. Each setter stores its value under one
 * fixed key and replaces any earlier value, and numbers become decimal text: for example,
 * setTimePoint(1500) stores "1500" under timepoint.
 */
package com.quasavo.lib.restapi;

import java.util.HashMap;

public class TrendRequestKeyMap extends HashMap<String, String> {
    public void setQuasavoId(String id) {
        put("quasavo_id", id);
    }

    public void setTimePoint(long time) {
        String timePoint = String.valueOf(time);
        put("timepoint", timePoint);
    }

    public void setDataType(int type) {
        put("data_type", String.valueOf(type));
    }

    public void setScale(String scale) {
        put("scale", scale);
    }

}
