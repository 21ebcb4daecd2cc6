/*
 * A thermostat seek bar that supplies the base class with drawable resource ids for its down
 * button, up button and pointer. It passes each up/down button click to MobileDataCollector.
 */
package com.quasavo.sentriapp.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.quasavo.lib.widget.AbsThermostatSeekBar;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.util.MobileDataCollector;

public class MobileThermostatSeekBar extends AbsThermostatSeekBar {

    public MobileThermostatSeekBar(Context context) {
        super(context);
    }

    public MobileThermostatSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MobileThermostatSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets one drawable id each for the down button's normal, pressed and disabled states, and the
     * up-button method below follows the same pattern.
     */
    @Override
    protected void initDrawableDownInternal() {
        mDrawableDownNormal = R.drawable.btn_nestdwn_n;
        mDrawableDownPress = R.drawable.btn_nestdwn_p;
        mDrawableDownDisabled = R.drawable.btn_nestdwn_d;
    }

    @Override
    protected void initDrawablePointerInternal() {
        mDrawablePointer = R.drawable.ic_nest_pointer;
    }

    @Override
    protected void initDrawableUpInternal() {
        mDrawableUpNormal = R.drawable.btn_nestup_n;
        mDrawableUpPress = R.drawable.btn_nestup_p;
        mDrawableUpDisabled = R.drawable.btn_nestup_d;
    }

    /**
     * Passes the arguments unchanged to the collector instance obtained for this view's context.
     */
    @Override
    protected void clickButtonUpDownEvent(Object viewMode, boolean isUpClicked,
            float currentMaxValue, Object type) {
        MobileDataCollector.getInstance(getContext()).clickNestButtonUpDownEvent(viewMode,
                isUpClicked, currentMaxValue, type);
    }
}
