/*
 * Wraps a native uploader engine behind a long handle: the constructor creates it, connect passes
 * a JSON configuration and starts it, sendVideo and sendAudio push frame bytes with JSON metadata,
 * and stop halts and releases it. Every native call is guarded by a non-zero handle, so calls made
 * before setup succeeds or after stop do nothing. JSON text handed to OnNativeEvent and
 * OnNativeRtcpReport is parsed into model objects and passed to the delegate, if one is set.
 */
package com.alraria;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RTSPUploaderEngine {
    /**
     * Frame kinds sent as the TYPE field of the send metadata, as plain integers: VIDEO is 0 and
     * AUDIO is 1.
     */
    enum JniFrameType {
        VIDEO(0),
        AUDIO(1);

        int value = 0;

        JniFrameType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
    static{
        // Runs once when the class is initialised; if the library cannot be loaded the class fails
        // to initialise and no instance can be made.
        System.loadLibrary("alraria");
    }

    static String TAG = RTSPUploaderEngine.class.getSimpleName();
    /**
     * These strings are the field names in the JSON text given to the native connect and send
     * calls, so they must stay exactly as written.
     */
    static String KEY_USING_TCP = "USING_TCP";
    static String KEY_URL = "URL";
    static String KEY_TYPE = "TYPE";
    static String KEY_PTS = "PTS";
    static String KEY_DURATION = "DURATION";
    static String KEY_MODE = "MODE";
    static String KEY_SEND_DEALY = "SEND_DEALY";
    /**
     * Callbacks run synchronously on whichever thread calls OnNativeEvent or OnNativeRtcpReport.
     */
    public interface RTSPUploaderEngineDelegate{
        String KEY_EVENT_ID = "KEY_EVENT_ID";
        String KEY_TYPE = "KEY_TYPE";
        String KEY_RTCP_REPORT = "KEY_RTCP_REPORT";

        void OnUploaderEvent(RTSPEventModel event);
        void OnRtcpReport(RTCPReportModel report);
    }
    /**
     * Every native method but create takes the handle that create returned.
     */
    private native long create();
    private native void connect(long pointer, String data);
    private native void send(long pointer, byte[] data, String type);
    private native void start(long pointer);
    private native void stop(long pointer);
    private native void release(long pointer);
    private native String getInfo(long pointer);

    /**
     * Native handle; 0 means no engine exists. setup sets it and stop clears it.
     */
    long enginePointer = 0;
    RTSPUploaderEngineDelegate delegate = null;
    public void setDelegate(RTSPUploaderEngineDelegate del){
        this.delegate = del;
    }
    public RTSPUploaderEngine() {
        setup();
    }
    /**
     * Shared by sendVideo and sendAudio, so the log line every 90 calls counts both kinds
     * together.
     */
    int frame_cnt = 0;
    /**
     * Millisecond times at which each stream's next frame is due; 0 means not yet started, and
     * stop does not reset them.
     */
    long nextSendTime = 0;
    long nextAudioSendTime = 0;
    /**
     * The config is sent before start so the engine has URL, transport and mode when it starts; a
     * JSONException is swallowed, leaving out any field not yet put.
     */
    public void connect(String url, boolean using_tcp, int mode){
        if(enginePointer != 0) {
            JSONObject obj = new JSONObject();
            try {
                obj.put(KEY_USING_TCP, using_tcp);
                obj.put(KEY_URL, url);
                obj.put(KEY_MODE, mode);
            } catch (JSONException e){}
            connect(enginePointer, obj.toString());

            start(enginePointer);
        }
    }
    /**
     * Keeps a due-time schedule used only for logging: the first call seeds it with the current
     * time and each frame adds its duration. If the clock is more than 200 ms past it, the
     * schedule catches up by 200 ms per frame, e.g. now 10500 and due 10200 gives a diff of 300
     * and moves due to 10400. The diff never delays the send.
     */
    public void sendVideo(byte[] data, long duration, long pts, long send_delay){
        if (nextSendTime == 0){
            nextSendTime = System.currentTimeMillis();
        }
        nextSendTime += duration;

        long timeDiff = System.currentTimeMillis() - nextSendTime;
        if (timeDiff > 200){
            nextSendTime += 200;
        }

        if (frame_cnt++ % 90 == 0){
            Log.i(TAG, "Video SendTime diff " + timeDiff);
        }
        if(enginePointer != 0) {
            JSONObject obj = new JSONObject();
            try {
                obj.put(KEY_TYPE, JniFrameType.VIDEO.getValue());
                // Times are scaled by 1000 before going native, e.g. a pts of 40 is sent as 40000.
                obj.put(KEY_PTS, 1000*pts);
                obj.put(KEY_SEND_DEALY, 1000*send_delay);
                obj.put(KEY_DURATION, 1000*duration);
            } catch (JSONException e){}
            send(enginePointer, data, obj.toString());
        }
    }
    /**
     * Same schedule as sendVideo with its own due time, but here it advances only while a handle
     * exists.
     */
    public void sendAudio(byte[] data, long duration, long pts, long send_delay){
        if(enginePointer != 0) {
            if (nextAudioSendTime == 0){
                nextAudioSendTime = System.currentTimeMillis();
            }
            nextAudioSendTime += duration;

            long timeDiff = System.currentTimeMillis() - nextAudioSendTime;
            if (timeDiff > 200){
                nextAudioSendTime += 200;
            }

            if (frame_cnt++ % 90 == 0){
                Log.i(TAG, "Audio SendTime diff " + timeDiff);
            }

            JSONObject obj = new JSONObject();
            try {
                obj.put(KEY_TYPE, JniFrameType.AUDIO.getValue());
                obj.put(KEY_PTS, 1000 * pts);
                obj.put(KEY_SEND_DEALY, 1000 * send_delay);
                obj.put(KEY_DURATION, 1000 * duration);
            } catch (JSONException e){}
            send(enginePointer, data, obj.toString());
        }
    }
    /**
     * Creates a handle only if none exists, so a repeat call does nothing. Errors are caught as
     * well, so a failing create leaves the handle at 0 and the other methods become no-ops instead
     * of throwing.
     */
    public void setup()
    {
        try{
            if(enginePointer == 0) {
                JSONObject obj = new JSONObject();
                obj.put(KEY_MODE, 0);
                enginePointer = create();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        catch (Error e){
            e.printStackTrace();
        }
    }
    /**
     * Stop comes before release; zeroing the handle afterwards makes later calls skip the released
     * engine until setup runs again.
     */
    public void stop(){
        if(enginePointer != 0) {
            stop(enginePointer);
            release(enginePointer);
            enginePointer = 0;
        }
    }
    /**
     * Overridable hook; without a delegate the event is dropped.
     */
    protected void OnEvent(JSONObject event){
        if (delegate != null){
            delegate.OnUploaderEvent(new RTSPEventModel(event));
        }
    }
    /**
     * Null, empty or malformed text is logged as an error and dropped.
     */
    public void OnNativeEvent(String json_str){
        JSONObject event = parseJSONObject(json_str);
        if (event != null){
            OnEvent(event);
        }else{
            Log.e(TAG, "OnNativeEvent json " + json_str + " error");
        }
    }
    /**
     * Text that is not a JSON array, or a missing delegate, drops the report; exceptions and
     * errors from building the model or from the delegate are printed, not thrown.
     */
    public void OnNativeRtcpReport(String json_str){
        JSONArray report = parseJSONArray(json_str);
        try {
            if (delegate != null && report != null) {
                delegate.OnRtcpReport(new RTCPReportModel(report));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        catch (Error e){
            e.printStackTrace();
        }
    }

    /**
     * Falls back to an empty object when there is no handle or the native side returns null;
     * unparseable text gives parseJSONObject's null, which is passed on as is.
     */
    public UploaderInfoModel getInfo(){
        JSONObject info = new JSONObject();
        if (enginePointer != 0){
            String infoStr = getInfo(enginePointer);
            if (infoStr != null){
                info = parseJSONObject(infoStr);
            }
        }
        return new UploaderInfoModel(info);
    }

    /**
     * Returns null for null, empty or malformed input, printing the parse error in the last case,
     * so callers must check for null.
     */
    public static JSONArray parseJSONArray(String jsonStr){
        JSONArray jObject = null;
        if (jsonStr != null && jsonStr.length() != 0){
            try {
                jObject = new JSONArray(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jObject;
    }
    /**
     * Same null rules as parseJSONArray, for a JSON object.
     */
    public static JSONObject parseJSONObject(String jsonStr){
        JSONObject jObject = null;
        if (jsonStr != null && jsonStr.length() != 0){
            try {
                jObject = new JSONObject(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jObject;
    }
}
