/*
 * Lists the provider names, device type codes, status codes and error codes shared across device
 * models.
 */
package com.quasavo.lib.smartdevices.content;

public class Supports {
	public interface Providers {
		public final static String PROVIDER_BASE = "base";
		/**
		 * BaseSmartDevice.isKindOfProvider compares these names without regard to case.
		 */
		public final static String PROVIDER_HUE = "hue";
		public final static String PROVIDER_WEMO = "wemo";
		public final static String PROVIDER_NEST = "nest";
		public final static String PROVIDER_HAIER_AC = "haier_ac";
		public final static String PROVIDER_LOCKITRON = "lockitron";
	}

	public interface Type {
		/**
		 * DeviceProfile.getDeviceType returns -1 when no model is held, the same code as UNKNOWN.
		 */
		public final static int UNKNOWN = -1;
		public final static int SWITCH = 1;
		public final static int LIGHT = 2;
		public final static int TEMPERATURE = 3;
		public final static int LIGHT_SWITCH = 4;
		public final static int DOOR_LOCK = 5;
		public final static int HUE_AP = 6;
		public final static int NEST_THERMO = 7;
		public final static int NEST_NO_THERMO = 8;
		public final static int HAIER_AC = 9;
		public final static int MAX_TYPE = 50;
	}
	
	public interface Status {
		/**
		 * Status codes run from 10 to 13 and share no value with the type codes 1 to 9.
		 */
		public final static int NONE = 10;
		public final static int ON = 11;
		public final static int OFF = 12;
		public final static int STANDBY = 13;
	}

    public interface ErrorType {
        public final static int NEST_LOCKED_MODE = 1;
        public final static int NEST_RATE_LIMIT_ERROR = 2;
        public final static int NEST_AUTH_FAIL = 3;
    }
}
