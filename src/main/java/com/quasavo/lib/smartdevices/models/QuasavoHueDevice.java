/*
 * Provides a Hue device model that adds nothing to the base model except its own builder type.
 */
package com.quasavo.lib.smartdevices.models;

public class QuasavoHueDevice extends BaseSmartDevice {
	public QuasavoHueDevice(Builder builder) {
		super(builder);
	}

	public static class Builder extends BaseSmartDevice.Builder {
		@Override
		public QuasavoHueDevice build() {
			return new QuasavoHueDevice(this);
		}
	}
}
