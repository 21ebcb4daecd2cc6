/*
 * Loads a native library when the class is initialized and hands out one shared instance whose
 * getters return server addresses, keys and flags. Most getters pass the result of a matching
 * private native method straight through; getApiServerData and getApiServerMedia return fixed
 * literals, and isQuasavoMeDebug combines the native flag with a Java-side one. Callers reach
 * everything through get().
 */
package com.quasavo.lib.util;

public class Houdini {
    private static final String TAG = "Houdini";
    /**
     * Null until the first get() call; being static, the one instance and its debug flag are
     * shared by every caller in the process.
     */
    private static Houdini sHoudini = null;

    /**
     * Held in Java rather than native code, so it starts false in every new instance and lasts
     * only as long as the process.
     */
    private boolean mRemoteDebug = false;

    static {
        // Runs once at class initialization, before get() or any native method can run; if the
        // library cannot be loaded, UnsatisfiedLinkError escapes initialization and later uses of
        // the class fail with NoClassDefFoundError.
        System.loadLibrary("irtnes");
    }

    /**
     * Singleton accessor for the configuration values provided by the native library.
     */
    public static Houdini get() {
        // The first call creates the instance and later calls return that same object, so a flag
        // set through setRemoteDebug is seen by later callers.
        if(sHoudini == null) {
            sHoudini = new Houdini();
        }

        return sHoudini;
    }

    /**
     * Only affects isQuasavoMeDebug. The flag starts false and changes only through this setter.
     */
    public void setRemoteDebug(boolean remoteDebug) {
        mRemoteDebug = remoteDebug;
    }

    public boolean getRemoteDebug() {
        return mRemoteDebug;
    }

    public String getTestString() {
        return getNativeTestString();
    }

    public boolean isQuasavoMe() {
        return isNativeQuasavoMe();
    }

    public boolean isQuasavoMeDebug() {
        // True when either source says so: with mRemoteDebug false and the native flag true the
        // result is still true, so the setter can force debug on but cannot turn the native flag
        // off.
        return (mRemoteDebug || isNativeQuasavoMeDebug());
    }

    public String getApiServerOobe() {
        return getNativeApiServerOobe();
    }

    public String getApiServerData() {
        // Returns a fixed literal with no native call, so this value, like getApiServerMedia's,
        // does not depend on the library.
        return "https://api.backend.example";
    }

    public String getApiServerGData() {
        return getNativeApiServerGData();
    }

    public String getApiServerMedia() {
        return "https://media.backend.example";
    }

    public String getApiPresenceServer() {
        return getNativePresenceServer();
    }

    public String getApiServerIp() {
        return getNativeApiServerIp();
    }

    public String getApiServerWeather() {
        return getNativeApiServerWeather();
    }

    public String getIpApiKey() {
        return getNativeIpApiKey();
    }

    public String getParseApplicationKey() {
        return getNativeParseApplicationKey();
    }

    public String getParseClientKey() {
        return getNativeParseClientKey();
    }

    public String getWeatherApiKey() {
        return getNativeWeatherApiKey();
    }

    public String getAwsInstallerAccessKey() {
        return getNativeAwsInstallerAccessKey();
    }

    public String getAwsInstallerSecretKey() {
        return getNativeAwsInstallerSecretKey();
    }

    public String getAwsSnapshotDLAccessKey() {
        return getNativeAwsSnapshotDLAccessKey();
    }

    public String getAwsSnapshotDLSecretKey() {
        return getNativeAwsSnapshotDLSecretKey();
    }

    public String getAwsSnapshotULAccessKey() {
        return getNativeAwsSnapshotULAccessKey();
    }

    public String getAwsSnapshotULSecretKey() {
        return getNativeAwsSnapshotULSecretKey();
    }

    public String getNestClientId() {
        return getNativeNestClientId();
    }

    public String getNestClientSecret() {
        return getNativeNestClientSecret();
    }

    public String getStripeTestSecretKey() {
        return getNativeStripeTestSecretKey();
    }

    public String getStripeLiveSecretKey() {
        return getNativeStripeLiveSecretKey();
    }

    public String getMixpanelMobileKey() {
        return getNativeMixpanelMobileKey();
    }

    public String getMixpanelQuasavoKey() {
        return getNativeMixpanelQuasavoKey();
    }


    private static native String getNativeTestString();
    private native boolean isNativeQuasavoMe();
    private native boolean isNativeQuasavoMeDebug();
    private native String getNativeApiServerOobe();
    private native String getNativeApiServerData();
    private native String getNativeApiServerGData();
    private native String getNativeApiServerMedia();
    private native String getNativePresenceServer();
    private native String getNativeApiServerIp();
    private native String getNativeApiServerWeather();
    private native String getNativeIpApiKey();
    private native String getNativeParseApplicationKey();
    private native String getNativeParseClientKey();
    private native String getNativeWeatherApiKey();
    private native String getNativeAwsInstallerAccessKey();
    private native String getNativeAwsInstallerSecretKey();
    private native String getNativeAwsSnapshotDLAccessKey();
    private native String getNativeAwsSnapshotDLSecretKey();
    private native String getNativeAwsSnapshotULAccessKey();
    private native String getNativeAwsSnapshotULSecretKey();
    private native String getNativeNestClientId();
    private native String getNativeNestClientSecret();
    private native String getNativeStripeTestSecretKey();
    private native String getNativeStripeLiveSecretKey();
    private native String getNativeMixpanelMobileKey();
    private native String getNativeMixpanelQuasavoKey();
}
