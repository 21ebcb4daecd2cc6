/*
 * Reads an Android system property by reflectively calling the static
 * android.os.SystemProperties.get(String) and returning its result as a string.
 */
package com.quasavo.lib.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PropertyUtil {
    private static final String TAG = "PropertyUtil";
    private static final String clsPath = "android.os.SystemProperties";
    private static final String clsMethod = "get";

    public static String getSystemProperty(String key) {
        String propValue = "";
        try {
            Class<?> cls = Class.forName(clsPath);
            Method method = cls.getDeclaredMethod(clsMethod, String.class);

            if (method != null) {
                Object[] arglist = new Object[]{key};
                // Because get is static, the receiver passed to invoke is ignored; only the key in
                // the argument array matters.
                propValue = (String) method.invoke(cls, arglist);
            }
        } catch (ClassNotFoundException e) {
            SLog.e(TAG, "get SystemProperty (" + key + ") fail", e);
        } catch (NoSuchMethodException e) {
            SLog.e(TAG, "get SystemProperty (" + key + ") fail", e);
        } catch (IllegalAccessException e) {
            SLog.e(TAG, "get SystemProperty (" + key + ") fail", e);
        } catch (IllegalArgumentException e) {
            SLog.e(TAG, "get SystemProperty (" + key + ") fail", e);
        } catch (InvocationTargetException e) {
            SLog.e(TAG, "get SystemProperty (" + key + ") fail", e);
        }

        // If any reflective step throws one of the caught exceptions, the failure is logged and
        // propValue keeps its initial empty value.
        return propValue;
    }
}
