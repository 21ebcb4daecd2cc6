/*
 * Holds one smart-device model and merges later JSON snapshots into it. Both constructors and
 * update build a model through SmartDeviceCreator. update first compares the new model with the
 * held one, then stamps mLastUpdated and folds the new values in through the model's own update.
 * Change detection looks only at the device name, and the listener hears about it only when the
 * source is Passenger. Getters fall back to fixed defaults while no model is held.
 */
package com.quasavo.lib.smartdevices.content;

import android.text.TextUtils;

import com.quasavo.lib.smartdevices.models.BaseSmartDevice;
import com.quasavo.lib.smartdevices.models.SmartDeviceCreator;
import com.quasavo.lib.smartdevices.utils.JsonHelper;
import com.quasavo.lib.util.SLog;

import org.json.JSONObject;

public class DeviceProfile<T extends BaseSmartDevice> {
	private final static String TAG = "DeviceProfile";
	/**
	 * Tells who reported an update; ensureValueChanged notifies the listener only for Passenger.
	 */
	public static enum Source {
		Passenger,
		Owner
	};

	public enum Identity {
		Unknown(0),
		Conserve(1),
		New(2),
		Both(3);
		
		private int mIdentity;
		private Identity(int value){ mIdentity = value; }
		public int getValue(){ return mIdentity; }
		/**
		 * Returns null for a code outside 0 to 3, for example 5.
		 */
		public static Identity idToIdentity(int value) {
			for (Identity id : Identity.values()) {
				if (id.getValue() == value)
					return id;
			}

			return null;
		}
	};
	
	public ProfileChangedListener mListener;
	private T mCurrSmartDevice;
	/**
	 * Stays 0 until update receives a non-empty object; it is then stamped even when no model is
	 * held.
	 */
	private long mLastUpdated = 0;

	public DeviceProfile(String jsonString) {
		mCurrSmartDevice = SmartDeviceCreator.newModel(jsonString);
	}

	public DeviceProfile(JSONObject jsonObject) {
		mCurrSmartDevice = SmartDeviceCreator.newModel(jsonObject);
	}

	public void setProfileChangeListener(ProfileChangedListener listener) {
		mListener = listener;
	}

	public long getLastUpdated(){ return mLastUpdated; }
	
	/**
	 * Expects a held model, which update checks before calling. TextUtils.equals treats two null
	 * names as equal, so a rename from null to "Lamp" returns true, while a brightness-only change
	 * returns false.
	 */
	public boolean ensureValueChanged(T csd, Source client) {
		BaseSmartDevice currSd = mCurrSmartDevice;
		SLog.d(TAG, "ensureValueChanged (DeviceProfile) source=" + client
				+ " " + this.getClass().getName());
		SLog.d(TAG, "callback=" + ((mListener == null) ? "is null"
				: "is not null"));

		// 1. device name is changed
		if (!TextUtils.equals(currSd.getName(), csd.getName())) {
			SLog.i(TAG, "device name changed");
			if (mListener != null && client == Source.Passenger) {
				mListener.onDeviceNameChanged(csd.toJSON());
			}

			return true;
		}

		return false;
	}

	public boolean update(JSONObject jsonObject, Source client) {
		SLog.v(TAG, "update(json) source=" + client);
		JsonHelper.dumpJSON(TAG, "update(json)", jsonObject);
		boolean change = false;

		if (jsonObject == null || jsonObject.length() == 0) {
			SLog.v(TAG, "updateDeviceProfile fail. jsonObject is null or no value in object");
			return false;
		}

		T device = SmartDeviceCreator.newModel(jsonObject);
		// The comparison must run before mCurrSmartDevice.update, which copies the new name in;
		// afterwards both names would match and no change would be reported.
		if (mCurrSmartDevice != null)
			change = ensureValueChanged(device, client);

		mLastUpdated = System.currentTimeMillis();

		if (mCurrSmartDevice != null)
			mCurrSmartDevice.update(device);
		else
			SLog.v(TAG, "update(json) fail, mCurrSmartDevice is null, source=" + client);

		SLog.v(TAG, "update(json) source=" + client + " distinct=" + change);

		return change;
	}

	public boolean update(String oneJsonString, Source client) {
		SLog.v(TAG, "update(str) source=" + client);
		boolean change = false;

		if (TextUtils.isEmpty(oneJsonString)) {
			SLog.v(TAG, "updateDeviceProfile fail. oneJsonString is empty");
			return false;
		}

		JSONObject jsonObject = JsonHelper.createJSON(oneJsonString);
		// Reuses the JSONObject overload, so its null and empty-object check and its timestamp
		// apply here too.
		change = update(jsonObject, client);

		return change;
	}

	public String getDeviceId() {
		return (mCurrSmartDevice != null) ? mCurrSmartDevice.getDeviceId() : "";
	}
	
	public String getDeviceProviderName() {
		return (mCurrSmartDevice != null) ? mCurrSmartDevice.getProvider() : "";
	}

	public int getDeviceType() {
		return (mCurrSmartDevice != null) ? mCurrSmartDevice.getType() : -1;
	}
	
	public Identity getIdentity() {
		return (mCurrSmartDevice != null) ? mCurrSmartDevice.getIdentity()
				: Identity.Unknown;
	}
	
	public void setIdentity(Identity mIdentity){
		if (mCurrSmartDevice != null)
		{
			mCurrSmartDevice.setIdentity(mIdentity);
		}
	}
	
	public JSONObject toJSON() {
		return (mCurrSmartDevice != null) ? mCurrSmartDevice.toJSON()
				: new JSONObject();
	}
	
	/**
	 * Returns the held model itself, so changes made through it alter this profile.
	 */
	public T getDeviceProfile() {
		return mCurrSmartDevice;
	}

	/**
	 * Of these callbacks, DeviceProfile itself calls only onDeviceNameChanged.
	 */
	public interface ProfileChangedListener {
		public void onLightSatChanged(JSONObject jsonSD);
		public void onLightBriChanged(JSONObject jsonSD);
		public void onToggleChanged(JSONObject jsonSD);
		public void onLightXYChanged(JSONObject jsonSD);
		public void onDeviceNameChanged(JSONObject jsonSD);
		public boolean onAttributeChange(BaseSmartDevice sd);
	}

	@Override
	public String toString() {
		return "[csd=" + mCurrSmartDevice + "]";
	}
}
