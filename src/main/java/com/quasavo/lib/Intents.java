/*
 * Holds action strings and the extra keys that go with them, so sender and receiver share one
 * spelling.
 */
package com.quasavo.lib;

public class Intents {

    /**
     * Five actions share one updater prefix, but IP_UPDATE and RESET_QUASAVO use their own, so a
     * filter must list each string exactly.
     */
    public static class Action {
        public static final String MANUALLY_CHECK_UPDATE =
                "com.quasavo.sentriupdater.MANUALLY_CHECK_UPDATE";

        public static final String FOTA_AVAILABLE =
                "com.quasavo.sentriupdater.FOTA_AVAILABLE";

        public static final String ALLOW_INSTALL =
                "com.quasavo.sentriupdater.ALLOW_INSTALL";

        public static final String MANUALLY_CHECK_UPDATE_RESPONSE =
                "com.quasavo.sentriupdater.MANUALLY_CHECK_UPDATE_RESPONSE";

        public static final String RETRIEVE_AWS_KEYS =
                "com.quasavo.sentriupdater.RETRIEVE_AWS_KEYS";

        public static final String IP_UPDATE =
                "com.sentr.ip_update";

        public static final String RESET_QUASAVO =
                "com.quasavo.reset_quasavo";
    }

    /**
     * Keys for values carried alongside those actions; both sides look them up by these exact
     * strings, so a key renamed on one side only is no longer found.
     */
    public static class ExtrasKey {
        public static final String FOTA_UPDATE_AVAILABLE =
                "fota_update_available";

        public static final String APP_UPDATE_AVAILABLE =
                "app_update_available";

        public static final String APK_FILE_PATH =
                "apk_file_path";

        public static final String FORCE_UPDATE =
                "force_update";

        /**
         * These constants hold only the extra names, not the credential values carried under them.
         */
        public static final String AWS_SECRET_KEY =
                "aws_secret_key";

        public static final String AWS_ACCESS_KEY =
                "aws_access_key";

        public static final String IS_ARMMODE =
                "is_arm_mode";

        public static final String IS_CHARGING =
                "is_charging";

    }
}
