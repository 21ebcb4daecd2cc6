/*
 * Sends app usage analytics events through the Mixpanel instance inherited from DataCollector, as
 * a lazily created process-wide singleton. Each event method returns early when ENABLE is false,
 * and most start from getDeviceInfo's fresh JSON object, add their own properties, then track and
 * flush at once. Thermostat up/down clicks are debounced on the worker handler so only the last
 * click in a burst is sent. Activity resume and pause calls keep a list of visible activity names,
 * counting an app entry and starting a usage timer when the list first fills, and closing the
 * timer when delayed pause removals empty it.
 */
package com.quasavo.sentriapp.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.quasavo.lib.smartdevices.models.QuasavoLightDevice;
import com.quasavo.lib.smartdevices.models.QuasavoThermoDevice;
import com.quasavo.lib.smartdevices.models.QuasavoToggleDevice;
import com.quasavo.lib.util.DataCollector;
import com.quasavo.lib.util.Houdini;
import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.ctrl.QuasavoManager;
import com.quasavo.sentriapp.data.QuasavoData;
import com.quasavo.sentriapp.data.QuasavoUser;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileDataCollector extends DataCollector {

    @Override
    public String getMixpanelKey() {
        // Supplies the base class with the project key taken from Houdini's mobile key.
        return Houdini.get().getMixpanelMobileKey();
    }

    /**
     * Private so instances come only from getInstance; when a user is signed in, the people
     * profile is identified by getIdentify and given the properties from toJsonObject, and with no
     * user the profile is left unidentified.
     */
    private MobileDataCollector(Context context) {
        super(context);

        QuasavoUser quasavoUser = QuasavoUser.getCurrentUser(context);
        if (quasavoUser != null) {
            mMixPanelInstance.getPeople().identify(quasavoUser.getIdentify());
            mMixPanelInstance.getPeople().set(quasavoUser.toJsonObject());
        }

        // getDeviceInfo and clickDeviceSwitchEvent look up the current user and device data
        // through this context.
        mContext = context;
    }

    /**
     * Synchronized so concurrent first calls create one instance; the context is used only on the
     * first call, and later arguments are ignored.
     */
    public synchronized static MobileDataCollector getInstance(Context context) {
        if (sDataCollectorInstance == null) {
            sDataCollectorInstance = new MobileDataCollector(context);
        }
        return sDataCollectorInstance;
    }

    @Override
    protected JSONObject getDeviceInfo() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (QuasavoUser.getCurrentUser(mContext) != null) {
                jsonObject.put("user_id",
                        QuasavoUser.getCurrentUser(mContext).getEmail());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Main PageChanged
     */
    public void updateMainPageEvent(int page) {
        if (!ENABLE) {
            return;
        }
        // Page values other than these three constants send no event.
        if (page == Const.PAGE_MONITOR) {
            updateSingleEvent("Mobile.Enter.Main.MONITOR");
        } else if (page == Const.PAGE_ALERT) {
            updateSingleEvent("Mobile.Enter.Main.ALERT");
        } else if (page == Const.PAGE_DEVICES) {
            updateSingleEvent("Mobile.Enter.Main.DEVICE");
        }
    }

    /**
     * DeviceSwitchEvent
     */
    public void clickDeviceSwitchEvent(String quasavoId) {
        if (!ENABLE) {
            return;
        }

        QuasavoData quasavoData = QuasavoManager.getInstance(mContext).getQuasavoData(quasavoId);

        JSONObject jsonObject = getDeviceInfo();
        // An unknown quasavoId still sends the event, just without device_name.
        if (quasavoData != null) {
            try {
                jsonObject.put("device_name", quasavoData.getQuasavoName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Flushing right after each track sends the event immediately instead of leaving it for
        // the library's batched upload.
        mMixPanelInstance.track("Mobile.Detect.DEVICE_SWITCH", jsonObject);
        mMixPanelInstance.flush();
    }

    /**
     * When Click Play LiveStream
     */
    public void clickLiveStreamEvent(Object object) {
        if (!ENABLE) {
            return;
        }

        JSONObject jsonObject = getDeviceInfo();
        try {
            // Records the runtime simple class name of the argument, e.g. a String argument yields
            // "String"; a null argument records the literal text "null".
            if (object != null) {
                jsonObject.put(VideoProperties.VIDEO_STATUS, object.getClass().getSimpleName());
            } else {
                jsonObject.put(VideoProperties.VIDEO_STATUS, "null");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixPanelInstance.track("Mobile.Click.Monitor.LIVE_VIDEO", jsonObject);
        mMixPanelInstance.flush();
    }

    /**
     * When LiveStream is stopped
     *
     * @param status reason the stream stopped
     */
    public void finishLiveStreamEvent(String status) {
        if (!ENABLE) {
            return;
        }

        JSONObject jsonObject = getDeviceInfo();
        try {
            // A null status makes JSONObject.put remove the key, so the event is sent without
            // video_stop_reason.
            jsonObject.put(VideoProperties.VIDEO_STOP_REASON, status);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixPanelInstance.track("Mobile.Time.LIVE_VIDEO", jsonObject);
        mMixPanelInstance.flush();
    }


    /**
     * When user click SwitchButtonView
     */
    public void clickSwitchButtonEvent(QuasavoToggleDevice switchData) {
        if (!ENABLE) {
            return;
        }

        JSONObject jsonObject = getDeviceInfo();
        // With null data the event is still tracked, carrying only what getDeviceInfo supplied.
        if (switchData != null) {
            try {
                jsonObject.put("device_name", switchData.getName());
                jsonObject.put("device_is_on", switchData.getIsOn());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mMixPanelInstance.track("Mobile.Click.Device.SWITCH_BUTTON", jsonObject);
        mMixPanelInstance.flush();
    }

    /**
     * When user click LightButtonView
     */
    public void clickLightButtonEvent(QuasavoLightDevice lightData) {
        if (!ENABLE) {
            return;
        }

        JSONObject jsonObject = getDeviceInfo();
        if (lightData != null) {
            try {
                jsonObject.put("device_name", lightData.getName());
                jsonObject.put("device_is_on", lightData.getIsOn());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mMixPanelInstance.track("Mobile.Click.Device.LIGHT_BUTTON", jsonObject);
        mMixPanelInstance.flush();
    }

    /**
     * Its constructor writes the outer class's mNest fields rather than fields of its own, so run
     * reads whatever the latest construction stored; the debounce in clickNestButtonUpDownEvent is
     * what keeps that the click being reported.
     */
    private class UpdateNestActionUpDownRunnable implements Runnable {

        public UpdateNestActionUpDownRunnable(Object viewMode, boolean buttonUp,
                                              float tempValue, Object tempType) {
            mNestViewMode = viewMode;
            mNestButtonUp = buttonUp;
            mNestTempValue = tempValue;
            mNestTempType = tempType;
        }

        @Override
        public void run() {
            JSONObject jsonObject = getDeviceInfo();
            try {
                jsonObject.put("nest_view_mode", mNestViewMode);
                jsonObject.put("nest_temp_type", mNestTempType);
                jsonObject.put("nest_temp_value", mNestTempValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // true sends BUTTON_UP, false sends BUTTON_DOWN, with the same properties either way.
            if (mNestButtonUp) {
                mMixPanelInstance.track(
                        "Mobile.Click.Device.Nest.BUTTON_UP", jsonObject
                );
            } else {
                mMixPanelInstance.track(
                        "Mobile.Click.Device.Nest.BUTTON_DOWN", jsonObject
                );
            }
            mMixPanelInstance.flush();
        }
    }

    /**
     * When user clicks a Nest button
     */
    public void clickNestButtonEvent(QuasavoThermoDevice thermoData, String eventName) {
        if (!ENABLE) {
            return;
        }

        JSONObject jsonObject = getDeviceInfo();
        if (thermoData != null) {
            try {
                jsonObject.put("device_name", thermoData.getName());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The caller chooses the event name, so it is tracked verbatim, with device_name added
        // only when thermoData is non-null.
        mMixPanelInstance.track(eventName, jsonObject);
        mMixPanelInstance.flush();
    }

    /**
     * When user sign out of nest account
     */
    public void clickNestSignOutEvent(boolean bSignOut) {
        if (!ENABLE) {
            return;
        }

        JSONObject jsonObject = getDeviceInfo();
        try {
            jsonObject.put("nest_sign_out", bSignOut);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mMixPanelInstance.track(
                "Mobile.Click.Device.Nest.SIGN_OUT", jsonObject
        );
        mMixPanelInstance.flush();
    }


    /**
     * Holds the one pending debounce runnable so the next click can cancel it before posting its
     * own.
     */
    private Runnable mUpdateNestActionUpDownRunnable = null;
    /**
     * Only the most recent pause's runnable is kept here; earlier ones stay queued on their
     * handler and still run.
     */
    private ExitActivityRunanble mExitActivityRunanble = null;
    /**
     * Debounce window in milliseconds for thermostat up/down clicks.
     */
    private long NEST_ACTION_DELAYED_TIME = 3000;
    /**
     * Grace period in milliseconds between a pause and removing that activity, so a resume
     * arriving within it keeps the list non-empty and the usage timer running.
     */
    private long EXIT_ACTIVITY_DELAY = 1000;
    /**
     * These four fields are shared by every UpdateNestActionUpDownRunnable, so they always hold
     * the arguments of the latest debounced click.
     */
    private boolean mNestButtonUp = false;
    private float mNestTempValue = 0;
    private Object mNestTempType;
    private Object mNestViewMode;
    private Context mContext = null;
    /**
     * Names of resumed activities, one entry per resume not yet matched by a delayed removal, so
     * duplicates are expected; every access is made while holding this object's monitor.
     */
    private ArrayList<String> mActiveActivityList = new ArrayList<>();

    /**
     * Click Nest Button Up/Down Event, reported after a delay so that only the last click is tracked
     *
     * @param viewMode  : view mode
     * @param isup      : Up / Down
     * @param tempValue : temperature value
     * @param tempType  : temperature type
     */
    public void clickNestButtonUpDownEvent(Object viewMode, boolean isup, float tempValue, Object tempType) {
        if (!ENABLE) {
            return;
        }

        // Debounce: e.g. clicks at 0 s, 1 s and 2 s each cancel the previous post, so a single
        // event goes out at 5 s carrying the third click's values.
        mWorkerHandler.removeCallbacks(mUpdateNestActionUpDownRunnable);
        mUpdateNestActionUpDownRunnable = new UpdateNestActionUpDownRunnable(viewMode, isup, tempValue, tempType);
        mWorkerHandler.postDelayed(mUpdateNestActionUpDownRunnable, NEST_ACTION_DELAYED_TIME);
    }

    public synchronized void onActivityResume(Activity activity) {
        if (activity == null) {
            SLog.w(TAG, "onActivityResume activity = null");
            return;
        }
        // Keyed by class name. Each resume adds an entry, and each pause's delayed runnable removes one.
        String activityName = activity.getLocalClassName();
        // The size before adding decides whether this resume starts a new app session.
        int size = mActiveActivityList.size();
        int isExist = isTextExistInList(activityName, mActiveActivityList);
        if (isExist < 0) {
            mActiveActivityList.add(activityName);
            // Only the change from empty to non-empty counts an app entry; e.g. A pauses, B
            // resumes within 1000 ms, the list goes [A, B] then [B], so no new session is counted
            // and the timer keeps running.
            if (size == 0 && mActiveActivityList.size() > 0) {
                increaseEnterAPP();
                updateSingleEvent("Mobile.Enter.APP");
                startTimeEvent("Mobile.Time.USE_APP");
            }
        } else {
            // A pending removal from an earlier pause will take one entry, so keep one for this resume.
            mActiveActivityList.add(activityName);
        }
    }

    public synchronized void onActivityPause(Activity activity, Handler workerHandler) {
        if (activity == null) {
            SLog.w(TAG, "onActivityPause activity = null");
            return;
        }
        String activityName = activity.getLocalClassName();
        mExitActivityRunanble = new ExitActivityRunanble(activityName);
        // The removal runs on the handler the caller passes in, not on mWorkerHandler, after
        // EXIT_ACTIVITY_DELAY.
        workerHandler.postDelayed(mExitActivityRunanble, EXIT_ACTIVITY_DELAY);
    }

    private class ExitActivityRunanble implements Runnable {

        private String mActivityName;
        public ExitActivityRunanble(String activityName) {
            mActivityName = activityName;
        }

        @Override
        public void run() {
            // Locks the outer instance so a removal cannot interleave with onActivityResume, which
            // synchronizes on the same object.
            synchronized (MobileDataCollector.this) {
                int isExist = isTextExistInList(mActivityName, mActiveActivityList);
                // No matching entry means there is nothing to remove, so the list and the timer
                // are left alone.
                if (isExist < 0) {
                    return;
                }

                // Removes the first matching entry only, so one pause cancels exactly one resume
                // of that name.
                mActiveActivityList.remove(isExist);
                // Reaching empty means no activity resumed during the delay, so the usage timer
                // ends.
                if (mActiveActivityList.size() == 0) {
                    finishTimeEvent("Mobile.Time.USE_APP");
                }
            }
        }
    }

    /**
     * Linear search returning the index of the first entry equal to text by TextUtils.equals, or
     * -1 for a null text, a null or empty list, or no match.
     */
    private static int isTextExistInList(String text, ArrayList<String> list) {
        if (list == null || list.size() == 0 || text == null) {
            return -1;
        }

        for (int i = 0; i < list.size(); i++) {
            String listText = list.get(i);
            if (TextUtils.equals(text, listText)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Created lazily by getInstance and kept for the life of the process; nothing here resets it.
     */
    private static MobileDataCollector sDataCollectorInstance = null;

    /**
     * Property keys shared by the two live stream events.
     */
    private interface VideoProperties {
        String VIDEO_STATUS = "video_status";
        String VIDEO_STOP_REASON = "video_stop_reason";
    }
}
