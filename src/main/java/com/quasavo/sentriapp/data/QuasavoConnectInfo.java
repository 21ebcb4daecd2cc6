/*
 * Holds per-Quasavo connection settings and an optional signaling channel, and forwards publish
 * and stop calls to that channel. When no channel has been set, the publish methods log a warning
 * and drop the data, and stopChannel does nothing. Callers may therefore use them before
 * setSignalChannel without their own null check.
 */
package com.quasavo.sentriapp.data;

import com.quasavo.lib.signaling.Channel;
import com.quasavo.lib.util.SLog;

import org.json.JSONObject;

public class QuasavoConnectInfo {
	private String mCs2ApiLicense = "";
	private String mCs2InitString = "";
	private String mCs2Did = "";
	private String mVersion = "";
	/**
	 * Starts true, so a new instance reports permission as already requested until
	 * setIsPermissionRequested(false) is called.
	 */
	private boolean mIsPermissionRequested = true;
	private Channel mSignalChannel = null;

	public QuasavoConnectInfo() {

	}

	/**
	 * The JSON is logged before the channel check, so it appears in the log even when nothing is
	 * published. A null argument fails at the toString call.
	 */
	public void publishToChannel(JSONObject jsonobjSend) {
		SLog.d("ConnectInfo", "publishToChannel = " + jsonobjSend.toString());
		if (mSignalChannel != null) {
			mSignalChannel.publish(jsonobjSend);
		} else {
			SLog.w("ConnectInfo", "mSignalChannel is null");
		}
	}
	
	public void publishToChannel(byte[] data) {
		if (mSignalChannel != null) {
			mSignalChannel.publish(data);
		} else {
			SLog.w("ConnectInfo", "mSignalChannel is null");
		}
	}

	public void stopChannel() {
		if (mSignalChannel != null) {
			mSignalChannel.stopChannel();
		}
	}

	public String getCs2ApiLicense() {
		return mCs2ApiLicense;
	}

	public void setCs2ApiLicense(String cs2_api_license) {
		this.mCs2ApiLicense = cs2_api_license;
	}

	public String getCs2InitString() {
		return mCs2InitString;
	}

	public void setCs2InitString(String cs2_init_string) {
		this.mCs2InitString = cs2_init_string;
	}

	public String getCs2Did() {
		return mCs2Did;
	}

	public void setCs2Did(String cs2_did) {
		this.mCs2Did = cs2_did;
	}

	public boolean isPermissionRequested() {
		return mIsPermissionRequested;
	}

	public void setIsPermissionRequested(boolean isPermissionRequested) {
		this.mIsPermissionRequested = isPermissionRequested;
	}

	public Channel getSignalChannel() {
		return mSignalChannel;
	}

	public void setSignalChannel(Channel signalChannel) {
		this.mSignalChannel = signalChannel;
	}

	public void setVersion(String mVersion) {
		this.mVersion = mVersion;
	}

	public String getVersion() {
		return mVersion;
	}

	@Override
	public String toString() {
		// The init string and version are left out of this text, so two instances that differ only
		// in those fields print the same.
		return "ConnectInfo{" + ", mCs2ApiLicense='" + mCs2ApiLicense + '\''
				+ ", mCs2Did='" + mCs2Did + '\'' + ", isPermissionRequested="
				+ mIsPermissionRequested + ", mSignalChannel=" + mSignalChannel
				+ '}';
	}
}
