/*
 * Shows one thermostat and the structure it belongs to, and sends the user's changes to the Nest
 * API. onCreate builds the Thermostat and Structure from JSON extras, or from saved state, and
 * each updateView redraws the title, ambient temperature, dial and mode buttons from those two
 * objects. Mode button taps go to setHVACMode at once, while dial drags are queued on
 * NestApiHandler and sent three seconds after the last change. Update listeners replace
 * mThermostat and mStructure when an update with a matching ID arrives, then redraw. API errors
 * and authentication failures open dialogs, and some of these close the screen.
 */
package com.quasavo.sentriapp.ui.smartdevices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nestapi.lib.API.AccessToken;
import com.nestapi.lib.API.Listener;
import com.nestapi.lib.API.NestAPI;
import com.nestapi.lib.API.Structure;
import com.nestapi.lib.API.Thermostat;
import com.quasavo.lib.smartdevices.third_party.NestHelper;
import com.quasavo.lib.smartdevices.utils.JsonHelper;
import com.quasavo.lib.util.NestErrorHelper;
import com.quasavo.lib.util.SLog;
import com.quasavo.lib.widget.AbsThermostatSeekBar;
import com.quasavo.lib.widget.CustomDialog;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.ctrl.QuasavoController;
import com.quasavo.sentriapp.util.MobileDataCollector;
import com.quasavo.sentriapp.widget.MobileThermostatSeekBar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, dial-value, Nest update and QuasavoController listener. The Nest update
 * listener is attached in onResume and removed in onStop. The controller listener is registered in
 * onCreate and unregistered in onDestroy.
 */
public class NestControlActivity extends Activity implements View.OnClickListener,
        Listener.StructureListener, Listener.ThermostatListener,
        AbsThermostatSeekBar.OnValueChangeListener, QuasavoController.NestUpdateListener {
    private static final String TAG = "NestControlActivity";

    /**
     * Bundle keys under which onSaveInstanceState stores the two parcelables. onCreate reads them
     * back only when the intent supplied neither object.
     */
    private static final String STRUCTURE_KEY = "structure_key";
    private static final String THERMOSTAT_KEY = "thermostat_key";

    /**
     * Message codes for mHandler. Each sender removes its own pending code before queuing again,
     * so at most one single-value write and one range write wait at any time.
     */
    private static final int MSG_SET_TEMP_VALUE = 101;
    private static final int MSG_SET_TEMP_RANGE = 103;
    private static final int MSG_SET_HVAC_MODE = 104;

    /**
     * Bundle keys that carry one queued write from setTemperatureToNest to
     * NestApiHandler.handleMessage.
     */
    private static final String KEY_THERMO_ID = "thermo_id";
    private static final String KEY_HVAC_MODE = "hvac_mode";
    private static final String KEY_TEMP_VALUE = "temp_value";
    private static final String KEY_TEMP_COOL = "temp_cool";
    private static final String KEY_TEMP_HEAT = "temp_heat";
    private static final String KEY_TEMP_COOL_FIRST = "temp_cool_first";
    private static final String KEY_IS_FAHRENHEIT = "is_fahrenheit";

    private static final boolean DEBUG_LAYOUT = false;

    private TextView mAmbientTempText;
    private ImageView mControlHeat;
    private ImageView mControlCool;
    private ImageView mControlHeatCool;
    private ImageView mControlOnOff;
    private MobileThermostatSeekBar mNestSeekBar;
    /**
     * Latest snapshot of the thermostat. It is only ever replaced as a whole (from the intent,
     * from saved state, or in onThermostatUpdated) and is never edited here, so a mode sent by a
     * tap shows only after the next update arrives.
     */
    private Thermostat mThermostat = null;
    private Structure mStructure = null;
    private Listener mUpdateListener;
    /**
     * Scale string copied from the thermostat by updateTempUnit. It is empty until that first
     * runs, and isFahrenheit reads an empty value as Celsius.
     */
    private String mScale = "";
    private NestAPI mNestApi;
    private AccessToken mToken;

    /**
     * Last non-off mode chosen through the mode buttons. It stays UNKNOWN until the first such
     * tap, and while it is UNKNOWN the power button picks a mode from the thermostat's
     * capabilities instead.
     */
    private Thermostat.HVACMode mPreviousMode =
            Thermostat.HVACMode.UNKNOWN;
    private QuasavoController mQuasavoController;

    /**
     * Created in onCreate. It must exist before the dial reports any user change, because both
     * setTemperatureToNest overloads use it without checking.
     */
    private NestApiHandler mHandler;

    /**
     * Runs the delayed temperature writes. It is built with the no-argument Handler constructor,
     * so it runs on the looper of the thread that created it, which is the onCreate thread. It
     * gets the API and completion listener only through its constructor.
     */
    private static class NestApiHandler extends Handler {
        private NestAPI.CompletionListener mCompletionListener;
        private NestAPI mNestApi;
        public NestApiHandler(NestAPI api,
                NestAPI.CompletionListener listener) {
            mNestApi = api;
            mCompletionListener = listener;
        }
        @Override
        public void handleMessage(Message msg) {
            // A null message maps to -1, which matches no case, and any code without a case is
            // ignored.
            switch (msg == null ? -1 : msg.what) {
            case MSG_SET_TEMP_VALUE:
                // Without a data bundle nothing is sent. The unit flag was captured when the write
                // was queued, not when it runs.
                Bundle bundle = msg.getData();
                if (null != bundle) {
                    String thermoID = bundle.getString(KEY_THERMO_ID);
                    boolean isFahrenheit = bundle.getBoolean(KEY_IS_FAHRENHEIT);
                    float temp = bundle.getFloat(KEY_TEMP_VALUE);
                    // The Fahrenheit call takes a long, so the float is truncated, e.g. 71.8
                    // becomes 71. Celsius keeps the fraction.
                    if (isFahrenheit) {
                        mNestApi.setTargetTemperatureF(thermoID,
                                (long) temp, mCompletionListener);
                        SLog.i(TAG, "setTargetTemperatureF=" + temp);
                    } else {
                        mNestApi.setTargetTemperatureC(thermoID,
                                temp, mCompletionListener);
                        SLog.i(TAG, "setTargetTemperatureC=" + temp);
                    }
                }
                break;
            // Range write: "cool" is the low target and "heat" the high target, sent as two
            // separate API calls.
            case MSG_SET_TEMP_RANGE:
                bundle = msg.getData();
                if (null != bundle) {
                    String thermoID = bundle.getString(KEY_THERMO_ID);
                    boolean isFahrenheit = bundle.getBoolean(KEY_IS_FAHRENHEIT);
                    boolean isTempCoolFirst = bundle.getBoolean(KEY_TEMP_COOL_FIRST);
                    float cool = bundle.getFloat(KEY_TEMP_COOL);
                    float heat = bundle.getFloat(KEY_TEMP_HEAT);
                    if (isFahrenheit) {
                        // The flag only picks the order of the two calls. When true, low goes
                        // first and then high; when false, high goes first. onValueChanged sets it
                        // to false when the new low comes close to the current high.
                        if (isTempCoolFirst) {
                            mNestApi.setTargetTemperatureLowF(thermoID,
                                    (long) cool, mCompletionListener);
                            mNestApi.setTargetTemperatureHighF(thermoID,
                                    (long) heat, mCompletionListener);
                        } else {
                            mNestApi.setTargetTemperatureHighF(thermoID,
                                    (long) heat, mCompletionListener);
                            mNestApi.setTargetTemperatureLowF(thermoID,
                                    (long) cool, mCompletionListener);
                        }
                        SLog.i(TAG, "setTargetTemperature LowHigh F cool="
                                        + cool + " heat=" + heat + " isTempCoolFirst="
                                        + isTempCoolFirst);
                    } else {
                        if (isTempCoolFirst) {
                            mNestApi.setTargetTemperatureLowC(thermoID,
                                    cool, mCompletionListener);
                            mNestApi.setTargetTemperatureHighC(thermoID,
                                    heat, mCompletionListener);
                        } else {
                            mNestApi.setTargetTemperatureHighC(thermoID,
                                    heat, mCompletionListener);
                            mNestApi.setTargetTemperatureLowC(thermoID,
                                    cool, mCompletionListener);
                        }
                        SLog.i(TAG, "setTargetTemperature LowHigh C cool="
                                        + cool + " heat=" + heat + " isTempCoolFirst="
                                        + isTempCoolFirst);
                    }
                }
                break;
            }
        }
    }

    /**
     * Handles the four mode buttons. It works out the new HVAC mode, logs analytics events, sends
     * the mode at once and redraws.
     */
    private View.OnClickListener mModeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Without a thermostat a tap does nothing. The structure is read on the next line
            // without its own check.
            if (mThermostat == null) {
                return;
            }
            Structure.AwayState awayState = mStructure.getAwayState();
            boolean isInAwayMode = awayState == Structure.AwayState.AWAY ||
                        awayState == Structure.AwayState.AUTO_AWAY;
            boolean isOnline = mThermostat.isOnline();
            String thermostatID = mThermostat.getDeviceID();
            boolean canCool = mThermostat.canCool();
            boolean canHeat = mThermostat.canHeat();
            Thermostat.HVACMode mode = mThermostat
                    .getHVACmode();
            SLog
                    .d(TAG, "onClick isOnline=" + isOnline
                            + " from mode=" + mode + " mPreviousMode="
                            + mPreviousMode + " canCool=" + canCool
                            + " canHeat=" + canHeat);
            // While the thermostat is offline a tap is ignored completely and nothing is sent.
            if (isOnline) {
                switch (v.getId()) {
                // change mode switch on-off
                case R.id.ctl_off:
                    // Power toggle: from OFF it turns back on, and from any other mode it goes to
                    // OFF.
                    if (mode == Thermostat.HVACMode.OFF) {
                        // With no remembered mode the choice follows capability. A unit that can
                        // cool and heat gets HEAT_AND_COOL, a cool-only unit gets COOL, and a unit
                        // that can do neither stays OFF.
                        if (mPreviousMode == Thermostat.HVACMode.UNKNOWN) {
                            if (canCool && canHeat) {
                                mode = Thermostat.HVACMode.HEAT_AND_COOL;
                            } else if (canCool) {
                                mode = Thermostat.HVACMode.COOL;
                            } else if (canHeat) {
                                mode = Thermostat.HVACMode.HEAT;
                            } else {
                                mode = Thermostat.HVACMode.OFF;
                            }
                        } else {
                            mode = mPreviousMode;
                        }
                        MobileDataCollector.getInstance(getApplicationContext())
                                .updateSingleEvent("Mobile.Click.Device.Nest.CONTROL_ON");
                    } else {
                        mode = Thermostat.HVACMode.OFF;
                        MobileDataCollector.getInstance(getApplicationContext())
                                .updateSingleEvent("Mobile.Click.Device.Nest.CONTROL_OFF");
                    }
                    break;
                // If the unit cannot heat, the method returns before anything is sent. From OFF
                // the tap logs both an ON and a HEAT event; otherwise it logs HEAT only when the
                // remembered mode was not already HEAT.
                case R.id.ctl_heat:
                    if (canHeat) {
                        if (mode == Thermostat.HVACMode.OFF) {
                            if (mode != Thermostat.HVACMode.HEAT) {
                                MobileDataCollector
                                        .getInstance(getApplicationContext())
                                        .updateSingleEvent("Mobile.Click.Device.Nest.CONTROL_ON");
                                MobileDataCollector
                                        .getInstance(getApplicationContext())
                                        .updateSingleEvent("Mobile.Click.Device.Nest.CONTROL_HEAT");
                            }
                        } else {
                            // This compares against the remembered mode, not the live mode, so the
                            // event fires again after a detour through power off and on.
                            if (mPreviousMode != Thermostat.HVACMode.HEAT) {
                                MobileDataCollector
                                        .getInstance(getApplicationContext())
                                        .updateSingleEvent("Mobile.Click.Device.Nest.CONTROL_HEAT");
                            }
                        }
                        mode = Thermostat.HVACMode.HEAT;
                    } else {
                        return;
                    }
                    break;
                // Same pattern as heat. The button needs canCool and leads to COOL.
                case R.id.ctl_cool:
                    if (canCool) {
                        if (mode == Thermostat.HVACMode.OFF) {
                            if (mode != Thermostat.HVACMode.COOL) {
                                MobileDataCollector
                                        .getInstance(getApplicationContext())
                                        .updateSingleEvent("Mobile.Click.Device.Nest.CONTROL_ON");
                                MobileDataCollector
                                        .getInstance(getApplicationContext())
                                        .updateSingleEvent("Mobile.Click.Device.Nest.CONTROL_COOL");
                            }
                        } else {
                            if (mPreviousMode != Thermostat.HVACMode.COOL) {
                                MobileDataCollector
                                        .getInstance(getApplicationContext())
                                        .updateSingleEvent("Mobile.Click.Device.Nest.CONTROL_COOL");
                            }
                        }
                        mode = Thermostat.HVACMode.COOL;
                    } else {
                        return;
                    }
                    break;
                // Same pattern again. The range button needs both canCool and canHeat.
                case R.id.ctl_heat_cool:
                    if (canCool && canHeat) {
                        if (mode == Thermostat.HVACMode.OFF) {
                            if (mode != Thermostat.HVACMode.HEAT_AND_COOL) {
                                MobileDataCollector
                                        .getInstance(getApplicationContext())
                                        .updateSingleEvent("Mobile.Click.Device.Nest.CONTROL_ON");
                                MobileDataCollector
                                        .getInstance(getApplicationContext())
                                        .updateSingleEvent("Mobile.Click.Device.Nest.CONTROL_HEAT_COOL");
                            }
                        } else {
                            if (mPreviousMode != Thermostat.HVACMode.HEAT_AND_COOL) {
                                MobileDataCollector
                                        .getInstance(getApplicationContext())
                                        .updateSingleEvent("Mobile.Click.Device.Nest.CONTROL_HEAT_COOL");
                            }
                        }
                        mode = Thermostat.HVACMode.HEAT_AND_COOL;
                    } else {
                        return;
                    }
                    break;
                // Any other view keeps the current mode, and that mode is still sent below.
                default:
                    break;
                }
                SLog.d(TAG, "onClick change mode=" + mode);
                // OFF is never stored, so the next power-on restores the last heating or cooling
                // mode.
                if (mode != Thermostat.HVACMode.OFF) { // remember the last non-off mode for power on
                    mPreviousMode = mode;
                }
                // Mode changes are sent at once, unlike temperatures. updateView redraws from the
                // unchanged snapshot, so the new mode appears when onThermostatUpdated delivers
                // it.
                mNestApi.setHVACMode(thermostatID, mode, mCompletionListener);
                updateView();
            }
        }
    };

    /**
     * Shared by the mode writes and by every queued temperature write in NestApiHandler. Success
     * is only logged.
     */
    private NestAPI.CompletionListener mCompletionListener = new NestAPI.CompletionListener() {

        @Override
        public void onComplete() {
            SLog
                    .d(TAG, "nest set onComplete");
        }

        @Override
        public void onError(int error, String errorMsg) {
            SLog.e(TAG,
                    "nest set error code=" + error + " errorMsg=" + errorMsg);
            // The error is classified from the message text, not from the numeric code.
            NestErrorHelper.NestError nestError = NestErrorHelper.whatError(errorMsg);
            switch(nestError) {
                // A rate-limit error opens a dialog whose OK closes the screen. The three locked
                // cases open a dialog that only dismisses, and every other error is just logged.
                case RATE_LIMITS:
                    handleRateLimitError();
                    break;
                case LOCKED_HIGH:
                case LOCKED_LOW:
                case LOCKED_HVAC:
                    handleLockedMode();
                    break;
                default:
                    break;
                }
        }

    };

    /**
     * Fills the title bar and wires the back, sign-out and title views to onClick.
     */
    private void setTitle(String title) {
        ImageView back, logout;
        back = (ImageView) findViewById(R.id.sub_back);
        logout = (ImageView)findViewById(R.id.sub_logout);
        TextView titleView = (TextView) findViewById(R.id.sub_title);
        // Returns before wiring the listeners while either object is missing. The call in onCreate
        // happens before they are loaded, so the wiring actually comes from updateStructureViews
        // on resume.
        if (mThermostat == null || mStructure == null) {
            return;
        }
        // The argument only decides between the fixed text and a built one. A non-empty argument
        // is replaced by "structure name - thermostat name".
        if (TextUtils.isEmpty(title)) {
            titleView.setText("nest");
        } else {
            title = mStructure.getName() + " - " + mThermostat.getName();
            titleView.setText(title);
        }
        back.setOnClickListener(this);
        logout.setOnClickListener(this);
        titleView.setOnClickListener(this);
    }

    /**
     * Builds the view, loads the token, creates the handler and registers with the controller. It
     * then obtains the two device snapshots: first from the intent extras, then from saved state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nest_control_activity);
        setTitle("");
        mNestSeekBar = (MobileThermostatSeekBar) findViewById(R.id.nest_seek_bar);
        mNestSeekBar.setValueChangeListener(this);
        mAmbientTempText = (TextView) findViewById(R.id.ambient_temp);

        mControlHeat = (ImageView) findViewById(R.id.ctl_heat);
        mControlCool = (ImageView) findViewById(R.id.ctl_cool);
        mControlHeatCool = (ImageView) findViewById(R.id.ctl_heat_cool);
        mControlOnOff = (ImageView) findViewById(R.id.ctl_off);

        mControlHeat.setOnClickListener(mModeClickListener);
        mControlCool.setOnClickListener(mModeClickListener);
        mControlHeatCool.setOnClickListener(mModeClickListener);
        mControlOnOff.setOnClickListener(mModeClickListener);

        // finish() only schedules closing, so the rest of this setup still runs when no token is
        // found.
        mNestApi = NestAPI.getInstance();
        mToken = NestHelper.loadAuthToken(this);
        if (mToken == null) {
            finish();
        }
        // The handler shares the activity's completion listener, so queued writes report errors
        // the same way as mode taps.
        mHandler = new NestApiHandler(mNestApi, mCompletionListener);
        mQuasavoController = QuasavoController.getInstance(this);
        // Paired with unregisterNestUpdateListener in onDestroy. It delivers onAuthTokenGot,
        // onAuthenticationFailure and onAwayModeValueChanged.
        mQuasavoController.registerNestUpdateListener(this);
        Intent intent = getIntent();
        if (intent != null) {
            JSONObject thermoJsonObj = null;
            JSONObject structureJsonObj = null;
            String strThermo = intent
                    .getStringExtra("thermo_json");
            String strStructure = intent
                    .getStringExtra("structure_json");
            SLog.d(TAG, "strThermo: " + strThermo);
            SLog.d(TAG, "strStructure: " + strStructure);
            // Both extras must be present. If either fails to parse, both fields stay null,
            // because they are only assigned together.
            if (!TextUtils.isEmpty(strThermo) && !TextUtils.isEmpty(strStructure)) {
                try {
                    thermoJsonObj = new JSONObject(strThermo);
                } catch (JSONException e) {
                    e.printStackTrace();
                    SLog.w(TAG, "change thermoJsonObj object fail");
                }
                try {
                    structureJsonObj = new JSONObject(strStructure);
                } catch (JSONException e) {
                    e.printStackTrace();
                    SLog.w(TAG, "change structureJsonObj object fail");
                }
                if ((thermoJsonObj != null) && (structureJsonObj != null)) {
                    JsonHelper.dumpJSON(TAG, "thermoJsonObj", thermoJsonObj);
                    JsonHelper.dumpJSON(TAG, "structureJsonObj", structureJsonObj);
                    mThermostat = new Thermostat.Builder().fromJSON(thermoJsonObj);
                    mStructure = new Structure.Builder().fromJSON(structureJsonObj);
                } else {
                    SLog.d(TAG, "thermoJsonObj or structureJsonObj is null");
                }
            }
        } else {
            SLog.d(TAG, "intent is null");
        }
        // Saved state is used only when the intent produced neither object. This covers
        // re-creation when no usable extras were delivered.
        if (null == mThermostat && null == mStructure && null != savedInstanceState) {
            mThermostat = (Thermostat) savedInstanceState
                    .getParcelable(THERMOSTAT_KEY);
            mStructure = (Structure) savedInstanceState
                    .getParcelable(STRUCTURE_KEY);
        }
    }

    /**
     * Re-attaches the Nest update listener before the first redraw, so no update is missed between
     * the two steps. It runs on every return to the screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        startListenNestUpdate();
        updateView();
        MobileDataCollector.getInstance(getApplicationContext())
                .updateSingleEvent("Mobile.Enter.Device.NEST_CONTROL");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Saves the current snapshots for onCreate to restore when the activity is re-created.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(THERMOSTAT_KEY, mThermostat);
        outState.putParcelable(STRUCTURE_KEY, mStructure);
    }

    /**
     * Two-button sign-out dialog. Cancel logs a declined event and closes the dialog. OK asks the
     * controller to log out of the Nest service, logs a confirmed event and closes the screen.
     */
    private void handleLogout() {
        SLog.d(TAG, "showLogoutDialog");
        CustomDialog builder = new CustomDialog(this);
        final AlertDialog dialog = builder.create();
        builder.setCustomTitle(getResources().getString(R.string.nest_sign_out_dialog_title));
        View view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_message, null);
        TextView message = (TextView) view.findViewById(R.id.message_text);
        message.setText(getResources().getString(R.string.nest_sign_out_dialog_message));
        builder.addContentView(view);
        builder.setLeftBtnText(getResources().getString(R.string.btn_cancel));
        builder.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobileDataCollector.getInstance(getApplicationContext()).clickNestSignOutEvent(false);
                dialog.dismiss();
            }
        });
        builder.setRightBtnText(getResources().getString(R.string.btn_ok));
        builder.getRightBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuasavoController quasavoService = QuasavoController.getInstance(NestControlActivity.this);
                quasavoService.handleLogoutNestService(true);
                MobileDataCollector.getInstance(getApplicationContext()).clickNestSignOutEvent(true);
                dialog.dismiss();
                NestControlActivity.this.finish();
            }
        });
        builder.setBottomButtonVisibility(View.VISIBLE, View.VISIBLE);
        dialog.show();
    }

    /**
     * The title and the back arrow both close the screen. A null view maps to id 0, which matches
     * no case.
     */
    @Override
    public void onClick(View view) {
        int id = view != null ? view.getId() : 0;
        switch (id) {
            case R.id.sub_title:
            case R.id.sub_back:
                finish();
                break;
            case R.id.sub_logout:
                MobileDataCollector.getInstance(this).updateSingleEvent("Mobile.Enter.Device.NEST_SIGN_OUT");
                handleLogout();
                break;
        }
    }

    /**
     * Any scale other than "F" (case-insensitive) puts the dial in Celsius.
     */
    private void updateTempUnit() {
        if (mThermostat == null) {
            return;
        }
        mScale = mThermostat.getTemperatureScale();
        mNestSeekBar
                .setTempUnit("F".equalsIgnoreCase(mScale) ? AbsThermostatSeekBar.TempUnit.F
                        : AbsThermostatSeekBar.TempUnit.C);
    }

    /**
     * Fills the dial's two slots. Slot 1 holds high or heat values and slot 2 holds low or cool
     * values, and the dial receives them as (low, high). Example: in HEAT with a 20.5 C target,
     * the dial gets (0, 20.5) in Celsius. OFF and UNKNOWN leave both slots at zero.
     */
    private void updateTempValues(Thermostat.HVACMode mode, Structure.AwayState awayState) {
        if (mThermostat == null) {
            return;
        }
        double valueC1 = 0;
        double valueC2 = 0;
        long valueF1 = 0;
        long valueF2 = 0;
        boolean isInAwayMode = awayState == Structure.AwayState.AWAY ||
                awayState == Structure.AwayState.AUTO_AWAY;
        switch (mode) {

        case COOL:
            // cool
            valueC2 = mThermostat.getTargetTemperatureC();
            valueF2 = mThermostat.getTargetTemperatureF();
            break;
        case HEAT:
            // heat
            valueC1 = mThermostat.getTargetTemperatureC();
            valueF1 = mThermostat.getTargetTemperatureF();
            break;
        case HEAT_AND_COOL:
            // range
            valueF1 = mThermostat.getTargetTemperatureHighF();
            valueF2 = mThermostat.getTargetTemperatureLowF();
            valueC1 = mThermostat.getTargetTemperatureHighC();
            valueC2 = mThermostat.getTargetTemperatureLowC();
            break;
        default:
            break;
        }
        // Away or auto-away overrides the mode-based values with the away range, whatever the mode
        // is.
        if (isInAwayMode) {
            valueC1 = mThermostat.getAwayTemperatureHighC();
            valueF1 = mThermostat.getAwayTemperatureHighF();
            valueC2 = mThermostat.getAwayTemperatureLowC();
            valueF2 = mThermostat.getAwayTemperatureLowF();
        }
        // Only one unit's pair is passed, picked by the mScale set just before in
        // updateNestControlView.
        if (isFahrenheit()) {
            mNestSeekBar.setTemperatureValue(valueF2, valueF1); // low - high
        } else {
            mNestSeekBar.setTemperatureValue(valueC2, valueC1); // low - high
        }
    }

    /**
     * Sets every button image to its inactive picture first, then lights at most one. This way a
     * stale highlight from an earlier mode never stays on.
     */
    private void updateBottomControlView(boolean canCool,
            boolean canHeat, Thermostat.HVACMode mode,
            boolean isOnline, Structure.AwayState awayState) {
        SLog.d(TAG, "updateBottomControlView=" + mode + " canCool="
                + canCool + " canHeat=" + canHeat);
        mControlHeat.setImageResource(R.drawable.btn_nesttabh_off);
        mControlCool.setImageResource(R.drawable.btn_nesttabc_off);
        mControlHeatCool.setImageResource(R.drawable.btn_nesttabr_off);
        mControlOnOff.setImageResource(R.drawable.btn_nestpower_on);
        boolean isInAwayMode = awayState == Structure.AwayState.AWAY ||
                awayState == Structure.AwayState.AUTO_AWAY;
        // Offline shows only the power-off image and no mode highlight.
        if (!isOnline) { // offline setting
            mControlOnOff.setImageResource(R.drawable.btn_nestpower_off);
        } else {
            switch (mode) {
            case COOL:
                mControlCool.setImageResource(R.drawable.btn_nesttabc_on);
                break;
            case HEAT:
                mControlHeat.setImageResource(R.drawable.btn_nesttabh_on);
                break;
            case HEAT_AND_COOL:
                mControlHeatCool.setImageResource(R.drawable.btn_nesttabr_on);
                break;
            case OFF:
                mControlOnOff.setImageResource(R.drawable.btn_nestpower_off);
                break;
            }
        }
        // A unit that lacks cooling or heating has its mode button row hidden. This class only
        // hides the row and never shows it again.
        if (!canCool || !canHeat) {
            findViewById(R.id.separator_line).setVisibility(View.INVISIBLE);
            findViewById(R.id.hvac_mode_control_container).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Offline takes priority over every HVAC mode. UNKNOWN is drawn like OFF.
     */
    private void updateViewMode(Thermostat.HVACMode mode, boolean isOnline) {
        // setting thermostat working mode off offline
        AbsThermostatSeekBar.ViewMode viewMode = AbsThermostatSeekBar.ViewMode.Off;
        if (!isOnline) {
            viewMode = AbsThermostatSeekBar.ViewMode.Offline;
        } else {
            switch (mode) {
            case HEAT:
                viewMode = AbsThermostatSeekBar.ViewMode.Heat;
                break;
            case COOL:
                viewMode = AbsThermostatSeekBar.ViewMode.Cool;
                break;
            case HEAT_AND_COOL:
                viewMode = AbsThermostatSeekBar.ViewMode.Range;
                break;
            case OFF:
                viewMode = AbsThermostatSeekBar.ViewMode.Off;
                break;
            case UNKNOWN:
                viewMode = AbsThermostatSeekBar.ViewMode.Off;
                break;
            }
        }
        mNestSeekBar.setMode(viewMode);
    }

    /**
     * Any state other than AWAY and AUTO_AWAY is drawn as Home.
     */
    private void updateViewState(Structure.AwayState awayState) {
        // setting thermostat working state away home or auto away
        AbsThermostatSeekBar.ViewState viewState;
        switch(awayState) {
            case AWAY:
                viewState = AbsThermostatSeekBar.ViewState.Away;
                break;
            case AUTO_AWAY:
                viewState = AbsThermostatSeekBar.ViewState.Auto_Away;
                break;
            case HOME:
                viewState = AbsThermostatSeekBar.ViewState.Home;
                break;
            default:
                viewState = AbsThermostatSeekBar.ViewState.Home;
                break;
        }
        mNestSeekBar.setState(viewState);
    }

    /**
     * Redraws the dial and the buttons from the snapshots. It needs both the thermostat and the
     * structure and skips quietly when either is missing.
     */
    private void updateNestControlView() {
        if(mThermostat == null) {
            SLog.w(TAG, "Thermostat is null, skip");
            return;
        }
        if(mStructure == null) {
            SLog.w(TAG, "Structure is null, skip");
            return;
        }
        boolean isOnline = mThermostat.isOnline();
        Thermostat.HVACMode mode = mThermostat
                .getHVACmode();
        Structure.AwayState awayState = mStructure.getAwayState();
        boolean canCool = mThermostat.canCool();
        boolean canHeat = mThermostat.canHeat();
        SLog.d(TAG, "updateNestControlView=" + mode + " name="
                        + mThermostat.getName());
        // updateTempUnit must run before updateTempValues. It sets mScale, which isFahrenheit
        // reads to pick the F or C pair. The dial takes the values by its mode (in Range it
        // keeps the pair apart), so its mode is set first.
        updateTempUnit();
        updateViewMode(mode, isOnline);
        updateTempValues(mode, awayState);
        updateBottomControlView(canCool, canHeat, mode, isOnline, awayState);
        updateViewState(awayState);
    }

    /**
     * Refreshes everything: the title first, then the ambient text, then the controls. Each step
     * checks for its own missing data.
     */
    private void updateView() {
        updateStructureViews();
        updateAmbientTempTextView();
        updateNestControlView();
    }

    private void updateAmbientTempTextView() {
        if (mThermostat != null) {
            mAmbientTempText.setText(getAmbientTemperature());
        }
    }
    private void updateStructureViews() {
        if (NestControlActivity.this.mStructure != null) {
            setTitle(mStructure.getName());
        }
    }

    /**
     * Reads mScale, so it is only correct after updateTempUnit has run for the current thermostat.
     */
    private boolean isFahrenheit() {
        return "F".equalsIgnoreCase(mScale);
    }

    /**
     * The reading in the current scale followed by that scale's unit symbol character. It is
     * called only after updateAmbientTempTextView has checked for a thermostat.
     */
    private String getAmbientTemperature() {
        StringBuffer sb = new StringBuffer();
        if (isFahrenheit()) {
            sb.append(mThermostat.getAmbientTemperatureF()).append((char) 0x2109);
        } else {
            sb.append(mThermostat.getAmbientTemperatureC()).append((char) 0x2103);
        }
        return sb.toString();
    }

    /*******************************************************************
     * Begin for auth check
     *******************************************************************/

    @Override
    public void onAuthTokenGot() {
    }

    /**
     * The four failure codes that trigger the forced sign-out dialog. onAuthenticationFailure
     * ignores every other code.
     */
    private static final int HTTP_UNAUTHORIZED = -6;
    private static final int AUTH_FAILED = -7;
    private static final int PERMISSION_DENIED = -12;
    private static final int AUTH_CALLBACK_FAILED = -20;

    @Override
    public void onAuthenticationFailure(int errorCode) {
        SLog.v(TAG, "Authentication failed with error: "
                + errorCode);
        switch (errorCode) {
        case HTTP_UNAUTHORIZED:
        case AUTH_FAILED:
        case PERMISSION_DENIED:
        case AUTH_CALLBACK_FAILED:
            handleAuthFailure();
            break;
        default:
            // do nothing ignore the error
            break;
        }
    }

    /**
     * Single-button dialog. OK logs out of the Nest service, sets RESULT_CANCELED and closes the
     * screen.
     */
    private void handleAuthFailure() {
        CustomDialog builder = new CustomDialog(this);
        final AlertDialog dialog = builder.create();
        builder.setCustomTitle(getResources().getString(R.string.nest_auth_err_dialog_title));
        View view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_message, null);
        TextView message = (TextView) view.findViewById(R.id.message_text);
        message.setText(getResources().getString(R.string.nest_auth_err_dialog_message));
        builder.addContentView(view);
        builder.setLeftBtnText(getResources().getString(R.string.btn_ok));
        builder.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                QuasavoController quasavoService = QuasavoController.getInstance(NestControlActivity.this);
                quasavoService.handleLogoutNestService(true);
                dialog.dismiss();
                NestControlActivity.this.setResult(Activity.RESULT_CANCELED);
                NestControlActivity.this.finish();
            }
        });
        builder.setBottomButtonVisibility(View.VISIBLE, View.GONE);
        dialog.show();
    }

    /***********************************************************************
     * End for auth check
     ***********************************************************************/

    /***********************************************************************
     * Begin for nest update listening
     ***********************************************************************/

    private void startListenNestUpdate() {
        // Removes any listener left from an earlier resume before adding a new one, so repeated
        // onResume calls do not register duplicates.
        SLog.v(TAG, "startListenNestUpdate...");
        if (mUpdateListener != null) {
            mNestApi.removeUpdateListener(mUpdateListener);
        }
        mUpdateListener = new Listener.Builder().setStructureListener(this)
                .setThermostatListener(this).build();
        mNestApi.addUpdateListener(mUpdateListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops Nest updates while the screen is not visible. onResume attaches a fresh listener.
        mNestApi.removeUpdateListener(mUpdateListener);
    }

    /**
     * Adopts the update only when it is for the device already shown. With no thermostat loaded,
     * every update is ignored.
     */
    @Override
    public void onThermostatUpdated(Thermostat thermostat) {
        SLog.v(TAG, String.format("Thermostat (%s) updated.",
                thermostat.getDeviceID()));
        if (mThermostat != null
                && TextUtils.equals(mThermostat.getDeviceID(), thermostat.getDeviceID())) {
            mThermostat = thermostat;
            updateView();
        }
    }

    /**
     * Tells the user the thermostat is gone, using its name or "Thermo" as a fallback. OK closes
     * the screen.
     */
    private void handleThermoRemovedByRemote() {
        SLog.v(TAG, "handleThermoRemovedByRemote");
        String thermoName = mThermostat != null ? mThermostat.getName() : "Thermo";
        CustomDialog builder = new CustomDialog(this);
        final AlertDialog dialog = builder.create();
        builder.setCustomTitle(getResources().getString(R.string.nest_thermo_removed_err_dialog_title));
        View view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_message, null);
        TextView message = (TextView) view.findViewById(R.id.message_text);
        message.setText(getResources().getString(R.string.nest_thermo_removed_err_dialog_message, thermoName));
        builder.addContentView(view);
        builder.setLeftBtnText(getResources().getString(R.string.btn_ok));
        builder.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                NestControlActivity.this.finish();
            }
        });
        builder.setBottomButtonVisibility(View.VISIBLE, View.GONE);
        dialog.show();
    }

    /**
     * Needs both snapshots and skips quietly until they are loaded.
     */
    private void checkThermoRemoved() {
        if(mStructure == null) {
            SLog.v(TAG, "Structure is not ready, skip check removed");
            return;
        }
        if(mThermostat == null) {
            SLog.v(TAG, "Thermostat is not ready, skip check removed");
            return;
        }
        // Asks QuasavoController whether this structure and thermostat pair is still known. If not,
        // the user is told and the screen closes on OK.
        boolean exist = mQuasavoController.isNestDeviceValid(mStructure.getStructureID(), mThermostat.getDeviceID());
        if (!exist) {
            handleThermoRemovedByRemote();
        }
    }

    /**
     * Runs the removal check on every structure update, even one for another structure, before the
     * ID match decides whether to adopt the new snapshot.
     */
    @Override
    public void onStructureUpdated(Structure structure) {
        SLog.v(TAG, String.format(
                "Structure (%s) updated.", structure.getStructureID()));
        checkThermoRemoved();
        if (mStructure != null
                && TextUtils.equals(mStructure.getStructureID(), structure.getStructureID())) {
            mStructure = structure;
            updateView();
        }
    }

    /**
     * Rate-limit dialog. Its only button closes the screen.
     */
    private void handleRateLimitError() {
        SLog.v(TAG, "handleRateLimitError");
        CustomDialog builder = new CustomDialog(this);
        final AlertDialog dialog = builder.create();
        builder.setCustomTitle(getResources().getString(R.string.nest_rate_limit_err_dialog_title));
        View view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_message, null);
        TextView message = (TextView) view.findViewById(R.id.message_text);
        message.setText(getResources().getString(R.string.nest_rate_limit_err_dialog_message));
        builder.addContentView(view);
        builder.setLeftBtnText(getResources().getString(R.string.btn_ok));
        builder.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                NestControlActivity.this.finish();
            }
        });
        builder.setBottomButtonVisibility(View.VISIBLE, View.GONE);
        dialog.show();
    }

    /**
     * Locked-setting dialog. Its only button just dismisses it and leaves the screen open.
     */
    private void handleLockedMode() {
        SLog.v(TAG, "handleLockedMode");
        CustomDialog builder = new CustomDialog(this);
        final AlertDialog dialog = builder.create();
        builder.setCustomTitle(getResources().getString(R.string.nest_locked_err_dialog_title));
        View view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_message, null);
        TextView message = (TextView) view.findViewById(R.id.message_text);
        message.setText(getResources().getString(R.string.nest_locked_err_dialog_message));
        builder.addContentView(view);
        builder.setLeftBtnText(getResources().getString(R.string.btn_ok));
        builder.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        builder.setBottomButtonVisibility(View.VISIBLE, View.GONE);
        dialog.show();
    }

    /***********************************************************************
     * Begin for sending temperature changes
     ***********************************************************************/

    // Debounced: a newer value within 3 seconds replaces the pending one
    private void setTemperatureToNest(String thermoID, float temp) {
        // Cancels the pending write of this type only, so single-value and range writes never
        // cancel each other. Example: drags to 70, 71 and 72 within three seconds send only 72,
        // three seconds after the last drag.
        if (mHandler.hasMessages(MSG_SET_TEMP_VALUE)) {
            SLog.v(TAG, "hasMessage MSG_SET_TEMP_VALUE");
            mHandler.removeMessages(MSG_SET_TEMP_VALUE);
        }
        Bundle b = new Bundle();
        b.putString(KEY_THERMO_ID, thermoID);
        b.putBoolean(KEY_IS_FAHRENHEIT, isFahrenheit());
        b.putFloat(KEY_TEMP_VALUE, temp);
        Message m = mHandler.obtainMessage(MSG_SET_TEMP_VALUE);
        m.setData(b);
        mHandler.sendMessageDelayed(m, 3 * 1000);
    }

    /**
     * Range form of the debounce above. It carries both targets and the order flag, with the unit
     * captured at queue time.
     */
    private void setTemperatureToNest(String thermoID, float cool,
            float heat, boolean isTempCoolFirst) {
        if (mHandler.hasMessages(MSG_SET_TEMP_RANGE)) {
            SLog.v(TAG, "hasMessage MSG_SET_TEMP_RANGE");
            mHandler.removeMessages(MSG_SET_TEMP_RANGE);
        }
        Bundle b = new Bundle();
        b.putString(KEY_THERMO_ID, thermoID);
        b.putBoolean(KEY_IS_FAHRENHEIT, isFahrenheit());
        b.putBoolean(KEY_TEMP_COOL_FIRST, isTempCoolFirst);
        b.putFloat(KEY_TEMP_COOL, cool);
        b.putFloat(KEY_TEMP_HEAT, heat);
        Message m = mHandler.obtainMessage(MSG_SET_TEMP_RANGE);
        m.setData(b);
        mHandler.sendMessageDelayed(m, 3 * 1000);
    }

    /**
     * Reacts only to changes made by the user, so values the code sets during a redraw send
     * nothing.
     */
    @Override
    public void onValueChanged(float start, float end, boolean fromUser) {
        if (mThermostat == null) {
            return;
        }
        SLog.v(TAG, "fromUser=" + fromUser);
        if (fromUser) {
            String thermoID = mThermostat.getDeviceID();
            Thermostat.HVACMode mode = mThermostat
                    .getHVACmode();
            Structure.AwayState awayState = mStructure.getAwayState();
            boolean isInAwayMode = awayState == Structure.AwayState.AWAY ||
                    awayState == Structure.AwayState.AUTO_AWAY;
            // COOL sends the dial's start and HEAT its end, matching the slots filled in
            // updateTempValues. OFF and UNKNOWN have no case, so a drag in those modes sends
            // nothing.
            switch (mode) {
            case COOL:
                SLog.d(TAG, "onValueChanged COOL ");
                setTemperatureToNest(thermoID, start);
                break;
            case HEAT:
                SLog.d(TAG, "onValueChanged HEAT ");
                setTemperatureToNest(thermoID, end);
                break;
            case HEAT_AND_COOL:
                SLog.d(TAG, "onValueChanged HEAT-COOL ");
                float thermoCoolF;
                float thermoHeatF;
                double thermoCoolC;
                double thermoHeatC;
                boolean shouldSetCoolTemp = true;
                if (isFahrenheit()) {
                    thermoCoolF = mThermostat.getTargetTemperatureLowF();
                    thermoHeatF = mThermostat.getTargetTemperatureHighF();
                    SLog
                            .d(TAG,
                                    "onValueChanged thermo.Cool="
                                            + thermoCoolF + " thermo.Heat="
                                            + thermoHeatF + " cool=" + start
                                            + " heat=" + end);
                    // The new low is compared with the currently stored high, not with the new
                    // end. Example: with the high at 72 F, a start of 70 gives 72 - 70 = 2, which
                    // is below 3, so the high is sent before the low.
                    if ((thermoHeatF - start) < 3f) {
                        shouldSetCoolTemp = false;
                    }
                } else {
                    thermoCoolC = mThermostat.getTargetTemperatureLowC();
                    thermoHeatC = mThermostat.getTargetTemperatureHighC();
                    SLog
                            .d(TAG,
                                    "onValueChanged thermo.Cool="
                                            + thermoCoolC + " thermo.Heat="
                                            + thermoHeatC + " cool=" + start
                                            + " heat=" + end);
                    // Celsius version with a 1.5 degree gap. Example: with the high at 24.0, a
                    // start of 23.0 gives 1.0, so the high goes first.
                    if ((thermoHeatC - start) < 1.5) {
                        shouldSetCoolTemp = false;
                    }
                }
                setTemperatureToNest(thermoID, start, end,
                        shouldSetCoolTemp);
                break;
            }
        }
    }

    /**
     * Asks whether to end away mode for the named thermostat. The left button sets the structure
     * to HOME, and the right button only dismisses the dialog.
     */
    private void handleAskExistAwayMode() {
        SLog.d(TAG, "handleAskExistAwayMode");
        String thermoName = mThermostat != null ? mThermostat.getName() : "Thermo";
        CustomDialog builder = new CustomDialog(this);
        final AlertDialog dialog = builder.create();
        builder.setCustomTitle(getResources().getString(R.string.nest_ask_exist_away_dialog_title));
        View view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_message, null);
        TextView message = (TextView) view.findViewById(R.id.message_text);
        message.setText(getResources().getString(R.string.nest_ask_exist_away_dialog_message, thermoName));
        builder.addContentView(view);
        builder.setLeftBtnText(getResources().getString(R.string.nest_ask_exist_away_btn_end_away));
        builder.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No completion listener is passed, so success or failure is seen only through a
                // later onStructureUpdated.
                mNestApi.setStructureAway(mStructure.getStructureID(), Structure.AwayState.HOME, null);
                dialog.dismiss();
            }
        });
        builder.setRightBtnText(getResources().getString(R.string.nest_ask_exist_away_btn_remain_away));
        builder.getRightBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        builder.setBottomButtonVisibility(View.VISIBLE, View.VISIBLE);
        dialog.show();
    }

    /**
     * Controller callback that opens the end-away dialog each time it fires.
     */
    @Override
    public void onAwayModeValueChanged() {
        handleAskExistAwayMode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the controller registration made in onCreate.
        mQuasavoController.unregisterNestUpdateListener(this);
    }
}
