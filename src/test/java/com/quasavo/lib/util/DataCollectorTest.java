/*
 * Checks that DataCollector's events reach Mixpanel's on-disk queue only while the static ENABLE
 * switch is on, that a repeated power or battery state is dropped, and that a burst of brightness
 * changes is merged into one event. A minimal subclass supplies the key and opens ENABLE to the
 * test, which resets it after each test. Results are read straight from Mixpanel's SQLite
 * database, which a worker thread fills in the background.
 */
package com.quasavo.lib.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** DataCollector (abstract; its app subclass doesn't build yet) over the real Mixpanel library. */
@RunWith(RobolectricTestRunner.class)
public class DataCollectorTest {
    private final Context context = RuntimeEnvironment.getApplication();

    static class Collector extends DataCollector {
        Collector(Context context) {
            super(context);
        }

        public String getMixpanelKey() {
            return Houdini.get().getMixpanelQuasavoKey();
        }

        static void enable(boolean on) {
            ENABLE = on;
        }
    }

    @After
    public void disable() {
        Collector.enable(false);
    }

    /** Event names in Mixpanel's SQLite store, oldest first, waiting until at least n are there. */
    private List<String> events(int n) throws Exception {
        List<String> names = new ArrayList<>();
        // Reopens the database on each try because another thread writes it; 100 tries 50 ms apart
        // allow up to 5 s. Each entry is the event name plus whether its properties carry
        // device_id. With n of 0, the first read is returned as a snapshot.
        for (int i = 0; i < 100; i++) {
            names.clear();
            // CREATE_IF_NECESSARY lets the open succeed before Mixpanel has made the file; a
            // missing table then surfaces as an SQLiteException from the query.
            SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("mixpanel").getPath(), null,
                    SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
            try {
                try (Cursor c = db.rawQuery("SELECT data FROM events ORDER BY created_at, _id", null)) {
                    while (c.moveToNext()) {
                        JSONObject event = new JSONObject(c.getString(0));
                        if (event.getString("event").startsWith("Quasavo.")) {
                            names.add(event.getString("event") + " " + event.getJSONObject("properties").has("device_id"));
                        }
                    }
                }
            } catch (SQLiteException notYetMade) {
                // Mixpanel's worker makes the tables on its first write
            } finally {
                db.close();
            }
            if (names.size() >= n) break;
            Thread.sleep(50);
        }
        return names;
    }

    @Test
    public void trackedEventsLandInMixpanelsStoreOnlyWhileEnabled() throws Exception {
        Collector collector = new Collector(context);
        // Sent while ENABLE is still off, so it must never appear in the store.
        collector.updateSingleEvent("Quasavo.Detect.UPDATE");
        Collector.enable(true);
        collector.updatePowerEvent(DataCollectorContract.PowerStatusType.ON);
        collector.updatePowerEvent(DataCollectorContract.PowerStatusType.ON);
        collector.updatePowerEvent(DataCollectorContract.PowerStatusType.OFF);
        collector.updateLowBatteryEvent(true);
        collector.updateLowBatteryEvent(true);
        // Two ONs, one OFF and two low-battery calls give three events, since a repeat of the same
        // state is not recorded again.
        assertEquals(3, events(3).size());

        // brightness changes less than a second apart make one event, a second after the last
        collector.updateBrightnessEvent();
        ShadowSystemClock.advanceBy(Duration.ofMillis(900));
        collector.updateBrightnessEvent();
        ShadowSystemClock.advanceBy(Duration.ofMillis(900));
        // The clock is 900 ms past the last change, short of a second; the real sleep gives the
        // worker time to write anything queued too early.
        Thread.sleep(300);
        assertEquals(3, events(0).size());
        // Now 1100 ms after the last change, the merged brightness event becomes due.
        ShadowSystemClock.advanceBy(Duration.ofMillis(200));
        assertEquals(List.of("Quasavo.Detect.POWER_ON true", "Quasavo.Detect.POWER_OFF true",
                "Quasavo.Detect.LOW_BATTERY true", "Quasavo.Success.CHANGE_BRIGHTNESS true"), events(4));
    }
}
