/*
 * Groups integer codes for data, event and sensor message types, plus small value sets for arm,
 * night-vision, eco and LED states, as public static final constants in nested classes. Related
 * groups share offsets: raw codes plus 200 give the sensor formula codes, and mobile requests 601
 * to 617 have responses 50 higher. No two codes in Data, Event and Sensor are equal, but the mode
 * and LED values reuse small numbers. These are compile-time constants that javac copies into
 * calling code, so changing a value needs callers rebuilt.
 */
package com.quasavo.lib.content;

/**
 * data type
 *
 */
public class Type {

    /**
     * Zero is outside every Data, Event and Sensor code, whose lowest value is 1.
     */
    public static final int UNKNOWN = 0;

    /**
     * Every Data, Event and Sensor code is below this value; the highest is 853.
     */
    public static final int MSG_TYPE_END = 1000;

    public static class Data {

        /**
         * time scale for trending data
         */
        public interface Scale {
            /**
             * Interface fields are implicitly public static final, so these three lower-case
             * strings are constants like the ints elsewhere.
             */
            String Day = "day";
            String Week = "week";
            String Month = "month";
        }

        /**
         * raw data type
         */
        public static class Raw {
            /**
             * Codes 1 to 10 plus 100 give the Trending codes of the same name, such as CO2 5 to
             * 105; USER_ACTION, 11, is the exception, matching Trending 112.
             */
            public static final int ACCELEROMETER = 1;
            public static final int TEMPERATURE = 2;
            public static final int HUMIDITY = 3;
            public static final int VOC = 4;
            public static final int CO2 = 5;
            public static final int MOTION = 6;
            public static final int LIGHT = 7;
            public static final int BATTERY = 8;
            public static final int CONNECT_STATE = 9;
            public static final int REMOTE_COMMAND = 10;
            public static final int USER_ACTION = 11;
        }

        /**
         * trending data type
         */
        public static class Trending {
            public static final int ACCELEROMETER = 101;
            public static final int TEMPERATURE = 102;
            public static final int HUMIDITY = 103;
            public static final int VOC = 104;
            public static final int CO2 = 105;
            public static final int MOTION = 106;
            public static final int LIGHT = 107;
            public static final int BATTERY = 108;
            public static final int CONNECT_STATE = 109;
            public static final int REMOTE_COMMAND = 110;
            /**
             * WEATHER has no raw counterpart and takes 111, which pushes USER_ACTION to 112.
             */
            public static final int WEATHER = 111;
            public static final int USER_ACTION = 112;
        }

        /**
         * data type for debugging uploading
         */
        public static class Debug {
            /**
             * Debug codes 21 to 25 sit between the raw and trending blocks and reuse none of their
             * numbers.
             */
            public static final int NETWORK = 21;
            public static final int RTSP = 22;
            public static final int LIGHT = 23;
            public static final int TEMP_HUMIDITY = 24;
            public static final int DATABASE = 25;
        }
    }

    /**
     * event types
     */
    public static class Event {

        /**
         * Event state codes are specific values from 381 to 394, whereas Sensor.State holds only
         * the two codes 268 and 269.
         */
        public static class State {

            /**
             * connected states
             */
            public static class CONNECT {
                /**
                 * Connect states take 391 to 394, just above the battery states' 381 to 387.
                 */
                public static final int STATE_WIFI_CONNECT = 391;
                public static final int STATE_WIFI_DISCONNECT = 392;
                public static final int STATE_ETH_CONNECT = 393;
                public static final int STATE_ETH_DISCONNECT = 394;
            }

            /**
             * battery states
             */
            public static class BATTERY {
                /**
                 * STATE_UNKNOWN is 381 here, not the top-level UNKNOWN of 0.
                 */
                public static final int STATE_UNKNOWN = 381;
                public static final int STATE_CHARGING = 382;
                public static final int STATE_DISCHARGING = 383;
                public static final int STATE_NOT_CHARGING = 384;
                public static final int STATE_FULL = 385;
                public static final int STATE_LOW = 386;
                public static final int STATE_OKAY = 387;
            }
        }

        /**
         * Event levels are per-band codes in the 321 to 353 range, unlike Sensor.Level, which has
         * one code per sensor from 261 to 267.
         */
        public static class Level {

            public static class PMV {
                /**
                 * Three bands in the same order as the PmvLevelEnum constants, highest first.
                 */
                public static final int LEVEL_ABOVE_085 = 321;//pth
                public static final int LEVEL_MINUS085_085 = 322;//n zone
                public static final int LEVEL_BELOW_MINUS085 = 323;//ptl
            }

            public static class HUMIDITY {
                /**
                 * Codes rise as the humidity bands fall: the 60 to 100 band is 331 and the 0 to 40
                 * band is 333.
                 */
                public static final int LEVEL_60_100 = 331;
                public static final int LEVEL_40_60 = 332;
                public static final int LEVEL_0_40 = 333;
            }

            public static class VOC {
                /**
                 * Five codes in the same order as the VocLevelEnum constants, from above 500 down
                 * to below 200.
                 */
                public static final int LEVEL_ABOVE_500 = 341;
                public static final int LEVEL_400_500 = 342;
                public static final int LEVEL_300_400 = 343;
                public static final int LEVEL_200_300 = 344;
                public static final int LEVEL_BELOW_200 = 345;
            }

            public static class CO2 {
                public static final int LEVEL_ABOVE_1000 = 351;
                public static final int LEVEL_600_1000 = 352;
                public static final int LEVEL_BELOW_600 = 353;
            }
        }

        /**
         * app events report to quasavo
         */
        public static class QuasavoAction {
            /**
             * Split into two blocks, 801 to 804 and 851 to 853.
             */
            public static final int UPDATE_SMART_DEVICE = 801;//remove one or add one of a device
            public static final int ASK_SET_ARM_MODE_NOW = 802;//ask quasavo to set arm mode immedietly
            public static final int UPDATE_SETTINGS = 803;//update single setting
            public static final int APP_UPDATE = 804;//notify app update array

            public static final int JOIN_QUASAVO = 851;//ask quasavo housemate update, quasavo id as sender_id
            public static final int WELCOME_QUASAVO = 852;//ask quasavo housemate update with new user, user id as name
            public static final int KICK_USER_OUT = 853;//ask quasavo housemate update without deleted user

        }

        /**
         * app requests to quasavo
         */
        public static class MobileRequest {
            /**
             * Each QuasavoResponse code is the request plus 50, from 601 -> 651 through 617 -> 667.
             * Requests 618-621 have no response code.
             */
            public static final int SENSOR_STATUS = 601;//current status of all sensors, uses formula value
            public static final int SMART_DEVICE_CONSERVE = 602;
            public static final int SMART_DEVICE_NEW = 603;//a new smartphone register to receive smart device uploads
            public static final int LIVE_STREAMING = 604;
            public static final int STOP_LIVE_STREAMING = 605;
            public static final int AUTH_SMART_DEVICE = 606;
            public static final int ARM_MODE = 607;
            public static final int TEMP_UNIT = 608;
            public static final int NIGHT_VISION = 609;
            public static final int QUASAVO_NAME = 610;
            public static final int START_LIVE_RECORDING = 611;
            public static final int STOP_LIVE_RECORDING = 612;
            public static final int START_SIREN = 613;
            public static final int STOP_SIREN = 614;
            public static final int NEST_TOKEN = 615;
            public static final int ENABLE_QUASAVO_LOG = 616;
            public static final int QUASAVO_LOG_STATUS = 617;
            public static final int QUASAVO_REBOOT = 618;
            public static final int USER_EVENT = 619;
            public static final int START_LIVE_AUDIO = 620;
            public static final int STOP_LIVE_AUDIO = 621;
        }

        /**
         * quasavo responses to mobile requests
         */
        public static class QuasavoResponse {
            /**
             * Names match MobileRequest one for one from SENSOR_STATUS to QUASAVO_LOG_STATUS, so
             * subtracting 50 recovers the request: ARM_MODE 657 minus 50 is 607.
             */
            public static final int SENSOR_STATUS = 651;//current status of all sensors, uses formula value
            public static final int SMART_DEVICE_CONSERVE = 652;
            public static final int SMART_DEVICE_NEW = 653;
            public static final int LIVE_STREAMING = 654;
            public static final int STOP_LIVE_STREAMING = 655;
            public static final int AUTH_SMART_DEVICE = 656;
            public static final int ARM_MODE = 657;
            public static final int TEMP_UNIT = 658;
            public static final int NIGHT_VISION = 659;
            public static final int QUASAVO_NAME = 660;
            public static final int START_LIVE_RECORDING = 661;
            public static final int STOP_LIVE_RECORDING = 662;
            public static final int START_SIREN = 663;
            public static final int STOP_SIREN = 664;
            public static final int NEST_TOKEN = 665;
            public static final int ENABLE_QUASAVO_LOG = 666;
            public static final int QUASAVO_LOG_STATUS = 667;
        }

        public static class MobileAction {
            /**
             * Declared out of numeric order as 703, 702, 701; the block runs 701 to 713, with
             * REQUEST_PERMISSION set apart at 751.
             */
            public static final int UPDATE_QUASAVO_LOCATION = 703;
            public static final int UPDATE_SETTINGS = 702;
            public static final int UPDATE_SMART_DEVICE = 701;

            public static final int REQUEST_SOFTWARE_UPDATE = 704;
            public static final int REQUEST_VIDEO_STREAM = 705;
            public static final int USER_ARRIVAL = 706;//mobile user back home
            public static final int USER_LEAVE = 707;//mobile user leave home

            public static final int ADD_SMART_DEVICE = 708;
            public static final int REFRESH_SMART_DEVICE = 709;
            public static final int UPDATE_NEST_TOKEN = 710;
            public static final int CLEAN_SMART_DEVICE = 711;

            public static final int REQUEST_QUASAVO_UPDATE = 712;
            public static final int USER_ACTION_DETECTION = 713;
            public static final int REQUEST_PERMISSION = 751;//ask quasavo permission to access at night by starting quasavo activity
        }

        /**
         * used inside module/lib, not used to communicate with server
         */
        public static class Internal {
            /**
             * Module-internal codes use 501 to 505 and 553 to 555; APP_UPDATE here is 555,
             * distinct from QuasavoAction.APP_UPDATE at 804.
             */
            public static final int QUASAVO_ONLINE = 501;
            public static final int QUASAVO_OFFLINE = 502;
            public static final int MOTION_DETECTION = 503;
            public static final int SHAKE_DETECTION = 504;
            public static final int LIGHT_DETECTION = 505;

            public static final int QUASAVO_ARM_NOW = 553;
            public static final int QUASAVO_DISARM_NOW = 554;

            public static final int APP_UPDATE = 555;
        }
    }

    public static class Sensor {
        /**
         * battery, connection state
         */
        public static class State {
            /**
             * Battery 268 and connect 269 continue the Level run 261 to 267, so Level and State
             * together hold Formula plus 60 for all nine sensors.
             */
            public static final int BATTERY = 268;
            public static final int CONNECT = 269;
        }

        public static class Level {
            /**
             * Each level code is its Formula code plus 60, for example TEMPERATURE 202 plus 60 is
             * 262.
             */
            public static final int ACCELEROMETER = 261;
            public static final int TEMPERATURE = 262;
            public static final int HUMIDITY = 263;
            public static final int VOC = 264;
            public static final int CO2 = 265;
            public static final int MOTION = 266;
            public static final int LIGHT = 267;
        }

        public static class Spike {
            /**
             * Each spike code is its Formula code plus 30 for all nine sensors, for example CO2
             * 205 plus 30 is 235.
             */
            public static final int ACCELEROMETER = 231;
            public static final int TEMPERATURE = 232;
            public static final int HUMIDITY = 233;
            public static final int VOC = 234;
            public static final int CO2 = 235;
            public static final int MOTION = 236;
            public static final int LIGHT = 237;
            public static final int BATTERY = 238;
            public static final int CONNECT_STATE = 239;
        }

        public static class Formula {
            /**
             * Formula codes equal the Data.Raw codes of the same name plus 200, from ACCELEROMETER
             * 1 to 201 through CONNECT_STATE 9 to 209.
             */
            public static final int ACCELEROMETER = 201;
            public static final int TEMPERATURE = 202;
            public static final int HUMIDITY = 203;
            public static final int VOC = 204;
            public static final int CO2 = 205;
            public static final int MOTION = 206;
            public static final int LIGHT = 207;
            public static final int BATTERY = 208;
            public static final int CONNECT_STATE = 209;
        }
    }

    public static class ArmMode {
        /**
         * OFF and ON here are 0 and 1, while NightVisionMode and EcoMode use 0 for AUTO and 2 for
         * OFF; all three use -1 for UNINTIALIZED.
         */
        public static final int UNINTIALIZED = -1;
        public static final int OFF = 0;
        public static final int ON = 1;
    }

    public static class NightVisionMode {
        public static final int UNINTIALIZED = -1;
        /**
         * Same numbers as EcoMode, so a value alone does not say which of the two settings it came
         * from.
         */
        public static final int AUTO = 0;
        public static final int ON = 1;
        public static final int OFF = 2;
    }

    public static class EcoMode {
        public static final int UNINTIALIZED = -1;
        public static final int AUTO = 0;
        public static final int ON = 1;
        public static final int OFF = 2;
    }

    public static class LedState {
        /**
         * Values 0 to 5 overlap codes in other groups, such as Data.Raw.ACCELEROMETER at 1, so a
         * LED state must be read in its own context; UNKNOWN here is 5, not 0.
         */
        public static final int BATTERY_LOW = 0;
        public static final int POWER_UNPLUG = 1;
        public static final int VIDEO_STREAMING = 2;
        public static final int ALERT_UNREAD = 3;
        public static final int CAMERA_ON = 4;
        public static final int UNKNOWN = 5;
    }

}
