/*
 * Holds a thermostat's mode, state, scale, temperatures in two units, heat and cool abilities and
 * two raw JSON objects, on top of the on/off flag and base fields it inherits. Instances come from
 * the Builder, either through chained setters and build() or through fromJSON, which first lets
 * the parent builders read their own keys. save, update and copy each run the parent version first
 * and then handle the thermostat fields. save writes the same keys that fromJSON reads, so a saved
 * device can be rebuilt from its JSON.
 */
package com.quasavo.lib.smartdevices.models;

import org.json.JSONException;
import org.json.JSONObject;

/* 负责处理Nest设备 */
public class QuasavoThermoDevice extends QuasavoToggleDevice {
	private String scale;
	private String mode;
	private String state;

	/**
	 * Fahrenheit is kept as a whole number while Celsius keeps a fraction; the two are stored
	 * separately and nothing here converts one into the other.
	 */
	private long tempF;
	private double tempC;
	private boolean canCool;
	private boolean canHeat;

	/**
	 * Held by reference: the constructor, update and copy hand over the same JSONObject instances
	 * rather than copies, so a change made through one device's object shows in every device
	 * holding it.
	 */
	private JSONObject structureJsonObj;
	private JSONObject thermostatJsonObj;

	public QuasavoThermoDevice(Builder builder) {
		super(builder);
		this.mode = builder.mode;
		this.state = builder.state;
		this.scale = builder.scale;
		this.tempF = builder.tempF;
		this.tempC = builder.tempC;
		this.canCool = builder.canCool;
		this.canHeat = builder.canHeat;
		this.structureJsonObj = builder.structureJsonObj;
		this.thermostatJsonObj = builder.thermostatJsonObj;
	}

	public String getScale() {
		return scale;
	}

	public void setScale(String scale) {
		this.scale = scale;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public JSONObject getStructureJsonObj() {
		return structureJsonObj;
	}

	public void setStructureJsonObj(JSONObject structureJsonObj) {
		this.structureJsonObj = structureJsonObj;
	}

	public double getTempC() {
		return tempC;
	}

	public void setTempC(double tempC) {
		this.tempC = tempC;
	}

	public long getTempF() {
		return tempF;
	}

	public void setTempF(long tempF) {
		this.tempF = tempF;
	}

	public boolean canCool() {
		return canCool;
	}

	public void setCanCool(boolean canCool) {
		this.canCool = canCool;
	}

	public boolean canHeat() {
		return canHeat;
	}

	public void setCanHeat(boolean canHeat) {
		this.canHeat = canHeat;
	}

	public JSONObject getThermostatJsonObj() {
		return this.thermostatJsonObj;
	}

	public void setThermostatJsonObj(JSONObject json) {
		this.thermostatJsonObj = json;
	}

	/**
	 * Superclass fields are always taken. Thermostat fields are taken only when obj is itself a
	 * QuasavoThermoDevice; otherwise they keep their old values.
	 */
	@Override public void update(ISmartDevice obj) {
		super.update(obj);
		if (obj instanceof QuasavoThermoDevice) {
			setMode(((QuasavoThermoDevice) obj).getMode());
			setState(((QuasavoThermoDevice) obj).getState());
			setScale(((QuasavoThermoDevice) obj).getScale());
			setTempF(((QuasavoThermoDevice) obj).getTempF());
			setTempC(((QuasavoThermoDevice) obj).getTempC());
			setCanCool(((QuasavoThermoDevice) obj).canCool());
			setCanHeat(((QuasavoThermoDevice) obj).canHeat());
			setStructureJsonObj(((QuasavoThermoDevice) obj).getStructureJsonObj());
			setThermostatJsonObj(((QuasavoThermoDevice) obj).getThermostatJsonObj());
		}
	}

	/**
	 * org.json's put removes the key when the value is null, so a null mode or JSON object leaves
	 * no entry; fromJSON then reads a missing string back as an empty string and a missing object
	 * as null.
	 */
	@Override protected void save(JSONObject json) throws JSONException {
		super.save(json);
		json.put("mode", mode);
		json.put("state", state);
		json.put("scale", scale);
		json.put("temp_f", tempF);
		json.put("temp_c", tempC);
		json.put("can_cool", canCool);
		json.put("can_heat", canHeat);
		json.put("structure_json", structureJsonObj);
		json.put("thermostat_json", thermostatJsonObj);
	}

	@Override public void copy(ISmartDevice obj) {
		super.copy(obj);
		// Same field transfer as update; a source that is only a toggle device sets the parent
		// fields and leaves every thermostat field as it was.
		if (obj instanceof QuasavoThermoDevice) {
			QuasavoThermoDevice thermo = (QuasavoThermoDevice) obj;
			setMode(thermo.getMode());
			setState(thermo.getState());
			setScale(thermo.getScale());
			setTempF(thermo.getTempF());
			setTempC(thermo.getTempC());
			setCanCool(thermo.canCool());
			setCanHeat(thermo.canHeat());
			setStructureJsonObj(thermo.getStructureJsonObj());
			setThermostatJsonObj(thermo.getThermostatJsonObj());
		}
	}

	/**
	 * Fields start at Java defaults (null, 0, false), so any setter left uncalled puts that
	 * default into the built device.
	 */
	public static class Builder extends QuasavoToggleDevice.Builder {
		private String mode;
		private String state;
		private String scale;
		private double tempC;
		private long tempF;
		private boolean canCool;
		private boolean canHeat;
		private JSONObject structureJsonObj;
		private JSONObject thermostatJsonObj;

		public QuasavoThermoDevice build() {
			return new QuasavoThermoDevice(this);
		}

		public Builder() {
		}

		public Builder setMode(String mode) {
			this.mode = mode;
			return this;
		}

		public Builder setState(String state) {
			this.state = state;
			return this;
		}

		public Builder setScale(String scale) {
			this.scale = scale;
			return this;
		}

		public Builder setTempC(double temp) {
			this.tempC = temp;
			return this;
		}

		public Builder setTempF(long temp) {
			this.tempF = temp;
			return this;
		}

		public Builder setCanCool(boolean canCool) {
			this.canCool = canCool;
			return this;
		}

		public Builder setCanHeat(boolean canHeat) {
			this.canHeat = canHeat;
			return this;
		}

		public Builder setStructureJsonObj(JSONObject object) {
			this.structureJsonObj = object;
			return this;
		}

		public Builder setThermostatJsonObj(JSONObject object) {
			this.thermostatJsonObj = object;
			return this;
		}

		@Override public QuasavoThermoDevice fromJSON(JSONObject json) {
			// Fills the inherited builder fields on this same builder; the device it returns is
			// discarded, and build() at the end creates the thermostat from all fields together.
			super.fromJSON(json);
			setMode(json.optString("mode"));
			setState(json.optString("state"));
			setScale(json.optString("scale"));
			// Missing keys fall back to org.json defaults: 0 for temp_f, NaN for temp_c, false for
			// both flags, null for the two objects and an empty string for the three strings;
			// optLong also truncates, so a stored 72.5 comes back as 72.
			setTempF(json.optLong("temp_f"));
			setTempC(json.optDouble("temp_c"));
			setCanCool(json.optBoolean("can_cool"));
			setCanHeat(json.optBoolean("can_heat"));
			setStructureJsonObj(json.optJSONObject("structure_json"));
			setThermostatJsonObj(json.optJSONObject("thermostat_json"));
			return build();
		}
	}
}
