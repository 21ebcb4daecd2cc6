/*
 * Turns JSON device descriptions into typed device models by reading the integer type key and
 * handing the JSON to the matching builder's fromJSON. The list parsers run each entry of a JSON
 * array, or of a string parsed into one, through the same dispatch and keep only entries that
 * produce a model. An unknown type gives null for a single item and is skipped with a warning in a
 * list.
 */
package com.quasavo.lib.smartdevices.models;

import android.text.TextUtils;

import com.quasavo.lib.smartdevices.content.Supports;
import com.quasavo.lib.smartdevices.utils.JsonHelper;
import com.quasavo.lib.util.SLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* 用于新建SmartDevice对象 */
public class SmartDeviceCreator {
	private static final String TAG = "SmartDeviceCreator";

	public static int getDeviceType(JSONObject json) {
		// An absent type gives -1; a present but non-numeric one gives 0 through optInt.
		return json.has("type") ? json.optInt("type") : -1;
	}

	public static int getDeviceType(String json_str) {
		JSONObject json = JsonHelper.createJSON(json_str);
		return getDeviceType(json);
	}

	/**
	 * The cast to T is unchecked: the caller's expected type must fit the builder picked by type,
	 * or a ClassCastException is thrown where the result is assigned.
	 */
	public static <T extends BaseSmartDevice> T newModel(JSONObject obj) {
		int deviceType = getDeviceType(obj);
		T model = null;
		switch (deviceType) {
			case Supports.Type.SWITCH:
				JsonHelper.dumpJSON(TAG, "create switch device", obj);
				model = (T) new QuasavoToggleDevice.Builder().fromJSON(obj);
				break;
			case Supports.Type.LIGHT:
				JsonHelper.dumpJSON(TAG, "create light device", obj);
				model = (T) new QuasavoLightDevice.Builder().fromJSON(obj);
				break;
			case Supports.Type.HUE_AP:
				JsonHelper.dumpJSON(TAG, "create hue_ap device", obj);
				model = (T) new QuasavoHueDevice.Builder().fromJSON(obj);
				break;
			case Supports.Type.NEST_THERMO:
			// Both Nest type values build the same thermostat model.
			case Supports.Type.NEST_NO_THERMO:
				JsonHelper.dumpJSON(TAG, "create NEST_THERMO or NEST_NO_THERMO device", obj);
				model = (T) new QuasavoThermoDevice.Builder().fromJSON(obj);
				break;
			case Supports.Type.HAIER_AC:
				JsonHelper.dumpJSON(TAG, "create HAIER_AC device", obj);
				model = (T) new HaierThermostat.Builder().fromJSON(obj);
				break;
			// Unrecognized types log the input and leave model null, which is returned.
			default:
				SLog.w(TAG, "-----------------------------");
				SLog.w(TAG, "Cannot create smart device");
				JsonHelper.dumpJSON(TAG, "newModel", obj);
				SLog.w(TAG, "-----------------------------");
				break;
		}

		return model;
	}

	public static <T extends BaseSmartDevice> T newModel(String json_str) {
		JSONObject json = JsonHelper.createJSON(json_str);
		return newModel(json);
	}

	public static List<BaseSmartDevice> parseToList(JSONArray array) {
		if (array == null) {
			return null;
		}

		// A null array gives null, while an empty one gives an empty list; entries that are not
		// JSON objects are skipped without a log, and those newModel rejects are skipped with a
		// warning.
		List<BaseSmartDevice> list = new ArrayList<>(array.length());
		for (int i = 0; i < array.length(); ++ i) {
			JSONObject json = array.optJSONObject(i);
			if (json != null) {
				BaseSmartDevice device = newModel(json);
				if (device != null) {
					list.add(device);
				} else {
					SLog.w(TAG, "parse to smart device fail");
				}
			}
		}

		return list;
	}

	public static List<BaseSmartDevice> parseToList(String strDeviceList) {
		// Null, empty or malformed input returns null rather than an empty list, while a string
		// such as "[]" yields an empty list.
		if (TextUtils.isEmpty(strDeviceList)) {
			SLog.e(TAG, "device : string is null or empty, parseToList error!!");
			return null;
		}

		JSONArray jsonDeviceList = null;
		try {
			jsonDeviceList = new JSONArray(strDeviceList);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		if (jsonDeviceList == null) {
			SLog.w(TAG, "device : parse deviceList to jsonArray error");
			return null;
		}

		return parseToList(jsonDeviceList);
	}
}
