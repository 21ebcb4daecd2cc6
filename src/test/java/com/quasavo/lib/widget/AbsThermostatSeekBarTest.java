/*
 * Drives AbsThermostatSeekBar with synthetic touches on a 1000 × 1000 layout, through a small
 * subclass that points its art at app drawables and records each button click. Before each test
 * the bar is measured, laid out and given a listener that logs every value change, so each test
 * compares the listener log and the click log with an expected sequence. Button positions are
 * computed from the bitmap sizes so that taps land on the buttons' middles.
 */
package com.quasavo.lib.widget;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The abstract seek bar's own touch and range rules, through a minimal subclass (the app's one,
 * MobileThermostatSeekBar, doesn't build yet): the app's button art serves.
 */
@RunWith(RobolectricTestRunner.class)
public class AbsThermostatSeekBarTest {
    private static final int SIZE = 1000;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> log = new ArrayList<>();
    private AbsThermostatSeekBar bar;
    private float buttonY, buttonHalf;

    static class SeekBar extends AbsThermostatSeekBar {
        final List<String> clicks = new ArrayList<>();

        SeekBar(Context context) {
            super(context);
        }

        protected void initDrawablePointerInternal() {
            mDrawablePointer = com.quasavo.sentriapp.R.drawable.ic_nest_pointer;
        }

        protected void initDrawableUpInternal() {
            mDrawableUpNormal = mDrawableUpPress = mDrawableUpDisabled = com.quasavo.sentriapp.R.drawable.btn_nestup_n;
        }

        protected void initDrawableDownInternal() {
            mDrawableDownNormal = mDrawableDownPress = mDrawableDownDisabled = com.quasavo.sentriapp.R.drawable.btn_nestdwn_n;
        }

        /**
         * Records, for each button press, the mode, the direction, the chosen side's new value and
         * the unit.
         */
        protected void clickButtonUpDownEvent(Object mode, boolean up, float value, Object unit) {
            clicks.add(mode + " " + up + " " + value + " " + unit);
        }
    }

    @Before
    public void layOut() {
        bar = new SeekBar(context);
        new FrameLayout(context).addView(bar);
        bar.measure(View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(SIZE, View.MeasureSpec.EXACTLY));
        bar.layout(0, 0, SIZE, SIZE);
        // the buttons sit 0.9 radius below the centre, the radius a third of the side less the pointer
        int pointer = BitmapFactory.decodeResource(context.getResources(), com.quasavo.sentriapp.R.drawable.ic_nest_pointer).getHeight();
        int button = BitmapFactory.decodeResource(context.getResources(), com.quasavo.sentriapp.R.drawable.btn_nestup_n).getWidth();
        buttonHalf = button / 2f;
        // With a pointer 100 px high, for example, the radius is 900 / 3 = 300, so the buttons'
        // top is at 500 + 270 = 770, and the tap goes half a button lower to their middle.
        buttonY = SIZE / 2 + (SIZE - pointer) / 3f * 0.9f + buttonHalf;
        bar.setValueChangeListener(new AbsThermostatSeekBar.OnValueChangeListener() {
            public void onValueChanged(float cool, float heat, boolean byUser) {
                log.add(cool + " " + heat + " " + byUser);
            }

            public void onAwayModeValueChanged() {
                log.add("away");
            }
        });
    }

    private void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void tapUp() {
        // The up button's middle lies half a button right of the centre line, and the down
        // button's middle half a button left of it.
        tap(SIZE / 2 + buttonHalf, buttonY);
    }

    private void tapDown() {
        tap(SIZE / 2 - buttonHalf, buttonY);
    }

    @Test
    public void tappingTheButtonsStepsTheHeatSetPointByHalfADegree() {
        bar.setMode(AbsThermostatSeekBar.ViewMode.Heat);
        bar.setTempUnit(AbsThermostatSeekBar.TempUnit.C);
        bar.setTemperatureValue(9, 21);
        tapUp();
        tapUp();
        tapDown();
        // In Celsius each press moves the heat point by 0.5: 21 → 21.5 → 22 → 21.5. The first
        // entry comes from setTemperatureValue and is not marked as made by the user.
        assertEquals(List.of("9.0 21.0 false", "9.0 21.5 true", "9.0 22.0 true", "9.0 21.5 true"), log);
        assertEquals(List.of("Heat true 21.5 C", "Heat true 22.0 C", "Heat false 21.5 C"), ((SeekBar) bar).clicks);
    }

    @Test
    public void inRangeModeTheChosenSidePushesTheOtherToKeepThreeStepsApart() {
        bar.setMode(AbsThermostatSeekBar.ViewMode.Range);
        bar.setTempUnit(AbsThermostatSeekBar.TempUnit.F);
        bar.setTemperatureValue(70, 75);
        tap(SIZE / 2 - 50, SIZE / 2);  // the cool half
        tapUp();
        tapUp();
        tapUp();
        // In Fahrenheit a step is 1, so cool moves 70 → 71 → 72; at 73 the gap to heat would be 2,
        // so heat is pushed from 75 to 76.
        assertEquals(List.of("70.0 75.0 false", "71.0 75.0 true", "72.0 75.0 true", "73.0 76.0 true"), log);
        log.clear();
        bar.setState(AbsThermostatSeekBar.ViewState.Away);
        tap(SIZE / 2 + 50, SIZE / 2);  // the heat half
        tapDown();
        // Lowering heat from 76 to 75 would leave a gap of 2 to cool at 73, so cool is pushed to
        // 72; the away callback is logged before that change.
        assertEquals(List.of("away", "72.0 75.0 true"), log);
        // The fourth click is that down press, which reports the heat side's new value.
        assertEquals("Range false 75.0 F", ((SeekBar) bar).clicks.get(3));
    }
}
