/*
 * Stand-in for the Nest SDK's com.nestapi.lib.API.NestAPI (the SDK is not served): the Nest cloud
 * in memory. Structures and thermostats are loaded once from a plain data file (the system
 * property nest.data, default stubs/nest.json); authenticate accepts a token while the Nest
 * service that issued it knows it (com.nestapi.lib.AuthManager asks); the setters check the request the way the
 * service does (mode the device supports, target kind for the mode, heat-cool gap, lock range),
 * apply it, call the update listeners and then the CompletionListener. Every callback runs on the
 * main thread. Errors carry a JSON body {error, type, message}. Called members only.
 */
package com.nestapi.lib.API;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.nestapi.lib.AuthManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NestAPI {
    public interface AuthenticationListener {
        void onAuthenticationSuccess();

        void onAuthenticationFailure(int errorCode);
    }

    public interface CompletionListener {
        void onComplete();

        void onError(int errorCode, String message);
    }

    private static final int ERROR_OPERATION_FAILED = -2;
    private static final int ERROR_EXPIRED_TOKEN = -6;
    private static final int ERROR_INVALID_TOKEN = -7;

    /** Smallest distance between the heat-cool low and high targets, in °F. */
    private static final long MIN_RANGE_F = 3;

    private static NestAPI sInstance;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Map<String, JSONObject> mStructures = new LinkedHashMap<>();
    private final Map<String, JSONObject> mThermostats = new LinkedHashMap<>();
    private final List<Listener> mListeners = new ArrayList<>();
    private boolean mAuthenticated;

    public static synchronized NestAPI getInstance() {
        if (sInstance == null) {
            sInstance = new NestAPI();
        }
        return sInstance;
    }

    private NestAPI() {
        // The data is read once, when the singleton is first built. A missing or malformed file
        // only logs a warning and leaves both maps empty, whereas the Nest service supplies the
        // account's devices.
        File file = new File(System.getProperty("nest.data", "stubs/nest.json"));
        try {
            JSONObject data = new JSONObject(
                    new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            load(data.optJSONObject("structures"), mStructures);
            load(data.optJSONObject("thermostats"), mThermostats);
        } catch (IOException | JSONException e) {
            android.util.Log.w("NestAPI", "no Nest data in " + file + ": " + e);
        }
    }

    private static void load(JSONObject from, Map<String, JSONObject> into) {
        if (from == null) {
            return;
        }
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String id = keys.next();
            into.put(id, from.optJSONObject(id));
        }
    }

    public void authenticate(final AccessToken token, final AuthenticationListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (token == null || !AuthManager.isTokenIssued(token.getToken())) {
                    mAuthenticated = false;
                    listener.onAuthenticationFailure(ERROR_INVALID_TOKEN);
                } else if (token.getExpiresIn() <= 0) {
                    mAuthenticated = false;
                    listener.onAuthenticationFailure(ERROR_EXPIRED_TOKEN);
                } else {
                    mAuthenticated = true;
                    listener.onAuthenticationSuccess();
                    for (Listener l : new ArrayList<>(mListeners)) {
                        sendAll(l);
                    }
                }
            }
        });
    }

    /** Once signed in, a new listener first gets the whole data set. */
    public void addUpdateListener(final Listener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null || mListeners.contains(listener)) {
                    return;
                }
                mListeners.add(listener);
                if (mAuthenticated) {
                    sendAll(listener);
                }
            }
        });
    }

    public void removeUpdateListener(final Listener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListeners.remove(listener);
            }
        });
    }

    private void sendAll(Listener l) {
        if (l.mWholeNewDataListener != null) {
            l.mWholeNewDataListener.onWholeNewDataUpdated();
        }
        for (JSONObject s : mStructures.values()) {
            if (l.mStructureListener != null) {
                l.mStructureListener.onStructureUpdated(new Structure.Builder().fromJSON(s));
            }
        }
        for (JSONObject t : mThermostats.values()) {
            if (l.mThermostatListener != null) {
                l.mThermostatListener.onThermostatUpdated(new Thermostat.Builder().fromJSON(t));
            }
        }
    }

    public void setHVACMode(String thermostatID, Thermostat.HVACMode mode,
                            CompletionListener listener) {
        changeMode(thermostatID, mode, listener);
    }

    public void setTargetTemperatureF(String thermostatID, long value, CompletionListener listener) {
        change(thermostatID, "target_temperature", (double) value, true, listener);
    }

    public void setTargetTemperatureC(String thermostatID, double value, CompletionListener listener) {
        change(thermostatID, "target_temperature", value, false, listener);
    }

    public void setTargetTemperatureHighF(String thermostatID, long value,
                                          CompletionListener listener) {
        change(thermostatID, "target_temperature_high", (double) value, true, listener);
    }

    public void setTargetTemperatureHighC(String thermostatID, double value,
                                          CompletionListener listener) {
        change(thermostatID, "target_temperature_high", value, false, listener);
    }

    public void setTargetTemperatureLowF(String thermostatID, long value,
                                         CompletionListener listener) {
        change(thermostatID, "target_temperature_low", (double) value, true, listener);
    }

    public void setTargetTemperatureLowC(String thermostatID, double value,
                                         CompletionListener listener) {
        change(thermostatID, "target_temperature_low", value, false, listener);
    }

    public void setStructureAway(final String structureID, final Structure.AwayState state,
                                 final CompletionListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject s = mStructures.get(structureID);
                String error;
                if (!mAuthenticated) {
                    error = error("unauthorized", "auth", "Not signed in");
                } else if (s == null) {
                    error = error("not found", "structure", "Unknown structure " + structureID);
                } else if (state != Structure.AwayState.HOME && state != Structure.AwayState.AWAY) {
                    error = error("Invalid value for away", "invalid-value",
                            "Invalid value for away");
                } else {
                    // The new value stays in this in-memory object and is never written back to
                    // the data file, so it is lost when the process ends; the Nest service keeps
                    // such changes.
                    put(s, "away", state.getKey());
                    Structure structure = new Structure.Builder().fromJSON(s);
                    for (Listener l : new ArrayList<>(mListeners)) {
                        if (l.mStructureListener != null) {
                            l.mStructureListener.onStructureUpdated(structure);
                        }
                    }
                    error = null;
                }
                complete(listener, error);
            }
        });
    }

    private void changeMode(final String thermostatID, final Thermostat.HVACMode mode,
                            final CompletionListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject t = mThermostats.get(thermostatID);
                String error = check(t, thermostatID);
                if (error == null) {
                    error = checkMode(t, mode);
                }
                if (error == null) {
                    put(t, "hvac_mode", mode.getKey());
                    thermostatChanged(t);
                }
                complete(listener, error);
            }
        });
    }

    private void change(final String thermostatID, final String field, final double value,
                        final boolean fahrenheit, final CompletionListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject t = mThermostats.get(thermostatID);
                String error = check(t, thermostatID);
                long f = fahrenheit ? Math.round(value) : Math.round(value * 9 / 5 + 32);
                double c = fahrenheit ? Math.round((value - 32) * 5 / 9 * 2) / 2.0
                        : Math.round(value * 2) / 2.0;
                if (error == null) {
                    error = checkTarget(t, field, f);
                }
                if (error == null) {
                    // As with the away state, this change lives only in memory for this process.
                    put(t, field + "_f", f);
                    put(t, field + "_c", c);
                    thermostatChanged(t);
                }
                complete(listener, error);
            }
        });
    }

    private String check(JSONObject t, String thermostatID) {
        if (!mAuthenticated) {
            return error("unauthorized", "auth", "Not signed in");
        }
        if (t == null) {
            return error("not found", "thermostat", "Unknown thermostat " + thermostatID);
        }
        if (!t.optBoolean("is_online")) {
            return error("Thermostat is offline", "offline", "Thermostat is offline");
        }
        return null;
    }

    private static String checkMode(JSONObject t, Thermostat.HVACMode mode) {
        if (t.optBoolean("is_locked")) {
            String msg = "Cannot change HVAC mode while thermostat lock is enabled";
            return error(msg, "lock-enabled", msg);
        }
        boolean heat = t.optBoolean("can_heat");
        boolean cool = t.optBoolean("can_cool");
        boolean supported = mode == Thermostat.HVACMode.OFF
                || (mode == Thermostat.HVACMode.HEAT && heat)
                || (mode == Thermostat.HVACMode.COOL && cool)
                || (mode == Thermostat.HVACMode.HEAT_AND_COOL && heat && cool);
        if (!supported) {
            String msg = "Thermostat does not support HVAC mode " + mode.getKey();
            return error(msg, "invalid-value", msg);
        }
        return null;
    }

    private static String checkTarget(JSONObject t, String field, long f) {
        String mode = t.optString("hvac_mode");
        boolean range = !field.equals("target_temperature");
        if (range ? !mode.equals("heat-cool") : !(mode.equals("heat") || mode.equals("cool"))) {
            String msg = "Cannot change " + field + " while in " + mode + " mode";
            return error(msg, "invalid-mode", msg);
        }
        if (t.optBoolean("is_locked")) {
            if (f > t.optLong("locked_temp_max_f")) {
                String msg = "Temperature F value " + f + " is too high for lock temperature";
                return error(msg, "value-4-lock", msg);
            }
            if (f < t.optLong("locked_temp_min_f")) {
                String msg = "Temperature F value " + f + " is too low for lock temperature";
                return error(msg, "value-4-lock", msg);
            }
        }
        if (range) {
            long low = field.endsWith("low") ? f : t.optLong("target_temperature_low_f");
            long high = field.endsWith("high") ? f : t.optLong("target_temperature_high_f");
            if (high - low < MIN_RANGE_F) {
                String msg = "Low and high targets must be at least " + MIN_RANGE_F + "F apart";
                return error(msg, "invalid-range", msg);
            }
        }
        return null;
    }

    private void thermostatChanged(JSONObject t) {
        Thermostat thermostat = new Thermostat.Builder().fromJSON(t);
        for (Listener l : new ArrayList<>(mListeners)) {
            if (l.mThermostatListener != null) {
                l.mThermostatListener.onThermostatUpdated(thermostat);
            }
        }
    }

    private static void complete(CompletionListener listener, String error) {
        if (listener == null) {
            return;
        }
        if (error == null) {
            listener.onComplete();
        } else {
            listener.onError(ERROR_OPERATION_FAILED, error);
        }
    }

    private static String error(String error, String type, String message) {
        JSONObject json = new JSONObject();
        put(json, "error", error);
        put(json, "type", type);
        put(json, "message", message);
        return json.toString();
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
