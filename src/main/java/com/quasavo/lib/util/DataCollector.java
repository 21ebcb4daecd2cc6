/*
 * Sends app events and user-profile properties to Mixpanel, using the key each subclass supplies.
 * Almost every tracking method first checks the shared static ENABLE flag, which starts false.
 * Each tracked event carries a freshly built device id object and is flushed at once. Power and
 * low-battery reports are deduplicated against the last state seen, and brightness changes are
 * debounced on a worker thread that the constructor starts.
 */
package com.quasavo.lib.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.quasavo.lib.signaling.DeviceHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keep the tracking points in one file.
 */
public abstract class DataCollector {
    /**
     * Being static, one value gates every instance; setInt and getPeople do not check it.
     */
    protected static boolean ENABLE = false;

    protected final String TAG = getClass().getSimpleName();

    protected MixpanelAPI mMixPanelInstance = null;
    protected Handler mWorkerHandler = null;

    private HandlerThread mWorkerThread = null;
    private Runnable mUpdateBrightnessRunnable = null;
    private long SET_ACTION_DELAYED_TIME = 1 * 1000;
    /**
     * The last state passed to updatePowerEvent, 0 until the first call, so the first 1 or 2
     * always counts as a change.
     */
    private int mCurrentPowerStatus = 0;
    private boolean mCurrentLowBatteryStatus = false;

    protected DataCollector(Context context) {
        mMixPanelInstance = MixpanelAPI.getInstance(
                context.getApplicationContext(), getMixpanelKey());
        mMixPanelInstance.getDistinctId();
        // The thread is started here and not quit in this class; its looper backs mWorkerHandler,
        // which runs the delayed brightness reports.
        mWorkerThread = new HandlerThread("DataCollector");
        mWorkerThread.start();
        mWorkerHandler = new Handler(mWorkerThread.getLooper());
    }

    public MixpanelAPI.People getPeople() {
        return mMixPanelInstance.getPeople();
    }

    /**
     * Sets one profile property whatever ENABLE holds; a JSON failure is only printed.
     */
    public void setInt(String key, int value) {
        MixpanelAPI.People people = mMixPanelInstance.getPeople();
        if (null != people) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(key, value);
                people.set(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void recordSmartDevice(JSONObject jsonObject) {
        if (ENABLE) {
            MixpanelAPI.People people = mMixPanelInstance.getPeople();
            if (null != people) {
                people.set(jsonObject);
            }
        }
    }

    /**
     * A new object is built on each call, so callers can add their own keys without affecting
     * other events.
     */
    protected JSONObject getDeviceInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("device_id", DeviceHelper.getDeviceID());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public void startTimeEvent(final String eventName) {
        if (ENABLE) {
            mMixPanelInstance.timeEvent(eventName);
        }
    }

    /**
     * Tracking under the same name given to startTimeEvent lets Mixpanel attach the elapsed time,
     * and flush sends the queue now instead of waiting for the library's batching.
     */
    public void finishTimeEvent(final String eventName) {
        if (ENABLE) {
            mMixPanelInstance.track(eventName, getDeviceInfo());
            mMixPanelInstance.flush();
        }
    }

    public void increaseEnterAPP() {
        if (ENABLE && mMixPanelInstance.getPeople() != null) {
            mMixPanelInstance.getPeople().increment("Mobile.Enter.APP", 1.0);
        }
    }

    public void updateSingleEvent(final String eventName) {
        if (ENABLE) {
            mMixPanelInstance.track(eventName, getDeviceInfo());
            mMixPanelInstance.flush();
        }
    }

    public void finishTimeEvent(final String eventName, String key, String value) {
        if (ENABLE) {
            JSONObject jsonObject = getDeviceInfo();
            try {
                jsonObject.put(key, value);
            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }

            mMixPanelInstance.track(eventName, jsonObject);
            mMixPanelInstance.flush();
        }
    }

    public void updateSuccessChangeThemeEvent(String mThemeId) {
        if (ENABLE) {
            JSONObject jsonObject = getDeviceInfo();
            try {
                jsonObject.put("theme_id", mThemeId);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            mMixPanelInstance.track("Quasavo.Success.CHANGE_THEME", jsonObject);
            mMixPanelInstance.flush();
        }
    }

    // 1: power on, 2: power off
    public void updatePowerEvent(int batteryState) {
        // Only a change is reported: calls with 1, 1, 2 send POWER_ON once, then POWER_OFF. Any
        // other value is stored with no event, so 1, 3, 1 sends POWER_ON twice.
        if (ENABLE && batteryState != mCurrentPowerStatus) {
            if (batteryState == 1) {
                updateSingleEvent("Quasavo.Detect.POWER_ON");
            } else if (batteryState == 2) {
                updateSingleEvent("Quasavo.Detect.POWER_OFF");
            }
            mCurrentPowerStatus = batteryState;
        }
    }

    public void updateLowBatteryEvent(boolean isLowBattery) {
        // Only a switch to true sends an event; a switch back to false just resets the state, so
        // the next low battery is reported again.
        if (ENABLE && isLowBattery != mCurrentLowBatteryStatus) {
            if (isLowBattery) {
                updateSingleEvent("Quasavo.Detect.LOW_BATTERY");
            }
            mCurrentLowBatteryStatus = isLowBattery;
        }
    }

    public void updateBrightnessEvent() {
        if (ENABLE) {

            // Each call cancels the pending report and schedules a new one 1000 ms later, so calls
            // at 0, 400 and 900 ms give one event at about 1900 ms. On the first call the runnable
            // is still null.
            mWorkerHandler.removeCallbacks(mUpdateBrightnessRunnable);
            mUpdateBrightnessRunnable = new UpdateBrightnessRunnable();
            mWorkerHandler.postDelayed(
                    mUpdateBrightnessRunnable,
                    SET_ACTION_DELAYED_TIME);
        }
    }

    public abstract String getMixpanelKey();

    private class UpdateBrightnessRunnable implements Runnable {
        @Override
        public void run() {
            // Runs on the worker thread, where updateSingleEvent checks ENABLE again at run time.
            updateSingleEvent("Quasavo.Success.CHANGE_BRIGHTNESS");
        }
    }

    public interface DeviceProperties {
        String NEST_TEMP_TYPE = "nest_temp_type";
        String NEST_TEMP_VALUE = "nest_temp_value";
        String NEST_VIEW_MODE = "nest_view_mode";
        String NEST_SIGN_OUT = "nest_sign_out";
        String DEVICE_NAME = "device_name";
        String DEVICE_IS_ON = "device_is_on";

        String NEW_SMART_DEVICE = "N_SD_";
        String CONSERVE_SMART_DEVICE = "C_SD_";
    }
}
