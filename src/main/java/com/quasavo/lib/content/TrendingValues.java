/*
 * Keeps string values in order in a LinkedList and converts them to and from org.json arrays,
 * printing them as a bracketed comma list. fromJSONArray appends each optString element at the
 * tail, toJSONArray walks the list in the same order, and getFirstValue parses the head as a
 * double.
 */
package com.quasavo.lib.content;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

/**
 * Deque for containing List values of JSONobjects, should<br/>
 * 1. avoid mixing with other data<br/>
 * 2. all data in the list follow the same format<br/>
 * 3. produce format: []/[v1]/[v1,v2]/...<br/>
 *
 */
public class TrendingValues extends LinkedList<String> {

    private static final String TAG = "TrendingValues";

    /**
     * An empty list prints as "[]" and items "a","b" as "[a,b]"; a list holding one empty string
     * also prints "[]".
     */
    protected StringBuilder toStringBuilder() {
        StringBuilder sb = new StringBuilder();
        sb.append('[');
        Iterator<String> it = iterator();
        if (it.hasNext()) {
            sb.append(it.next());
            while (it.hasNext()) {
                sb.append(',');
                sb.append(it.next());
            }
        }
        sb.append(']');
        return sb;
    }

    /**
     * Returns -1 for an empty list; otherwise parseDouble throws NumberFormatException on a
     * non-numeric head, such as the empty string fromJSONArray adds for an empty array.
     */
    public double getFirstValue() {
        return size() == 0 ? -1 : Double.parseDouble(this.getFirst());
    }

    @Override
    public String toString() {
        return toStringBuilder().toString();
    }

    /*
             utilities
         */
    public static JSONArray toJSONArray(List<String> trendingValues) {
        // Any List is accepted; null gives an empty array.
        TrendingValues values = null;
        // Copying into a TrendingValues makes the call below resolve to the TrendingValues
        // overload instead of this one.
        if (trendingValues != null) {
            values = new TrendingValues();
            values.addAll(trendingValues);
        }
        return toJSONArray(values);
    }

    public static JSONArray toJSONArray(TrendingValues trendingValues) {
        JSONArray jsonArray;
        if (trendingValues == null) {
            jsonArray = new JSONArray();
        } else {
            jsonArray = new JSONArray();
            for (String it : trendingValues) {
                jsonArray.put(it);
            }
        }
        return jsonArray;
    }

    public static TrendingValues fromJSONArray(JSONArray jsonArray) {
        TrendingValues trendingValues;
        if (jsonArray == null) {
            trendingValues = new TrendingValues();
        } else {
            trendingValues = new TrendingValues();
            int i, len = jsonArray.length();
            if (len == 0) {
                // An empty JSONArray gives a one-element list holding an empty string, while a
                // null array gives an empty list.
                trendingValues.addLast(new String());
            } else {
                for (i = 0; i < len; i++) {
                    trendingValues.addLast(jsonArray.optString(i));
                }
            }
        }
        return trendingValues;
    }
}
