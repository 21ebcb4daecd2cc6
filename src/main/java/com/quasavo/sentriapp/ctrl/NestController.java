/*
 * Mirrors Nest structures and thermostats into the app's local smart device list. login stores the
 * token and authenticates through NestAPI with this object as the callback; on success it
 * registers structure, thermostat and whole-data listeners, and their updates flow into
 * cacheThermostatData. That method keeps one NestDeviceInfo per structure ID in mNestDeviceInfos.
 * Once every entry holds its structure and as many thermostats as that structure counts,
 * processThermostateData removes the temperature devices from SmartDeviceManager, passes it
 * freshly built thermostat devices and notifies the NestControllerListener. logout and a
 * whole-data update clear the cache; logout can also revoke the token remotely and empties the
 * local device list.
 */
package com.quasavo.sentriapp.ctrl;

import android.content.Context;
import android.text.TextUtils;

import com.nestapi.lib.API.AccessToken;
import com.nestapi.lib.API.Listener;
import com.nestapi.lib.API.NestAPI;
import com.nestapi.lib.API.Structure;
import com.nestapi.lib.API.Thermostat;
import com.quasavo.lib.smartdevices.content.Supports;
import com.quasavo.lib.smartdevices.models.BaseSmartDevice;
import com.quasavo.lib.smartdevices.models.QuasavoThermoDevice;
import com.quasavo.lib.smartdevices.third_party.NestHelper;
import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NestController implements NestAPI.AuthenticationListener{
	private static final String TAG = NestController.class.getSimpleName();
    private static final boolean LOCAL_DEBUG = false;

    /**
     * Cache for one structure: the Structure, its ID, and its thermostats keyed by device ID.
     * Thermostats may arrive before their structure, so an entry can exist with only an ID and
     * thermostats. mDataRead turns true once the structure is known and the cache holds exactly
     * getThermostatCount() entries.
     */
    private final static class NestDeviceInfo{
        private Map<String, Thermostat> mThermoList = new HashMap<>();
        private Structure mStructure = null;
        private String mStructureId = null;
        /**
         * Set by cacheThermostatData from NestHelper's comparison of the previous and incoming
         * structure or thermostat.
         */
        private boolean mChanged = false;
        private boolean mDataRead = false;

        /**
         * Only the ID is set here; the Structure itself arrives later through setStructure.
         */
        public static NestDeviceInfo createNestDeviceInfo(String structureId){
            NestDeviceInfo nestDeviceInfo = new NestDeviceInfo();
            nestDeviceInfo.setStructureId(structureId);
            return nestDeviceInfo;
        }

        public NestDeviceInfo(){
        }

        /**
         * Also resets the structure ID, so a cleared entry no longer matches any ID lookup.
         */
        public void cleanAll(){
            mThermoList.clear();
            mStructure = null;
            mStructureId = null;
            mChanged = false;
            mDataRead = false;
        }

        public Structure getStructure(){
            return mStructure;
        }

        public String getStructureId() {
            return mStructureId;
        }

        public void setStructureId(String structureId) {
            this.mStructureId = structureId;
        }

        public void setChanged(boolean changed) {
            mChanged = changed;
        }

        public boolean isChanged() {
            return mChanged;
        }

        public boolean isDataRead() {
            return mDataRead;
        }

        /**
         * Example: the structure reports 2 thermostats. After the first thermostat update the
         * cache size is 1 and this stays false; after the second the size is 2 and it becomes
         * true. With no structure it is always false.
         */
        private void checkDataRead(){
            mDataRead = mStructure != null &&
                    mStructure.getThermostatCount() == mThermoList.size();
        }

        /**
         * drop cached thermostats that are no longer part of mStructure.
         */
        private void checkCurrentCachedThermostat(){
            // A thermostat can be cached before its structure arrives; with no structure there is
            // no ID list to prune against, so nothing is dropped.
            if (mStructure == null){
                SLog.v(TAG, "mStructure not ready, skip checkCurrentCachedThermostat");
                return;
            }
            List<String> thermoIDs = mStructure.getThermostatIDs();
            List<String> toBeRemoved = new ArrayList<>();
            // IDs are collected first and removed in a second loop, because removing from keySet()
            // while iterating it would throw ConcurrentModificationException.
            synchronized (this){
                for (String cachedId : mThermoList.keySet()) {
                    if(!thermoIDs.contains(cachedId)) {
                        toBeRemoved.add(cachedId);
                    }
                }
                for (String removeTid : toBeRemoved) {
                    mThermoList.remove(removeTid);
                }
            }
        }

        public void setStructure(Structure structure) {
            mStructure = structure;
            // The ID always follows the structure, so setStructure(null) also clears the ID.
            mStructureId = (structure != null) ? structure.getStructureID(): null;
            // Pruning must run before checkDataRead, or stale thermostat IDs would inflate the
            // cached count and could mark the data read too early.
            checkCurrentCachedThermostat();
            checkDataRead();
        }

        /**
         * A null thermostat is ignored. An already cached device ID is overwritten, so the count
         * only grows for new IDs.
         */
        public void addThermostat(Thermostat thermostat){
            if (thermostat != null){
                synchronized (this){
                    mThermoList.put(thermostat.getDeviceID(), thermostat);
                }
                checkDataRead();
            }
        }

        /**
         * Only replaces an existing entry, so the cached count does not change and mDataRead needs
         * no recheck.
         */
        public void updateThermostat(String thermoId, Thermostat thermostat){
            synchronized (this){
                if (mThermoList.containsKey(thermoId)){
                    mThermoList.put(thermoId, thermostat);
                }else{
                    SLog.v(TAG, "updateThermostat fail");
                }
            }
        }

        /**
         * Replaces the whole cache under the lock. mDataRead is left as it was.
         */
        public void setThermoList(Map<String, Thermostat> thermoList) {
            synchronized (this){
                mThermoList.clear();
                mThermoList.putAll(thermoList);
                SLog.v(TAG, "setThermoList size=" + mThermoList.size());
            }
        }

        /**
         * Returns a copy, so callers can test or change the returned map without altering the
         * cache.
         */
        public Map<String, Thermostat> getThermoList() {
            Map<String, Thermostat> tmp = new HashMap<>();
            tmp.putAll(mThermoList);
            return tmp;
        }

        /**
         * Used only by toString for logging.
         */
        private String thermoListToString(){
            StringBuffer sb = new StringBuffer();
            Set<String> getThermoIDs = mThermoList.keySet();
            for (String tid : getThermoIDs) {
                sb.append("Tid='").append(tid).append("' ");
            }
            return sb.toString();
        }

        @Override
        public String toString() {
            return "NestDeviceInfo{" +
                    "mChanged=" + mChanged +
                    ", mDataRead=" + mDataRead +
                    ", ThermoCount=" + (mStructure == null ? "null":mStructure.getThermostatCount()) +
                    ", mStructure=" + (mStructure == null ? "null":mStructure.getStructureID()) +
                    ", mStructureId='" + mStructureId + '\'' +
                    ", mThermoList=" + thermoListToString() +
                    '}';
        }

        /**
         * Builds one available "nest" temperature device per cached thermostat, with its HVAC
         * mode, scale, ambient temperatures and cool/heat abilities. The structure's JSON is
         * attached only when the structure is known.
         */
        public List<BaseSmartDevice> buildThermoList(){
            List<BaseSmartDevice> quasavoThermoList = new ArrayList<>();
            Set<String> thermoIDs = mThermoList.keySet();
            for (String Tid : thermoIDs) {
                Thermostat thermo = mThermoList.get(Tid);
                // A null or empty thermostat name is shown as "?".
                String s = TextUtils.isEmpty(thermo.getName()) ? "?" : thermo.getName();
                QuasavoThermoDevice.Builder builder = new QuasavoThermoDevice.Builder();
                builder
                    .initProvider("nest")
                    .initName(s)
                    .initType(Supports.Type.TEMPERATURE)
                    .initId(thermo.getDeviceID())
                    .initAvailable(true);
                builder
                    .setState(thermo.getHVACmode().getKey())
                    .setScale(thermo.getTemperatureScale())
                    .setTempC(thermo.getAmbientTemperatureC())
                    .setTempF(thermo.getAmbientTemperatureF())
                    .setCanCool(thermo.canCool())
                    .setCanHeat(thermo.canHeat());
                if (mStructure != null){
                    builder.setStructureJsonObj(mStructure.toJSON());
                }
                if (thermo != null){
                    builder.setThermostatJsonObj(thermo.toJSON());
                }
                QuasavoThermoDevice quasavoThermoDevice = builder.build();
                quasavoThermoList.add(quasavoThermoDevice);
            }
            return quasavoThermoList;
        }
    }


	private final Context mContext;
	/**
	 * Null until login runs; logout checks it before removing the listener.
	 */
	private NestAPI mNestApi;
	/**
	 * Kept so the registered listener can be removed before a new one is added or on logout.
	 */
	private Listener mNestUpdateListener;
    private AccessToken mNestAccessToken;

	private NestControllerListener mNestControllerListener = null;

	/**
	 * One entry per structure ID; lookups compare structure IDs ignoring case.
	 */
	private List<NestDeviceInfo> mNestDeviceInfos;

	public NestController(Context context) {
		mContext = context;
        mNestDeviceInfos = new ArrayList<>();
	}

    public void registerNestUpdateListener(NestControllerListener listener){
        mNestControllerListener = listener;
    }

    /**
     * True only when both IDs are non-empty and a cached structure with a matching ID (ignoring
     * case) holds that thermostat ID (exact match). Otherwise it falls through and returns false.
     */
    public boolean isNestDeviceValid(String structureId, String thermoId){
        if (TextUtils.isEmpty(structureId) || TextUtils.isEmpty(thermoId)){
            return false;
        }
        boolean find = false;
        for (NestDeviceInfo deviceInfo : mNestDeviceInfos) {
            if (deviceInfo != null){
                if (structureId.equalsIgnoreCase(deviceInfo.getStructureId())){
                    Map<String, Thermostat> thermostats = deviceInfo.getThermoList();
                    if (thermostats.containsKey(thermoId)){
                        return true;
                    }
                }
            }
        }
        return find;
    }

    /**
     * A null token is replaced by one with an empty token string and expiry 0, so authenticate
     * always receives a non-null token. The result comes back through onAuthenticationSuccess or
     * onAuthenticationFailure.
     */
    public void login(AccessToken accessToken) {
        mNestApi = NestAPI.getInstance();
        NestHelper.saveAuthToken(mContext, accessToken);
        mNestAccessToken = accessToken;
        if (mNestAccessToken == null){
            SLog.d(TAG, "mNestAccessToken is null");
            mNestAccessToken = (new AccessToken.Builder()).setToken("")
                    .setExpiresIn(0)
                    .build();
        }

        SLog.v(TAG, "------------------------------------------------------------------------------");
        SLog.v(TAG, "token empty=" + TextUtils.isEmpty(mNestAccessToken.getToken()));
        SLog.v(TAG, "------------------------------------------------------------------------------");

        mNestApi.authenticate(mNestAccessToken, this);
	}

    /**
     * The token to revoke is loaded from storage, not taken from the field, so this must run
     * before cleanAuthToken below erases it. Revocation happens only when deAuth is true.
     */
    public void logout(boolean deAuth) {
        //First revoke token remotely
        mNestAccessToken = NestHelper.loadAuthToken(mContext);
        if(mNestAccessToken != null && deAuth){
            NestHelper.revokeRemoteToken(mNestAccessToken);
        }

        //Clear local data
        cleanCachedThermostatData();

        //And finally logout
        if (mNestApi != null && mNestUpdateListener != null) {
            mNestApi.removeUpdateListener(mNestUpdateListener);
            mNestUpdateListener = null;
        }
        NestHelper.cleanAuthToken(mContext);

        if (mNestControllerListener != null){
            mNestControllerListener.onNestLogout();
        }

        // Unlike processThermostateData, this clears every local device, not just temperature
        // devices, and then hands the emptied list back to the manager.
        SmartDeviceManager smartDeviceManager = SmartDeviceManager.getInstance(mContext);
        List<BaseSmartDevice> localDeviceList = smartDeviceManager.getLocalSmartDevices();
        localDeviceList.clear();
        smartDeviceManager.updateLocalSmartDeviceList(localDeviceList);
        if (mNestControllerListener != null){
            mNestControllerListener.onNestDeviceUpdateListener();
        }
    }

    public void cleanCachedAuthToken(){
        NestHelper.cleanAuthToken(mContext);
    }

    /**
     * Collects temperature devices first and removes them afterwards to avoid modifying the list
     * while iterating it, then pushes the pruned list back to the manager.
     */
    private void removeLocalTemperatureSmartDevice(){
        SmartDeviceManager smartDeviceManager = SmartDeviceManager.getInstance(mContext);
        List<BaseSmartDevice> toBeRemoved = new ArrayList<>();
        List<BaseSmartDevice> localDeviceList = smartDeviceManager.getLocalSmartDevices();
        for (BaseSmartDevice device: localDeviceList) {
            if(device != null){
                if (device.getType() == Supports.Type.TEMPERATURE){
                    SLog.d(TAG, "LocalSmartDevices ---=" + device.getName() + " id=" + device.getDeviceId());
                    toBeRemoved.add(device);
                }
            }
        }
        for (BaseSmartDevice sd : toBeRemoved) {
            localDeviceList.remove(sd);
        }
        smartDeviceManager.updateLocalSmartDeviceList(localDeviceList);
    }

    private void processThermostateData(){
        //Need to remove all previous device
        removeLocalTemperatureSmartDevice();

        // Devices from every structure are merged into one list.
        List<BaseSmartDevice> newLocalDeviceList = new ArrayList<BaseSmartDevice>();
        for (NestDeviceInfo deviceInfo : mNestDeviceInfos) {
            newLocalDeviceList.addAll(deviceInfo.buildThermoList());
        }
        // With no thermostats at all, one unavailable temperature device with an empty ID and a
        // localized name is added, so the list still holds a temperature entry.
        if (newLocalDeviceList.size() == 0){
            String no_thermo_device = mContext.getResources().getString(R.string.nest_no_thermo_device_found);
            QuasavoThermoDevice.Builder builder = new QuasavoThermoDevice.Builder();
            builder
                    .initProvider("nest")
                    .initName(no_thermo_device)
                    .initType(Supports.Type.TEMPERATURE)
                    .initId("")
                    .initAvailable(false);
            QuasavoThermoDevice quasavoThermoDevice = builder.build();
            newLocalDeviceList.add(quasavoThermoDevice);
            SLog.d(TAG, "LocalSmartDevices +++=" + quasavoThermoDevice.getName() + " id=" + quasavoThermoDevice.getDeviceId());
        }

        SmartDeviceManager smartDeviceManager = SmartDeviceManager.getInstance(mContext);
        smartDeviceManager.updateLocalSmartDeviceList(newLocalDeviceList);
        if (mNestControllerListener != null) {
            mNestControllerListener.onNestDeviceUpdateListener();
        }
    }

    /**
     * clean all cached Nest structure and thermostat data.
     */
    private void cleanCachedThermostatData(){
        SLog.d(TAG, "cleanCachedThermostatData");
        for (NestDeviceInfo deviceInfo : mNestDeviceInfos) {
            deviceInfo.cleanAll();
        }
        mNestDeviceInfos.clear();
    }

    /**
     * Returns the entry whose ID matches ignoring case; otherwise creates one and appends it. An
     * empty ID returns null.
     */
    private NestDeviceInfo createNestDeviceInfoIfNeeded(String Sid){
        if (!TextUtils.isEmpty(Sid)){
            for (NestDeviceInfo deviceInfo : mNestDeviceInfos) {
                if (deviceInfo != null){
                    if (Sid.equalsIgnoreCase(deviceInfo.getStructureId())){
                        return deviceInfo;
                    }
                }
            }
            NestDeviceInfo deviceInfo = NestDeviceInfo.createNestDeviceInfo(Sid);
            mNestDeviceInfos.add(deviceInfo);
            return deviceInfo;
        }
        return null;
    }

    /**
     * Locates the entry by exact ID match and writes deviceInfo back at that index. When
     * deviceInfo came from createNestDeviceInfoIfNeeded, this stores the same object that is
     * already there.
     */
    private void updateCachedStructureInfo(NestDeviceInfo deviceInfo){
        if (deviceInfo != null){
            SLog.d(TAG, "mNestDeviceInfos size=" + mNestDeviceInfos.size());
            int index = 0;
            for (NestDeviceInfo info : mNestDeviceInfos) {
                if (info != null && TextUtils.equals(info.getStructureId(), deviceInfo.getStructureId())) {
                    break;
                }
                index++;
            }
            mNestDeviceInfos.set(index, deviceInfo);
        }
    }

	/**
	 * Called with one non-null argument per listener event. Example: structure S reporting 1
	 * thermostat arrives, so S is created with 0 thermostats and is not read. Thermostat T with
	 * structure ID S arrives, the cache size becomes 1, equal to the count, and
	 * processThermostateData runs. From then on every further update rebuilds the whole device
	 * list while all entries stay read.
	 */
	public void cacheThermostatData(Structure structure, Thermostat thermostat) {
        if (structure != null){
            SLog.v(TAG, "structure is not null");
            String updateSid = structure.getStructureID();
            if (!TextUtils.isEmpty(updateSid)){
                SLog.v(TAG, "update Sid=" + updateSid);
                NestDeviceInfo deviceInfo = createNestDeviceInfoIfNeeded(updateSid);
                if (deviceInfo != null){
                    // The previous structure must be read before setStructure replaces it, or the
                    // comparison would see the new data twice.
                    boolean changed = NestHelper.isStructureChanged(deviceInfo.getStructure(), structure);
                    deviceInfo.setStructure(structure);
                    deviceInfo.setChanged(changed);
                    updateCachedStructureInfo(deviceInfo);
                }else{
                    SLog.v(TAG, "deviceInfo is null, should not happen");
                }
            }else{
                SLog.w(TAG, "should not happen on structure");
            }
        }
        if (thermostat != null){
            SLog.v(TAG, "thermostat is not null");
            String updateSid = thermostat.getStructureID();
            String updateTid = thermostat.getDeviceID();
            // A thermostat without both a device ID and a structure ID cannot be filed under a
            // structure, so it is only logged.
            if (!TextUtils.isEmpty(updateTid) && !TextUtils.isEmpty(updateSid)) {
                NestDeviceInfo deviceInfo = createNestDeviceInfoIfNeeded(updateSid);
                if (deviceInfo != null) {
                    Map<String, Thermostat> allCachedThermo = deviceInfo.getThermoList();
                    if (allCachedThermo.containsKey(updateTid)){
                        // Compared against the cached copy before updateThermostat overwrites it.
                        boolean changed = NestHelper.isThermoStateChanged(allCachedThermo.get(updateTid), thermostat);
                        deviceInfo.updateThermostat(updateTid, thermostat);
                        deviceInfo.setChanged(changed);
                        updateCachedStructureInfo(deviceInfo);
                    }else{
                        deviceInfo.addThermostat(thermostat);
                        updateCachedStructureInfo(deviceInfo);
                    }
                }else{
                    SLog.v(TAG, "deviceInfo is null, should not happen");
                }
            }else{
                SLog.w(TAG, "should not happen on thermostat");
            }
        }
        // One entry that is still incomplete blocks the rebuild for all structures. With an empty
        // cache the flag stays true and processThermostateData runs.
        boolean dataRead = true;
        for (NestDeviceInfo deviceInfo : mNestDeviceInfos ) {
            SLog.v(TAG, "@@ Info=" + deviceInfo.toString());
            if (!deviceInfo.isDataRead()){
                dataRead = false;
            }
        }
        if (dataRead){
            processThermostateData();
        }
	}

    @Override
    public void onAuthenticationFailure(int error) {
        SLog.d(TAG, "onAuthenticationFailure error=" + error);
        // Only these four error codes clear the cache and notify the listener; any other failure
        // is only logged.
        if (error == -6 ||
                error == -7 ||
                error == -12 ||
                error == -20){
            cleanCachedThermostatData();
            if (mNestControllerListener != null){
                mNestControllerListener.onNestAuthenticationFailure(error);
            }
        }
    }

    @Override
    public void onAuthenticationSuccess() {
        SLog.d(TAG, "onAuthenticationSuccess");
        // The old listener is removed first so that repeated successful authentications do not
        // leave two listeners registered.
        if (mNestUpdateListener != null) {
            mNestApi.removeUpdateListener(mNestUpdateListener);
        }
        // Bundles the three anonymous listeners declared below into one listener registered with
        // NestAPI.
        mNestUpdateListener = new Listener.Builder()
                .setWholeNewDataListener(mWholeNewDataListener)
                .setStructureListener(mStructureListener)
                .setThermostatListener(mThermostatListener)
                .build();
        mNestApi.addUpdateListener(mNestUpdateListener);
        SLog.d(TAG, "add update listener");
        if (mNestControllerListener != null){
            mNestControllerListener.onNestAuthenticationSuccess();
        }
    }

    /**
     * onNestAuthenticationSuccess follows listener registration; onNestDeviceUpdateListener
     * follows each rewrite of the local device list; onNestAuthenticationFailure fires only for
     * the handled error codes; onNestLogout fires during logout, before the device list is
     * emptied.
     */
    public interface NestControllerListener{

        void onNestAuthenticationSuccess();

        void onNestDeviceUpdateListener();

        void onNestAuthenticationFailure(int error);

        void onNestLogout();
    }

    /**
     * Drops all cached structures and thermostats; the cache refills from the structure and
     * thermostat updates that follow. The local device list is not touched here.
     */
    private Listener.WholeNewDataListener mWholeNewDataListener =
            new Listener.WholeNewDataListener(){
        @Override
        public void onWholeNewDataUpdated() {
            SLog.i(TAG, "onWholeNewDataUpdated");
            cleanCachedThermostatData();
        }
    };


    /**
     * Forwards a non-null structure with a null thermostat, so only the structure branch of
     * cacheThermostatData runs.
     */
    private Listener.StructureListener mStructureListener =
            new Listener.StructureListener() {
        @Override
        public void onStructureUpdated(Structure structure) {
            if (structure != null){
                cacheThermostatData(structure, null);
            }else{
                SLog.d(TAG, "structure is null");
            }
        }
    };


    /**
     * Forwards a non-null thermostat with a null structure, so only the thermostat branch of
     * cacheThermostatData runs.
     */
    private Listener.ThermostatListener mThermostatListener =
            new Listener.ThermostatListener(){
        @Override
        public void onThermostatUpdated(Thermostat thermostat) {
            if (thermostat != null){
                cacheThermostatData(null, thermostat);
            }else{
                SLog.d(TAG, "thermostat is null");
            }
        }
    };

}
