/*
 * A list of MediaItem with text and JSON conversion. toString renders the items as a bracketed
 * comma list, and toJSONArray turns each item into its JSON object. fromJSONArray rebuilds the
 * items through MediaItem.fromJSON. Null inputs to the conversions give empty results rather than
 * exceptions.
 */
package com.quasavo.lib.content;

import com.quasavo.lib.util.SLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MediaValues extends ArrayList<MediaItem> {
    private static final String TAG = "MediaValues";

    public MediaValues(Collection<? extends MediaItem> c) {
        super(c);
    }

    public MediaValues() {
        super();
    }

    public MediaValues(int initialCapacity) {
        super(initialCapacity);
    }

    protected StringBuilder toStringBuilder() {
        StringBuilder sb = new StringBuilder();

        int size = size();
        // 0 elements
        if (size == 0) {
            sb.append("[]");
        }
        else {
            // No space follows each comma, so two items print as [Media {...},Media {...}].
            sb.append('[');
            sb.append(get(0));
            for (int idx = 1; idx < size(); idx++) {
                sb.append(',');
                sb.append(get(idx));
            }

            sb.append(']');
        }

        return sb;
    }

    @Override
    public String toString() {
        return toStringBuilder().toString();
    }

    public String toJsonString() {
        JSONArray values = toJSONArray(this);
        return values.toString();
    }

    /**
     * Any List is accepted; null gives an empty array.
     */
    public static JSONArray toJSONArray(List<MediaItem> mediaValues) {
        // The conditional has static type MediaValues, so this call resolves to the MediaValues
        // overload below rather than calling itself again. A non-null list is first copied into a
        // new MediaValues.
        return toJSONArray(mediaValues == null ? null : new MediaValues(mediaValues));
    }

    public static JSONArray toJSONArray(MediaValues mediaValues) {
        JSONArray jsonArray;
        if (mediaValues == null) {
            jsonArray = new JSONArray();
        }
        else {
            jsonArray = new JSONArray();
            int len = mediaValues.size();

            for (int idx = 0; idx < len; idx++) {
                jsonArray.put(mediaValues.get(idx).toJSON());
            }
        }

        return jsonArray;
    }

    public static MediaValues fromJSONArray(JSONArray jsonArray) {
        if (jsonArray == null) {
            SLog.d(TAG, "fromJSONArray: jsonArray is null");
            return new MediaValues();
        }

        MediaValues mediaValues = new MediaValues();
        int len = jsonArray.length();
        // Elements that are not JSON objects make getJSONObject throw. They are logged and
        // skipped, so the result can be shorter than the array.
        for (int idx = 0; idx < len; idx++) {
            try {
                MediaItem mediaItem = MediaItem.fromJSON(jsonArray.getJSONObject(idx));
                mediaValues.add(mediaItem);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return mediaValues;
    }
}
