package com.quasavo.lib.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's own private preferences file.
 */
public class PrefsHelper {
    private static final String PREFS_NAME = "quasavo_lib_prefs";

    /**
     * Returns null when context is null, so callers check the result before use.
     */
    public static SharedPreferences getPrefs(Context context) {
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
