/*
 * Wraps android.util.Log so every message goes out under one shared tag, with the caller's tag
 * padded to a fixed width at the front of the text. Each level method first checks isDebuggable.
 * On a user build where the caller check allows it, the message goes out at error level with a
 * one-letter level marker; otherwise it goes out at its own level. The caller check runs once and
 * its answer is cached in a static field for later calls.
 */
package com.quasavo.lib.util;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

public class SLog {
    private static final String UTAG = "Quasavo";
    /**
     * Constant true, so isDebuggable always returns true and every level method logs.
     */
    private static final boolean DEBUG_ENABLE = true;

    /**
     * Decided once at class load from Build.TYPE.
     */
    public static final boolean IS_USER_BUILD = "user".equalsIgnoreCase(Build.TYPE);

    private enum UseAllErrorLevel {
        UNKNOWN, ALLOW, DENY
    }

    /**
     * Cached answer of allowCallerUseErrorLevel; UNKNOWN means the stack has not been inspected
     * yet.
     */
    private static UseAllErrorLevel sUseAllErrorLevel = UseAllErrorLevel.UNKNOWN;

    private static final int FIX_TAG_LENGTH = 16;

    /**
     * Right-aligns the tag in a 16-character field: "NetHelper" (9 characters) gets 7 leading
     * spaces, a tag of 16 or more characters is cut to its first 16, and a null or empty tag
     * becomes 16 spaces.
     */
    private static String getTAG(String TAG) {
        StringBuffer sb = new StringBuffer();
        if (TextUtils.isEmpty(TAG)) {
            int i;
            for (i = 0; i < FIX_TAG_LENGTH; i++) {
                sb.append(' ');
            }
        } else {
            int length = TAG.length();
            if (length >= FIX_TAG_LENGTH) {
                sb.append(TAG.substring(0, FIX_TAG_LENGTH));
            } else {
                for (int i = 0; i < FIX_TAG_LENGTH - length; i++) {
                    sb.append(' ');
                }
                sb.append(TAG);
            }
        }
        return sb.toString();
    }

    public static boolean isDebuggable() {
        return DEBUG_ENABLE;
    }

    /**
     * On the first call, scans the current thread's stack and denies if any frame's class name
     * contains "sentriapp", otherwise allows. Later calls return the cached value, so the stack
     * seen at the first log call decides for the rest of the process.
     */
    private static boolean allowCallerUseErrorLevel() {
        if (sUseAllErrorLevel == UseAllErrorLevel.UNKNOWN) {
            StackTraceElement[] stackTraceElements = Thread.currentThread().getStackTrace();
            for (StackTraceElement s : stackTraceElements) {
                if (s != null && !TextUtils.isEmpty(s.getClassName()) && s.getClassName().contains("sentriapp")) {
                    sUseAllErrorLevel = UseAllErrorLevel.DENY;
                }
            }

            if (sUseAllErrorLevel != UseAllErrorLevel.DENY)
                sUseAllErrorLevel = UseAllErrorLevel.ALLOW;
        }
        return sUseAllErrorLevel == UseAllErrorLevel.ALLOW;
    }

    private static String composeOutMsg(String TAG, String msg) {
        return composeOutMsg("", TAG, msg);
    }

    /**
     * With a level, the text starts with the level's first character upper-cased between spaces,
     * for example " V ", then the padded tag, ": " and the message. The two-argument overload
     * passes an empty level and adds no marker.
     */
    private static String composeOutMsg(String level, String TAG, String msg) {
        StringBuffer sb = new StringBuffer();
        if (!TextUtils.isEmpty(level) && level.length() >= 1) {
            sb.append(" ");
            sb.append(level.toUpperCase().charAt(0));
            sb.append(" ");
        }
        sb.append(getTAG(TAG));
        sb.append(": ");
        sb.append(msg);
        return sb.toString();
    }

    public static void v(String TAG, String msg) {
        if (SLog.isDebuggable()) {
            // On a user build where the caller is allowed, the message is written with Log.e and
            // the "V" marker records its real level; otherwise it uses Log.v with no marker. The
            // other level methods follow the same pattern with their own letter.
            if (IS_USER_BUILD && allowCallerUseErrorLevel())
                Log.e(UTAG, composeOutMsg("V", TAG, msg));
            else
                Log.v(UTAG, composeOutMsg(TAG, msg));
        }
    }

    public static void v(String TAG, String msg, Throwable tr) {
        if (SLog.isDebuggable()) {
            if (IS_USER_BUILD && allowCallerUseErrorLevel())
                Log.e(UTAG, composeOutMsg("V", TAG, msg), tr);
            else
                Log.v(UTAG, composeOutMsg(TAG, msg), tr);
        }
    }

    public static void i(String TAG, String msg) {
        if (SLog.isDebuggable()) {
            if (IS_USER_BUILD && allowCallerUseErrorLevel())
                Log.e(UTAG, composeOutMsg("I", TAG, msg));
            else
                Log.i(UTAG, composeOutMsg(TAG, msg));
        }
    }

    public static void i(String TAG, String msg, Throwable tr) {
        if (SLog.isDebuggable()) {
            if (IS_USER_BUILD && allowCallerUseErrorLevel())
                Log.e(UTAG, composeOutMsg("I", TAG, msg), tr);
            else
                Log.i(UTAG, composeOutMsg(TAG, msg), tr);
        }
    }

    public static void d(String TAG, String msg) {
        if (SLog.isDebuggable()) {
            if (IS_USER_BUILD && allowCallerUseErrorLevel())
                Log.e(UTAG, composeOutMsg("D", TAG, msg));
            else
                Log.d(UTAG, composeOutMsg(TAG, msg));
        }
    }

    public static void d(String TAG, String msg, Throwable tr) {
        if (SLog.isDebuggable()) {
            if (IS_USER_BUILD && allowCallerUseErrorLevel())
                Log.e(UTAG, composeOutMsg("D", TAG, msg), tr);
            else
                Log.d(UTAG, composeOutMsg(TAG, msg), tr);
        }
    }

    public static void w(String TAG, String msg) {
        if (SLog.isDebuggable()) {
            if (IS_USER_BUILD && allowCallerUseErrorLevel())
                Log.e(UTAG, composeOutMsg("W", TAG, msg));
            else
                Log.w(UTAG, composeOutMsg(TAG, msg));
        }
    }

    public static void w(String TAG, String msg, Throwable tr) {
        if (SLog.isDebuggable()) {
            if (IS_USER_BUILD && allowCallerUseErrorLevel())
                Log.e(UTAG, composeOutMsg("W", TAG, msg), tr);
            else
                Log.w(UTAG, composeOutMsg(TAG, msg), tr);
        }
    }

    public static void e(String TAG, String msg) {
        if (SLog.isDebuggable()) {
            if (IS_USER_BUILD && allowCallerUseErrorLevel())
                Log.e(UTAG, composeOutMsg("E", TAG, msg));
            else
                Log.e(UTAG, composeOutMsg(TAG, msg));
        }
    }

    public static void e(String TAG, String msg, Throwable tr) {
        if (SLog.isDebuggable()) {
            if (IS_USER_BUILD && allowCallerUseErrorLevel())
                Log.e(UTAG, composeOutMsg("E", TAG, msg), tr);
            else
                Log.e(UTAG, composeOutMsg(TAG, msg), tr);
        }
    }

    //==========================
    // Developer logging
    //==========================
    public static void yenyen(String TAG, String msg) {
        // Developer messages use the shared tag with "Dev" appended and log at debug level outside
        // the error-level path.
        if (SLog.isDebuggable()) {
            if (IS_USER_BUILD && allowCallerUseErrorLevel())
                Log.e(UTAG + "Dev", composeOutMsg("D", TAG, msg));
            else
                Log.d(UTAG + "Dev", composeOutMsg(TAG, msg));
        }
    }

    public static void yenyen(String TAG, String msg, Throwable tr) {
        if (SLog.isDebuggable()) {
            // Unlike the two-argument form, both branches log at error level and the marker is
            // "E".
            if (IS_USER_BUILD && allowCallerUseErrorLevel())
                Log.e(UTAG + "Dev", composeOutMsg("E", TAG, msg), tr);
            else
                Log.e(UTAG + "Dev", composeOutMsg(TAG, msg), tr);
        }
    }
}
