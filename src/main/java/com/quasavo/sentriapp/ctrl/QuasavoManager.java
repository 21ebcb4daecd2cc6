/*
 * Keeps per-device data in memory, keyed by device id, and builds or stops a signalling channel
 * from each device's connection info. It also caches the temperature unit: the unit is loaded from
 * shared preferences on first use, and changes are written back. It holds two AWS credential
 * strings in memory. getInstance shares one instance until destroy clears the map and drops the
 * reference, so the next getInstance builds a fresh one.
 */
package com.quasavo.sentriapp.ctrl;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.quasavo.lib.signaling.Channel;
import com.quasavo.lib.signaling.ChannelFactory;
import com.quasavo.lib.util.SLog;
import com.quasavo.lib.util.TemperatureUtil;
import com.quasavo.sentriapp.data.QuasavoConnectInfo;
import com.quasavo.sentriapp.data.QuasavoData;
import com.quasavo.sentriapp.util.QuasavoAppSharedPrefs;

import java.util.LinkedHashMap;
import java.util.Set;

public class QuasavoManager {
	
	private static QuasavoManager sQuasavoManager = null;
	private static final String TAG = QuasavoManager.class.getSimpleName();
	private Context mContext;

	public QuasavoManager(Context context) {
		mContext = context.getApplicationContext();
	}

	public synchronized static QuasavoManager getInstance(Context context) {
		if (sQuasavoManager == null) {
			SLog.d(TAG, "QuasavoManager instance is NULL");
			sQuasavoManager = new QuasavoManager(context);
		}
		return sQuasavoManager;
	}

	/**
	 * Packs the connection's init string and DID into the extra data given to
	 * ChannelFactory.buildChannel.
	 */
	private Bundle getChannelBundle(QuasavoConnectInfo connectInfo) {
		Bundle extraData = new Bundle();
		extraData.putString("key_ppcs_init_str", connectInfo.getCs2InitString());
		extraData.putString("key_ppcs_did", connectInfo.getCs2Did());
		return extraData;
	}

	/**
	 * A channel is built only when the device's connection info has none or forceCreate is true.
	 * An empty or unknown id, or missing connection info, does nothing. The callback must be
	 * non-null, because toString is called on it first.
	 */
	public void createChannel(Channel.ChannelCallback callback, boolean forceCreate, String quasavoId) {
		SLog.d(TAG, "createChannel() callback is " + callback.toString());
		QuasavoData quasavoData = getQuasavoData(quasavoId);
		if (quasavoData != null) {
			QuasavoConnectInfo connectInfo = quasavoData.getConnectInfo();
			if (connectInfo != null) {
				if (connectInfo.getSignalChannel() == null || forceCreate) {
					Channel channel = null;
					Bundle extraData = getChannelBundle(connectInfo);
					
					try {
						channel = ChannelFactory.buildChannel(mContext, callback,
								false, extraData);
					} catch (UnsatisfiedLinkError error) {
						SLog.w(TAG, "build channel error on Emulator, catch it");
					}
					if (channel != null) {
						connectInfo.setSignalChannel(channel);
					}
					SLog.i(TAG, "createChannel is "
							+ (channel == null ? "null" : "not null"));
				}
			}
		}
	}

	private void dumpQuasavoData(String msg, QuasavoData quasavoData) {
		SLog.d(TAG, "dump QuasavoData " + msg);
		if (quasavoData == null)
			SLog.d(TAG, "QuasavoData is null");
		else
			SLog.d(TAG, quasavoData.toString());
	}

	/**
	 * Every value in the map must be non-null, because toString is called on each one.
	 */
	private void dumpQuasavoDataMap(String msg, LinkedHashMap<String, QuasavoData> buffer) {
		SLog.d(TAG, "dump msg " + msg);
		for (String quasavoId : buffer.keySet())
			SLog.d(TAG, buffer.get(quasavoId).toString());
	}


	/**
	 * The map is read directly here, without getQuasavoData's empty check. The stopped channel
	 * stays stored on the connection info.
	 */
	public void stopChannel(String quasavoId) {
		dumpQuasavoDataMap("stopChannel", mQuasavoDataMap);
		QuasavoData quasavoData = mQuasavoDataMap.get(quasavoId);
		if (quasavoData != null) {
			dumpQuasavoData("to stop ==>", quasavoData);
			QuasavoConnectInfo connectInfo = quasavoData.getConnectInfo();
			if (connectInfo != null
					&& connectInfo.getSignalChannel() != null) {
				connectInfo.getSignalChannel().stopChannel();
			}
		}
	}

	private LinkedHashMap<String, QuasavoData> mQuasavoDataMap = new LinkedHashMap<String, QuasavoData>();
	/**
	 * The UNINTIALIZED sentinel makes getTemperatureUnit load the stored value on first use.
	 */
	private int mTemperatureUnit = TemperatureUtil.TemperatureUnit.UNINTIALIZED;

	/**
	 * Returns the map's live key view, so later puts, clears and destroy show through it.
	 */
	public Set<String> getQuasavoIdSet() {
		return mQuasavoDataMap.keySet();
	}

	public void clearQuasavoDataList() {
		mQuasavoDataMap.clear();
	}

	public void destroy() {
		SLog.d(TAG, "QuasavoManager destroy");
		mQuasavoDataMap.clear();
		sQuasavoManager = null;
	}

	public void putQuasavoData(String quasavoId, QuasavoData quasavoData) {
		mQuasavoDataMap.put(quasavoId, quasavoData);
	}

	public QuasavoData getQuasavoData(String quasavoId) {
		SLog.d(TAG, "quasavoId=" + quasavoId);
		// A null or empty id gives null without a map lookup.
		return TextUtils.isEmpty(quasavoId) ? null : mQuasavoDataMap.get(quasavoId);
	}

	public int getTemperatureUnit() {
		if (mTemperatureUnit == TemperatureUtil.TemperatureUnit.UNINTIALIZED) {
			mTemperatureUnit = QuasavoAppSharedPrefs.getInstance(mContext)
					.getTemperatureUnit();
		}
		return mTemperatureUnit;
	}

	/**
	 * Equal values skip the preference write. UNINTIALIZED is rejected with an exception, but only
	 * when it differs from the current value.
	 */
	private void setTemperatureUnit(int temperatureUnit) {
		if (mTemperatureUnit == temperatureUnit) {
			SLog.d(TAG, "setTemperatureUnit same");
		} else if (temperatureUnit == TemperatureUtil.TemperatureUnit.UNINTIALIZED) {
			throw new IllegalStateException(
					"why setting temp unit unitilized?");
		} else {
			mTemperatureUnit = temperatureUnit;
			QuasavoAppSharedPrefs.getInstance(mContext).setTemperatureUnit(
					temperatureUnit);
		}
	}

	/**
	 * Compares against the field without loading preferences first. So while the field is still
	 * UNINTIALIZED, any valid unit counts as a change and is both saved and broadcast.
	 */
	public void setTemperatureUnitAndBroadcast(int temperatureUnit) {
		if (mTemperatureUnit == temperatureUnit) {
			SLog.d(TAG, "setTemperatureUnit same");
		} else {
			setTemperatureUnit(temperatureUnit);
			QuasavoController.getInstance(mContext)
					.broadcastTemperatureUnit();
		}
	}
	
	/**
	 * Held only in memory for the life of this instance; destroy does not reset either key.
	 */
	private String AWS_SECRET_KEY = null;

	public String getAwsSecretKey() {
		return AWS_SECRET_KEY;
	}

	public void setAwsSecretKey(String awsSecretKey) {
		AWS_SECRET_KEY = awsSecretKey;
	}

	private String AWS_ACCESS_KEY = null;
	public String getAwsAccessKey() {
		return AWS_ACCESS_KEY;
	}

	public void setAwsAccessKey(String awsAccessKey) {
		AWS_ACCESS_KEY = awsAccessKey;
	}
	
}
