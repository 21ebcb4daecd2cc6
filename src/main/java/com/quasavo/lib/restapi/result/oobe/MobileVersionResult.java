package com.quasavo.lib.restapi.result.oobe;

/**
 * The lowest app versionCode the server still supports; an older installed app must update.
 */
public class MobileVersionResult {
    private int android;

    public int getAndroid() {
        return android;
    }
}
