/*
 * Returns an id for this device. When isEvt is false, the build serial is used. For the two
 * serials listed in isEvt, the id is the suffix of the net.hostname property, falling back to a
 * random id cached for the life of the process.
 */
package com.quasavo.lib.signaling;

import android.os.Build;

import com.quasavo.lib.util.PropertyUtil;

import java.util.UUID;

public class DeviceHelper {
	
	private static String sRandomId;
	
	private DeviceHelper() {
	}
	
	public static String getDeviceID() {
		String uid = null;
		if (!isEvt()) {
			uid = Build.SERIAL;
		} else {
			String prop = PropertyUtil.getSystemProperty("net.hostname");
			// Only a hostname with exactly one dash yields an id, so "a-b" gives "b" while "a-b-c"
			// falls back to the random id.
			String[] parts = prop.split("-");
			if (parts != null && parts.length == 2){
				uid = parts[1];
			} else {
				// Random, generated once and then reused for the rest of the process.
				synchronized (DeviceHelper.class) {
					if (sRandomId == null) {
						UUID uuid = UUID.randomUUID();
						sRandomId = uuid.toString().substring(0, 15);
					}
					uid = sRandomId;
				}
			}
		}
		
		return uid;
	}
	
	public static boolean isEvt() {
		return Build.SERIAL.equals("0123456789ABCDEF") ||
				Build.SERIAL.equals("015d4a82685c1e0a");
	}
}
