/*
 * Collects the JSON key names that device models read and write, grouped by device kind as nested
 * constant interfaces.
 */
package com.quasavo.lib.smartdevices.content;

public class Keys {
	public interface DeviceBaseSpec {
		public final static String PROVIDER = "provider";
		public final static String TYPE = "type";
		public final static String NAME = "name";
		public final static String DEVICE_ID = "device_id";
		public final static String AVAILABLE = "available";
		public final static String IDENTITY = "identity";
		/**
		 * The base builder reads identity and authorized only when present; a missing authorized
		 * key yields false and a missing identity yields Unknown.
		 */
		public final static String AUTHORIZED = "authorized";
	}

	public interface NestToken {
		public final static String TOKEN = "token";
		/**
		 * The constant name and the JSON key differ, so match stored data by the string value.
		 */
		public final static String EXPIRES_IN = "expiration";
	}

	public interface ToggleSpec {
		public final static String IS_ON = "is_on";
	}

	public interface LightSpec {
		public final static String BRI = "bri";
		public final static String SAT = "sat";
		public final static String COLOR_X = "color_x";
		public final static String COLOR_Y = "color_y";
		public final static String EFFECT = "effect";
	}
	
	public interface ThermoSpec {
		public final static String MODE = "mode";
		public final static String STATE = "state";
		public final static String CAN_HEAT = "can_heat";
		public final static String CAN_COOL = "can_cool";
		public final static String TEMP_C = "temp_c";
		public final static String TEMP_F = "temp_f";
		public final static String SCALE = "scale";
		public final static String STRUCTURE_JSON = "structure_json";
		public final static String THERMOSTAT_JSON = "thermostat_json";
		/**
		 * Unlike the other keys this value is upper case; HaierThermostat writes and reads it, and
		 * JSON lookups are case-sensitive.
		 */
		public final static String INDOOR_TEMP_C = "INDOOR_TEMP_C";
	}
	
	public interface JsonTemputure{
		public final static String TEMP_HEAT_L = "temp_heat_l"; 
		public final static String TEMP_HEAT_H = "temp_heat_h";
		public final static String TEMP_COOL_L = "temp_cool_l";
		public final static String TEMP_COOL_H = "temp_cool_h";
	}
}
