/*
 * Holds one reported event, built through the nested EventInfoBuilder and convertible to and from
 * JSON. The builder collects fields from chained setters or from fromJSON, which reads each key
 * and then calls build. The EventInfo constructor copies the builder's scalar fields and puts its
 * message and media lists into fresh containers. toJSON writes the same key names that fromJSON
 * reads, and both lists go through MessageValues and MediaValues array conversion. The false-alarm
 * flag is the only field with a setter after construction.
 */
package com.quasavo.lib.content;

import com.quasavo.lib.util.SLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventInfo {
    private static final String TAG = "EventInfo";

    private String quasavoName = null;
    private String rawDataId = null;
    private String quasavoId = null;
    private long reportedTime = 0;
    private int dataType = 0;
    private int messageId = 0;
    private MessageValues messageValues = null;
    private boolean isRead = false;
    private boolean isFalseAlarm = false;
    private MediaValues mediaValues = null;

    /**
     * The builder's messageValues and mediaInfos must be non-null, because size() is called on
     * both. The builder's defaults meet this until a setter passes null.
     */
    public EventInfo(EventInfoBuilder builder) {
        this.quasavoName = builder.quasavoName;
        this.rawDataId = builder.rawDataId;
        this.quasavoId = builder.quasavoId;
        this.dataType = builder.dataType;
        this.messageId = builder.messageId;
        this.reportedTime = builder.reportedTime;
        this.isRead = builder.isRead;
        this.isFalseAlarm = builder.isFalseAlarm;

        // message values
        this.messageValues = builder.messageValues;
        int msgValueSize = builder.messageValues.size();
        // An empty list is replaced by a new container with capacity 0. A non-empty one goes
        // through the MessageValues collection constructor, so this event never holds the
        // builder's own list object.
        if (msgValueSize == 0) {
            this.messageValues = new MessageValues(0);
        }
        else {
            this.messageValues = new MessageValues(builder.messageValues);
        }

        // media values
        int mediaSize = builder.mediaInfos.size();
        // Media follows the same pattern. The ArrayList copy constructor behind MediaValues copies
        // the item references, so adding or removing builder items later leaves this list
        // unchanged, although the MediaItem objects themselves are shared.
        if (mediaSize == 0) {
            this.mediaValues = new MediaValues(0);
        }
        else {
            this.mediaValues = new MediaValues(builder.mediaInfos);
        }
    }

    public String getQuasavoName() {
        return quasavoName;
    }

    public String getRawDataId() {
        return rawDataId;
    }

    public String getQuasavoId() {
        return quasavoId;
    }

    public long getReportedTime() {
        return reportedTime;
    }

    public int getDataType() {
        return dataType;
    }

    public int getMessageId() {
        return messageId;
    }

    public MessageValues getMessageValues() {
        return messageValues;
    }

    public boolean isRead() {
        return isRead;
    }

    public boolean isFalseAlarm() {
        return isFalseAlarm;
    }

    /**
     * This is the only setter on EventInfo, and toJSON reflects its latest value.
     */
    public void setFalseAlarm(boolean isFalse) {
        this.isFalseAlarm = isFalse;
    }

    public MediaValues getMediaValues() {
        return mediaValues;
    }

    /**
     * Key names here must stay in step with EventInfoBuilder.fromJSON, which reads the same keys
     * back.
     */
    private void save(JSONObject json) throws JSONException {
        json.put("quasavo_name", quasavoName);
        json.put("raw_data_id", rawDataId);
        json.put("quasavo_id", quasavoId);
        json.put("data_type", dataType);
        json.put("message_id", messageId);
        json.put("message_value", MessageValues.toJSONArray(messageValues));
        json.put("reported_time", reportedTime);
        json.put("is_read", isRead);
        json.put("is_false_alarm", isFalseAlarm);
        json.put("media", MediaValues.toJSONArray(mediaValues));
    }

    /**
     * Returns null instead of throwing when any put fails with JSONException, so callers must
     * check the result.
     */
    public JSONObject toJSON() {
        JSONObject j = null;
        try {
            j = new JSONObject();
            this.save(j);
        } catch (JSONException e) {
            j = null;
        }

        return j;
    }

    @Override
    public String toString() {
        return "EventInfo{" +
                "quasavoName='" + quasavoName + '\'' +
                ", rawDataId='" + rawDataId + '\'' +
                ", quasavoId='" + quasavoId + '\'' +
                ", reportedTime=" + reportedTime +
                ", dataType=" + dataType +
                ", messageId=" + messageId +
                ", messageValues=" + messageValues +
                ", isRead=" + isRead +
                ", isFalseAlarm=" + isFalseAlarm +
                ", mediaValues=" + mediaValues +
                '}';
    }

    /**
     * Mutable builder whose defaults are null strings, zero numbers, false flags and empty message
     * and media lists, so build() works even if no setter is called.
     */
    public static class EventInfoBuilder {
        private String quasavoName = null;
        private String rawDataId = null;
        private String quasavoId = null;
        private long reportedTime = 0;
        private int dataType = 0;
        private int messageId = 0;
        private boolean isRead = false;
        private boolean isFalseAlarm = false;
        private MessageValues messageValues = new MessageValues();
        private MediaValues mediaInfos = new MediaValues();

        /**
         * Fills this builder from JSON and then builds. Missing keys take the opt defaults: "" for
         * strings, 0 for numbers and false for flags. A missing or non-array media key gives null
         * from optJSONArray, which MediaValues.fromJSONArray turns into an empty list. Because it
         * writes into this builder, it overwrites values set earlier. A null input logs a warning
         * and returns null without touching the builder.
         */
        public EventInfo fromJSON(JSONObject jsonObject) {
            if (jsonObject == null) {
                SLog.w(TAG, "fromJSON input json is null");
                return null;
            }

            this.setQuasavoName(jsonObject.optString("quasavo_name"));
            this.setRawDataId(jsonObject.optString("raw_data_id"));
            this.setQuasavoId(jsonObject.optString("quasavo_id"));
            this.setDataType(jsonObject.optInt("data_type"));
            this.setMessageId(jsonObject.optInt("message_id"));
            this.setReportedTime(jsonObject.optLong("reported_time"));
            this.setRead(jsonObject.optBoolean("is_read"));
            this.setFalseAlarm(jsonObject.optBoolean("is_false_alarm"));

            JSONArray jsonMsgArray = jsonObject.optJSONArray("message_value");
            this.setMessageValues(MessageValues.fromJSONArray(jsonMsgArray));

            JSONArray jsonMediaArray = jsonObject.optJSONArray("media");
            this.setMediaInfos(MediaValues.fromJSONArray(jsonMediaArray));

            return this.build();
        }

        public EventInfoBuilder setQuasavoName(String quasavoName) {
            this.quasavoName = quasavoName;
            return this;
        }

        public EventInfoBuilder setRawDataId(String rawDataId) {
            this.rawDataId = rawDataId;
            return this;
        }

        public EventInfoBuilder setQuasavoId(String deviceId) {
            this.quasavoId = deviceId;
            return this;
        }

        public EventInfoBuilder setDataType(int dataType) {
            this.dataType = dataType;
            return this;
        }

        public EventInfoBuilder setMessageId(int messageId) {
            this.messageId = messageId;
            return this;
        }

        public EventInfoBuilder setMessageValues(MessageValues messageValues) {
            this.messageValues = messageValues;
            return this;
        }

        public EventInfoBuilder setReportedTime(long reportedTime) {
            this.reportedTime = reportedTime;
            return this;
        }

        public EventInfoBuilder setRead(boolean isRead) {
            this.isRead = isRead;
            return this;
        }

        public EventInfoBuilder setFalseAlarm(boolean isFalseAlarm) {
            this.isFalseAlarm = isFalseAlarm;
            return this;
        }

        public EventInfoBuilder setMediaInfos(MediaValues mediaInfos) {
            this.mediaInfos = mediaInfos;
            return this;
        }

        public EventInfo build() {
            return new EventInfo(this);
        }
    }
}
