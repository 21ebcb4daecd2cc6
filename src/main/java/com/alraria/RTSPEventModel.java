/*
 * Wraps a JSON event object and reads int, long or string fields from it, falling back to 0 or
 * null when the object is null, the key is absent or the value can't be converted. The private
 * lock guards only the swap of the object reference. Each getter copies the reference inside the
 * lock and then reads from that copy outside it, so a concurrent updateRawData never changes the
 * object a read is already using. Type and EventID both go through the int getter.
 */
package com.alraria;

import org.json.JSONException;
import org.json.JSONObject;

public class RTSPEventModel {
    private Object lock = new Object();
    private JSONObject rawData = null;
    /**
     * asInt returns the code each constant carries, e.g. DESCRIBE_FAIL gives -100; callers compare
     * these against raw event numbers passed through callbacks.
     */
    public enum EVENT_ID { NO_EVENT(0), SUCCESS(1), CONNECTED(2), FIRST_VIDEO_FRAME(10), PLAYBACK_DOWNLOAD_COMPLETE(100), PLAYBACK_FORDWARD_COMPLETED(101), PLAYBACK_BACKWARD_COMPLETED(102), AFTER_TEARDOWN(200), AFTER_RECORD(201), DESCRIBE_FAIL(-100), CONNECTION_TIMEOUT(-101), CONNECTION_INITIALIZE_FAILED(-102), DISCONNECTED(-103), FAILED_TO_CREATE_MEDIA_FROM_SDP(-104), NO_MEDIA_SUBSESSION(-105), ANNOUNCE_FAIL(-106);
        private int eventid = 0;
        EVENT_ID(int value) {
            eventid = value;
        }
        public int asInt() {
            return eventid;
        }

    }

    String KEY_EVENT_TYPE = "Type";
    String KEY_EVENT_ID = "EventID";

    public RTSPEventModel(JSONObject data) {
        rawData = data;
    }

    public void updateRawData(JSONObject data) {
        synchronized (lock) {
            rawData = data;
        }
    }

    public int Type() {
        return getIntWithKey(KEY_EVENT_TYPE);
    }

    public int EventID() {
        return getIntWithKey(KEY_EVENT_ID);
    }

    /**
     * A missing key and a stored 0 both return 0, so callers can't tell them apart; a value getInt
     * can't convert is printed and also yields 0.
     */
    protected int getIntWithKey(String key) {
        JSONObject local = null;
        synchronized (lock) {
            local = rawData;
        }

        int value = 0;
        if(local==null)
            return value;

        if(local.has(key)) {
            try {
                value = local.getInt(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    protected long getLongWithKey(String key) {
        long value = 0;
        JSONObject local = null;
        synchronized (lock) {
            local = rawData;
        }

        if(local==null) {
            return value;
        }
        if(local.has(key)) {
            try {
                value = local.getLong(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return value;
    }

    /**
     * Unlike the numeric getters, this returns null rather than a default when the object or key
     * is missing or the value can't be read as a string.
     */
    protected String getStringWithKey(String key) {
        JSONObject local = null;
        synchronized (lock) {
            local = rawData;
        }
        if(local!=null && local.has(key)) {
            try {
                return local.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
