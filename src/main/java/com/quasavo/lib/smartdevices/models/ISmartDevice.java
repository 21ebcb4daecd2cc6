/*
 * Declares the read-only base attributes every device model exposes, plus copy, which overwrites
 * them from another device.
 */
package com.quasavo.lib.smartdevices.models;

import com.quasavo.lib.smartdevices.content.DeviceProfile;

public interface ISmartDevice {
	String getProvider();

	int getType();

	String getName();

	String getDeviceId();

	boolean isAvailable();

	boolean isAuthorized();

	DeviceProfile.Identity getIdentity();

	void copy(ISmartDevice another);
}
