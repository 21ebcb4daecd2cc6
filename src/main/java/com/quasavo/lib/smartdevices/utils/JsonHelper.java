/*
 * Reads device fields out of JSON objects or JSON text, and builds JSON objects, without ever
 * failing outward. Text input first goes through createJSON, which turns empty or malformed text
 * into an empty object. Every getter therefore works on a non-null object and falls back to "" for
 * string fields, or to -1 for the integer type, when the key is absent. putValue adds to the given
 * object, or to a new one when that is null, and returns it.
 */
package com.quasavo.lib.smartdevices.utils;

import android.text.TextUtils;

import com.quasavo.lib.util.SLog;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
    //---------------------------------------------------------------------------
    //log
    private static final String TAG = "JsonHelper";
    private static final boolean LOCAL_DEBUG = false;

    public static void dumpJSON(String TAG_NAME, JSONObject jsonObj) {
        dumpJSON(TAG_NAME, null, jsonObj);
    }

    public static void dumpJSON(String TAG_NAME, String msg, JSONObject jsonObj) {
    }

    /**
     * Never returns null: null, empty or unparsable text all yield a new empty JSONObject, and
     * unparsable text also logs a warning.
     */
    public static JSONObject createJSON(String oneJSON) {
        JSONObject jsonObj;
        if (TextUtils.isEmpty(oneJSON)) {
            jsonObj = new JSONObject();
        } else {
            try {
                jsonObj = new JSONObject(oneJSON);
            } catch (JSONException e) {
                jsonObj = new JSONObject();
                SLog.w(TAG, "create JSONObject fail. return Empty JSONObject");
            }
        }

        return jsonObj;
    }

    /**
     * optString turns any stored value into text, so a stored number 5 comes back as "5". An empty
     * key, a null object or an absent key all give "".
     */
    private static String getValueFromJSON(String key, JSONObject jsonObj) {
        if (!TextUtils.isEmpty(key) && null != jsonObj) {
            if (jsonObj.has(key)) return jsonObj.optString(key);
        }
        return "";
    }

    private static String getValueFromJSONString(String key, String oneJsonString) {
        JSONObject jsonObj = createJSON(oneJsonString);
        return getValueFromJSON(key, jsonObj);
    }

    /**
     * -1 means absent, but a stored -1 reads the same. A present value that optInt cannot coerce
     * gives 0, while a string "3" gives 3.
     */
    private static int getIntValueFromJSON(String key, JSONObject jsonObj) {
        if (!TextUtils.isEmpty(key) && null != jsonObj) {
            if (jsonObj.has(key)) return jsonObj.optInt(key);
        }
        return -1;
    }

    private static int getIntValueFromJSON(String key, String oneJsonString) {
        JSONObject jsonObj = createJSON(oneJsonString);
        return getIntValueFromJSON(key, jsonObj);
    }

    public static String getSmartDeviceProvider(JSONObject oneJSON) {
        return getValueFromJSON("provider", oneJSON);
    }

    public static String getSmartDeviceProvider(String oneJSONString) {
        return getValueFromJSONString("provider", oneJSONString);
    }

    public static int getSmartDeviceType(JSONObject oneJSON) {
        return getIntValueFromJSON("type", oneJSON);
    }

    public static int getSmartDeviceType(String oneJSONString) {
        return getIntValueFromJSON("type", oneJSONString);
    }

    public static String getSmartDeviceName(JSONObject oneJSON) {
        return getValueFromJSON("name", oneJSON);
    }

    public static String getSmartDeviceName(String oneJSONString) {
        return getValueFromJSONString("name", oneJSONString);
    }

    public static String getSmartDeviceId(JSONObject oneJSON) {
        return getValueFromJSON("device_id", oneJSON);
    }

    public static String getSmartDeviceId(String oneJSONString) {
        return getValueFromJSONString("device_id", oneJSONString);
    }

    public static String getSmartDeviceAvailable(JSONObject oneJSON) {
        return getValueFromJSON("available", oneJSON);
    }

    public static String getSmartDeviceAvailable(String oneJSONString) {
        return getValueFromJSONString("available", oneJSONString);
    }

    /**
     * accumulate stores the value on the first use of a key. A second call with the same key turns
     * the entry into an array, so putting "a" twice yields ["a","a"]. A JSONException is printed
     * and the object is returned as it stood.
     */
    public static JSONObject putValue(JSONObject jsonObj, String key, String value) {
        if (jsonObj == null) {
            jsonObj = new JSONObject();
        }
        try {
            jsonObj.accumulate(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObj;
    }


}
