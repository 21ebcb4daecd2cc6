/*
 * Holds one upload record whose payload is a single string wrapped in MiscDataValueObject,
 * alongside a row id, quasavo_id, data type code and reported time, all set and read through plain
 * accessors. The value holder starts as an empty object, so getValue returns non-null until
 * setValue(null) is called.
 */
package com.quasavo.lib.content;

public class MiscDataItem extends InternalUploadDataItem {
    MiscDataValueObject value = new MiscDataValueObject();
    long row_id;
    String quasavo_id;
    int data_type;
    long reported_time;

    @Override
    public long getRow_id() {
        return row_id;
    }

    public void setRow_id(long row_id) {
        this.row_id = row_id;
    }

    @Override
    public String getRaw_data_id() {
        // Always empty: this item keeps no raw data id field, unlike RawDataItem, which returns
        // its stored one.
        return "";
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
        this.data_type = data_type;
    }

    public long getReported_time() {
        return reported_time;
    }

    public void setReported_time(long reported_time) {
        this.reported_time = reported_time;
    }

    public MiscDataValueObject getValue() {
        return value;
    }

    public void setValue(MiscDataValueObject value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Leaves out value and row_id; only quasavo_id, reported_time and data_type appear.
        return "MiscDataObj {" +
                ", quasavo_id='" + quasavo_id + '\'' +
                ", reported_time=" + reported_time +
                ", data_type=" + data_type +
                '}';
    }

    public static class MiscDataValueObject {
        String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

}
