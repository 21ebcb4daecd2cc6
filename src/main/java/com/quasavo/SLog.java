/*
 * Verbose logging switched off by a constant flag, so v drops every message.
 */
package com.quasavo;

import android.util.Log;

public class SLog {
    private static final boolean ENABLE_LOG = false;

    public static void v(String tag, String message) {
        if (ENABLE_LOG) {
            Log.v(tag, message);
        }
    }
}
