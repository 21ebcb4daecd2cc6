package com.quasavo.sentriapp.util;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

import com.quasavo.lib.util.SLog;

/**
 * Turns the sensor's angle into portrait or landscape and reports only a change, using the
 * Configuration values (1 portrait, 2 landscape). Angles within 30 degrees of upright count as
 * portrait and within 30 degrees of either side as landscape; angles between keep the last value,
 * and a phone lying flat reports nothing.
 */
public class OrientationManager extends OrientationEventListener {

    private static final String TAG = OrientationManager.class.getSimpleName();
    private static final int MARGIN = 30;

    public interface OrientationChangeListener {
        void onOrientationChanged(int newOrientation);
    }

    private OrientationChangeListener mListener = null;
    private int mOrientation = Configuration.ORIENTATION_UNDEFINED;

    public OrientationManager(Context context) {
        super(context, SensorManager.SENSOR_DELAY_NORMAL);
        mOrientation = context.getResources().getConfiguration().orientation;
    }

    public void setOrientationChangedListener(OrientationChangeListener listener) {
        mListener = listener;
        if (listener == null) {
            disable();
        }
    }

    @Override
    public void onOrientationChanged(int degrees) {
        if (degrees == ORIENTATION_UNKNOWN) return;
        int newOrientation = mOrientation;
        if (degrees <= MARGIN || degrees >= 360 - MARGIN || Math.abs(degrees - 180) <= MARGIN) {
            newOrientation = Configuration.ORIENTATION_PORTRAIT;
        } else if (Math.abs(degrees - 90) <= MARGIN || Math.abs(degrees - 270) <= MARGIN) {
            newOrientation = Configuration.ORIENTATION_LANDSCAPE;
        }
        if (newOrientation != mOrientation) {
            SLog.d(TAG, "orientation " + mOrientation + " -> " + newOrientation);
            mOrientation = newOrientation;
            if (mListener != null) {
                mListener.onOrientationChanged(newOrientation);
            }
        }
    }
}
