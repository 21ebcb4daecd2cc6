/*
 * Holds one lazily created, process-wide PpcsLogger that keeps the Context from the first call to
 * get(Context). The tag-and-message methods v, i, d, w and e are static, so callers use them
 * without an instance. composeDebugMessage joins a tag and a message into a single line, and
 * LOG_TO_FILE and LOG_TO_STDOUT are compile-time switches.
 */
package com.quasavo.lib.signaling.ppcs;

import android.content.Context;

/**
 * This is a class for logging.
 * The logging methods currently do not output anything.
 */
public class PpcsLogger {
  private static final boolean LOG_TO_FILE = false;
  private static final boolean LOG_TO_STDOUT = false;
  private static PpcsLogger sPpcsLogger;
  private Context mContext;

  /**
   * Throws IllegalArgumentException on a null context. The first call builds the shared instance,
   * and later calls return that same instance and ignore their own context.
   */
  public static PpcsLogger get(Context context) {
    if (context == null) {
      throw new IllegalArgumentException("context is null");
    }
    if (sPpcsLogger == null) {
      sPpcsLogger = new PpcsLogger(context);
    }
    return sPpcsLogger;
  }

  private PpcsLogger(Context context) {
    mContext = context;
  }

  /**
   * For example, TAG "Ppcs" and msg "hi" give "Ppcs   : hi".
   */
  private static String composeDebugMessage(String TAG, String msg) {
    StringBuffer sb = new StringBuffer();
    sb.append(TAG).append("   : ");
    sb.append(msg);
    return sb.toString();
  }

  private static void log2File(String TAG, String msg) {
  }

  public static void v(String TAG, String msg) {
  }

  public static void i(String TAG, String msg) {
  }

  public static void d(String TAG, String msg) {
  }

  public static void w(String TAG, String msg) {
  }

  public static void e(String TAG, String msg) {
  }
}
