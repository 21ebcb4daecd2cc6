/*
 * Requires each upload item to expose a row id and a raw data id.
 */
package com.quasavo.lib.content;

public abstract class InternalUploadDataItem {
    public abstract long getRow_id();
    public abstract String getRaw_data_id();
}
