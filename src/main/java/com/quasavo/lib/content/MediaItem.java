/*
 * Describes one media attachment by type, bucket id, bucket path and local path, with JSON
 * conversion. The constructor is private, so instances come only from EMPTY() or fromJSON and are
 * then adjusted through setters. toJSON and fromJSON exchange type, bucket_id and bucket_path
 * only. local_path is neither written nor read, so it is lost on a round trip.
 */
package com.quasavo.lib.content;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaItem {
    private MediaType type = MediaType.UNKNOWN;
    private String bucket_id = "";
    private String bucket_path = "";
    private String local_path = "";

    private MediaItem() {

    }

    public void setType(MediaType mediaType) {
        this.type = mediaType;
    }

    public void setBucketId(String bid) {
        this.bucket_id = bid;
    }

    public void setBucketPath(String path) {
        this.bucket_path = path;
    }

    public void setLocalPath(String path) {
        this.local_path = path;
    }

    public MediaType getType() {
        return type;
    }

    /**
     * Null and empty both read back as "", so callers and toJSON never get null from these
     * getters.
     */
    public String getBucket_id() {
        return TextUtils.isEmpty(bucket_id) ? "" : bucket_id ;
    }

    public String getBucket_path() {
        return TextUtils.isEmpty(bucket_path) ? "" : bucket_path;
    }

    public String getLocal_path() {
        return TextUtils.isEmpty(local_path) ? "" : local_path;
    }

    @Override
    public String toString() {
        return "Media {" +
                "type='" + type + '\'' +
                ", bucket_id='" + bucket_id + '\'' +
                ", bucket_path='" + bucket_path + '\'' +
                '}';
    }

    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();

        try {
            // On a fresh object, accumulate stores plain values just as put would. On
            // JSONException the stack trace is printed and the partly filled object is still
            // returned.
            jsonObject.accumulate("type", type.name());
            jsonObject.accumulate("bucket_id", getBucket_id());
            jsonObject.accumulate("bucket_path", getBucket_path());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public static MediaItem EMPTY() {
        return new MediaItem();
    }

    public static MediaItem fromJSON(JSONObject jsonObject) {
        if (jsonObject == null) {
            // A null object gives an item with type UNKNOWN and empty strings.
            return EMPTY();
        }

        String type = jsonObject.optString("type");
        String bucket_id = jsonObject.optString("bucket_id");
        String bucket_path = jsonObject.optString("bucket_path");

        MediaItem m = new MediaItem();
        // "type" must be an exact MediaType constant name. Any other name, or the "" a missing
        // key gives, becomes UNKNOWN.
        try {
            m.setType(MediaType.valueOf(type));
        } catch (IllegalArgumentException e) {
            m.setType(MediaType.UNKNOWN);
        }
        m.setBucketId(bucket_id);
        m.setBucketPath(bucket_path);

        return m;
    }
}
