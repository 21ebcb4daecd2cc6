/*
 * Hashes a string's default-charset bytes with MD5 and returns the digest as lowercase hex,
 * logging the result through SLog only when isDebug is true.
 */
package com.quasavo.lib.util;

import android.text.TextUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Helper {
    private static final String TAG = "MD5Helper";

    public static String toMD5(String input) {
        return MD5Helper.toMD5(input, false);
    }

    public static String toMD5(String input, boolean isDebug) {
        StringBuffer hexString = new StringBuffer();

        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        digest.update(input.getBytes());

        byte[] messageDigest = digest.digest();

        for (int i = 0; i < messageDigest.length; i++) {
            // (0xFF & b) | 0x100 always gives three hex digits, and substring(1, 3) keeps the last
            // two, so each byte becomes exactly two characters with its leading zero kept; for
            // example 0x0A becomes 0x10A, then "10a", then "0a".
            hexString.append(Integer.toHexString(0xFF & messageDigest[i] | 0x100).substring(1, 3));
        }
        String md5Str = hexString.toString();

        if (TextUtils.isEmpty(md5Str)) {
            SLog.v(TAG, "md5Str is empty");
        } else {
            if (isDebug) {
                SLog.v(TAG, String.format("md5Str=%s(len=%d)", md5Str, md5Str.length()));
            } else {
                //avoid println information
            }
        }
        return md5Str;
    }
}
