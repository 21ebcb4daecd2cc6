/*
 * Every level method builds its text through composeOutMsg, which formats the tag column with
 * getTAG, and passes it to android.util.Log under the single UTAG tag. DEBUG_ENABLE gates every
 * call except the error overload that takes a Throwable.
 */
package com.quasavo.lib.util;

import android.text.TextUtils;
import android.util.Log;

/**
 * Logs everything under UTAG; the caller's TAG is padded to a fixed
 * width and put in front of the message.
 */
public class ALog {
    private static final boolean DEBUG_ENABLE = true;

    private static final String UTAG = "Quasavo";
    private static final int FIX_TAG_LENGTH = 16;

    /**
     * Right-aligns the tag in 16 characters: "Net" becomes 13 spaces then "Net", a 20-character
     * tag is cut to its first 16, and a null or empty tag gives 16 spaces. Through composeOutMsg,
     * tag "Net" with message "ok" logs as 13 spaces followed by "Net: ok".
     */
    private static String getTAG(String TAG) {
        StringBuffer stringBuffer = new StringBuffer();
        if (TextUtils.isEmpty(TAG)) {
            for (int i = 0; i < FIX_TAG_LENGTH; i++) {
                stringBuffer.append(' ');
            }
        } else {
            int tagLength = TAG.length();
            if (tagLength >= FIX_TAG_LENGTH) {
                stringBuffer.append(TAG.substring(0, FIX_TAG_LENGTH));
            } else {
                for (int i = 0; i < FIX_TAG_LENGTH - tagLength; i++) {
                    stringBuffer.append(' ');
                }
                stringBuffer.append(TAG);
            }
        }
        return stringBuffer.toString();
    }

    /**
     * combine the TAG and msg, small TAG is padded to a fixed length
     */
    private static String composeOutMsg(String TAG, String msg) {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append(getTAG(TAG));
        stringBuffer.append(": ");
        stringBuffer.append(msg);
        return stringBuffer.toString();
    }

    public static void v(String TAG, String msg) {
        if (DEBUG_ENABLE) Log.v(UTAG, composeOutMsg(TAG, msg));
    }

    public static void v(String TAG, String msg, Throwable tr) {
        if (DEBUG_ENABLE) Log.v(UTAG, composeOutMsg(TAG, msg), tr);
    }

    public static void i(String TAG, String msg) {
        if (DEBUG_ENABLE) Log.i(UTAG, composeOutMsg(TAG, msg));
    }

    public static void i(String TAG, String msg, Throwable tr) {
        if (DEBUG_ENABLE) Log.i(UTAG, composeOutMsg(TAG, msg), tr);
    }

    public static void d(String TAG, String msg) {
        if (DEBUG_ENABLE) Log.d(UTAG, composeOutMsg(TAG, msg));
    }

    public static void d(String TAG, String msg, Throwable tr) {
        if (DEBUG_ENABLE) Log.d(UTAG, composeOutMsg(TAG, msg), tr);
    }

    public static void w(String TAG, String msg) {
        if (DEBUG_ENABLE) Log.w(UTAG, composeOutMsg(TAG, msg));
    }

    public static void w(String TAG, String msg, Throwable tr) {
        if (DEBUG_ENABLE) Log.w(UTAG, composeOutMsg(TAG, msg), tr);
    }

    public static void e(String TAG, String msg) {
        if (DEBUG_ENABLE) Log.e(UTAG, composeOutMsg(TAG, msg));
    }

    /**
     * Unlike every other method here, this overload skips the DEBUG_ENABLE check and always logs.
     */
    public static void e(String TAG, String msg, Throwable tr) {
        Log.e(UTAG, composeOutMsg(TAG, msg), tr);
    }
}
