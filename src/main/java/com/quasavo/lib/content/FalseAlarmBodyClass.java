/*
 * Request body that pairs a raw data id with a long timestamp. Both start unset, as null and 0.
 */
package com.quasavo.lib.content;

public class FalseAlarmBodyClass {
    private String raw_data_id;
    private long timestamp;

    public String getRaw_data_id() {
        return raw_data_id;
    }

    public void setRaw_data_id(String raw_data_id) {
        this.raw_data_id = raw_data_id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
