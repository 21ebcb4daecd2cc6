/*
 * Stand-in for the Nest SDK's com.nestapi.lib.API.Structure (the SDK is not served): one home as
 * NestAPI keeps it, a read-only view of its JSON (the field names of stubs/nest.json). Called
 * members only.
 */
package com.nestapi.lib.API;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Structure implements Parcelable {
    public enum AwayState {
        HOME("home"), AWAY("away"), AUTO_AWAY("auto-away"), UNKNOWN("unknown");

        private final String mKey;

        AwayState(String key) {
            mKey = key;
        }

        public String getKey() {
            return mKey;
        }

        static AwayState from(String key) {
            for (AwayState state : values()) {
                if (state.mKey.equals(key)) {
                    return state;
                }
            }
            return UNKNOWN;
        }
    }

    private final JSONObject mJson;

    private Structure(JSONObject json) {
        mJson = copy(json);
    }

    static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public String getStructureID() {
        return mJson.optString("structure_id", null);
    }

    public String getName() {
        return mJson.optString("name", null);
    }

    public String getCountryCode() {
        return mJson.optString("country_code", null);
    }

    public String getTimeZone() {
        return mJson.optString("time_zone", null);
    }

    public String getPeakPeriodStartTime() {
        return mJson.optString("peak_period_start_time", null);
    }

    public String getPeakPeriodEndTime() {
        return mJson.optString("peak_period_end_time", null);
    }

    public AwayState getAwayState() {
        return AwayState.from(mJson.optString("away"));
    }

    public List<String> getThermostatIDs() {
        List<String> ids = new ArrayList<>();
        JSONArray array = mJson.optJSONArray("thermostats");
        for (int i = 0; array != null && i < array.length(); i++) {
            ids.add(array.optString(i));
        }
        return ids;
    }

    public int getThermostatCount() {
        return getThermostatIDs().size();
    }

    public JSONObject toJSON() {
        return copy(mJson);
    }

    public static class Builder {
        public Structure fromJSON(JSONObject json) {
            return new Structure(json);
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

    public static final Creator<Structure> CREATOR = new Creator<Structure>() {
        @Override
        public Structure createFromParcel(Parcel source) {
            try {
                return new Structure(new JSONObject(source.readString()));
            } catch (JSONException e) {
                return null;
            }
        }

        @Override
        public Structure[] newArray(int size) {
            return new Structure[size];
        }
    };
}
