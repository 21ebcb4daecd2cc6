/*
 * Holds the preference key names for streaming settings, a table of default values, and
 * synchronized static accessors that read and write those keys in a private SharedPreferences file
 * named after this class. The accessors never consult Config: a missing key reads as an empty
 * string or -1, so callers that want the defaults must apply them from Config themselves. Each
 * setter commits synchronously, and each access is logged with the PASSWORD value masked.
 */
package com.quasavo.videostream.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.quasavo.SLog;

import java.util.HashMap;

public class UpStreamConfig {
    static final String TAG = UpStreamConfig.class.getSimpleName();
    /**
     * Stored key strings need not match the constant names (this one drops the VIDEO_ prefix), so
     * preferences must always be addressed through the constants.
     */
    public static final String VIDEO_ENCODE_MIME_TYPE   = "ENCODE_MIME_TYPE";
    public static final String VIDEO_ENCODE_WIDTH       = "ENCODE_WIDTH";
    public static final String VIDEO_ENCODE_HEIGHT      = "ENCODE_HEIGHT";
    public static final String VIDEO_ENCODE_BITRATE     = "ENCODE_BITRATE";
    public static final String VIDEO_ENCODE_FPS         = "ENCODE_FPS";
    public static final String VIDEO_ENCODE_GOP         = "ENCODE_GOP";
    public static final String CAMERA_FACEING           = "CAMERA_FACEING";
    public static final String CAMERA_PREVIEW_WIDTH     = "CAMERA_PREVIEW_WIDTH";
    public static final String CAMERA_PREVIEW_HEIGHT    = "CAMERA_PREVIEW_HEIGHT";
    public static final String CAMERA_PREVIEW_FPS_RANGE_LOW    = "CAMERA_PREVIEW_FPS_RANGE_LOW";
    public static final String CAMERA_PREVIEW_FPS_RANGE_HIGH   = "CAMERA_PREVIEW_FPS_RANGE_HIGH";
    public static final String BUFFER_SIZE              = "BUFFER_SIZE";
    public static final String HOST                     = "HOST";
    public static final String VIDEO_PORT               = "VIDEO_PORT";
    public static final String AUDIO_PORT               = "AUDIO_PORT";
    public static final String AUDIO_ENCODE_MIME_TYPE   = "AUDIO_ENCODE_MIME_TYPE";
    public static final String AUDIO_ENCODE_SAMPLE_RATE         = "AUDIO_ENCODE_SAMPLE_RATE";
    public static final String AUDIO_ENCODE_BIT_RATE            = "AUDIO_ENCODE_BIT_RATE";
    public static final String AUDIO_ENCODE_PROFILE             = "AUDIO_ENCODE_PROFILE";
    public static final String AUDIO_ENCODE_CHANNEL_COUNT       = "AUDIO_ENCODE_CHANNEL_COUNT";

    /**
     * These three keys are stored under SOURCE_ names without the AUDIO_ prefix.
     */
    public static final String AUDIO_SOURCE_SAMPLE_RATE         = "SOURCE_SAMPLE_RATE";
    public static final String AUDIO_SOURCE_CHANNEL_COUNT       = "SOURCE_CHANNEL_COUNT";
    public static final String AUDIO_SOURCE_FORMAT              = "SOURCE_FORMAT";
    public static final String USERNAME                         = "USERNAME";
    public static final String PASSWORD                         = "PASSWORD";
    public static final String SNAP_SHOT_WIDTH                  = "SNAP_SHOT_WIDTH";
    public static final String SNAP_SHOT_HEIGHT                 = "SNAP_SHOT_HEIGHT";

    public static final String COLOR_EFFECT                     = "COLOR_EFFECT";
    public static final String ISO_SPEED                        = "ISO_SPEED";

    public static final String AVSYNC                           = "AVSYNC";

    public static final String RTSP                             = "RTSP";

    /**
     * Double-brace initialization: an anonymous HashMap subclass whose instance initializer fills
     * in the defaults. The map is public and can be modified by any caller.
     */
    public static final HashMap<String, Object> Config = new HashMap<String, Object>() {{
        put(VIDEO_ENCODE_MIME_TYPE, "video/avc");
        put(VIDEO_ENCODE_WIDTH, 1280); put(VIDEO_ENCODE_HEIGHT, 720); put(VIDEO_ENCODE_BITRATE, 256000);
        put(VIDEO_ENCODE_FPS, 15); put(VIDEO_ENCODE_GOP, 5);
        put(CAMERA_FACEING, Camera.CameraInfo.CAMERA_FACING_BACK);
        put(CAMERA_PREVIEW_WIDTH, 1280); put(CAMERA_PREVIEW_HEIGHT, 720);
        // Camera preview fps ranges are expressed as fps times 1000, so both ends fix the preview
        // at 15 fps.
        put(CAMERA_PREVIEW_FPS_RANGE_LOW, 15*1000); put(CAMERA_PREVIEW_FPS_RANGE_HIGH, 15*1000);
        put(BUFFER_SIZE, 5000);

        put(AUDIO_ENCODE_MIME_TYPE, MediaFormat.MIMETYPE_AUDIO_AAC);
        put(AUDIO_ENCODE_SAMPLE_RATE, 48000);
        put(AUDIO_ENCODE_BIT_RATE, 65536); put(AUDIO_ENCODE_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectMain);
        put(AUDIO_ENCODE_CHANNEL_COUNT, 2);

        put(AUDIO_SOURCE_SAMPLE_RATE, 48000);
        // The stored value is the AudioFormat channel mask for stereo input, not a number of
        // channels.
        put(AUDIO_SOURCE_CHANNEL_COUNT, AudioFormat.CHANNEL_IN_STEREO);
        put(AUDIO_SOURCE_FORMAT, AudioFormat.ENCODING_PCM_16BIT);

        put(USERNAME, "streamer"); put(PASSWORD, "PASSWORD_PLACEHOLDER");

        put(SNAP_SHOT_WIDTH, 1280); put(SNAP_SHOT_HEIGHT, 720);

        put(AVSYNC, 1);
        put(COLOR_EFFECT, Camera.Parameters.EFFECT_NONE);
        put(ISO_SPEED, "auto");
    }};

    /**
     * synchronized static methods lock on the class object, so all four accessors run one at a
     * time with respect to each other.
     */
    public synchronized static void setString(Context ctx, String key, String value) {
        SharedPreferences s = ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE);

        SLog.v(TAG, "set " + key + "=" + (PASSWORD.equals(key) ? "***" : value));
        // commit writes synchronously, and its boolean result is ignored.
        s.edit().putString(key, value).commit();
    }

    public synchronized static void setInt(Context ctx, String key, int value) {
        SharedPreferences s = ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE);

        SLog.v(TAG, "set " + key + "=" + value);
        s.edit().putInt(key, value).commit();
    }

    public synchronized static String getString(Context ctx, String key) {
        SharedPreferences s = ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // A missing key returns the empty string rather than the Config default.
        String v = s.getString(key, "");
        SLog.v(TAG, "get " + key + "=" + (PASSWORD.equals(key) ? "***" : v));
        return v;
    }

    public synchronized static int getInt(Context ctx, String key) {
        SharedPreferences s = ctx.getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // A missing key returns -1, so callers must treat -1 as unset because Config is not
        // consulted.
        int v = s.getInt(key, -1);

        // Reads of BUFFER_SIZE are not logged, unlike reads of every other key.
        if (!key.equals(BUFFER_SIZE)) {
            SLog.v(TAG, "get " + key + "=" + v);
        }
        return v;
    }
}
