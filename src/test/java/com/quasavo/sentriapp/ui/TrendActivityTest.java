/*
 * Robolectric tests open TrendActivity by clicking a reading's area on MainActivity, then compare
 * its chart and texts with the points QuasavoManager holds for QSV000001. open() signs in,
 * launches the main screen, waits until its co2 reading is shown, clicks the chosen area and
 * follows to the started TrendActivity. Every screen opened is kept in mShown, newest first, so
 * leave() pauses and destroys each trend screen before the main screen that opened it. points()
 * reads a point list by type code and scale name, and the tests check it against the chart's entry
 * count, values and x labels.
 */
package com.quasavo.sentriapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.widget.TextView;

import com.quasavo.lib.content.TrendingDataItem;
import com.quasavo.lib.util.TemperatureUtil;
import com.quasavo.lib.util.TrendingHelper;
import com.quasavo.sentriapp.MainActivity;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.StandIns;
import com.quasavo.sentriapp.ctrl.QuasavoManager;
import com.quasavo.sentriapp.util.Const;

import UI.charting.charts.LineChart;
import UI.charting.data.LineData;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/** A reading of the Monitor page opens its trend chart, drawn from the stand-in's points. */
@RunWith(RobolectricTestRunner.class)
public class TrendActivityTest {
    /**
     * Filled only by open(), newest first: after one call, index 0 is the trend screen and index 1
     * is main. The temperature test calls open() twice, so the list then holds two such pairs.
     */
    private final List<Activity> mShown = new ArrayList<>();

    /** Signed in, the main screen up with the device's readings, then the reading's area clicked. */
    private TrendActivity open(int area) throws Exception {
        StandIns.start();
        StandIns.signIn(RuntimeEnvironment.getApplication());
        Activity main = StandIns.launch(MainActivity.class, null);
        TextView co2 = (TextView) main.findViewById(R.id.co2);
        // matches needs the whole text to be digits, so an empty or non-numeric text keeps the
        // wait going until a reading has arrived.
        StandIns.await(() -> co2.getText().toString().matches("\\d+"));
        main.findViewById(area).performClick();
        mShown.add(0, main);
        mShown.add(0, StandIns.follow(main));
        return (TrendActivity) mShown.get(0);
    }

    /** The screens closed as a user leaves them: their listeners and the channel let go. */
    @After
    public void leave() {
        for (Activity a : mShown) {
            new Instrumentation().callActivityOnPause(a);
            new Instrumentation().callActivityOnDestroy(a);
        }
    }

    private static LineChart chart(Activity trend) {
        return (LineChart) trend.findViewById(R.id.trend_chart);
    }

    private static LinkedList<TrendingDataItem> points(int type, String scale) {
        // The list is returned as the wrapper gives it, with no copy made here.
        return QuasavoManager.getInstance(RuntimeEnvironment.getApplication()).getQuasavoData("QSV000001")
                .getTrendingDataWrapper().getTrendingData(type, scale);
    }

    @Test
    public void aScalesPointsReachTheChartWithTheirLabelsAndTheInfoScreenOpens() throws Exception {
        TrendActivity trend = open(R.id.humidity_area);
        // The middle button selects the week scale, which is why the chart is checked against
        // points(103, "week").
        trend.findViewById(R.id.middle_button).performClick();
        StandIns.await(() -> !chart(trend).isEmpty());
        LineData data = chart(trend).getData();
        LinkedList<TrendingDataItem> week = points(103, "week");
        // Requiring more than 20 points means the loop below checks a real series rather than an
        // empty or tiny one.
        assertTrue(week.size() > 20);
        assertEquals(week.size(), data.getDataSets().get(0).getEntryCount());
        for (int i = 0; i < week.size(); i++) {
            // A delta of 0f demands exact equality, so each point is cast to float the same way
            // the chart entry stores it.
            assertEquals((float) week.get(i).getValue().getFirstValue(), data.getDataSets().get(0).getEntryForXIndex(i).getVal(), 0f);
            // Each expected label comes from the same helper with the same flags, false and true,
            // and must match the chart's x value at that index.
            assertEquals(TrendingHelper.getLineChartXAxisLabelText("week", week.get(i).getTimepoint(), false, true),
                    data.getXVals().get(i));
        }

        trend.findViewById(R.id.right_icon).performClick();
        Activity info = StandIns.follow(trend);
        assertEquals(TrendInfoActivity.class, info.getClass());
        assertEquals(Const.TrendUri.HUMIDITY_URI, info.getIntent().getData());
        assertEquals(trend.getString(R.string.indoor_humidity), ((TextView) info.findViewById(R.id.sub_title)).getText());
    }

    @Test
    public void temperatureIsDrawnAndComparedInEitherUnit() throws Exception {
        QuasavoManager manager = QuasavoManager.getInstance(RuntimeEnvironment.getApplication());
        String[] descriptions = new String[2];
        try {
            // Unit 1 runs first, then unit 0, and each run's description is stored at the index of
            // its unit.
            for (int unit = 1; unit >= 0; unit--) {
                manager.setTemperatureUnitAndBroadcast(unit);
                TrendActivity trend = open(R.id.temperature_area);
                StandIns.await(() -> !chart(trend).isEmpty());
                LinkedList<TrendingDataItem> day = points(102, "day");
                float f = (float) day.getLast().getValue().getFirstValue();
                float shown = chart(trend).getData().getDataSets().get(0).getEntryForXIndex(day.size() - 1).getVal();
                // With unit 1 the last point is expected rounded as it is, for example 72.4 gives
                // 72. With unit 0 it is first converted by F2C and then rounded.
                assertEquals(Math.round(unit == 1 ? f : TemperatureUtil.F2C(f)), shown, 0f);
                assertEquals(unit == 1 ? "72" : "22", ((TextView) trend.findViewById(R.id.main_value)).getText().toString());
                descriptions[unit] = ((TextView) trend.findViewById(R.id.main_description)).getText().toString();
            }
        } finally {
            // finally puts unit 1 back even when an assertion fails, so later tests start from the
            // same unit.
            manager.setTemperatureUnitAndBroadcast(1);
        }
        // The description text must be identical in both units.
        assertEquals(descriptions[1], descriptions[0]);
    }

    @Test
    public void aScaleWithoutPointsShowsTheNoDataText() throws Exception {
        TrendActivity trend = open(R.id.co2_area);
        StandIns.await(() -> !chart(trend).isEmpty());
        // Emptying the month's list makes the scale look as if nothing has been fetched yet.
        points(105, "month").clear(); // none fetched yet, as on a fresh start
        // the month's points are asked for; until they arrive (on the main looper) the scale has none
        trend.findViewById(R.id.right_button).performClick();
        // Checked with no wait, so right after the click the month scale has no entries and an
        // empty left date.
        assertTrue(chart(trend).isEmpty());
        assertEquals("", ((TextView) trend.findViewById(R.id.left_date)).getText().toString());
        StandIns.await(() -> !chart(trend).isEmpty());
        // Once the points arrive, the chart has one x value for each of the month's points.
        assertEquals(points(105, "month").size(), chart(trend).getData().getXValCount());
    }
}
