/*
 * Shows and controls one climate device, chosen from the conserve smart-device list by the
 * provider, device id and quasavo id passed in the intent or saved state. onCreate wires the seek
 * bar and buttons, looks the device up, and registers for controller updates only when the device
 * is found; otherwise the activity finishes. Each user change (dragging the temperature, tapping a
 * mode or toggling power) edits the shared mThermostat in place and sends its whole JSON through
 * QuasavoController.setSmartDevice. A conserve-list change fetches the device again and redraws
 * everything through updateView.
 */
package com.quasavo.sentriapp.ui.smartdevices;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasavo.lib.smartdevices.content.AuthState;
import com.quasavo.lib.smartdevices.models.BaseSmartDevice;
import com.quasavo.lib.smartdevices.models.HaierThermostat;
import com.quasavo.lib.smartdevices.models.QuasavoThermoDevice;
import com.quasavo.lib.util.SLog;
import com.quasavo.lib.util.TemperatureUtil;
import com.quasavo.lib.widget.AbsThermostatSeekBar;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.ctrl.QuasavoController;
import com.quasavo.sentriapp.ctrl.SmartDeviceManager;
import com.quasavo.sentriapp.widget.MobileThermostatSeekBar;

import java.util.Iterator;
import java.util.List;

// 海尔空调
public class HaierACControlActivity extends Activity {
    private static final String TAG = "HaierACControlActivity";

    /**
     * These extra names are read from the launching intent and are reused as the keys of the
     * saved-state bundle.
     */
    public static final String KEY_PROVIDER = "KEY_PROVIDER";
    public static final String KEY_ID = "KEY_ID";     // device id
    public static final String KEY_QUASAVO_ID = "KEY_QUASAVO_ID";

    private TextView mTitleView;
    private View mBackView;
    private MobileThermostatSeekBar mSeekBar;
    private ImageView mControlHeat;
    private ImageView mControlCool;
    private ImageView mControlOnOff;
    private TextView mIndoorTextView;
    /**
     * Replaced by a fresh lookup on each conserve-list change and mutated in place by the
     * listeners before being sent. Whenever a lookup leaves it null, the activity finishes.
     */
    private QuasavoThermoDevice mThermostat;
    /**
     * Cached by updateTempUnit so that getIndoorTempText, which runs after it in updateView, can
     * choose Fahrenheit.
     */
    private String mScale;
    /**
     * Set by handleIntent. It both scopes the device lookup and names the target of every
     * setSmartDevice call.
     */
    private String mQuasavoId;

    /**
     * Of these callbacks, only a conserve-list change does any work here.
     */
    private QuasavoController.DeviceUpdateListener mDeviceUpdateListener = new QuasavoController.DeviceUpdateListener() {
        @Override
        public void onSmartDeviceNewListChanged() {

        }

        @Override
        public void onSmartDeviceConserveListChanged() {
            // Fetches the device again so the screen reflects the latest list entry instead of the
            // object held since the last lookup.
            HaierACControlActivity.this.onThermostatUpdated();
        }

        @Override
        public void onSmartDeviceAuthStateChanged(String providerName, AuthState authState) {

        }

        @Override
        public void onNestAuthTokenChanged(String newToken, long expiresInMilliseconds) {
        }
    };

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (view == mBackView || view == mTitleView) {
                finish();
            }
        }
    };

    private AbsThermostatSeekBar.OnValueChangeListener mValueChangeListener = new AbsThermostatSeekBar.OnValueChangeListener() {

        @Override
        public void onValueChanged(float temp_away_high, float temp_away_low, boolean isFromUser) {
            // Only changes flagged as coming from the user are pushed to the controller. Any other
            // change sends nothing.
            if (isFromUser) {
                // In the mode paired with the Cool view, the high value becomes the setpoint; in
                // the Heat mode, the low value does. In any other mode the setpoint is left
                // unchanged, but the JSON is still sent.
                if ("302001".equals(mThermostat.getMode())) {
                    mThermostat.setTempC(temp_away_high);
                } else if ("302004".equals(mThermostat.getMode())) {
                    mThermostat.setTempC(temp_away_low);
                }
                QuasavoController.getInstance(HaierACControlActivity.this).setSmartDevice(mQuasavoId,
                        mThermostat.toJSON());
            }
        }

        @Override
        public void onAwayModeValueChanged() {

        }
    };

    private View.OnClickListener mModeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Power toggles in any mode. Tapping the mode that is already active returns early, so
            // nothing is sent and nothing is redrawn.
            if (view == mControlOnOff) {
                mThermostat.toggle();
            } else if (view == mControlCool) {
                if ("302001".equals(mThermostat.getMode())) {
                    return;
                }
                // updateView below recomputes the seek-bar mode from the device, so while the
                // device is off the bar still ends up Offline.
                mSeekBar.setMode(AbsThermostatSeekBar.ViewMode.Cool);
                mThermostat.setMode("302001");
            } else if (view == mControlHeat) {
                if ("302004".equals(mThermostat.getMode())) {
                    return;
                }
                mSeekBar.setMode(AbsThermostatSeekBar.ViewMode.Heat);
                mThermostat.setMode("302004");
            }

            // The whole device JSON is sent, not only the field that changed.
            QuasavoController.getInstance(HaierACControlActivity.this).setSmartDevice(mQuasavoId,
                    mThermostat.toJSON());

            updateView();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.haier_control_activity);
        mSeekBar = (MobileThermostatSeekBar) findViewById(R.id.nest_seek_bar);
        mSeekBar.setValueChangeListener(mValueChangeListener);
        // The range and step are fixed here rather than read from the device, and values are shown
        // without a decimal point.
        mSeekBar.setMinTemp(16, 16);
        mSeekBar.setMaxTempProgress(14, 14);
        mSeekBar.setTempInterval(1);
        mSeekBar.setNeedDecimalPoint(false);
        mIndoorTextView = (TextView) findViewById(R.id.ambient_temp);
        mControlHeat = (ImageView) findViewById(R.id.ctl_heat);
        mControlCool = (ImageView) findViewById(R.id.ctl_cool);
        mControlOnOff = (ImageView) findViewById(R.id.ctl_off);
        mControlHeat.setOnClickListener(mModeClickListener);
        mControlCool.setOnClickListener(mModeClickListener);
        mControlOnOff.setOnClickListener(mModeClickListener);
        mBackView = findViewById(R.id.sub_back);
        mTitleView = (TextView) findViewById(R.id.sub_title);
        mBackView.setOnClickListener(mOnClickListener);
        mTitleView.setOnClickListener(mOnClickListener);

        // Registration happens only when a device was found, so later conserve-list callbacks
        // always start with a non-null mThermostat.
        mThermostat = handleIntent(savedInstanceState);
        if (mThermostat == null) {
            SLog.yenyen(TAG, "onCreate() cannot find thermostat ");
            finish();
        } else {
            QuasavoController.getInstance(HaierACControlActivity.this)
                    .registerDeviceUpdateListener(mDeviceUpdateListener);
        }
    }

    /**
     * A saved-state bundle takes precedence over the intent, so a recreated activity reads the
     * keys written by onSaveInstanceState.
     */
    private QuasavoThermoDevice handleIntent(Bundle savedInstanceState) {
        String provider;
        String thermostatId;
        if (savedInstanceState != null) {
            provider = savedInstanceState.getString(KEY_PROVIDER);
            thermostatId = savedInstanceState.getString(KEY_ID);
            mQuasavoId = savedInstanceState.getString(KEY_QUASAVO_ID);
        } else {
            Intent intent = getIntent();
            provider = intent.getStringExtra(KEY_PROVIDER);
            thermostatId = intent.getStringExtra(KEY_ID);
            mQuasavoId = intent.getStringExtra(KEY_QUASAVO_ID);
        }
        // mQuasavoId is set as a side effect above, before the lookup uses it.
        return getThermostat(provider, thermostatId, mQuasavoId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The returned device is discarded; the call's only lasting effect is reassigning
        // mQuasavoId from the bundle.
        handleIntent(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // All three values are copied from the launching intent, so the bundle carries exactly the
        // keys that handleIntent reads.
        outState.putString(KEY_PROVIDER, getIntent().getStringExtra(KEY_PROVIDER));
        outState.putString(KEY_ID, getIntent().getStringExtra(KEY_ID));
        outState.putString(KEY_QUASAVO_ID, getIntent().getStringExtra(KEY_QUASAVO_ID));
    }

    /**
     * Returns null on any empty argument, a null list or no device matching both provider and
     * device id. A match is cast to QuasavoThermoDevice.
     */
    private QuasavoThermoDevice getThermostat(String provider, String thermostatId, String quasavoId) {
        if (TextUtils.isEmpty(provider)
                || TextUtils.isEmpty(thermostatId)
                || TextUtils.isEmpty(quasavoId)) {
            return null;
        }
        List<BaseSmartDevice> thermostats = SmartDeviceManager.getInstance(HaierACControlActivity.this)
                .getConserveSmartDeviceList(HaierACControlActivity.this, quasavoId);
        // The list is scoped to quasavoId, and the first entry matching both provider and device
        // id wins.
        if (thermostats != null) {
            for (BaseSmartDevice thermostat : thermostats) {
                if (provider.equals(thermostat.getProvider())
                        && thermostatId.equals(thermostat.getDeviceId())) {
                    return (QuasavoThermoDevice) thermostat;
                }
            }
        }
        return null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skips drawing while no device is held.
        if (mThermostat != null) {
            updateView();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters unconditionally, whether or not onCreate registered the listener.
        QuasavoController.getInstance(HaierACControlActivity.this).unregisterDeviceUpdateListener(
                mDeviceUpdateListener);
    }

    private void onThermostatUpdated() {
        // The old device supplies the provider and id for the new lookup, so it must exist first.
        if (mThermostat == null) {
            SLog.yenyen(TAG, "onThermostatUpdated() no thermostat ");
            finish();
            return;
        }
        // Swaps in the entry from the current conserve list. If the device has left the list, the
        // screen closes instead of drawing stale data.
        mThermostat = getThermostat(mThermostat.getProvider(), mThermostat.getDeviceId(),
                mQuasavoId);
        if (mThermostat == null) {
            SLog.yenyen(TAG, "onThermostatUpdated() cannot find thermostat ");
            finish();
            return;
        } else {
            updateView();
        }
    }

    /**
     * updateTempUnit must run before updateAmbientTempTextView, because the indoor text reads the
     * mScale that updateTempUnit sets.
     */
    private void updateView() {
        setTitle();
        updateTempUnit();
        updateAmbientTempTextView();
        updateControlView();
        updateTempValues();
        updateViewMode();
    }

    private void updateViewMode() {
        String mode = mThermostat.getMode();
        AbsThermostatSeekBar.ViewMode viewMode;
        // Power state outranks mode, so an off device shows Offline whatever its mode. Unknown
        // modes fall back to Cool, the same choice updateControlView makes.
        if (mThermostat.getIsOn() == false) {
            viewMode = AbsThermostatSeekBar.ViewMode.Offline;
        } else if ("302001".equals(mode)) {
            viewMode = AbsThermostatSeekBar.ViewMode.Cool;
        } else if ("302004".equals(mode)) {
            viewMode = AbsThermostatSeekBar.ViewMode.Heat;
        } else {
            viewMode = AbsThermostatSeekBar.ViewMode.Cool;
        }
        mSeekBar.setMode(viewMode);
    }

    private void updateTempValues() {
        // Both ends of the bar receive the single stored setpoint. For example, a getTempC of 24
        // calls setTemperatureValue(24, 24).
        double tempHighC = mThermostat.getTempC();
        double tempLowC = mThermostat.getTempC();

        mSeekBar.setTemperatureValue(tempLowC, tempHighC);
        mSeekBar.setValueChangeListener(mValueChangeListener);
    }

    private void updateControlView() {
        String mode = mThermostat.getMode();
        // All three buttons are first reset to their default images, and then at most one is
        // switched. When the device is off, the power image changes and both mode tabs stay unlit.
        mControlHeat.setImageResource(R.drawable.btn_nesttabh_off);
        mControlCool.setImageResource(R.drawable.btn_nesttabc_off);
        mControlOnOff.setImageResource(R.drawable.btn_nestpower_on);
        if (mThermostat.getIsOn() == false) {
            mControlOnOff.setImageResource(R.drawable.btn_nestpower_off);
        } else if ("302001".equals(mode)) {
            mControlCool.setImageResource(R.drawable.btn_nesttabc_on);
        } else if ("302004".equals(mode)) {
            mControlHeat.setImageResource(R.drawable.btn_nesttabh_on);
        } else {
            mControlCool.setImageResource(R.drawable.btn_nesttabc_on);
        }
    }

    private void updateTempUnit() {
        mScale = mThermostat.getScale();
        // Any scale other than exactly "F", including null, is shown as Celsius.
        mSeekBar.setTempUnit("F".equals(mScale)
                ? AbsThermostatSeekBar.TempUnit.F
                : AbsThermostatSeekBar.TempUnit.C);
    }


    private String getIndoorTempText() {
        StringBuffer stringBuffer = new StringBuffer();
        // Only a HaierThermostat has an indoor reading; any other device type yields an empty
        // string. With scale "F", the Celsius value goes through TemperatureUtil.C2F and gets a ℉
        // suffix.
        if (mThermostat instanceof HaierThermostat) {
            HaierThermostat haierThermostat = (HaierThermostat) mThermostat;
            if ("F".equals(mScale)) {
                stringBuffer.append(TemperatureUtil.C2F(haierThermostat.getIndoorTempC()));
                stringBuffer.append("℉");
            } else {
                stringBuffer.append(haierThermostat.getIndoorTempC());
                stringBuffer.append("℃");
            }
        }
        return stringBuffer.toString();
    }

    private void updateAmbientTempTextView() {
        mIndoorTextView.setText(getIndoorTempText());
    }

    private void setTitle() {
        // A null or empty device name falls back to the fixed string resource.
        if (TextUtils.isEmpty(mThermostat.getName())) {
            mTitleView.setText(R.string.haier);
        } else {
            mTitleView.setText(mThermostat.getName());
        }
    }
}
