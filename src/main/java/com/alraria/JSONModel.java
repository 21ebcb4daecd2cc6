package com.alraria;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read-only view of one JSON object from the engine. Like RTSPEventModel, a missing key or a value
 * that does not parse reads as 0.
 */
public class JSONModel {
    private JSONObject rawData = null;

    public JSONModel(JSONObject data) {
        rawData = data;
    }

    public int getIntWithKey(String key) {
        if (rawData == null || !rawData.has(key))
            return 0;
        try {
            return rawData.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public long getLongWithKey(String key) {
        if (rawData == null || !rawData.has(key))
            return 0;
        try {
            return rawData.getLong(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public String toString() {
        return String.valueOf(rawData);
    }
}
