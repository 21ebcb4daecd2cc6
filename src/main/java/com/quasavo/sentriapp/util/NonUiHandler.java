/*
 * Lazily starts one background HandlerThread and hands out a single shared Handler on its looper,
 * so posted work runs off the UI thread; quit drops both, so the next getWorker starts a fresh
 * thread.
 */
package com.quasavo.sentriapp.util;

import android.os.Handler;
import android.os.HandlerThread;

import com.quasavo.lib.util.SLog;

public class NonUiHandler {

    private static final String TAG = NonUiHandler.class.getSimpleName();

    private static String mHandlerName = "QuasavoApp-worker";

    public static Handler getWorker() {
        if (mThis == null) {
            mThis = new HandlerThread(mHandlerName);
            mThis.start();
        }

        if (mWorker == null) {
            mWorker = new Handler(mThis.getLooper());
        }
        return mWorker;
    }

    public static void quit() {
        if (mWorker != null) {
            mWorker = null;
        }

        if (mThis != null) {
            // quitSafely lets messages already due run, then drops those still delayed.
            boolean ret = mThis.quitSafely();
            SLog.i("", "Quit NonUIThread : " + ret);
            mThis = null;
        }
    }

    private static HandlerThread mThis;
    private static Handler mWorker;
}
