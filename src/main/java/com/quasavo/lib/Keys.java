/*
 * Groups string and integer constants used as field names, media types, query directions and
 * settings keys, each set in its own nested interface so code refers to them as, for example,
 * EventKey.KEY_EVENT_TYPE.
 */
package com.quasavo.lib;

public class Keys {

    public interface ParsePushKey {
        String KEY_ALERT = "alert";
    }

    /**
     * Field names for event records. KEY_EVENT_TYPE and KEY_MEDIA_TYPE are both "type", so used on
     * the same JSON object they name one field.
     */
    public interface EventKey {
        String KEY_QUASAVO_ID = "quasavo_id";
        String KEY_IS_ARM = "is_arm";
        String KEY_EVENT_TYPE = "type";
        String KEY_DATA_TYPE = "data_type";
        String KEY_TEMP_UNIT = "temp_unit";
        String KEY_BUCKET_PATH = "bucket_path";
        String KEY_BUCKET_ID = "bucket_id";
        String KEY_WEATHER_CODE = "weather_code";
        String KEY_RAW_DATA_ID = "raw_data_id";
        String KEY_SD_AUTH_STATE = "smart_device_auth_state";
        String KEY_SD_PROVIDER_NAME  = "smart_device_provider_name";
        String KEY_QUASAVO_NAME = "quasavo_name";
        String KEY_USER_INFO = "user_info";
        String KEY_NEST_AUTH_TOKEN = "nest_auth_token";
        String KEY_NEST_AUTH_EXPIRES_IN = "nest_auth_expires_in";
        String KEY_IS_FALSE_ALARM = "is_false_alarm";
        String KEY_NIGHT_VISION_MODE = "night_vision_mode";
        String KEY_IS_READ = "is_read";
        String KEY_EVENT_RETURN = "return";
        String KEY_MESSAGE_ID = "message_id";
        String KEY_MESSAGE_VALUE = "message_value";
        String KEY_REPORTED_TIME = "reported_time";
        String KEY_MEDIA_VALUE = "media";
        String KEY_MEDIA_TYPE = "type";
        String KEY_EVENT_RESULT = "result";
        String KEY_SMART_DEVICES = "smart_devices";

        //For update event
        String KEY_SMART_DEVICE_UPDATE =  "smart_device_update";
    }

    /**
     * Values for a media type field: stored video and snapshots, a stream URL, and stream creation
     * and live recording states.
     */
    public interface MediaType {
        String VIDEO = "video";
        String SNAPSHOT = "snapshot";
        String RTSP_URL = "rtsp_url";
        String CREATE_STREAM_STATE = "create_stream_state";
        String START_LIVE_RECORDING_STATE = "start_live_recording_state";
        String STOP_LIVE_RECORDING_STATE = "stop_live_recording_state";
    }


    /**
     * Query direction stored under QUERY_TYPE_KEY: 0 is latest, 1 backward, 2 forward.
     */
    public interface EventQueryType {
        int QUERY_TYPE_LATEST = 0;
        int QUERY_TYPE_BACKWARD = 1;
        int QUERY_TYPE_FORWARD = 2;
        String QUERY_TYPE_KEY = "query_type";
    }

    /**
     * Logging settings keys; a file that imports both this Log and android.util.Log must qualify
     * one of them.
     */
    public interface Log {
        String KEY_ENABLE = "log_enable";
        String KEY_PERIOD = "log_period";
        String KEY_ONLY_QUASAVO = "log_only_quasavo";
        String KEY_IS_RUNNING = "log_is_running";
        String KEY_QUASAVO_VERSION = "quasavo_version";
        String KEY_PROVIDER_VERSION = "provider_version";
    }

    /**
     * quasavo_id and quasavo_name repeat EventKey values. Changing one set does not change the
     * other.
     */
    public interface QrKey {
        String KEY_QUASAVO_ID = "quasavo_id";
        String KEY_QUASAVO_NAME = "quasavo_name";
        /**
         * The secret string and timestamp travel under these keys together with the id and name.
         */
        String KEY_SECRET_STRING = "secret_string";
        String KEY_TIMESTAMP = "timestamp";
    }



    /**
     * Field names under which service tokens and connection strings are stored; only the key names
     * live here.
     */
    public interface ServiceKey {
        String KEY_ACCESS_TOKEN = "access_token";
        String KEY_PPCS_INIT_STR = "ppcs_init_str";
        String KEY_PPCS_APIL = "ppcs_apil";
        String KEY_PPCS_DID = "ppcs_did";

        String KEY_TRIAL_EXPIRE_TIME = "trial_expire_time";
    }

    /**
     * Both topic constants end in a hyphen, so they read as prefixes of a full topic name, not
     * complete topics.
     */
    public interface FirebaseKey {
        String KEY_SERVER = "YOUR_FIREBASE_SERVER_KEY";
        String KEY_ANDROID_TOPIC = "/topics/quasavoAndroidNotification-";
        String KEY_IOS_TOPIC = "/topics/quasavoIosNotification-";
    }

    /**
     * Keys in presence messages for a server reboot flag and a token.
     */
    public interface PresenceKey {
        String KEY_SERVER_REBOOT = "server_reboot";
        String KEY_TOKEN = "token";
    }
}
