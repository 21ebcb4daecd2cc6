/*
 * Gives the base device model a concrete class: it can be built, matched to a provider name and
 * updated from another model.
 */
package com.quasavo.lib.smartdevices.models;

import android.text.TextUtils;

import com.quasavo.lib.smartdevices.content.DeviceProfile;

public class BaseSmartDevice extends AbstractSmartDevice {

	public BaseSmartDevice(BaseSmartDevice.Builder builder) {
		super(builder);
	}

	public boolean isKindOfProvider(String provider){
		// Case-insensitive: "HUE" matches a model whose provider is "hue"; a null or empty
		// argument gives false.
		return TextUtils.isEmpty(provider) ? false : provider.equalsIgnoreCase(getProvider());
	}

	@Override
	public void update(ISmartDevice device) {
		// Any other ISmartDevice is ignored, and an Unknown identity never replaces the one held.
		if (device instanceof BaseSmartDevice)
		{
			setProvider(device.getProvider());
			setType(device.getType());
			setName(device.getName());
			setDeviceId(device.getDeviceId());
			setAvailable(device.isAvailable());
			setAuthorized(device.isAuthorized());
			if (device.getIdentity() != DeviceProfile.Identity.Unknown)
				setIdentity(device.getIdentity());
		}
	}

	public static class Builder extends
			AbstractSmartDevice.AbstractSmartDeviceBuilder<BaseSmartDevice> {
		@Override
		public BaseSmartDevice build() {
			return new BaseSmartDevice(this);
		}
	}
}
