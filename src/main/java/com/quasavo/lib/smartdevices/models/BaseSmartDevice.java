package com.quasavo.lib.smartdevices.models;

import android.text.TextUtils;

import com.quasavo.lib.smartdevices.content.DeviceProfile;

public class BaseSmartDevice extends AbstractSmartDevice {

	public BaseSmartDevice(BaseSmartDevice.Builder builder) {
		super(builder);
	}

	public boolean isKindOfProvider(String provider){
		// A null or empty provider never matches. The comparison ignores case.
		return TextUtils.isEmpty(provider) ? false : provider.equalsIgnoreCase(getProvider());
	}

	@Override
	public void update(ISmartDevice smothered) {
		// Input that is not a BaseSmartDevice is ignored entirely.
		if (smothered instanceof BaseSmartDevice)
		{
			setProvider(smothered.getProvider());
			setType(smothered.getType());
			setName(smothered.getName());
			setDeviceId(smothered.getDeviceId());
			setAvailable(smothered.isAvailable());
			setAuthorized(smothered.isAuthorized());
			// An incoming Unknown keeps the current identity, so a payload without an identity key
			// does not erase it.
			if (smothered.getIdentity() != DeviceProfile.Identity.Unknown)
				setIdentity(smothered.getIdentity());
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
