/*
 * Stand-in for the Nest SDK's com.nestapi.lib.API.Thermostat (the SDK is not served): one
 * thermostat as NestAPI keeps it, a read-only view of its JSON (the field names of
 * stubs/nest.json). Fahrenheit values are whole degrees, Celsius values halves. Called members
 * only.
 */
package com.nestapi.lib.API;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class Thermostat implements Parcelable {
    public enum HVACMode {
        HEAT("heat"), COOL("cool"), HEAT_AND_COOL("heat-cool"), OFF("off"), UNKNOWN("unknown");

        private final String mKey;

        HVACMode(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }

        static HVACMode from(String key) {
            for (HVACMode mode : values()) {
                if (mode.mKey.equals(key)) {
                    return mode;
                }
            }
            return UNKNOWN;
        }
    }

    private final JSONObject mJson;

    private Thermostat(JSONObject json) {
        mJson = Structure.copy(json);
    }

    public String getDeviceID() {
        return mJson.optString("device_id", null);
    }

    public String getStructureID() {
        return mJson.optString("structure_id", null);
    }

    public String getName() {
        return mJson.optString("name", null);
    }

    public boolean isOnline() {
        return mJson.optBoolean("is_online");
    }

    public boolean canCool() {
        return mJson.optBoolean("can_cool");
    }

    public boolean canHeat() {
        return mJson.optBoolean("can_heat");
    }

    public boolean isUsingEmergencyHeat() {
        return mJson.optBoolean("is_using_emergency_heat");
    }

    public boolean hasFan() {
        return mJson.optBoolean("has_fan");
    }

    public boolean hasLeaf() {
        return mJson.optBoolean("has_leaf");
    }

    public boolean isFanTimerActive() {
        return mJson.optBoolean("fan_timer_active");
    }

    public String getFanTimerTimeout() {
        return mJson.optString("fan_timer_timeout", null);
    }

    public String getTemperatureScale() {
        return mJson.optString("temperature_scale", null);
    }

    public HVACMode getHVACmode() {
        return HVACMode.from(mJson.optString("hvac_mode"));
    }

    public long getAmbientTemperatureF() {
        return mJson.optLong("ambient_temperature_f");
    }

    public double getAmbientTemperatureC() {
        return mJson.optDouble("ambient_temperature_c");
    }

    public long getTargetTemperatureF() {
        return mJson.optLong("target_temperature_f");
    }

    public double getTargetTemperatureC() {
        return mJson.optDouble("target_temperature_c");
    }

    public long getTargetTemperatureHighF() {
        return mJson.optLong("target_temperature_high_f");
    }

    public double getTargetTemperatureHighC() {
        return mJson.optDouble("target_temperature_high_c");
    }

    public long getTargetTemperatureLowF() {
        return mJson.optLong("target_temperature_low_f");
    }

    public double getTargetTemperatureLowC() {
        return mJson.optDouble("target_temperature_low_c");
    }

    public long getAwayTemperatureHighF() {
        return mJson.optLong("away_temperature_high_f");
    }

    public double getAwayTemperatureHighC() {
        return mJson.optDouble("away_temperature_high_c");
    }

    public long getAwayTemperatureLowF() {
        return mJson.optLong("away_temperature_low_f");
    }

    public double getAwayTemperatureLowC() {
        return mJson.optDouble("away_temperature_low_c");
    }

    public JSONObject toJSON() {
        return Structure.copy(mJson);
    }

    public static class Builder {
        public Thermostat fromJSON(JSONObject json) {
            return new Thermostat(json);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mJson.toString());
    }

    public static final Creator<Thermostat> CREATOR = new Creator<Thermostat>() {
        @Override
        public Thermostat createFromParcel(Parcel source) {
            try {
                return new Thermostat(new JSONObject(source.readString()));
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public Thermostat[] newArray(int size) {
            return new Thermostat[size];
        }
    };
}
