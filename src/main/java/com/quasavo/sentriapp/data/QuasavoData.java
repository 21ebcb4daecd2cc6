/*
 * Keeps in-memory state for one Quasavo: its name, location, connection info, sensor readings,
 * settings, two smart-device lists and lazily created trend data. Name changes are saved to shared
 * preferences. The AndBroadcast variant also announces the change through the controller singleton
 * with this Quasavo's id. The update methods replace the device lists' contents in place, so
 * references returned by the getters see later updates.
 */
package com.quasavo.sentriapp.data;

import android.content.Context;
import android.text.TextUtils;

import com.quasavo.lib.smartdevices.models.BaseSmartDevice;
import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.ctrl.QuasavoController;
import com.quasavo.sentriapp.util.QuasavoAppSharedPrefs;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * In-memory state for one Quasavo; the settings object is bound to the id given at construction.
 */
public class QuasavoData {

	private static final String TAG = "QuasavoData";

	private Context mContext = null;
	private String mQuasavoId = null;
	private String mQuasavoName = null;
	private QuasavoConnectInfo mQuasavoConnectInfo = new QuasavoConnectInfo();
	private SensorData mSensorData = new SensorData();
	private SettingData mSettingData = null;
	private List<BaseSmartDevice> mSmartDeviceConserveList = new ArrayList<BaseSmartDevice>();
	private List<BaseSmartDevice> mSmartDeviceNewList = new ArrayList<BaseSmartDevice>();
	
	private double mLatitude = 0;
	private double mLongitude = 0;
	
	private TrendingDataWrapper mTrendingDataWrapper = null;
	
	/**
	 * Created on the first call and reused afterwards, so all callers share one trend store for
	 * this Quasavo.
	 */
	public TrendingDataWrapper getTrendingDataWrapper() {
		if(mTrendingDataWrapper == null) {
			mTrendingDataWrapper = new TrendingDataWrapper();
		}
		return mTrendingDataWrapper;
	}
	
	public QuasavoData(Context context, String quasavoId) {
		mContext = context.getApplicationContext();
		mQuasavoId = quasavoId;
		mSettingData = new SettingData(context, mQuasavoId);
	}

	public String getQuasavoId() {
		return mQuasavoId;
	}

	public QuasavoConnectInfo getConnectInfo() {
		return mQuasavoConnectInfo;
	}

	public SensorData getSensorData() {
		return mSensorData;
	}

	public SettingData getSettingData() {
		return mSettingData;
	}

	public double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(double latitude) {
		this.mLatitude = latitude;
	}

	public double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(double longitude) {
		this.mLongitude = longitude;
	}

	public String getQuasavoName() {
		return mQuasavoName;
	}

	public void setQuasavoName(String name) {
		SLog.d(TAG, "setQuasavoName " + name);
		// TextUtils.equals treats two nulls as equal, so setting null on a new object writes
		// nothing. An unchanged name also skips the preference write.
		if (!TextUtils.equals(name, mQuasavoName)) {
			mQuasavoName = name;
			// save it
			QuasavoAppSharedPrefs sharedPrefs = QuasavoAppSharedPrefs.getInstance(mContext);
			// The call passes no Quasavo id, so the cached value is whichever name was set last.
			sharedPrefs.setCachedQuasavoName(mQuasavoName);
		}
	}

	public void setQuasavoNameAndBroadcast(String name) {
		SLog.d(TAG, "setQuasavoNameAndBroadcast " + name);
		// Because of this check, an unchanged name is neither saved nor broadcast.
		if (!TextUtils.equals(name, mQuasavoName)) {
			setQuasavoName(name);
			// broadcast
			QuasavoController quasavoController = QuasavoController.getInstance(mContext);
			quasavoController.broadcastSetQuasavoName(mQuasavoId, name);
		}
	}

	public void updateSmartDeviceConserveList(List<BaseSmartDevice> list) {
		// Clearing first means a null or empty list leaves this list empty. Elements are added one
		// by one, so later changes to the caller's list are not seen here.
		mSmartDeviceConserveList.clear();
		if (list != null && list.size() > 0)
			mSmartDeviceConserveList.addAll(list);
	}

	public void updateSmartDeviceNewList(List<BaseSmartDevice> list) {
		mSmartDeviceNewList.clear();
		if (list != null && list.size() > 0)
			mSmartDeviceNewList.addAll(list);
	}

	public void updateSingleSmartDevice(BaseSmartDevice bsd) {
		// Only a device already in the conserve list is updated, in place through copy, so the
		// existing object is kept. An unknown id is ignored, nothing is added, and the new list is
		// not searched.
		if (bsd == null || TextUtils.isEmpty(bsd.getDeviceId())) {
			SLog.d(TAG, "updateSingleSmartDevice smartDevice = null");
			return;
		}

		Iterator<BaseSmartDevice> iterator = mSmartDeviceConserveList.iterator();
		while (iterator.hasNext()) {
			BaseSmartDevice smartDevice = iterator.next();
			if (bsd.getDeviceId().equals(smartDevice.getDeviceId())) {
				smartDevice.copy(bsd);
				break;
			}
		}
	}

	public List<BaseSmartDevice> getSmartDeviceConserveList() {
		return mSmartDeviceConserveList;
	}

	public List<BaseSmartDevice> getSmartDeviceNewList() {
		return mSmartDeviceNewList;
	}

	@Override
	public String toString() {
		return "QuasavoData{" +
				"mQuasavoId='" + mQuasavoId + '\'' +
				", mQuasavoConnectInfo=" + mQuasavoConnectInfo +
				'}';
	}
}
