/*
 * Holds the string names used to tag analytics events, the property keys that go with them, and
 * two integer power-status codes, all as constants grouped in nested interfaces. There are no
 * methods or state; every field is implicitly public, static and final, so callers read a value
 * such as EventType.Mobile.Click.UPDATE directly through the type names. Each String field is a
 * compile-time constant, so Java copies its value into compiled callers, and a changed value only
 * takes effect in classes recompiled against it.
 */
package com.quasavo.lib.util;

/**
 * Declares no methods and only groups constants; because interface fields are static, code reads
 * them through the type name without creating or implementing anything.
 */
public interface DataCollectorContract {

    /**
     * Event names are nested first by source (Quasavo, Mobile) and then by kind (Detect, Time,
     * Enter, Click, Success, Fail). Most values spell out that path with dots:
     * EventType.Quasavo.Enter.Main.ALERT is "Quasavo.Enter.Main.ALERT". Some values differ from
     * their constant name, as noted below. Anything that matches events must compare against the
     * string value, not the field name.
     */
    public interface EventType {
        /**
         * Events in this group carry the "Quasavo." prefix, and each nested interface adds one
         * dotted segment, so the nesting depth equals the number of segments before the final
         * name.
         */
        public interface Quasavo {
            public interface Detect {
                String POWER_OFF = "Quasavo.Detect.POWER_OFF";
                String POWER_ON = "Quasavo.Detect.POWER_ON";
                String LOW_BATTERY = "Quasavo.Detect.LOW_BATTERY";
                /**
                 * CONNECTION_ON and CONNECTION_OFF are separate strings from WIFI_ON and
                 * ETHERNET_ON, so a handler matching "Quasavo.Detect.CONNECTION_ON" will not also
                 * match the WIFI_ or ETHERNET_ values.
                 */
                String CONNECTION_ON = "Quasavo.Detect.CONNECTION_ON";
                String CONNECTION_OFF = "Quasavo.Detect.CONNECTION_OFF";
                String WIFI_ON = "Quasavo.Detect.WIFI_ON";
                String ETHERNET_ON = "Quasavo.Detect.ETHERNET_ON";
            }

            public interface Time {
                /**
                 * The value keeps the field's mixed case, "Quasavo.Time.Tutorial_SETUP";
                 * String.equals is case-sensitive, so "Quasavo.Time.TUTORIAL_SETUP" would not
                 * match it.
                 */
                String Tutorial_SETUP = "Quasavo.Time.Tutorial_SETUP";
            }

            public interface Enter {
                /**
                 * Declared directly in Enter rather than in a nested group, so its value has three
                 * segments, "Quasavo.Enter.WIFICONNECT", while the Main, Trend, Setting, Device
                 * and Tutorial entries have four.
                 */
                String WIFICONNECT = "Quasavo.Enter.WIFICONNECT";
                public interface Main {
                    String ALERT = "Quasavo.Enter.Main.ALERT";
                    String MONITOR = "Quasavo.Enter.Main.MONITOR";
                    String DEVICE = "Quasavo.Enter.Main.DEVICE";
                    String SETTING = "Quasavo.Enter.Main.SETTING";
                }
                public interface Trend {
                    /**
                     * The field is TEMP but the value ends in TEMP_C:
                     * EventType.Quasavo.Enter.Trend.TEMP equals "Quasavo.Enter.Trend.TEMP_C", not
                     * "Quasavo.Enter.Trend.TEMP".
                     */
                    String TEMP = "Quasavo.Enter.Trend.TEMP_C";
                    String HUMIDITY = "Quasavo.Enter.Trend.HUMIDITY";
                    String WEATHER = "Quasavo.Enter.Trend.WEATHER";
                    String AIR_QUALITY = "Quasavo.Enter.Trend.AIR_QUALITY";
                    /**
                     * The INFO_ values follow their field names exactly, so
                     * "Quasavo.Enter.Trend.INFO_TEMP" has no _C suffix even though the plain TEMP
                     * value does.
                     */
                    String INFO_TEMP = "Quasavo.Enter.Trend.INFO_TEMP";
                    String INFO_HUMIDITY = "Quasavo.Enter.Trend.INFO_HUMIDITY";
                    String INFO_AIR_QUALITY = "Quasavo.Enter.Trend.INFO_AIR_QUALITY";
                }
                /**
                 * ACCOUNT appears in both Enter.Setting and Click.Setting; the middle segment
                 * keeps them apart, giving "Quasavo.Enter.Setting.ACCOUNT" and
                 * "Quasavo.Click.Setting.ACCOUNT".
                 */
                public interface Setting {
                    String ACCOUNT = "Quasavo.Enter.Setting.ACCOUNT";
                    String TIME = "Quasavo.Enter.Setting.TIME";
                    String PLAN = "Quasavo.Enter.Setting.PLAN";
                    String UPGRADE_PLAN = "Quasavo.Enter.Setting.UPGRADE_PLAN";
                    String NETWORKSCAN = "Quasavo.Enter.Setting.NETWORKSCAN";
                    String NETWORKPOWER = "Quasavo.Enter.Setting.NETWORKPOWER";
                    String THEME = "Quasavo.Enter.Setting.THEME";
                    String THEMEEDIT = "Quasavo.Enter.Setting.THEMEEDIT";
                    String BRIGHTNESS = "Quasavo.Enter.Setting.BRIGHTNESS";
                    String GENERAL = "Quasavo.Enter.Setting.GENERAL";
                    String MODE = "Quasavo.Enter.Setting.MODE";
                }
                public interface Device {
                    /**
                     * ADD_NEW_DEVICE also exists in Click.Device; this one is
                     * "Quasavo.Enter.Device.ADD_NEW_DEVICE", so the two never compare equal.
                     */
                    String ADD_NEW_DEVICE = "Quasavo.Enter.Device.ADD_NEW_DEVICE";
                    String HAIER_AC_PAIR = "Quasavo.Enter.Device.HAIER_AC_PAIR";
                    String NEST_LOGIN = "Quasavo.Enter.Device.NEST_LOGIN";
                    String NEST_CONTROL = "Quasavo.Enter.Device.NEST_CONTROL";
                    String NEST_SIGN_OUT = "Quasavo.Enter.Device.NEST_SIGN_OUT";
                    String HUE_CONNECT = "Quasavo.Enter.Device.HUE_CONNECT";
                }

                public interface Tutorial {
                    String LOGIN = "Quasavo.Enter.Tutorial.LOGIN";
                    String REGISTER = "Quasavo.Enter.Tutorial.REGISTER";
                    String SENTRINAME = "Quasavo.Enter.Tutorial.SENTRINAME";
                    String SCANWIFI = "Quasavo.Enter.Tutorial.SCANWIFI";
                    String CONNECTIONERROR = "Quasavo.Enter.Tutorial.CONNECTIONERROR";
                    String SUCCESS = "Quasavo.Enter.Tutorial.SUCCESS";
                    String PLANSELECTOR = "Quasavo.Enter.Tutorial.PLANSELECTOR";
                    String CREDITCARD = "Quasavo.Enter.Tutorial.CREDITCARD";
                    String VIDEOTRIAL = "Quasavo.Enter.Tutorial.VIDEOTRIAL";
                    /**
                     * The two-digit suffixes keep plain string order equal to numeric order:
                     * "VIDEOINTRO_02" sorts before "VIDEOINTRO_04", and suffixes up to 99 would
                     * still sort this way.
                     */
                    String VIDEOINTRO_01 = "Quasavo.Enter.Tutorial.VIDEOINTRO_01";
                    String VIDEOINTRO_02 = "Quasavo.Enter.Tutorial.VIDEOINTRO_02";
                    String VIDEOINTRO_03 = "Quasavo.Enter.Tutorial.VIDEOINTRO_03";
                    String VIDEOINTRO_04 = "Quasavo.Enter.Tutorial.VIDEOINTRO_04";
                    String WELCOME = "Quasavo.Enter.Tutorial.WELCOME";
                }

            }


            public interface Click  {
                /**
                 * These five sit directly in Click, so their values have three segments, such as
                 * "Quasavo.Click.RESCAN_WIFI".
                 */
                String RESCAN_WIFI = "Quasavo.Click.RESCAN_WIFI";
                String ALERT_TO_DEVICE_BUTTON = "Quasavo.Click.ALERT_TO_DEVICE_BUTTON";
                String DEVICE_TO_ALERT_BUTTON = "Quasavo.Click.DEVICE_TO_ALERT_BUTTON";
                String ALERT_TO_MONITOR_BUTTON = "Quasavo.Click.ALERT_TO_MONITOR_BUTTON";
                String SETTING_TO_MONITOR_BUTTON = "Quasavo.Click.SETTING_TO_MONITOR_BUTTON";

                public interface Device {
                    String ADD_NEW_DEVICE = "Quasavo.Click.Device.ADD_NEW_DEVICE";
                    String PULL_DOWN_REFRESH = "Quasavo.Click.Device.PULL_DOWN_REFRESH";
                    /**
                     * A prefix match cannot tell these apart:
                     * "Quasavo.Click.Device.ADD_NEW_DEVICE_PULL_DOWN_REFRESH" starts with
                     * "Quasavo.Click.Device.ADD_NEW_DEVICE", so startsWith on ADD_NEW_DEVICE would
                     * count both; compare whole strings.
                     */
                    String ADD_NEW_DEVICE_PULL_DOWN_REFRESH = "Quasavo.Click.Device.ADD_NEW_DEVICE_PULL_DOWN_REFRESH";
                    String LIGHT_BUTTON = "Quasavo.Click.Device.LIGHT_BUTTON";
                    String SWITCH_BUTTON = "Quasavo.Click.Device.SWITCH_BUTTON";
                    String ADD_WEMO = "Quasavo.Click.Device.ADD_WEMO";
                    String ADD_HUE = "Quasavo.Click.Device.ADD_HUE";
                    String ADD_NEST = "Quasavo.Click.Device.ADD_NEST";
                    /**
                     * This value has no ADD_ segment ("Quasavo.Click.Device.HAIER_AC"). Unlike the
                     * other ADD_* entries, it differs from its field name by more than the prefix.
                     */
                    String ADD_HAIER_AC = "Quasavo.Click.Device.HAIER_AC";
                    String HAIER_AC_BUTTON = "Quasavo.Click.Device.HAIER_AC_BUTTON";
                    String NEST_BUTTON = "Quasavo.Click.Device.NEST_BUTTON";
                    String RESET_CONNECTED = "Quasavo.Click.Device.RESET_CONNECTED";

                    /**
                     * Nest is the deepest group, so its values have five segments, such as
                     * "Quasavo.Click.Device.Nest.CONTROL_ON"; the Mobile group has a Nest at the
                     * same depth.
                     */
                    public interface Nest {
                        String CONTROL_ON = "Quasavo.Click.Device.Nest.CONTROL_ON";
                        String CONTROL_OFF = "Quasavo.Click.Device.Nest.CONTROL_OFF";
                        String CONTROL_HEAT = "Quasavo.Click.Device.Nest.CONTROL_HEAT";
                        String CONTROL_COOL = "Quasavo.Click.Device.Nest.CONTROL_COOL";
                        String CONTROL_HEAT_COOL = "Quasavo.Click.Device.Nest.CONTROL_HEAT_COOL";
                        String BUTTON_UP = "Quasavo.Click.Device.Nest.BUTTON_UP";
                        String BUTTON_DOWN = "Quasavo.Click.Device.Nest.BUTTON_DOWN";
                        String SIGN_OUT = "Quasavo.Click.Device.Nest.SIGN_OUT";
                    }
                }

                /**
                 * These four-segment values, such as "Quasavo.Click.Notification.POWER", are
                 * distinct from Detect values like "Quasavo.Detect.POWER_OFF" despite the shared
                 * word.
                 */
                public interface Notification {
                    String MODE = "Quasavo.Click.Notification.MODE";
                    String ALERT = "Quasavo.Click.Notification.ALERT";
                    String POWER = "Quasavo.Click.Notification.POWER";
                    String NETWORK = "Quasavo.Click.Notification.NETWORK";
                    String LOWBATTERY = "Quasavo.Click.Notification.LOWBATTERY";
                }

                public interface Trend {
                    /**
                     * Same field names as Mobile.Click.Trend; only the first segment differs,
                     * "Quasavo.Click.Trend.SCALE_DAY" versus "Mobile.Click.Trend.SCALE_DAY".
                     */
                    String SCALE_DAY = "Quasavo.Click.Trend.SCALE_DAY";
                    String SCALE_WEEK = "Quasavo.Click.Trend.SCALE_WEEK";
                    String SCALE_MONTH = "Quasavo.Click.Trend.SCALE_MONTH";
                }
                public interface Alert {
                    String SNAPSHOT = "Quasavo.Click.Alert.SNAPSHOT";
                }

                public interface Setting {

                    String ACCOUNT = "Quasavo.Click.Setting.ACCOUNT";
                    String EDIT_QUASAVO_NAME = "Quasavo.Click.Setting.EDIT_QUASAVO_NAME";
                    /**
                     * The value's last segment is 24_HOUR_OFF; a Java identifier cannot start with
                     * a digit, so the field name carries a TIME_FORMAT_ prefix that the string
                     * lacks, and the ON field below follows the same pattern.
                     */
                    String TIME_FORMAT_24_HOUR_OFF = "Quasavo.Click.Setting.24_HOUR_OFF";
                    String TIME_FORMAT_24_HOUR_ON = "Quasavo.Click.Setting.24_HOUR_ON";
                    String TIME_ZONE = "Quasavo.Click.Setting.TIME_ZONE";
                    String TEMP_UNIT_CELCIUS = "Quasavo.Click.Setting.TEMP_UNIT_CELCIUS";
                    String TEMP_UNIT_FAHRENHEIT = "Quasavo.Click.Setting.TEMP_UNIT_FAHRENHEIT";
                    String HOME_MODE = "Quasavo.Click.Setting.HOME_MODE";
                    /**
                     * SCHEDULE_ECO_MODE is its own string, separate from ECO_MODE_ON, ECO_MODE_OFF
                     * and ECO_MODE_AUTO below; none of those contains "SCHEDULE".
                     */
                    String SCHEDULE_ECO_MODE = "Quasavo.Click.Setting.SCHEDULE_ECO_MODE";
                    String AWAY_MODE = "Quasavo.Click.Setting.AWAY_MODE";
                    /**
                     * Night vision and eco mode each come as three values, ON, OFF and AUTO, so
                     * each three-way choice maps to three distinct event names.
                     */
                    String NIGHT_VISION_ON = "Quasavo.Click.Setting.NIGHT_VISION_ON";
                    String NIGHT_VISION_OFF = "Quasavo.Click.Setting.NIGHT_VISION_OFF";
                    String NIGHT_VISION_AUTO = "Quasavo.Click.Setting.NIGHT_VISION_AUTO";
                    String RESET_PASSWORD = "Quasavo.Click.Setting.RESET_PASSWORD";
                    String ECO_MODE_ON = "Quasavo.Click.Setting.ECO_MODE_ON";
                    String ECO_MODE_OFF = "Quasavo.Click.Setting.ECO_MODE_OFF";
                    String ECO_MODE_AUTO = "Quasavo.Click.Setting.ECO_MODE_AUTO";
                }
            }
            /**
             * RESET_PASSWORD and PAY_CREDITCARD appear in both Success and Fail with different
             * middle segments, "Quasavo.Success.PAY_CREDITCARD" and "Quasavo.Fail.PAY_CREDITCARD",
             * while the CHANGE_ entries appear only here.
             */
            public interface Success {
                String CHANGE_THEME = "Quasavo.Success.CHANGE_THEME";
                String CHANGE_BRIGHTNESS = "Quasavo.Success.CHANGE_BRIGHTNESS";
                String CHANGE_QUASAVO_NAME = "Quasavo.Success.CHANGE_QUASAVO_NAME";
                String RESET_PASSWORD = "Quasavo.Success.RESET_PASSWORD";
                String PAY_CREDITCARD = "Quasavo.Success.PAY_CREDITCARD";
            }
            public interface Fail {
                String RESET_PASSWORD = "Quasavo.Fail.RESET_PASSWORD";
                String PAY_CREDITCARD = "Quasavo.Fail.PAY_CREDITCARD";
            }
        }
        /**
         * The Mobile group repeats many of the Quasavo interface names: Enter, Click, Device,
         * Trend, Setting, Success, Fail, Detect and Time. Code that imports both must refer to
         * each through its outer interface to avoid ambiguous simple names. Identical field names
         * in the two groups still hold different strings because of the prefix.
         */
        public interface Mobile {
            public interface Enter {
                String APP = "Mobile.Enter.APP";
                String LOGIN = "Mobile.Enter.LOGIN";
                String SETTING = "Mobile.Enter.SETTING";
                /**
                 * ALERT_DETAIL is an Enter value with three segments, while the matching clicks
                 * live in the nested AlertDetail group with four, such as
                 * "Mobile.Click.AlertDetail.CHECK_NOW".
                 */
                String ALERT_DETAIL = "Mobile.Enter.ALERT_DETAIL";

                public interface Main {
                    String DEVICE = "Mobile.Enter.Main.DEVICE";
                    String MONITOR = "Mobile.Enter.Main.MONITOR";
                    String ALERT = "Mobile.Enter.Main.ALERT";
                }
                public interface Device {
                    String ADD_NEW_DEVICE = "Mobile.Enter.Device.ADD_NEW_DEVICE";
                    String NEST_LOGIN = "Mobile.Enter.Device.NEST_LOGIN";
                    String NEST_CONTROL = "Mobile.Enter.Device.NEST_CONTROL";
                    String NEST_SIGN_OUT = "Mobile.Enter.Device.NEST_SIGN_OUT";
                    String HUE_CONNECT = "Mobile.Enter.Device.HUE_CONNECT";
                }
                public interface Trend {
                    /**
                     * As in the Quasavo group, the field is TEMP but the value ends in "TEMP_C".
                     */
                    String TEMP = "Mobile.Enter.Trend.TEMP_C";
                    String HUMIDITY = "Mobile.Enter.Trend.HUMIDITY";
                    String AIR_QUALITY = "Mobile.Enter.Trend.AIR_QUALITY";
                    String INFO_TEMP = "Mobile.Enter.Trend.INFO_TEMP";
                    String INFO_HUMIDITY = "Mobile.Enter.Trend.INFO_HUMIDITY";
                    String INFO_AIR_QUALITY = "Mobile.Enter.Trend.INFO_AIR_QUALITY";
                }
                public interface Setting {
                    String ACCOUNT = "Mobile.Enter.Setting.ACCOUNT";
                }

            }

            public interface Click {
                /**
                 * UPDATE also exists in Mobile.Detect; the values are "Mobile.Click.UPDATE" and
                 * "Mobile.Detect.UPDATE", so the field name alone does not identify the event.
                 */
                String CANCEL_UPDATE = "Mobile.Click.CANCEL_UPDATE";
                String UPDATE = "Mobile.Click.UPDATE";
                String LOGIN_BUTTON = "Mobile.Click.LOGIN_BUTTON";
                String SHOW_PASSWORD = "Mobile.Click.SHOW_PASSWORD";
                String HIDE_PASSWORD = "Mobile.Click.HIDE_PASSWORD";
                String QUASAVO_LIST = "Mobile.Click.QUASAVO_LIST";
                String MODE_WINDOW = "Mobile.Click.MODE_WINDOW";

                /**
                 * Same field names as the Quasavo device clicks, but this interface has no
                 * ADD_HAIER_AC or HAIER_AC_BUTTON entries. Code shared between both sources cannot
                 * assume every field exists in each.
                 */
                public interface Device {
                    String ADD_NEW_DEVICE = "Mobile.Click.Device.ADD_NEW_DEVICE";
                    String PULL_DOWN_REFRESH = "Mobile.Click.Device.PULL_DOWN_REFRESH";
                    String ADD_NEW_DEVICE_PULL_DOWN_REFRESH = "Mobile.Click.Device.ADD_NEW_DEVICE_PULL_DOWN_REFRESH";
                    String LIGHT_BUTTON = "Mobile.Click.Device.LIGHT_BUTTON";
                    String SWITCH_BUTTON = "Mobile.Click.Device.SWITCH_BUTTON";
                    String ADD_WEMO = "Mobile.Click.Device.ADD_WEMO";
                    String ADD_HUE = "Mobile.Click.Device.ADD_HUE";
                    String ADD_NEST = "Mobile.Click.Device.ADD_NEST";
                    String NEST_BUTTON = "Mobile.Click.Device.NEST_BUTTON";
                    String RESET_CONNECTED = "Mobile.Click.Device.RESET_CONNECTED";

                    public interface Nest {
                        String CONTROL_ON = "Mobile.Click.Device.Nest.CONTROL_ON";
                        String CONTROL_OFF = "Mobile.Click.Device.Nest.CONTROL_OFF";
                        String CONTROL_HEAT = "Mobile.Click.Device.Nest.CONTROL_HEAT";
                        String CONTROL_COOL = "Mobile.Click.Device.Nest.CONTROL_COOL";
                        String CONTROL_HEAT_COOL = "Mobile.Click.Device.Nest.CONTROL_HEAT_COOL";
                        String BUTTON_UP = "Mobile.Click.Device.Nest.BUTTON_UP";
                        String BUTTON_DOWN = "Mobile.Click.Device.Nest.BUTTON_DOWN";
                        String SIGN_OUT = "Mobile.Click.Device.Nest.SIGN_OUT";
                    }
                }

                public interface Notification {
                    String PUSH_BROADCAST = "Mobile.Click.Notification.PUSH_BROADCAST";
                }

                public interface Alert {
                    String PULL_UP_REFRESH = "Mobile.Click.Alert.PULL_UP_REFRESH";
                    /**
                     * PULL_DOWN_REFRESH also exists under Click.Device; the Alert segment keeps
                     * "Mobile.Click.Alert.PULL_DOWN_REFRESH" distinct from
                     * "Mobile.Click.Device.PULL_DOWN_REFRESH".
                     */
                    String PULL_DOWN_REFRESH = "Mobile.Click.Alert.PULL_DOWN_REFRESH";
                    String VIDEO_EVENT = "Mobile.Click.Alert.VIDEO_EVENT";
                }
                public interface AlertDetail {
                    String CHECK_NOW = "Mobile.Click.AlertDetail.CHECK_NOW";
                    String FALSE_ALARM = "Mobile.Click.AlertDetail.FALSE_ALARM";
                    String DEVICE_CONTROL = "Mobile.Click.AlertDetail.DEVICE_CONTROL";
                    /**
                     * These values repeat the word: "Mobile.Click.AlertDetail.CLICK_PLAY_STOP" has
                     * both a Click segment and a CLICK_ prefix in its last segment, so a match on
                     * the last segment must include CLICK_.
                     */
                    String CLICK_PLAY_STOP = "Mobile.Click.AlertDetail.CLICK_PLAY_STOP";
                    String CLICK_FORWARD = "Mobile.Click.AlertDetail.CLICK_FORWARD";
                    String CLICK_BACKWARD = "Mobile.Click.AlertDetail.CLICK_BACKWARD";
                    String EMERGENCY_CALL = "Mobile.Click.AlertDetail.EMERGENCY_CALL";
                }
                public interface Monitor {
                    String LIVE_VIDEO = "Mobile.Click.Monitor.LIVE_VIDEO";
                }
                public interface Trend {
                    String SCALE_DAY = "Mobile.Click.Trend.SCALE_DAY";
                    String SCALE_WEEK = "Mobile.Click.Trend.SCALE_WEEK";
                    String SCALE_MONTH = "Mobile.Click.Trend.SCALE_MONTH";
                }
                public interface Setting {
                    String EDIT_QUASAVO_NAME = "Mobile.Click.Setting.EDIT_QUASAVO_NAME";
                    String SIGN_OUT = "Mobile.Click.Setting.SIGN_OUT";
                    String TEMP_UNIT_CELCIUS = "Mobile.Click.Setting.TEMP_UNIT_CELCIUS";
                    String TEMP_UNIT_FAHRENHEIT = "Mobile.Click.Setting.TEMP_UNIT_FAHRENHEIT";
                    String HOME_MODE = "Mobile.Click.Setting.HOME_MODE";
                    String AWAY_MODE = "Mobile.Click.Setting.AWAY_MODE";
                    String NIGHT_VISION_ON = "Mobile.Click.Setting.NIGHT_VISION_ON";
                    String NIGHT_VISION_OFF = "Mobile.Click.Setting.NIGHT_VISION_OFF";
                    String NIGHT_VISION_AUTO = "Mobile.Click.Setting.NIGHT_VISION_AUTO";
                    String RESET_PASSWORD = "Mobile.Click.Setting.RESET_PASSWORD";
                    /**
                     * The _YES part exists only in the field name; the value is
                     * "Mobile.Click.Setting.REBOOT".
                     */
                    String REBOOT_YES = "Mobile.Click.Setting.REBOOT";
                }
            }
            /**
             * Mobile Success and Fail overlap on LOGIN, MARK_FALSE_ALARM and RESET_PASSWORD.
             * PLAY_VIDEO_EVENT is paired, but PLAY_LIVE_VIDEO, CHANGE_QUASAVO_NAME and
             * ADD_HUE_DEVICE have no Fail counterpart.
             */
            public interface Success {
                String LOGIN = "Mobile.Success.LOGIN";
                String PLAY_LIVE_VIDEO = "Mobile.Success.PLAY_LIVE_VIDEO";
                String PLAY_VIDEO_EVENT = "Mobile.Success.PLAY_VIDEO_EVENT";
                String MARK_FALSE_ALARM = "Mobile.Success.MARK_FALSE_ALARM";
                String CHANGE_QUASAVO_NAME = "Mobile.Success.CHANGE_QUASAVO_NAME";
                String RESET_PASSWORD = "Mobile.Success.RESET_PASSWORD";
                String ADD_HUE_DEVICE = "Mobile.Success.ADD_HUE_DEVICE";
            }
            public interface Fail {
                String PLAY_VIDEO_EVENT = "Mobile.Fail.PLAY_VIDEO_EVENT";
                String LOGIN = "Mobile.Fail.LOGIN";
                String MARK_FALSE_ALARM = "Mobile.Fail.MARK_FALSE_ALARM";
                String RESET_PASSWORD = "Mobile.Fail.RESET_PASSWORD";
            }
            public interface Detect {
                String NO_QUASAVO_FOUND = "Mobile.Detect.NO_QUASAVO_FOUND";
                String NO_INTERNET_CONNECTION = "Mobile.Detect.NO_INTERNET_CONNECTION";
                String UPDATE = "Mobile.Detect.UPDATE";
                String DEVICE_SWITCH = "Mobile.Detect.DEVICE_SWITCH";
                String QUASAVO_OFFLINE = "Mobile.Detect.QUASAVO_OFFLINE";
                String GET_PARIED_QUASAVO_FAIL = "Mobile.Detect.GET_PARIED_QUASAVO_FAIL";
            }
            public interface Time {
                String USE_APP = "Mobile.Time.USE_APP";
                String LIVE_VIDEO = "Mobile.Time.LIVE_VIDEO";
                String ALERT_VIDEO = "Mobile.Time.ALERT_VIDEO";
            }

        }
    }

    /**
     * Unlike event names, these keys are lower-case with underscores and carry no source prefix,
     * so a key string such as "device_id" is not tied to either the Quasavo or the Mobile group.
     */
    public interface Properties {
        String USER_ID = "user_id";
        String DEVICE_ID  = "device_id";
        String VIDEO_TIME = "video_time";
        String THEME_ID = "theme_id";
    }

    /**
     * Codes start at 1, so 0, the default value of an int field, equals neither ON nor OFF, and
     * any number other than 1 or 2 matches no constant.
     */
    public interface PowerStatusType {
        int ON = 1;
        int OFF = 2;
    }

}
