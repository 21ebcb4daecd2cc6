/*
 * Holds one trending-data record for upload: ids, a data type code, reported time, a timepoint, a
 * scale string, an isRawData flag and an ordered TrendingValues list. Its raw data id is always
 * empty, and the values list starts empty rather than null.
 */
package com.quasavo.lib.content;

public class TrendingDataItem extends InternalUploadDataItem {
    /**
     * Edited in place through getValue, or replaced whole through setValue.
     */
    TrendingValues value = new TrendingValues();
    long row_id;
    String quasavo_id;
    long reported_time;
    int data_type;
    long timepoint;
    /**
     * Defaults to false; only setIsRawData changes it.
     */
    boolean isRawData = false;
    /**
     * Not checked against Type.Data.Scale; any string, or null when unset, is stored as given.
     */
    String scale;

    public String getScale() {
        return scale;
    }

    public void setScale(String scale) {
        this.scale = scale;
    }

    @Override
    public long getRow_id() {
        return row_id;
    }

    public void setRow_id(long row_id) {
        this.row_id = row_id;
    }

    public String getQuasavo_id() {
        return quasavo_id;
    }

    public void setQuasavo_id(String quasavo_id) {
        this.quasavo_id = quasavo_id;
    }

    public long getReported_time() {
        return reported_time;
    }

    public void setReported_time(long reported_time) {
        this.reported_time = reported_time;
    }

    public int getData_type() {
        return data_type;
    }

    public void setData_type(int data_type) {
        this.data_type = data_type;
    }

    public long getTimepoint() {
        return timepoint;
    }

    public void setTimepoint(long timepoint) {
        this.timepoint = timepoint;
    }

    public boolean isRawData() {
        return isRawData;
    }

    public void setIsRawData(boolean isRawData) {
        this.isRawData = isRawData;
    }

    public TrendingValues getValue() {
        return value;
    }

    public void setValue(TrendingValues value) {
        this.value = value;
    }

    @Override
    public String getRaw_data_id() {
        return "";
    }

}
