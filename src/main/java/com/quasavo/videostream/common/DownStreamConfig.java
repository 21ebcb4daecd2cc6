/*
 * Stores stream settings as strings and integers in a private SharedPreferences file named after
 * this class, alongside a built-in table of defaults. DownStream copies the defaults in when it is
 * created, but only where a key still reads as unset, so values set through configure survive.
 * Reads of a missing key return an empty string or -1, and those two values are how an unset key
 * is detected. Every accessor is a synchronized static method, so reads and writes through this
 * class from different threads do not interleave.
 */
package com.quasavo.videostream.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;

public class DownStreamConfig {
    static final String TAG = DownStreamConfig.class.getSimpleName();

    public static final String VIDEO_PORT = "VIDEO_PORT";
    public static final String AUDIO_PORT = "AUDIO_PORT";
    static final String VIDEO_ENCODE_MIME_TYPE = "VIDEO_ENCODE_MIME_TYPE";
    public static final String AUDIO_ENCODE_MIME_TYPE = "AUDIO_ENCODE_MIME_TYPE";
    public static final String USERNAME = "USERNAME";
    public static final String PASSWORD = "PASSWORD";
    public static final String HOST = "HOST";
    public static final String RTSP = "RTSP";
    public static final String SDP = "SDP";
    public static final String BUFFER_SIZE = "BUFFER_SIZE";

    public static final String AUDIO_SOURCE_SAMPLE_RATE = "SOURCE_SAMPLE_RATE";
    public static final String AUDIO_ENCODE_SAMPLE_RATE = "AUDIO_ENCODE_SAMPLE_RATE";
    public static final String AUDIO_ENCODE_BIT_RATE = "AUDIO_ENCODE_BIT_RATE";
    public static final String AUDIO_ENCODE_PROFILE = "AUDIO_ENCODE_PROFILE";
    public static final String AUDIO_SOURCE_CHANNEL_COUNT = "SOURCE_CHANNEL_COUNT";
    public static final String AUDIO_ENCODE_CHANNEL_COUNT = "AUDIO_ENCODE_CHANNEL_COUNT";
    public static final String AUDIO_SOURCE_FORMAT = "SOURCE_FORMAT";
    public static final String AVSYNC = "AVSYNC";

    public static final String SNAP_SHOT_WIDTH = "SNAP_SHOT_WIDTH";
    public static final String SNAP_SHOT_HEIGHT = "SNAP_SHOT_HEIGHT";

    /**
     * Defaults, filled by a double-brace anonymous HashMap subclass. DownStream copies only String
     * and Integer entries. Keys with no entry here, such as HOST, RTSP, SDP and the ports, have no
     * default.
     */
    static final HashMap<String, Object> Config = new HashMap<String, Object>() {{
        put(VIDEO_ENCODE_MIME_TYPE, "video/avc");
        put(AUDIO_ENCODE_MIME_TYPE, "audio/mp4a-latm");
        put(AUDIO_ENCODE_SAMPLE_RATE, 48000);
        put(AUDIO_ENCODE_BIT_RATE, 64 * 1024);
        put(AUDIO_ENCODE_PROFILE, 1);
        put(AUDIO_ENCODE_CHANNEL_COUNT, 2);
        put(AUDIO_SOURCE_SAMPLE_RATE, 48000);
        put(AUDIO_SOURCE_CHANNEL_COUNT, 12);
        put(AUDIO_SOURCE_FORMAT, 2);
        put(USERNAME, "streamuser");
        put(PASSWORD, "PASSWORD_PLACEHOLDER");
        put(BUFFER_SIZE, 500);
        put(AVSYNC, 1);
        put(SNAP_SHOT_WIDTH, 1280);
        put(SNAP_SHOT_HEIGHT, 720);
    }};

    // keeps the stored password out of the log
    private static String loggable(String id, String value) {
        return PASSWORD.equals(id) ? "***" : value;
    }

    public synchronized static void setString(Context context, String id, String value) {
        SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        Log.v(TAG, "set " + id + "=" + loggable(id, value));
        // commit() writes synchronously before returning, so a read right after sees the value.
        preferences.edit().putString(id, value).commit();
    }

    public synchronized static void setInt(Context context, String id, int value) {
        SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        Log.v(TAG, "set " + id + "=" + value);
        preferences.edit().putInt(id, value).commit();
    }

    public synchronized static String getString(Context context, String id) {
        SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // A missing key reads as an empty string.
        String value = preferences.getString(id, "");
        Log.v(TAG, "get " + id + "=" + loggable(id, value));
        return value;
    }

    public synchronized static int getInt(Context context, String id) {
        SharedPreferences preferences = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // A missing key reads as -1, so a stored -1 cannot be told apart from an unset value.
        int value = preferences.getInt(id, -1);
        Log.v(TAG, "get " + id + "=" + value);
        return value;
    }
}
