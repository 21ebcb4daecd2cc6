/*
 * Shows and edits the settings of one quasavo, whose id the host activity supplies through
 * PrefFragmentCallback. The view tree is inflated once and reused on later onCreateView calls.
 * onActivityCreated then fills the name, temperature unit, night vision and version rows from
 * QuasavoManager and PackageManager. Taps arrive through onClick and the two preference listener
 * interfaces. A change is logged to MobileDataCollector only when it differs from the stored
 * value, and is then written through the manager's or data's AndBroadcast setters. Reboot and
 * device cleanup first ask for confirmation in a CustomDialog, then call QuasavoController.
 */
package com.quasavo.sentriapp.ui.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.quasavo.lib.util.SLog;
import com.quasavo.lib.util.TemperatureUtil;
import com.quasavo.lib.widget.CustomDialog;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.ctrl.QuasavoController;
import com.quasavo.sentriapp.ctrl.QuasavoManager;
import com.quasavo.sentriapp.data.QuasavoData;
import com.quasavo.sentriapp.util.MobileDataCollector;
import com.quasavo.sentriapp.widget.PreferenceNightVision;
import com.quasavo.sentriapp.widget.PreferenceOneText;
import com.quasavo.sentriapp.widget.PreferenceTempUnit;
import com.quasavo.sentriapp.widget.PreferenceTwoText;
import com.quasavo.sentriapp.widget.PreferenceVersion;

public class SettingFragment extends Fragment implements View.OnClickListener,
        PreferenceTempUnit.OnTempUnitClickListener, PreferenceNightVision.OnNightVisionClickListener {

    private static final String TAG = "SettingFragment";

    /**
     * The preference rows are found once in onCreateView. onClick identifies them by reference.
     */
    private PreferenceTwoText mQuasavoNameView = null;
    private PreferenceTempUnit mTemperatureUnitView = null;
    private PreferenceNightVision mNightVisionView = null;
    private PreferenceOneText mCleanSmartDevices = null;
    private PreferenceOneText mRebootQuasavo = null;
    private PreferenceOneText mAccountView = null;
    private PreferenceVersion mVersionView = null;
    /**
     * Set in onAttach. Every quasavo lookup asks it for the current id, so those lookups need the
     * fragment to be attached.
     */
    private PrefFragmentCallback mActivityCallback = null;
    /**
     * Kept in a field so the button listeners can dismiss it. Each clickQuasavoName call replaces
     * it with a new dialog.
     */
    private AlertDialog mSetQuasavoNameDialog = null;
    /**
     * Kept across onCreateView calls, so views and listeners are built only once per fragment
     * instance.
     */
    private View mRootView = null;
    /**
     * Assigned only on the first inflate. onTempUnitClick relies on it, while the other methods
     * call QuasavoManager.getInstance directly.
     */
    private QuasavoManager mQuasavoManager = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement PrefFragmentCallback, or this cast throws
        // ClassCastException during attach.
        mActivityCallback = (PrefFragmentCallback) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // On a repeated call, the cached view can still be a child of the previous container. A
        // view can have only one parent, so it is detached here before being returned again.
        if (mRootView != null) {
            ViewGroup parent = (ViewGroup) mRootView.getParent();
            if (parent != null) {
                parent.removeView(mRootView);
            }
        } else {
            mQuasavoManager = QuasavoManager.getInstance(getActivity());
            // attachToRoot is false because the framework adds the returned view to the container
            // itself.
            mRootView = inflater.inflate(R.layout.settings_preference, container, false);
            mQuasavoNameView = (PreferenceTwoText) mRootView.findViewById(R.id.pref_quasavo_name);
            mQuasavoNameView.setOnClickListener(this);
            mTemperatureUnitView = (PreferenceTempUnit) mRootView.findViewById(R.id.pref_temperature_unit);
            mTemperatureUnitView.setOnTempUnitClickListener(this);
            mNightVisionView = (PreferenceNightVision) mRootView.findViewById(R.id.pref_night_vision);
            mNightVisionView.setOnNightVisionClickListener(this);
            mCleanSmartDevices = (PreferenceOneText) mRootView.findViewById(R.id.pref_clean_smart_device);
            mCleanSmartDevices.setOnClickListener(this);
            mRebootQuasavo = (PreferenceOneText) mRootView.findViewById(R.id.pref_reboot_quasavo);
            mRebootQuasavo.setOnClickListener(this);
            mAccountView = (PreferenceOneText) mRootView.findViewById(R.id.pref_account);
            mAccountView.setOnClickListener(this);
            mVersionView = (PreferenceVersion) mRootView.findViewById(R.id.pref_version);
        }
        return mRootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the row fields are already set. Each update method below
        // dereferences them.
        onQuasavoNameUpdate();
        onTempUnitUpdate();
        onNightVisionUpdate();
        getVersion();
    }


    public void getVersion() {
        String versionName = null;
        try {
            PackageInfo info = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            SLog.e(TAG, "Cannot getPackageName to get version", e);
        }
        // If the package lookup fails, versionName stays null and null is passed as the summary.
        mVersionView.setSummaryText(versionName);
    }

    public void onNightVisionUpdate() {
        QuasavoData quasavoData = QuasavoManager.getInstance(getActivity()).getQuasavoData(mActivityCallback.getQuasavoId());
        if (quasavoData != null) {
            // When no data exists for the current id, the night vision row keeps its previous
            // state.
            int mode = quasavoData.getSettingData().getNightVisionMode();
            mNightVisionView.setNightVisionModeUI(mode);
        }
    }

    public void onTempUnitUpdate() {
        // The temperature unit is read without a quasavo id, unlike the name and night vision
        // mode.
        int tempUnit = QuasavoManager.getInstance(getActivity()).getTemperatureUnit();
        mTemperatureUnitView.setTemperatureUnitUI(tempUnit);
    }

    public void onQuasavoNameUpdate() {
        QuasavoData quasavoData = QuasavoManager.getInstance(getActivity()).getQuasavoData(mActivityCallback.getQuasavoId());
        // If no data exists for the current id, the name row is left unchanged.
        if (quasavoData != null) {
            String quasavoInfo = quasavoData.getQuasavoName();
            mQuasavoNameView.setSummaryText(quasavoInfo);
        }
    }

    private void clickQuasavoName() {
        CustomDialog builder = new CustomDialog(getActivity());
        // The dialog is created from the builder before its title, content and buttons are set,
        // and it is shown only at the end of this method.
        mSetQuasavoNameDialog = builder.create();
        builder.setCustomTitle(getResources().getString(R.string.pref_title_quasavo_name));

        // init view
        View editItem = LayoutInflater.from(getActivity()).inflate(R.layout.layout_pref_edit_item, null);
        final EditText editTextView = (EditText) editItem.findViewById(R.id.edit_text);
        // prefill with the current quasavo name
        QuasavoData selectedData = QuasavoManager.getInstance(getActivity()).
                getQuasavoData(mActivityCallback.getQuasavoId());
        if (selectedData != null) {
            String name = selectedData.getQuasavoName();
            editTextView.setText(name);
        }

        builder.addContentView(editItem);
        // Set buttons
        builder.setLeftBtnText(getResources().getString(android.R.string.cancel));
        builder.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSetQuasavoNameDialog.dismiss();
            }
        });
        builder.setRightBtnText(getResources().getString(android.R.string.ok));
        builder.getRightBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Input is trimmed first, so whitespace-only input such as "  " becomes empty.
                // Empty input closes the dialog without changing anything.
                String typeinQuasavoName = editTextView.getText().toString().trim();
                if (TextUtils.isEmpty(typeinQuasavoName)) {
                    SLog.w(TAG, "typeinQuasavoName is null");
                    mSetQuasavoNameDialog.dismiss();
                } else {
                    // The data is looked up again at the moment OK is pressed, so the save targets
                    // whatever id the host reports then.
                    QuasavoData quasavoData = QuasavoManager.getInstance(getActivity())
                            .getQuasavoData(mActivityCallback.getQuasavoId());
                    if (quasavoData == null) {
                        SLog.w(TAG, "clickQuasavoName quasavoData is null" + mActivityCallback.getQuasavoId());
                        mSetQuasavoNameDialog.dismiss();
                    } else {
                        String oldName = quasavoData.getQuasavoName();
                        // The change event is recorded only when the name actually differs. The
                        // name is still set and broadcast when it is unchanged; for example,
                        // submitting the same "Kitchen" logs nothing but still broadcasts.
                        if (!TextUtils.equals(typeinQuasavoName, oldName)) {
                            MobileDataCollector.getInstance(getActivity()).updateSingleEvent("Mobile.Success.CHANGE_QUASAVO_NAME");
                        }
                        quasavoData.setQuasavoNameAndBroadcast(typeinQuasavoName);
                        mSetQuasavoNameDialog.dismiss();
                    }
                }
            }
        });
        mSetQuasavoNameDialog.show();
    }

    @Override
    public void onTempUnitClick(int tempUnit) {
        //first check whether choose the other temperature unit then inited, then report it to bigdata
        if(tempUnit != mQuasavoManager.getTemperatureUnit()) {
            if(tempUnit == TemperatureUtil.TemperatureUnit.CELCIUS) {
                MobileDataCollector.getInstance(getActivity()).updateSingleEvent("Mobile.Click.Setting.TEMP_UNIT_CELCIUS");
            } else {
                MobileDataCollector.getInstance(getActivity()).updateSingleEvent("Mobile.Click.Setting.TEMP_UNIT_FAHRENHEIT");
            }
        }
        // The row updates immediately, and then the manager stores and broadcasts the new unit.
        mTemperatureUnitView.setTemperatureUnitUI(tempUnit);
        QuasavoManager.getInstance(getActivity()).setTemperatureUnitAndBroadcast(tempUnit);
    }

    @Override
    public void onNightVisionClick(int nightvisionMode) {
        QuasavoData quasavoData = QuasavoManager.getInstance(getActivity()).getQuasavoData(mActivityCallback.getQuasavoId());
        // With no data for the current id, the tap is only logged as a warning and the mode is not
        // saved.
        if (quasavoData == null) {
            SLog.w(TAG, "onNightVisionClick quasavoData is null" + mActivityCallback.getQuasavoId());
        } else {
            //the night vision mode has been changed, then record the change
            if(nightvisionMode != quasavoData.getSettingData().getNightVisionMode()) {
                if(nightvisionMode == 0) {
                    MobileDataCollector.getInstance(getActivity()).updateSingleEvent("Mobile.Click.Setting.NIGHT_VISION_AUTO");
                } else if(nightvisionMode == 1){
                    MobileDataCollector.getInstance(getActivity()).updateSingleEvent("Mobile.Click.Setting.NIGHT_VISION_ON");
                } else if(nightvisionMode == 2) {
                    MobileDataCollector.getInstance(getActivity()).updateSingleEvent("Mobile.Click.Setting.NIGHT_VISION_OFF");
                }
            }
            // The save needs the activity as its context, so the fragment must still be attached.
            quasavoData.getSettingData().setNightVisionModeAndBroadcast(getActivity(), nightvisionMode);
        }
    }


    private void showAskCleanSmartDevices() {
        SLog.d(TAG, "showAskCleanSmartDevices");
        CustomDialog builder = new CustomDialog(getActivity());
        final AlertDialog dialog = builder.create();
        builder.setCustomTitle(getResources().getString(R.string.smart_device_clean_title));
        // init view
        View messageView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_dialog_message, null);
        TextView message = (TextView) messageView.findViewById(R.id.message_text);
        message.setText(getResources().getString(R.string.smart_device_clean_message));
        builder.addContentView(messageView);
        // Set buttons
        builder.setLeftBtnText(getResources().getString(R.string.btn_ok));
        // In this dialog the left button confirms. It dismisses the dialog first, then logs the
        // event and asks the controller to clean the devices of the current quasavo id.
        builder.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                MobileDataCollector.getInstance(getActivity()).updateSingleEvent("Mobile.Click.Device.RESET_CONNECTED");
                QuasavoController.getInstance(getActivity()).notifyCleanSmartDevices(mActivityCallback.getQuasavoId());
            }
        });
        builder.setRightBtnText(getResources().getString(R.string.btn_cancel));
        builder.getRightBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // Both bottom buttons are made visible, giving a confirm-or-cancel choice.
        builder.setBottomButtonVisibility(View.VISIBLE, View.VISIBLE);
        dialog.show();
    }

    private void showAskRebootQuasavo() {
        SLog.d(TAG, "showAskRebootQuasavo");
        CustomDialog builder = new CustomDialog(getActivity());
        final AlertDialog dialog = builder.create();
        builder.setCustomTitle(getResources().getString(R.string.quasavo_send_reboot_title));
        // init view
        View messageView = LayoutInflater.from(getActivity()).inflate(R.layout.layout_dialog_message, null);
        TextView message = (TextView) messageView.findViewById(R.id.message_text);
        message.setText(getResources().getString(R.string.quasavo_send_reboot_message));
        builder.addContentView(messageView);
        // Set buttons
        builder.setLeftBtnText(getResources().getString(R.string.btn_ok));
        // Same confirm pattern as device cleanup: dismiss, log the reboot event, then send the
        // reboot request for the current id.
        builder.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                MobileDataCollector.getInstance(getActivity()).updateSingleEvent("Mobile.Click.Setting.REBOOT");
                QuasavoController.getInstance(getActivity()).notifyRebootQuasavo(mActivityCallback.getQuasavoId());
            }
        });
        builder.setRightBtnText(getResources().getString(R.string.btn_cancel));
        builder.getRightBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        builder.setBottomButtonVisibility(View.VISIBLE, View.VISIBLE);
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity against the fields set in onCreateView. The temperature
        // and night vision rows report through their own listeners, and the version row has no
        // click listener, so none of them arrive here.
        if (v == mQuasavoNameView) {
            MobileDataCollector.getInstance(getActivity()).updateSingleEvent("Mobile.Click.Setting.EDIT_QUASAVO_NAME");
            clickQuasavoName();
        } else if (v == mAccountView) {
            // Account handling is left entirely to the host activity.
            mActivityCallback.onAccountClick();
        } else if (v == mCleanSmartDevices) {
            showAskCleanSmartDevices();
        } else if (v == mRebootQuasavo) {
            showAskRebootQuasavo();
        }
    }

    /**
     * This fragment calls only onAccountClick and getQuasavoId. It looks up quasavo data through
     * QuasavoManager with the returned id.
     */
    public interface PrefFragmentCallback {
        void onAccountClick();

        String getQuasavoId();

        QuasavoData getQuasavoData();
    }
}
