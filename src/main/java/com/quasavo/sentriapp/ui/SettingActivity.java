/*
 * Shows the settings screen for one device, whose id comes from the "extras_quasavo_id" intent
 * extra and whose data comes from QuasavoManager. onCreate registers four QuasavoController
 * listeners and onDestroy removes the same four. The status listener asks the controller for fresh
 * night-vision and name values when a channel connects, and the three update listeners pass each
 * change to the settings fragment. The account page replaces the settings fragment inside the same
 * container and is added to the back stack.
 */
package com.quasavo.sentriapp.ui;

import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.ctrl.QuasavoController;
import com.quasavo.sentriapp.ctrl.QuasavoManager;
import com.quasavo.sentriapp.data.QuasavoData;
import com.quasavo.sentriapp.ui.fragment.AccountFragment;
import com.quasavo.sentriapp.ui.fragment.SettingFragment;
import com.quasavo.sentriapp.util.MobileDataCollector;

/**
 * Hosts SettingFragment and AccountFragment in R.id.fragment and hands them the quasavo id and data
 * through PrefFragmentCallback. Controller update events are forwarded to the settings fragment.
 */
public class SettingActivity extends FragmentActivity implements SettingFragment.PrefFragmentCallback, View.OnClickListener {

    private static final String TAG = SettingActivity.class.getSimpleName();

    private SettingFragment mSettingFragment;

    private AccountFragment mAccountFragment;

    /**
     * Read once in onCreate, then passed to the fragments and reused for every controller request
     * in this activity.
     */
    private String mQuasavoId = null;

    private TextView mTitleView = null;

    /**
     * Null when QuasavoManager has nothing for the id. In that case onCreate logs a warning and
     * skips the initial night-vision request.
     */
    private QuasavoData mQuasavoData = null;

    @Override
    public String getQuasavoId() {
        // Null when the intent carried no extras_quasavo_id.
        return mQuasavoId;
    }

    @Override
    public QuasavoData getQuasavoData() {
        // Null when QuasavoManager does not know the id; the fragments must handle that.
        return mQuasavoData;
    }

    @Override
    public void onAccountClick() {
        // One AccountFragment instance is created lazily and reused on later clicks.
        if (mAccountFragment == null) {
            mAccountFragment = new AccountFragment();
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // Replace whatever is in the fragment view with this fragment,
        // and add the transaction to the back stack so the user can navigate back
        transaction.replace(R.id.fragment, mAccountFragment);
        transaction.addToBackStack(null);
        // Commit the transaction
        transaction.commitAllowingStateLoss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mQuasavoId = getIntent().getStringExtra("extras_quasavo_id");
        mQuasavoData = QuasavoManager.getInstance(this).getQuasavoData(mQuasavoId);

        if (mQuasavoData == null) {
            SLog.w(TAG, "cannot find quasavoId " + mQuasavoId);
        }

        setContentView(R.layout.settings_fragment_activity);
        // The listeners are registered before initUI creates mSettingFragment. This is why each
        // update listener checks the fragment for null and drops events that arrive before it
        // exists.
        QuasavoController.getInstance(this).registerQuasavoNameUpdateListener(mQuasavoNameUpdateListener);
        QuasavoController.getInstance(this).registerTempUnitUpdateListener(mTempUnitUpdateListener);
        QuasavoController.getInstance(this).registerNightVisionUpdateListener(mNightVisionUpdateListener);

        QuasavoController.getInstance(this).registerStatusListener(mQuasavoStatusListener);

        if (mQuasavoData != null) {
            // The night-vision status is fetched only for a known device; its reply comes back
            // through mNightVisionUpdateListener.
            QuasavoController.getInstance(this).getNightVisionStatus(mQuasavoId);
        }
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Collect user interface data
        MobileDataCollector.getInstance(this).updateSingleEvent(
                                              "Mobile.Enter.SETTING");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These mirror the listener registrations made in onCreate.
        QuasavoController.getInstance(this).unregisterQuasavoNameUpdateListener(mQuasavoNameUpdateListener);
        QuasavoController.getInstance(this).unregisterTempUnitUpdateListener(mTempUnitUpdateListener);
        QuasavoController.getInstance(this).unregisterNightVisionUpdateListener(mNightVisionUpdateListener);
        QuasavoController.getInstance(this).unregisterStatusListener(mQuasavoStatusListener);
    }

    private void initUI() {
        // The subtitle view also acts as a back control, because setTitleText gives it this
        // activity as click listener and onClick finishes on it.
        mTitleView = (TextView) findViewById(R.id.sub_title);
        setTitleText();
        mSettingFragment = new SettingFragment();
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The settings fragment fills R.id.fragment without being added to the back stack, so
        // pressing back from it leaves the activity. Coming back from the account page restores
        // it.
        transaction.replace(R.id.fragment, mSettingFragment);
        transaction.commit();
    }

    private QuasavoController.QuasavoStatusListener mQuasavoStatusListener = new QuasavoController.QuasavoStatusListener() {
        @Override
        public void onChannelConnected(String csDid, int type) {
            SLog.d(TAG, "onChannelConnected(), type: " + type);
            // Only channel type 1 triggers a refresh of night vision status and the quasavo name.
            if (1 == type) {
                QuasavoController.getInstance(SettingActivity.this).getNightVisionStatus(mQuasavoId);
                // Ask for quasavo name.
                QuasavoController.getInstance(SettingActivity.this).getQuasavoName(mQuasavoId);
            }
        }

        @Override
        public void onChannelDisconnected(String csDid) {
            SLog.d(TAG, "onChannelDisconnected()");
        }

        @Override
        public void onChannelConnectedError(String csDid) {
            SLog.d(TAG, "onChannelConnectedError()");
        }
    };

    private QuasavoController.NightVisionUpdateListener mNightVisionUpdateListener = new QuasavoController.NightVisionUpdateListener() {
        @Override
        public void onNightVisionUpdate() {
            // Each update listener only forwards the event to the current settings fragment and
            // does nothing while that fragment is null.
            if (mSettingFragment != null) {
                mSettingFragment.onNightVisionUpdate();
            }
        }
    };

    private QuasavoController.TempUnitUpdateListener mTempUnitUpdateListener = new QuasavoController.TempUnitUpdateListener() {
        @Override
        public void onTempUnitUpdate() {
            if (mSettingFragment != null) {
                mSettingFragment.onTempUnitUpdate();
            }
        }
    };

    private QuasavoController.QuasavoNameUpdateListener mQuasavoNameUpdateListener = new QuasavoController.QuasavoNameUpdateListener() {
        @Override
        public void onQuasavoNameUpdate() {
            if (mSettingFragment != null) {
                mSettingFragment.onQuasavoNameUpdate();
            }
        }
    };

    private void setTitleText() {
        // The title is always the fixed settings string, not the device name.
        mTitleView.setText(getResources().getString(R.string.string_setting));
        mTitleView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The sub_title view is the only view that setTitleText wires to this handler.
        switch (v.getId()) {
            case R.id.sub_title:
                finish();
                break;
        }
    }
}
