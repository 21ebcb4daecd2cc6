/*
 * Holds one raw sensor reading for upload: ids, a data type code, a reported time and a
 * RawDataValueObject carrying the reading and its raw form. Unlike the misc and trending items, it
 * stores and returns a real raw_data_id. The value holder starts empty but non-null.
 */
package com.quasavo.lib.content;

public class RawDataItem extends InternalUploadDataItem {
    /**
     * Created eagerly so getValue().setValue(...) works on a fresh item.
     */
    RawDataValueObject value = new RawDataValueObject();
    long row_id;
    String quasavo_id;
    String raw_data_id;
    int data_type;
    long reported_time;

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

    @Override
    public String getRaw_data_id() {
        return raw_data_id;
    }

    public void setRaw_data_id(String raw_data_id) {
        this.raw_data_id = raw_data_id;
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

    public RawDataValueObject getValue() {
        return value;
    }

    public void setValue(RawDataValueObject value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // raw_data_id is printed without quotes, unlike quasavo_id.
        return "RawDataObj{" +
                "raw_data_id=" + raw_data_id +
                ", quasavo_id='" + quasavo_id + '\'' +
                ", reported_time=" + reported_time +
                ", data_type=" + data_type +
                '}';
    }

    /**
     * Both fields are boxed, so an unset value stays null; getRawValue turns that null into 0f,
     * while getValue does not.
     */
    public static class RawDataValueObject {
        Float rawValue;
        Float value;

        /**
         * Requires an earlier setValue call: the field starts null, and unboxing null throws
         * NullPointerException.
         */
        public float getValue() {
            return value;
        }

        public void setValue(float value) {
            this.value = value;
        }

        public float getRawValue() {
            return rawValue != null ? rawValue : 0f;
        }

        public void setRawValue(float rawValue) {
            // Both 0.0f and -0.0f compare equal to zero here and are stored as null. getRawValue
            // then reads null back as zero.
            if (rawValue != 0.0f) {
                this.rawValue = rawValue;
            } else {
                this.rawValue = null;
            }
        }
    }
}
