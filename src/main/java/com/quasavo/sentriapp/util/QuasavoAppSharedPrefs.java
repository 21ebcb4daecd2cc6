/*
 * Stores app settings and cached device data in one private SharedPreferences file, reached
 * through a single lazily created instance. Each getter reads a key and substitutes a fallback
 * when the key is missing. Each setter writes through the one editor made in the constructor and
 * then calls commit, so the write is synchronous and the returned boolean reports whether it was
 * saved. A few keys are built per device by joining a fixed prefix or suffix with an id, so values
 * for several devices coexist.
 */
package com.quasavo.sentriapp.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.quasavo.lib.signaling.DeviceHelper;
import com.quasavo.lib.util.TemperatureUtil;

import java.util.Locale;

/**
 * Singleton class for storing settings related information.
 * Wrapper around SharedPreferences. Makes the assumption
 * that the clients of this need the same context for
 * invoking SharedPreferences as others do in this class.
 */
public class QuasavoAppSharedPrefs {

    private static final String TAG = QuasavoAppSharedPrefs.class.getSimpleName();
    private static final String SHARED_PREFERENCES_STORE = "QuasavoSharedPrefs";
    private static final String LAST_SENSOR_VALUE = "LastSensorValue";
    private static final String LAST_EVENT_LIST = "LastEventList";
    private static final String PAIRED_DEVICES = "PairedDevices";
    private static final String LAST_CONNECTED_DEVICE = "LastDevice";
    private static final String HOME_NAME = "HomeName";
    private static final String QUASAVO_NAME = "QuasavoName";
    private static final String NIGHT_VISION_MODE = "NightVisionMode";
    private static final String DISABLE_NOTIFICATION = "DisableNotification";
    private static final String TEMPERATURE_UNIT = "TemperatureUnit-";
    private static final String QUASAVO_LATITUDE = "QuasavoLatitude-";
    private static final String QUASAVO_LONGITUDE = "QuasavoLongitude-";
    private static final String LIVE_STREAM_SNAPSHOT_TIME = "-LiveStreamSnapshotTime";

    private static final String THEME_ID = "ThemeId";
    private static final String QUASAVO_ID = "QuasavoId";
    private static final String QUASAVO_USER = "QuasavoUser";
    private static final String LATITUDE = "Latitude";
    private static final String LONGITUDE = "Longitude";


    /**
     * Created on the first getInstance call and reused afterwards. The context passed on any later
     * call is ignored.
     */
    private static QuasavoAppSharedPrefs instance = null;

    private SharedPreferences mSharedPreferences = null;
    /**
     * One editor serves every setter. Any values put but not yet committed are written together by
     * the next commit from any setter.
     */
    private SharedPreferences.Editor mSharedPreferencesEditor = null;

    private QuasavoAppSharedPrefs(Context appContext){
        mSharedPreferences = appContext.getSharedPreferences(SHARED_PREFERENCES_STORE, Context.MODE_PRIVATE);
        mSharedPreferencesEditor = mSharedPreferences.edit();
    }
    public static QuasavoAppSharedPrefs getInstance(Context ctx){
        if(instance==null)
            instance = new QuasavoAppSharedPrefs(ctx);
        return instance;
    }

    public String getSensorValue(){
        // A missing or empty stored value yields a fixed array string with zero readings for
        // temperature, humidity and carbon monoxide, so callers get readings rather than an empty
        // string.
        String sValue = mSharedPreferences.getString(LAST_SENSOR_VALUE, "");

        if(sValue == null || sValue.equals("")) {
            sValue = "[{'type'='Temperature',value=0},{'type'='Humidity',value=0}, {'type'='CarbonMonoxide',value=0}]";
        }

        return sValue;
    }

    public boolean setSensorValue(String sensor){
        mSharedPreferencesEditor.putString(LAST_SENSOR_VALUE, sensor);
        return mSharedPreferencesEditor.commit();
    }

    public String getEventList(){
        String sEventList = mSharedPreferences.getString(LAST_EVENT_LIST, "");

        if(sEventList == null || sEventList.equals("")) {
            // An empty array string stands in for no saved events, so callers always receive a
            // list form.
            sEventList = "[]";
        }

        return sEventList;
    }


    public boolean setEventList(String eventList){
        mSharedPreferencesEditor.putString(LAST_EVENT_LIST, eventList);
        return mSharedPreferencesEditor.commit();
    }

    public String getPairedDevices(){
        String deviceID = mSharedPreferences.getString(PAIRED_DEVICES, "");
        Log.d(TAG, "get paired device id : " + deviceID);
        // When nothing has been paired yet, the id comes from DeviceHelper.getDeviceID and is not
        // stored here.
        if(deviceID == null || deviceID.equals("")) {
            deviceID = DeviceHelper.getDeviceID();
        }
        return deviceID;
    }

    public boolean setPairedDevices(String deviceID){
        mSharedPreferencesEditor.putString(PAIRED_DEVICES, deviceID);
        return mSharedPreferencesEditor.commit();
    }

    public String getLastConnectedDevice(){
        String deviceID = mSharedPreferences.getString(LAST_CONNECTED_DEVICE, "");

        // A missing or empty value falls back to a fixed test id string.
        if(deviceID == null || deviceID.equals("")) {
            deviceID = "QuasavoTestDeviceId";
        }
        return deviceID;
    }

    public boolean setLastConnectedDevice(String deviceID){
        mSharedPreferencesEditor.putString(LAST_CONNECTED_DEVICE, deviceID);
        return mSharedPreferencesEditor.commit();
    }

    public String getCachedQuasavoName(){
        String name = mSharedPreferences.getString(QUASAVO_NAME, null);

        // Only a missing key falls back here. An empty name that was saved is returned as is,
        // unlike getHomeName, which also replaces an empty value.
        if(null == name) {
            name = "My Quasavo";
        }
        return name;
    }
    public boolean setCachedQuasavoName(String name){
        mSharedPreferencesEditor.putString(QUASAVO_NAME, name);
        return mSharedPreferencesEditor.commit();
    }

    public String getHomeName(){
        String name = mSharedPreferences.getString(HOME_NAME, "");
        // Both a missing and an empty stored name are replaced by a fixed placeholder.
        if(null == name || name.equals("")) {
            name = "Mary's";
        }
        return name;
    }

    public boolean setHomeName(String name) {
        mSharedPreferencesEditor.putString(HOME_NAME, name);
        return mSharedPreferencesEditor.commit();
    }

    public int getNightVisionMode() {
        // Returns 0 until setNightVisionMode has stored a value.
        return mSharedPreferences.getInt(NIGHT_VISION_MODE, 0);
    }

    public boolean setNightVisionMode(int mode) {
        mSharedPreferencesEditor.putInt(NIGHT_VISION_MODE, mode);
        return mSharedPreferencesEditor.commit();
    }

    public boolean getDisableNotification() {
        return mSharedPreferences.getBoolean(DISABLE_NOTIFICATION, false);
    }

    public boolean setDisableNotification(boolean mode) {
        mSharedPreferencesEditor.putBoolean(DISABLE_NOTIFICATION, mode);
        return mSharedPreferencesEditor.commit();
    }

    // default get value is Integer.MIN_VALUE, set 0 for Celsius and 1 for Fahrenheit
    public int getTemperatureUnit() {
        int type = mSharedPreferences.getInt(TEMPERATURE_UNIT, TemperatureUtil.TemperatureUnit.UNINTIALIZED);
        // On the first read the unit is derived from the locale and saved, so later calls skip
        // this branch even if the locale changes. For example, country "US" gives FAHRENHEIT and
        // any other country code gives CELCIUS.
        if (TemperatureUtil.TemperatureUnit.UNINTIALIZED == type) {
            // pick a default unit from the locale's country code
            String LocaleCountry = Locale.getDefault().getCountry();

            // use equals to avoid null exception if the country code is null
            if (Locale.US.getCountry().equals(LocaleCountry))
                type = TemperatureUtil.TemperatureUnit.FAHRENHEIT;
            else
                type = TemperatureUtil.TemperatureUnit.CELCIUS;

            // Saving here through the shared editor makes the chosen unit survive restarts.
            setTemperatureUnit(type);
        }
        return type;
    }

    public boolean setTemperatureUnit(int type) {
        mSharedPreferencesEditor.putInt(TEMPERATURE_UNIT, type);
        return mSharedPreferencesEditor.commit();
    }

    public int getThemeId() {
        return mSharedPreferences.getInt(THEME_ID, 0);
    }

    public boolean setThemeId(int id) {
        mSharedPreferencesEditor.putInt(THEME_ID, id);
        return mSharedPreferencesEditor.commit();
    }

    /**
     * The key is used as given in the same store, so a key equal to one of the named constants
     * would overwrite that setting.
     */
    public boolean  saveLastInfoValue(String key, String value){

        mSharedPreferencesEditor.putString(key, value);
        return mSharedPreferencesEditor.commit();
    }
    public String  getLastInfoValue(String key){
        // Any key that was never saved reads back as the string "0".
        return mSharedPreferences.getString(key, "0");
    }

    public String getQuasavoId() {
        // Returns null until an id has been set, so callers must handle the missing case.
        return mSharedPreferences.getString(QUASAVO_ID, null);
    }

    public boolean setQuasavoId(String quasavoId) {
        mSharedPreferencesEditor.putString(QUASAVO_ID, quasavoId);
        return mSharedPreferencesEditor.commit();
    }

    public boolean setQuasavoUser(String user){
        mSharedPreferencesEditor.putString(QUASAVO_USER, user);
        return mSharedPreferencesEditor.commit();
    }
    public String getQuasavoUser(){
        // Returns an empty string when no user has been stored.
        return mSharedPreferences.getString(QUASAVO_USER, "");
    }

    public boolean saveLatitude(String message) {
        mSharedPreferencesEditor.putString(LATITUDE, message);
        return mSharedPreferencesEditor.commit();
    }


    public boolean saveLongitude(String message) {
        mSharedPreferencesEditor.putString(LONGITUDE, message);
        return mSharedPreferencesEditor.commit();
    }


    public String  getLatitude(){
        // Both coordinates read as the string "0.00" when unsaved. They live under keys separate
        // from the per-device coordinates below.
        return mSharedPreferences.getString(LATITUDE, "0.00");

    }
    public String  getLongitude(){
        return mSharedPreferences.getString(LONGITUDE, "0.00");
    }

    public boolean saveQuasavoLatitude(String sendriId, String value) {
        // The key is the prefix followed by the id, e.g. id "abc" gives "QuasavoLatitude-abc". Each
        // id keeps its own value.
        mSharedPreferencesEditor.putString(QUASAVO_LATITUDE + sendriId, value);
        return mSharedPreferencesEditor.commit();
    }

    public boolean saveQuasavoLongitude(String sendriId, String value) {
        // Uses the same prefix-plus-id key scheme as saveQuasavoLatitude, under its own prefix.
        mSharedPreferencesEditor.putString(QUASAVO_LONGITUDE + sendriId, value);
        return mSharedPreferencesEditor.commit();
    }

    public String getQuasavoLatitude(String sendriId) {
        // Null, rather than a default coordinate, signals that no value was saved for this id.
        return mSharedPreferences.getString(QUASAVO_LATITUDE + sendriId, null);
    }

    public String getQuasavoLongitude(String sendriId) {
        return mSharedPreferences.getString(QUASAVO_LONGITUDE + sendriId, null);
    }
    public boolean putSnapshotTime(long time, String quasavoId) {
        // Here the id comes first and the suffix after it, so id "abc" gives the key
        // "abc-LiveStreamSnapshotTime".
        mSharedPreferencesEditor.putLong(quasavoId + LIVE_STREAM_SNAPSHOT_TIME, time);
        return mSharedPreferencesEditor.commit();
    }

    public long getSnapshotTime(String quasavoId)  {
        // Returns 0 when no snapshot time was stored for this id.
        return mSharedPreferences.getLong(quasavoId + LIVE_STREAM_SNAPSHOT_TIME, 0);
    }

}
