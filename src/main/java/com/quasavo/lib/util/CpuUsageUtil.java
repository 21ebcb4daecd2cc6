/*
 * Shows a live CPU usage percentage in a small overlay window drawn above other windows. One
 * shared instance holds the overlay view, a Timer and a TimerTask. startReadCpuUsage adds the view
 * and schedules the task once per second; the task posts a message to mHandler, and the handler
 * samples /proc/stat and writes the text. stopReadCpuUsage removes the view and cancels the task
 * and timer, after which a later start builds them again.
 */
package com.quasavo.lib.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.TextView;

import com.quasavo.lib.R;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

public class CpuUsageUtil {
    private static final boolean LOCAL_DEBUG = false;
    /**
     * Read once when the class loads; while it is false, startReadCpuUsage shows nothing.
     */
    private static boolean isQuasavoMeDebug = Houdini.get().isQuasavoMeDebug();
    private final String TAG = getClass().getSimpleName();
    private static final int WHAT_UPDATE_TEXT_VIEW = 0;
    private static CpuUsageUtil sThis = null;
    private TextView mTextView = null;
    private Timer mUpdateTimer;

    private CpuUsageUtil() {
    }

    /**
     * Get instance of CpuUsageUtil
     *
     * @return instance of CpuUsageUtil
     */
    public synchronized static CpuUsageUtil getInstance() {
        if (sThis == null) {
            sThis = new CpuUsageUtil();
        }

        return sThis;
    }

    public void startReadCpuUsage(Context context) {
        SLog.i(TAG, "Start Read Cpu Usage");
        // Only an Activity context is accepted, and a second start while the view exists does
        // nothing, so the overlay and timer are created once.
        if (context != null && context instanceof Activity) {
            if (mTextView == null && isQuasavoMeDebug) {
                LayoutInflater layoutInflater = LayoutInflater.from(context);
                mTextView = (TextView) layoutInflater.inflate(R.layout.layout_cpu_usage, null);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                        PixelFormat.TRANSLUCENT);
                // place in left up corner
                lp.gravity = Gravity.TOP | Gravity.LEFT;
                WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                try {
                    // On failure the view is cleared so that a later start can try again, and no
                    // timer is started.
                    wm.addView(mTextView, lp);
                } catch (WindowManager.BadTokenException e) {
                    SLog.e(TAG, "Add textview failed. BadTokenException");
                    mTextView = null;
                    return;
                } catch (WindowManager.InvalidDisplayException e) {
                    SLog.e(TAG, "Add textview failed. InvalidDisplayException");
                    mTextView = null;
                    return;
                }
                // After stopReadCpuUsage cancels and clears the task, a new one is built here,
                // since a cancelled TimerTask cannot be scheduled again.
                if (mCpuTask == null) {
                    mCpuTask = new TimerTask() {
                        @Override
                        public void run() {
                            mHandler.sendEmptyMessage(WHAT_UPDATE_TEXT_VIEW);
                        }
                    };
                }
                if (mUpdateTimer == null) {
                    mUpdateTimer = new Timer();
                    // The first tick runs at once and then every 1000 ms on the Timer's own
                    // thread, and the tick only hands the work to mHandler.
                    mUpdateTimer.schedule(mCpuTask, 0, 1000);
                }

            }
        }

    }

    public void stopReadCpuUsage(Context context) {
        if (mTextView != null) {
            WindowManager wm = (WindowManager) context.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(mTextView);
            mTextView = null;
        }
        if (mCpuTask != null) {
            mCpuTask.cancel();
            mCpuTask = null;
        }
        if (mUpdateTimer != null) {
            mUpdateTimer.cancel();
            mUpdateTimer = null;
        }
    }

    private TimerTask mCpuTask = new TimerTask() {
        @Override
        public void run() {
            mHandler.sendEmptyMessage(WHAT_UPDATE_TEXT_VIEW);
        }
    };

    private String getUsageRate() {
        float usage = readUsage();
        DecimalFormat df = new DecimalFormat("#.##");
        return "CPU : " + df.format(usage * 100) + "%";
    }

    private float readUsage() {
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            // The first line of /proc/stat holds the summed counters. After splitting on runs of
            // spaces, toks[0] is "cpu" and toks[4] is idle. Fields 1–3 and 5–8 are user, nice,
            // system, iowait, irq, softirq and steal, and these are added up as busy time.
            String[] toks = reader.readLine().split(" +");
            long idle1 = Long.parseLong(toks[4]);
            long cpu1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
            try {
                // The two samples are taken 360 ms apart, and the handler's thread is blocked for
                // that time on every update.
                Thread.sleep(360);
            } catch (Exception e) {
            }
            reader.seek(0);
            String load = reader.readLine();
            reader.close();
            toks = load.split(" +");
            long idle2 = Long.parseLong(toks[4]);
            long cpu2 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
            // Divides the busy delta by the total delta. For example, busy 100→136 and idle
            // 900→964 give 36 / (1100 − 1000) = 0.36, shown as "CPU : 36%".
            return (float) (cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return 0;
    }


    /**
     * Built with no Looper argument, so messages run on the thread that created the instance,
     * which must have a Looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_UPDATE_TEXT_VIEW:
                    if (mTextView != null) {
                        mTextView.setText(getUsageRate());
                    }
                    break;
                default:
                    break;
            }
        }
    };

}
