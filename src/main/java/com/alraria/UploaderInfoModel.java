/*
 * Read-only view of the engine's info JSON that wraps it in a JSONModel and reads the video and
 * audio send-queue sizes by key.
 */
package com.alraria;

import org.json.JSONObject;

public class UploaderInfoModel {
    private JSONObject jsonObject = null;
    private JSONModel mDataBase = null;
    String KEY_VIDEO_QUEUE_SIZE = "videoSendQueueSize";
    String KEY_AUDIO_QUEUE_SIZE = "audioSendQueueSize";
    protected Object lock = new Object();

    /**
     * If building the JSONModel throws, the trace is printed and mDataBase stays null, which
     * toString reports as empty.
     */
    public UploaderInfoModel(JSONObject obj){
        jsonObject = obj;
        try {
            mDataBase = new JSONModel(jsonObject);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    public String toString() {
        return mDataBase != null ? mDataBase.toString() : "UploaderInfoModel is empty!";
    }
    public int  videoSendQueueSize() {return mDataBase.getIntWithKey(KEY_VIDEO_QUEUE_SIZE);}
    public int  audioSendQueueSize() {return mDataBase.getIntWithKey(KEY_AUDIO_QUEUE_SIZE);}
}
