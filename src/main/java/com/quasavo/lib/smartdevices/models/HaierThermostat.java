/*
 * Adds an indoor temperature to the thermostat model, reading it from and writing it to JSON under
 * INDOOR_TEMP_C and carrying it through update and copy.
 */
package com.quasavo.lib.smartdevices.models;

import com.quasavo.lib.smartdevices.content.Keys;

import org.json.JSONException;
import org.json.JSONObject;

public class HaierThermostat extends QuasavoThermoDevice {
	private long indoorTempC;
	
	public HaierThermostat(HaierThermostat.Builder builder){
		super(builder);
		indoorTempC = builder.indoorTempC;
	}
	
	@Override
	public void update(ISmartDevice device) {
		super.update(device);
		// The indoor temperature is taken only from another HaierThermostat; other models leave it
		// unchanged.
		if (device instanceof HaierThermostat)
		{
			setIndoorTempC(((HaierThermostat) device).getIndoorTempC());
		}
	}
	
	@Override
	protected void save(JSONObject jsonObj) throws JSONException {
		super.save(jsonObj);
		jsonObj.put(Keys.ThermoSpec.INDOOR_TEMP_C, indoorTempC);
	}
	
	@Override
	public void copy(ISmartDevice another) {
		super.copy(another);
		if (another instanceof HaierThermostat) {
			HaierThermostat ht = (HaierThermostat) another;
			setIndoorTempC(ht.getIndoorTempC());
		}
	}
	
	public long getIndoorTempC(){
		return indoorTempC;
	}
	
	public void setIndoorTempC(long indoorTempC){
		this.indoorTempC = indoorTempC;
	}
	
	public static class Builder extends QuasavoThermoDevice.Builder {
		/**
		 * Defaults to 0 when never set.
		 */
		private long indoorTempC;

		public HaierThermostat.Builder setIndoorTempC(long indoorTempC) {
			this.indoorTempC = indoorTempC;
			return this;
		}

		@Override
		public HaierThermostat build() {
			return new HaierThermostat(this);
		}
		
		@Override
		public QuasavoThermoDevice fromJSON(JSONObject jsonObject) {
			// Fills the parent fields first; the model the parent builds is not returned.
			super.fromJSON(jsonObject);
			
			long indoorTempC = jsonObject.optLong(Keys.ThermoSpec.INDOOR_TEMP_C);
			setIndoorTempC(indoorTempC);
			
			return build();
		}
	}
}
