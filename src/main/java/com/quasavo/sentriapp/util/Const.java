/*
 * Collects app-wide constants: trend data-type URIs, socket ports, voice recording settings and
 * message codes, intent extra and action keys, main page indices, activity result codes and
 * storage bucket ids; as interface fields they are all implicitly public static final.
 */
package com.quasavo.sentriapp.util;

import android.net.Uri;
import android.os.Environment;

public interface Const {

    interface TrendUri {
        Uri TEMP_URI = Uri.parse("/data_type/Temperature/");
        Uri HUMIDITY_URI = Uri.parse("/data_type/Humidity/");
        Uri CO2_URI = Uri.parse("/data_type/Co2/");
    }

    /**
     * Evaluated once when the interface is initialized, and it ends in a slash so a file name can
     * be appended directly.
     */
    String EXTERNAL_STORAGE_DATA_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

    int SOCKET_PORT = 19862;
    int UDP_SOCKET_PORT = 55058;
    String FILE_TYPE_MP4 = ".mp4";

    Uri PLAY_STORE_URI = Uri.parse("https://play.google.com/store/apps/details?id=com.quasavo.sentriapp");

    int VOICE_ENCODING_BITRATE = 96000;
    int VOICE_RECORDER_SAMPLERATE = 48000;
    int VOICE_RECORDER_CHANNELS = 2;
    int VOICE_UPLOAD_DONE = 32;
    int VOICE_RECORD_START = 33;
    int VOICE_RECORD_DONE = 34;

    String EXTRAS_QUASAVO_ID = "extras_quasavo_id";
    String EXTRAS_ADD_NEW_QUASAVO_ID = "extras_add_new_quasavo_id";
    String EXTRAS_PROVIDER_NAME = "extras_provider_name";
    String EXTRAS_THERMO = "thermo";
    String EXTRAS_STRUCTURE = "structure";
    String EXTRAS_AUTH_STATE = "extras_auth_state";

    String EXTRA_LOGOUT_IF_PAIR_FAILED = "logout_if_pair_failed";

    String EXTRAS_LAUNCH_ALERT_DETAIL_FROM_NOTIFICATION = "extras_alert_detail_notification";

    String EXTRAS_EVENT_INFO = "extras_event_info";
    String EXTRAS_EVENT_INFO_POSITION = "extras_event_info_position";

    String ACTION_PROXIMITY = "com.quasavo.intent.action.proximityaler";

    // page in main activity
    int PAGE_MONITOR = 0;
    /**
     * MobileDataCollector.updateMainPageEvent maps exactly these three indices to page events.
     */
    int PAGE_ALERT = 1;
    int PAGE_DEVICES = 2;

    // activity result code
    int RESULT_BACK_TO_MONITOR = 0x11;
    /**
     * These codes sit above Activity.RESULT_FIRST_USER, so they cannot collide with the platform's
     * RESULT_OK or RESULT_CANCELED.
     */
    int RESULT_BACK_TO_DEVICES = 0x12;
    int RESULT_FALSE_ALARM = 0x13;
    int RESULT_SIGN_OUT = 0x18;

    // bucket info
    String BUCKET_ID_AUDIO = "quasavo-file-production";
    String BUCKET_ID_SNAPSHOT_STAGE = "quasavo-snapshot-stage";
}
