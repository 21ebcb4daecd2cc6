/*
 * Classifies an error response string into a NestError constant. whatError requires top-level
 * "error", "type" and "message" keys and passes their string values to NestError.lookup. lookup
 * scans the constants for one whose three strings are each contained in the matching field. An
 * empty input, a missing key or no match yields UNKNOWN.
 */
package com.quasavo.lib.util;

import android.text.TextUtils;

import com.quasavo.lib.smartdevices.utils.JsonHelper;

import org.json.JSONObject;

public class NestErrorHelper {

    //========================================
    // Private
    //========================================
    private static final String KEY_ERROR = "error";
    private static final String KEY_TYPE = "type";
    private static final String KEY_MESSAGE = "message";


    //========================================
    // Public
    //========================================
    public static NestError whatError(String errMsg) {
        NestError e;

        if (TextUtils.isEmpty(errMsg)) {
            e = NestError.UNKNOWN;
        } else {
            JSONObject jsonObject = JsonHelper.createJSON(errMsg);
            // All three keys must be present; a single missing key reports UNKNOWN without calling
            // lookup.
            if (!jsonObject.has(KEY_ERROR) ||
                    !jsonObject.has(KEY_TYPE) ||
                    !jsonObject.has(KEY_MESSAGE)) {

                e = NestError.UNKNOWN;
            } else {
                final String error = jsonObject.optString(KEY_ERROR);
                final String type = jsonObject.optString(KEY_TYPE);
                final String message = jsonObject.optString(KEY_MESSAGE);
                e = NestError.lookup(error, type, message);
            }
        }

        return e;
    }

    //========================================
    // Type
    //========================================
    public enum NestError {
        /**
         * Each constant holds substrings that must appear in the error, type and message fields
         * respectively; LOCKED_HIGH and LOCKED_LOW share a type and differ only by message.
         */
        UNKNOWN("unknown", "unknown", "unknown"),
        RATE_LIMITS("blocked", "blocked", "blocked"),
        LOCKED_HVAC("Cannot change HVAC mode while thermostat lock is enabled",
                "lock-enabled", "Cannot change HVAC mode while thermostat lock is enabled"),
        LOCKED_HIGH("is too high for lock temperature",
                "value-4-lock", "is too high for lock temperature"),
        LOCKED_LOW("is too low for lock temperature",
                "value-4-lock", "is too low for lock temperature"),
        ;

        private String mError;
        private String mType;
        private String mMessage;

        NestError(String error, String type, String message) {
            mError = error;
            mType = type;
            mMessage = message;
        }

        public String getError() {
            return mError;
        }

        public String getMessage() {
            return mMessage;
        }

        public String getType() {
            return mType;
        }

        /**
         * Checks constants in declaration order and returns the first match, so UNKNOWN is tested
         * first and wins whenever all three fields contain "unknown". For example, type
         * "value-4-lock" with a message containing "is too low for lock temperature" gives
         * LOCKED_LOW only if the error field also contains that text. Any empty field matches
         * nothing.
         */
        public static NestError lookup(String error, String type, String message) {
            for (NestError e : NestError.values()) {
                if (!TextUtils.isEmpty(error) && !TextUtils.isEmpty(type) && !TextUtils.isEmpty(message) &&
                        error.contains(e.getError()) && type.contains(e.getType()) && message.contains(e.getMessage())) {
                    return e;
                }
            }

            return NestError.UNKNOWN;
        }
    }
}
