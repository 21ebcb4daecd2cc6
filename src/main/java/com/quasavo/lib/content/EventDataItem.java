/*
 * Mutable record for one event row to be uploaded. It holds identifiers, type, message and media
 * values, report time and false-alarm state, and supplies the row id and raw data id that
 * InternalUploadDataItem requires. The fields are package-private, so code in this package can
 * also set them directly without the setters.
 */
package com.quasavo.lib.content;

public class EventDataItem extends InternalUploadDataItem {
    long row_id = 0;
    String raw_data_id = null;
    String quasavo_id = null;
    /**
     * Starts as the UNKNOWN message type until setData_type is called.
     */
    int data_type = MessageEnum.UNKNOWN.getType();
    int message_id;
    MessageValues message_value;
    MediaValues media;
    long reported_time;
    /**
     * The feedback time and the false-alarm flag are independent, so setting one leaves the other
     * unchanged.
     */
    long false_alarm_feedback_time;
    boolean is_false_alarm;

    @Override
    public long getRow_id() {
        return row_id;
    }

    public void setRow_id(long row_id) {
        this.row_id = row_id;
    }

    @Override
    public String getRaw_data_id() {
        return raw_data_id;
    }

    public void setRaw_data_id(String raw_data_id) {
        this.raw_data_id = raw_data_id;
    }

    public String getQuasavo_id() {
        return quasavo_id;
    }

    public void setQuasavo_id(String quasavo_id) {
        this.quasavo_id = quasavo_id;
    }

    public int getData_type() {
        return data_type;
    }

    public void setData_type(int data_type) {
        // Setting the data type also overwrites message_id with the same value. A different
        // message id must therefore be set with setMessage_id after this call, not before it.
        this.data_type = data_type;
        this.message_id = data_type;
    }

    public long getReported_time() {
        return reported_time;
    }

    public void setReported_time(long reported_time) {
        this.reported_time = reported_time;
    }

    public boolean isIs_false_alarm() {
        return is_false_alarm;
    }

    public void setIs_false_alarm(boolean is_false_alarm) {
        this.is_false_alarm = is_false_alarm;
    }

    public void setMessage_id(int message_id) {
        this.message_id = message_id;
    }

    public int getMessage_id() {
        return message_id;
    }

    public MessageValues getMessage_values() {
        return message_value;
    }

    public void setMessage_values(MessageValues values) {
        this.message_value = values;
    }

    public MediaValues getMedia() {
        return media;
    }

    public void setMedia(MediaValues media) {
        this.media = media;
    }

    public long getFalse_alarm_feedback_time() {
        return false_alarm_feedback_time;
    }

    public void setFalse_alarm_feedback_time(long false_alarm_feedback_time) {
        this.false_alarm_feedback_time = false_alarm_feedback_time;
    }
}
