/*
 * Forwards error messages to android.util.Slog through reflection, looking up the static e method
 * by name and argument types on each call.
 */
package com.quasavo.lib.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SlogUtil {
    private static final String TAG = "SlogUtil";
    private static final String clsPath = "android.util.Slog";

    // Slog.e
    public static int e(String tag, String msg) {
        return reflection("e", tag, msg, null);
    }

    // Slog.e
    public static int e(String tag, String msg, Throwable tr) {
        return reflection("e", tag, msg, tr);
    }

    /**
     * A null throwable selects the (String, String) overload, otherwise (String, String,
     * Throwable); the argument array is built to the same count, and the invoke result is unboxed
     * to int.
     */
    public static int reflection(String funName, String tag, String msg, Throwable tr) {
        int argsCount = tr == null ? 2 : 3;
        // Integer.MIN_VALUE is returned when the class or method cannot be found or the call
        // throws, after the failure is logged through SLog.
        int v = Integer.MIN_VALUE;
        try {
            Class<?> cls = Class.forName(clsPath);

            Method method = null;
            if (argsCount == 3) {
                method = cls.getDeclaredMethod(funName, String.class, String.class, Throwable.class);
            } else {
                method = cls.getDeclaredMethod(funName, String.class, String.class);
            }

            if (method != null) {
                Object[] arglist = null;
                if (argsCount == 3) {
                    arglist = new Object[]{tag, msg, tr};
                } else {
                    arglist = new Object[]{tag, msg};
                }

                // The receiver passed to invoke is ignored because e is static.
                v = (int) method.invoke(cls, arglist);
            }
        } catch (ClassNotFoundException e) {
            SLog.e(TAG, "SlogUtil (" + tag + ") fail", e);
        } catch (NoSuchMethodException e) {
            SLog.e(TAG, "SlogUtil (" + tag + ") fail", e);
        } catch (IllegalAccessException e) {
            SLog.e(TAG, "SlogUtil (" + tag + ") fail", e);
        } catch (IllegalArgumentException e) {
            SLog.e(TAG, "SlogUtil (" + tag + ") fail", e);
        } catch (InvocationTargetException e) {
            SLog.e(TAG, "SlogUtil (" + tag + ") fail", e);
        } catch (Exception e) {
            SLog.e(TAG, "SlogUtil (" + tag + ") fail", e);
        }
        return v;
    }
}
