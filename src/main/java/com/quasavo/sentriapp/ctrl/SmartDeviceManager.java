package com.quasavo.sentriapp.ctrl;

import android.content.Context;
import android.text.TextUtils;

import com.quasavo.lib.smartdevices.content.DeviceProfile;
import com.quasavo.lib.smartdevices.models.BaseSmartDevice;
import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.data.QuasavoData;

import java.util.ArrayList;
import java.util.List;

//Provide interface to update smartDeviceId and manage smartDevice List
public class SmartDeviceManager {

    private static SmartDeviceManager sSmartDeviceManager = null;

    private static final String TAG = "SmartDeviceManager";
    private List<BaseSmartDevice> mLocalSmartDevices = new ArrayList<BaseSmartDevice>();

    /**
     * The singleton is created once and returned on every later call. The context argument is not
     * used when creating it.
     */
    public static synchronized SmartDeviceManager getInstance(Context context) {
        SLog.d(TAG, "getInstance()");
        if (sSmartDeviceManager == null) {
            SLog.d(TAG, "SmartDeviceManager getInstance is NULL");
            sSmartDeviceManager =  new SmartDeviceManager();
        }
        return sSmartDeviceManager;
    }

    /**
     * Returns a new list with the local devices first, then the Quasavo's conserve devices. Callers
     * may change the returned list without touching either source, but the device objects
     * themselves are shared. If no Quasavo matches quasavoId, only the local devices are returned.
     */
    public ArrayList<BaseSmartDevice> getCompleteSmartDeviceList(Context context, String quasavoId) {
        ArrayList<BaseSmartDevice> list = new ArrayList();
        list.addAll(mLocalSmartDevices);
        SLog.d(TAG, "getCompleteSmartDeviceList mLocalSmartDevices.size=" + mLocalSmartDevices.size());

        QuasavoManager sm = QuasavoManager.getInstance(context);
        QuasavoData st = sm.getQuasavoData(quasavoId);
        if (st != null) {
            list.addAll(st.getSmartDeviceConserveList());
            SLog.d(TAG, "getCompleteSmartDeviceList ConserveDeviceList.size=" + st.getSmartDeviceConserveList().size());
        }
        return list;
    }

    public ArrayList<BaseSmartDevice> getConserveSmartDeviceList(Context context, String quasavoId) {
        ArrayList<BaseSmartDevice> list = new ArrayList();

        QuasavoManager sm = QuasavoManager.getInstance(context);
        QuasavoData st = sm.getQuasavoData(quasavoId);
        if (st != null) {
            list.addAll(st.getSmartDeviceConserveList());
        }
        return list;
    }

    public ArrayList<BaseSmartDevice> getNewSmartDeviceList(Context context, String quasavoId) {
        ArrayList<BaseSmartDevice> list = new ArrayList();

        QuasavoManager sm = QuasavoManager.getInstance(context);
        QuasavoData st = sm.getQuasavoData(quasavoId);
        if (st != null) {
            list.addAll(st.getSmartDeviceNewList());
        }
        return list;
    }

    /**
     * Returns the live list, not a copy, so any change a caller makes is seen by this manager.
     */
    public List<BaseSmartDevice> getLocalSmartDevices() {
        return mLocalSmartDevices;
    }

    /**
     * The null check matters because updateLocalSmartDeviceList stores whatever reference it is
     * given, including null.
     */
    public void cleanLocalSmartDeviceList() {
        if (mLocalSmartDevices != null) mLocalSmartDevices.clear();
    }

    public void updateLocalSmartDeviceList(List<BaseSmartDevice> list) {
        // Keeps the caller's list by reference, so later changes to it by the caller show up here.
        mLocalSmartDevices = list;
    }

    public void updateSmartDeviceList(Context context, String quasavoId, List<BaseSmartDevice> list,
            DeviceProfile.Identity identity) {
        QuasavoManager sm = QuasavoManager.getInstance(context);
        QuasavoData st = sm.getQuasavoData(quasavoId);
        if (st == null) {
            SLog.d(TAG, "Cannot find Quasavo to add SmartDevice");
            return;
        }
        int size = 0;
        if (list != null) size = list.size();

        // Only Conserve goes to the conserve list. Every other identity, including null, replaces
        // the new list.
        if (identity == DeviceProfile.Identity.Conserve) {
            SLog.d(TAG, "update cached conserve list size=" + size);
            st.updateSmartDeviceConserveList(list);
        } else {
            SLog.d(TAG, "update cached new list size=" + size);
            st.updateSmartDeviceNewList(list);
        }
    }

    /*
    we have two list to update, quasavoTarget list and mLocalSmartDevices list
    */
    public void updateSingleSmartDevice(Context context, String quasavoId, BaseSmartDevice device) {

        // A device ID is required, because it is the only key used to match devices in both lists
        // below.
        if (device == null || TextUtils.isEmpty(device.getDeviceId())) {
            SLog.d(TAG, "updateSingleSmartDevice = null");
            return;
        }
        QuasavoManager sm = QuasavoManager.getInstance(context);
        QuasavoData st = sm.getQuasavoData(quasavoId);
        if (st == null) {
            SLog.d(TAG, "Cannot find Quasavo to add SmartDevice");
        } else {
            st.updateSingleSmartDevice(device);
        }

        // The local list is updated even when the Quasavo is not found. Only the first device with
        // the same ID is updated, in place through copy(), so anyone holding that object sees the
        // change. A device not already in the list is not added.
        for( BaseSmartDevice d:mLocalSmartDevices ) {
            if ( device.getDeviceId().equals(d.getDeviceId()) ) {
                d.copy(device);
                break;
            }
        }
    }
}
