/*
 * Acts as the shared base for the smart-device screens. onCreate sets the subclass layout and
 * reads the quasavo id from the launching intent, throwing if it is missing. It then fetches the
 * controller and device-manager singletons and fills the title and footer from the abstract hooks,
 * so the layout must exist before those hooks run. Device-update callbacks arrive only between
 * onResume and onPause, because that is when this object is registered. The startActivity helpers
 * add the same id to every outgoing intent so the next screen passes its own check.
 */
package com.quasavo.sentriapp.ui.smartdevices;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.quasavo.lib.smartdevices.content.AuthState;
import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.ctrl.QuasavoController;
import com.quasavo.sentriapp.ctrl.SmartDeviceManager;

/**
 * Base for smart-device screens. It requires a quasavo id in the launching intent, builds the title
 * and footer from subclass hooks, and receives device updates only while resumed.
 */
public abstract class AbstractSmartDevicesActivity extends FragmentActivity implements QuasavoController.DeviceUpdateListener {

    /**
     * Built from the runtime class, so each subclass logs under its own name, e.g. AddNewDevices
     * logs as "sd.AddNewDevices".
     */
    protected final String TAG = "sd." + this.getClass().getSimpleName();

    protected QuasavoController mController;
    protected SmartDeviceManager mSmartDeviceManager;

    /**
     * Assigned only in ensureQuasavoIdExist; once onCreate returns it is non-empty, since an empty
     * value throws there.
     */
    protected String mQuasavoId;

    private final boolean ENABLE_DEBUG_LAYOUT = false;

    /**
     * Copies this screen's quasavo id into an outgoing intent so the next screen passes its own
     * ensureQuasavoIdExist check. An id the caller already put in the intent is kept. A null intent
     * throws.
     */
    protected Intent packageQuasavoId(final Intent intent) {
        if (null == intent) {
            throw new IllegalArgumentException("intent is null");
        }

        if (!intent.hasExtra("extras_quasavo_id")) {
            intent.putExtra("extras_quasavo_id", mQuasavoId);
        }

        return intent;
    }

    /**
     * Overload taking a class rather than an Intent; a null class does nothing, otherwise it
     * builds an explicit intent carrying mQuasavoId.
     */
    protected void startActivity(final Class<?> clz) {
        if (null != clz) {
            final Intent intent = new Intent(this, clz);
            startActivity(packageQuasavoId(intent));
        }
    }

    /**
     * The requestCode comes back in this activity's onActivityResult; AddNewDevices uses 102 for
     * the Nest login.
     */
    protected void startActivityForResult(final Class<?> clz,
            final int requestCode) {
        if (null != clz) {
            final Intent intent = new Intent(this, clz);
            startActivityForResult(packageQuasavoId(intent), requestCode);
        }
    }

    /**
     * The three update callbacks only log here; subclasses override them to react, and each call
     * arrives only while the screen is resumed.
     */
    @Override
    public void onSmartDeviceConserveListChanged() {
        SLog.d(TAG, "onSmartDeviceConserveListChanged");
    }

    @Override
    public void onSmartDeviceNewListChanged() {
        SLog.d(TAG, "onSmartDeviceNewListChanged");
    }

    @Override
    public void onSmartDeviceAuthStateChanged(String name, AuthState authState) {
        SLog.d(TAG, "onSmartDeviceAuthStateChanged name=" + name + " authState=" + authState);
    }
    
    @Override
    public void onNestAuthTokenChanged(String token, long expiresIn) {
        // ignore, only override this while need to handle the NEST auth token changed events.
    }

    /**
     * 1. This activity need a QuasavoId about quasavo box, we should do check at
     * the first.
     */
    private void ensureQuasavoIdExist() {
        // With no intent, mQuasavoId keeps its null field value, so the check below throws.
        final Intent intent = getIntent();
        if (null != intent) {
            mQuasavoId = intent.getStringExtra("extras_quasavo_id");
        }

        // TextUtils.isEmpty treats both null and "" as missing.
        if (TextUtils.isEmpty(mQuasavoId)) {
            // Check why quasavo id is empty at the first.
            throw new IllegalArgumentException(
                    "Please check why QuasavoId is empty");
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SLog.d(TAG, "onCreate");
        // The layout must be set before initUI, or the findViewById calls in setTitle and
        // setFooterButton would return null and the title and footer would stay blank.
        setContentView(getLayoutId());

        // Throwing here aborts onCreate before the controller is fetched or any UI is filled.
        ensureQuasavoIdExist();

        // Must after ensureQuasavoIdExist
        mController = QuasavoController.getInstance(this);
        mSmartDeviceManager = SmartDeviceManager.getInstance(this);

        // Initialize UI
        initUI();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SLog.d(TAG, "onResume");

        // Paired with the unregister call in onPause so a paused screen gets no device updates.
        mController.registerDeviceUpdateListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SLog.d(TAG, "onPause");

        mController.unregisterDeviceUpdateListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        SLog.d(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SLog.d(TAG, "onDestroy");
    }
    
    protected abstract int getLayoutId();
    
    protected abstract String getTitleString();

    protected abstract View.OnClickListener getTitleOnClickListener();

    protected abstract String getFooterLeftString();

    protected abstract View.OnClickListener getFooterLeftOnClickListener();

    protected abstract String getFooterRightString();

    protected abstract View.OnClickListener getFooterRightOnClickListener();

    /**
     * No-argument method, separate from Activity's setTitle overloads; a layout without
     * R.id.sub_title is skipped silently.
     */
    protected void setTitle() {
        final TextView title = (TextView) findViewById(R.id.sub_title);

        if (null != title) {
            title.setText(getTitleString());
            title.setOnClickListener(getTitleOnClickListener());
        }
    }

    protected void setFooterButton() {
        final TextView leftBtn = (TextView) findViewById(R.id.footer_left_btn);
        if (null != leftBtn) {
            final String leftStr = getFooterLeftString();
            // A null or empty label hides the button with INVISIBLE, which keeps its space in the
            // layout; the listener is still attached even if the hook returns null.
            leftBtn.setVisibility(TextUtils.isEmpty(leftStr) ? View.INVISIBLE
                    : View.VISIBLE);
            leftBtn.setText(leftStr);
            leftBtn.setOnClickListener(getFooterLeftOnClickListener());
        }

        final TextView rightBtn = (TextView) findViewById(R.id.footer_right_btn);
        if (null != rightBtn) {
            final String rightStr = getFooterRightString();
            rightBtn.setVisibility(TextUtils.isEmpty(rightStr) ? View.INVISIBLE
                    : View.VISIBLE);
            rightBtn.setText(rightStr);
            rightBtn.setOnClickListener(getFooterRightOnClickListener());
        }
    }

    /**
     * Runs at the end of onCreate, after the id and singletons are ready, so hooks may use them.
     */
    private void initUI() {
        setTitle();
        setFooterButton();
    }
}
