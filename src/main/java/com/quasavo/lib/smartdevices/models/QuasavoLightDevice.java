/*
 * Extends the toggle model with color coordinates, saturation, brightness and an effect name. The
 * builder's fromJSON lets the parent builders fill their fields, reads the light keys and builds.
 * save writes the same keys back, and update copies them from another light model.
 */
package com.quasavo.lib.smartdevices.models;

import com.quasavo.lib.smartdevices.content.Keys;

import org.json.JSONException;
import org.json.JSONObject;

public class QuasavoLightDevice extends QuasavoToggleDevice {
	private double colorX;
	private double colorY;
	private int sat;
	/**
	 * No range check is applied; values are stored as given.
	 */
	private int bri;
	private String effect;

	public QuasavoLightDevice(QuasavoLightDevice.Builder builder) {
		super(builder);
		colorX = builder.colorX;
		colorY = builder.colorY;
		sat = builder.sat;
		bri = builder.bri;
		effect = builder.effect;
	}

	public double getColorX() {
		return colorX;
	}

	public void setColorX(double colorX) {
		this.colorX = colorX;
	}

	public double getColorY() {
		return colorY;
	}

	public void setColorY(double colorY) {
		this.colorY = colorY;
	}

	public int getSat() {
		return sat;
	}

	public void setSat(int sat) {
		this.sat = sat;
	}

	public int getBri() {
		return bri;
	}

	public void setBri(int bri) {
		this.bri = bri;
	}

	public String getEffect() {
		return effect;
	}

	public void setEffect(String effect) {
		this.effect = effect;
	}

	/**
	 * The light fields are taken only from another QuasavoLightDevice. A plain toggle update leaves
	 * them as they were.
	 */
	@Override
	public void update(ISmartDevice device) {
		super.update(device);
		if (device instanceof QuasavoLightDevice)
		{
			QuasavoLightDevice csd = (QuasavoLightDevice) device;
			setColorX(csd.getColorX());
			setColorY(csd.getColorY());
			setSat(csd.getSat());
			setBri(csd.getBri());
			setEffect(csd.getEffect());
		}
	}
	
	@Override
	protected void save(JSONObject jsonObj) throws JSONException {
		super.save(jsonObj);
		// optDouble gives NaN for a missing or non-numeric color, so such a light writes no
		// color_x or color_y; a builder left untouched gives 0.0, which is written.
		if (!Double.isNaN(colorX)) jsonObj.put(Keys.LightSpec.COLOR_X, colorX);
		if (!Double.isNaN(colorY)) jsonObj.put(Keys.LightSpec.COLOR_Y, colorY);
		jsonObj.put(Keys.LightSpec.SAT, sat);
		jsonObj.put(Keys.LightSpec.BRI, bri);
		// JSONObject.put with a null value removes the key, so a null effect leaves no effect
		// entry.
		jsonObj.put(Keys.LightSpec.EFFECT, effect);
	}

	public static class Builder extends QuasavoToggleDevice.Builder {
		private double colorX;
		private double colorY;
		private int sat;
		private int bri;
		private String effect;

		public Builder() {
			super();
		}

		public QuasavoLightDevice.Builder initColorX(double colorX) {
			this.colorX = colorX;
			return this;
		}

		public QuasavoLightDevice.Builder initColorY(double colorY) {
			this.colorY = colorY;
			return this;
		}

		public QuasavoLightDevice.Builder initSat(int sat) {
			this.sat = sat;
			return this;
		}

		public QuasavoLightDevice.Builder initBri(int bri) {
			this.bri = bri;
			return this;
		}

		public QuasavoLightDevice.Builder initEffect(String effect) {
			this.effect = effect;
			return this;
		}

		@Override
		public QuasavoLightDevice fromJSON(JSONObject jsonObject) {
			// The device this builds is dropped; its values stay on this builder and feed the
			// final build.
			super.fromJSON(jsonObject);

			// A missing color key yields NaN here, which save then leaves out of the JSON.
			double colorX = jsonObject.optDouble(Keys.LightSpec.COLOR_X);
			initColorX(colorX);

			double colorY = jsonObject.optDouble(Keys.LightSpec.COLOR_Y);
			initColorY(colorY);

			// Missing sat or bri keys read as 0.
			int sat = jsonObject.optInt(Keys.LightSpec.SAT);
			initSat(sat);

			int bri = jsonObject.optInt(Keys.LightSpec.BRI);
			initBri(bri);

			String effect = jsonObject.optString(Keys.LightSpec.EFFECT);
			initEffect(effect);

			return build();
		}

		@Override
		public QuasavoLightDevice build() {
			return new QuasavoLightDevice(this);
		}
	}
}
