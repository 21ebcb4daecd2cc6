/*
 * Adds one on/off flag to the base device, read and written under the object's lock, and carries
 * it through JSON under the key is_on and through update and copy.
 */
package com.quasavo.lib.smartdevices.models;

import org.json.JSONException;
import org.json.JSONObject;

/* 负责处理开关类设备 */
public class QuasavoToggleDevice extends BaseSmartDevice {
	private boolean isOn;

	public QuasavoToggleDevice(Builder builder) {
		super(builder);
		this.isOn = builder.isOn;
	}

	public synchronized boolean getIsOn() {
		return isOn;
	}

	public synchronized void setIsOn(boolean on) {
		isOn = on;
	}

	/**
	 * Getter, setter and toggle share this instance's lock, and toggle holds it across its read
	 * and write, so two concurrent toggles always flip the flag twice.
	 */
	public synchronized void toggle() {
		setIsOn(! getIsOn());
	}

	@Override public void update(ISmartDevice obj) {
		super.update(obj);
		if (obj instanceof QuasavoToggleDevice) {
			setIsOn(((QuasavoToggleDevice) obj).getIsOn());
		}
	}

	@Override protected void save(JSONObject json) throws JSONException {
		super.save(json);
		json.put("is_on", isOn);
	}

	@Override public void copy(ISmartDevice obj) {
		super.copy(obj);
		if (obj instanceof QuasavoToggleDevice) {
			QuasavoToggleDevice toggle = (QuasavoToggleDevice) obj;
			setIsOn(toggle.getIsOn());
		}
	}

	@Override public String toString() {
		return super.toString() + " io=" + isOn;
	}

	public static class Builder extends BaseSmartDevice.Builder {
		private boolean isOn;

		public QuasavoToggleDevice build() {
			return new QuasavoToggleDevice(this);
		}

		public Builder initIsOn(boolean isOn) {
			this.isOn = isOn;
			return this;
		}

		@Override public QuasavoToggleDevice fromJSON(JSONObject json) {
			super.fromJSON(json);
			// A missing is_on key reads as false, so such a device starts off.
			initIsOn(json.optBoolean("is_on"));
			return build();
		}
	}
}
