package com.quasavo.lib.content;

import com.quasavo.lib.util.SLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;

/**
 * List for containing List values of JSONobjects, should<br/>
 * 1. avoid mixing with other data<br/>
 * 2. all data in the list follow the same format<br/>
 * 3. produce format: []/[v1]/[v1,v2]/...<br/>
 *
 */
public class MessageValues extends ArrayList<String> {

    /**
     * Elements are kept as plain strings; nothing checks that they share a format.
     */
    private static final String TAG = "MessageValues";

    /**
     * Constructs a list containing the elements of the specified
     * collection, in the order they are returned by the collection's
     * iterator.
     *
     * @param collection the collection whose elements are to be placed into
     *                   this list
     * @throws NullPointerException if the specified collection is null
     */
    public MessageValues(Collection<? extends String> collection) {
        super(collection);
    }

    /**
     * Constructs an empty list with the specified initial capacity.
     *
     * @param initialCapacity the initial capacity of the list
     * @throws IllegalArgumentException if the specified initial capacity
     *                                  is negative
     */
    public MessageValues(int initialCapacity) {
        super(initialCapacity);
    }

    /**
     * Constructs an empty list with an initial capacity of ten.
     */
    public MessageValues() {
        super();
    }

    /**
     * Elements are joined as-is with commas and no quoting, so ["a","b"] prints [a,b], and a value
     * that contains a comma looks like two values.
     */
    protected StringBuilder toStringBuilder() {
        StringBuilder sb = new StringBuilder();
        int i, size = size();
        // An empty list prints "[]". Otherwise the first element is written before the loop, so
        // commas fall only between elements.
        if (size == 0) {
            sb.append("[]");
        } else {
            sb.append('[');
            sb.append(get(0));
            for (i = 1; i < size(); i++) {
                sb.append(',');
                sb.append(get(i));
            }
            sb.append(']');
        }
        return sb;
    }

    @Override
    public String toString() {
        return toStringBuilder().toString();
    }

    /*
         utilities
     */
    public static JSONArray toJSONArray(List<String> msgValues) {
        // Any List is accepted; null gives an empty array.
        return toJSONArray(msgValues == null ? null : new MessageValues(msgValues));
    }

    public static JSONArray toJSONArray(MessageValues msgValues) {
        JSONArray jsonArray;
        // Null input gives an empty array, never null.
        if (msgValues == null) {
            jsonArray = new JSONArray();
        } else {
            jsonArray = new JSONArray();
            for (int i = 0, len = msgValues.size(); i < len; i++) {
                jsonArray.put(msgValues.get(i));
            }
        }
        return jsonArray;
    }

    public static MessageValues fromJSONArray(JSONArray jsonArray) {
        MessageValues messageValues;
        if (jsonArray == null) {
            SLog.d(TAG, "fromJSONArray: jsonArray is null");
            messageValues = new MessageValues();
        } else {
            messageValues = new MessageValues();
            int i, len = jsonArray.length();
            // An empty array becomes a one-element list holding "", not an empty list; only null
            // input gives an empty list. Converting that result back gives [""].
            if (len == 0) {
                messageValues.add(new String());
            } else {
                for (i = 0; i < len; i++) {
                    // optString turns non-string entries into text rather than failing, e.g. 5
                    // becomes "5".
                    messageValues.add(jsonArray.optString(i));
                }
            }
        }
        return messageValues;
    }
}
