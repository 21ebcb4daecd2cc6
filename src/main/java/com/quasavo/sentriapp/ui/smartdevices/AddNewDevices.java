/*
 * Shows one row per provider that can be added to a quasavo box and acts on the chosen row.
 * handleNewDeviceList fills three parallel lists (provider name, display name, icon id) from the
 * manager's new-device list, skipping devices already claimed in this session, and then appends a
 * fixed Nest row; DevicesAdapter renders those lists. The list is rebuilt whenever the controller
 * reports a new-device list change, a Nest authentication event or a token change. A pull-down
 * sends a data request to the controller after a short delay, and a timeout closes the refresh
 * indicator. A click dispatches on the provider name: Nest and Hue open their own screens, while
 * WeMo devices are moved at once to the conserve list and sent to the controller.
 */
package com.quasavo.sentriapp.ui.smartdevices;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nestapi.lib.API.AccessToken;
import com.quasavo.lib.smartdevices.content.DeviceProfile;
import com.quasavo.lib.smartdevices.models.BaseSmartDevice;
import com.quasavo.lib.smartdevices.third_party.NestHelper;
import com.quasavo.lib.util.SLog;
import com.quasavo.lib.widget.CustomDialog;
import com.quasavo.lib.widget.pullrefresh.PullToRefreshBase;
import com.quasavo.lib.widget.pullrefresh.PullToRefreshListView;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.ctrl.QuasavoController;
import com.quasavo.sentriapp.util.MobileDataCollector;
import com.quasavo.sentriapp.util.ProviderCategoryEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AddNewDevices extends AbstractSmartDevicesActivity implements
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener<ListView>,
        QuasavoController.NestUpdateListener {

    /**
     * Separator in authorization keys, which have the form provider + "_authed_" + deviceId, e.g.
     * "wemo_authed_42".
     */
    private static final String AUTHORIZED_STR = "_authed_";
    /**
     * Request code for NestLoginActivity, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_NEST_RESULT = 102;

    private DevicesAdapter mDevicesAdapter;

    private List<BaseSmartDevice> mConserveDeviceList;
    private List<BaseSmartDevice> mNewDeviceList;

    /**
     * Filled only by handleWemo and kept in memory for this activity instance; its keys hide
     * devices from the rows and move them to the conserve list.
     */
    private List<String> mAuthorizedList;
    /**
     * These three lists are parallel, so the same index describes one row. handleNewDeviceList
     * clears and refills the same list objects, and those objects are handed to each new adapter.
     */
    private List<String> mNewDevicesProviderName;
    private List<String> mNewDevicesDisplayName;
    private List<Integer> mNewDevicesDrawableId;

    private PullToRefreshListView mAddDevicesList;

    /**
     * Providers shown whatever devices are discovered; it holds only NEST.
     */
    private final static List<ProviderCategoryEnum> SUPPORT_OTHER_DEVICE_LIST;
    private final int WHAT_ON_PULL_DOWN_REFRESH = 0;
    private final int WHAT_CANCEL_REFRESH = 1;
    static {
        SUPPORT_OTHER_DEVICE_LIST = new ArrayList<ProviderCategoryEnum>();
        SUPPORT_OTHER_DEVICE_LIST.add(ProviderCategoryEnum.NEST);
    }

    /**
     * Created while the activity is constructed on the main thread, so both messages are handled
     * there and may touch views.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
            case WHAT_ON_PULL_DOWN_REFRESH:
                updateSmartDeviceNewData();
                // The refresh indicator is closed by this timeout, 7000 ms after the request, so
                // about 7.5 s after the pull (500 + 7000).
                mHandler.sendEmptyMessageDelayed(WHAT_CANCEL_REFRESH, 7000);
                break;

            case WHAT_CANCEL_REFRESH:
                SLog.d(TAG, "Refresh timeout ................");
                resetRefreshView();
                break;

            default:
                break;
            }
            return true;
        }
    });

    private void updateSmartDeviceNewData() {
        if (mController != null) {
            mController.getSmartDeviceNewData(mQuasavoId);
        }
    }

    public void resetRefreshView() {
        if (mAddDevicesList != null) {
            mAddDevicesList.onPullDownRefreshComplete();
        }
    }
    
    @Override
    protected View.OnClickListener getFooterLeftOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
    }

    @Override
    protected int getLayoutId() {
        return R.layout.add_new_devices_activity;
    }

    @Override
    protected String getTitleString() {
        return getResources().getString(
                R.string.smart_device_choose_a_device_title);
    }

    @Override
    protected String getFooterLeftString() {
        return getResources().getString(R.string.btn_cancel);
    }

    @Override
    protected View.OnClickListener getTitleOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        };
    }

    @Override
    protected String getFooterRightString() {
        return null;
    }

    @Override
    protected View.OnClickListener getFooterRightOnClickListener() {
        return null;
    }

    @Override
    public void onPullDownToRefresh(
            PullToRefreshBase<ListView> refreshView) {
        // Waits 500 ms before the handler asks the controller for new data.
        mHandler.sendEmptyMessageDelayed(WHAT_ON_PULL_DOWN_REFRESH, 500);
        MobileDataCollector.getInstance(this).updateSingleEvent(
                "Mobile.Click.Device.ADD_NEW_DEVICE_PULL_DOWN_REFRESH");
    }

    @Override
    public void onPullUpToRefresh(
            PullToRefreshBase<ListView> refreshView) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // For the Nest login, RESULT_OK closes this screen, RESULT_CANCELED shows a toast, and any
        // other result code is ignored.
        switch (requestCode) {
        case REQUEST_CODE_NEST_RESULT:
            if (resultCode == Activity.RESULT_OK) {
                finish();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Toast.makeText(this, "Login NEST fail", Toast.LENGTH_SHORT).show();
            }
            break;

        default:
            break;
        }
    }
    
    private void updateAdapter(DevicesAdapter adapter) {
        // The callers pass mDevicesAdapter, which is the adapter installed; a null argument leaves
        // the list view as it was.
        if (null != adapter) {
            mAddDevicesList.getRefreshableView().setAdapter(mDevicesAdapter);
        }
    }

    /**
     * Called only while resumed. It refills the row lists and installs a fresh adapter over them.
     */
    @Override
    public void onSmartDeviceNewListChanged() {
        super.onSmartDeviceNewListChanged();

        mDevicesAdapter = handleNewDeviceList();
        updateAdapter(mDevicesAdapter);
    }

    protected void initInternalUI() {
        setupListView();
        setupListAdapter();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created after super.onCreate, which has already set mQuasavoId and mController, and
        // before initInternalUI, whose handleNewDeviceList clears and fills these lists.
        mNewDevicesDisplayName = new ArrayList<String>();
        mNewDevicesProviderName = new ArrayList<String>();
        mNewDevicesDrawableId = new ArrayList<Integer>();
        mAuthorizedList = new ArrayList<String>();

        // Runs once, after the lists exist, so handleNewDeviceList can clear them.
        initInternalUI();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Paired with the unregister in onPause. Each resume also asks the controller for fresh
        // new-device data.
        mController.registerNestUpdateListener(this);
        updateSmartDeviceNewData();
        MobileDataCollector.getInstance(this).updateSingleEvent(
                "Mobile.Enter.Device.ADD_NEW_DEVICE");
    }

    @Override
    protected void onPause() {
        super.onPause();

        mController.unregisterNestUpdateListener(this);
    }

    /**
     * Builds the key in the same format as handleWemo and scans linearly. A null provider or id
     * appends as "null", and TextUtils.equals accepts nulls.
     */
    private boolean inAuthorizedList(final String provider,
            final String deviceId) {
        final StringBuffer sb = new StringBuffer();
        sb.append(provider).append(AUTHORIZED_STR).append(deviceId);
        final String authedStr = sb.toString();

        for (final String str : mAuthorizedList) {
            if (TextUtils.equals(authedStr, str)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only stores the conserve list, which updateSmartDeviceList later copies; the returned null
     * is ignored by setupListAdapter.
     */
    private DevicesAdapter handleConserveDeviceList() {
        SLog.d(TAG, "handleConserveDeviceList");

        mConserveDeviceList = mSmartDeviceManager.getConserveSmartDeviceList(this, mQuasavoId);

        return null;
    }

    private DevicesAdapter handleNewDeviceList() {
        SLog.d(TAG, "handleNewDeviceList");

        mNewDeviceList = mSmartDeviceManager.getNewSmartDeviceList(this, mQuasavoId);

        // If the manager returns null, the row lists keep their previous content and a new adapter
        // is still built over them.
        if (null != mNewDeviceList) {
            mNewDevicesProviderName.clear();
            mNewDevicesDisplayName.clear();
            mNewDevicesDrawableId.clear();

            // Counts unclaimed devices per provider. Rows come from the keys alone, so two wemo
            // devices and one hue device give two rows.
            final Map<String, Integer> providerMap = new HashMap<String, Integer>();

            for (final BaseSmartDevice device : mNewDeviceList) {
                final String providerName = device.getProvider();
                final String deviceId = device.getDeviceId();
                if (!inAuthorizedList(providerName, deviceId)) {
                    int count = 0;
                    if (providerMap.containsKey(providerName)) {
                        count = providerMap.get(providerName);
                    }

                    count++;
                    providerMap.put(providerName, count);
                } else {
                    SLog.d(TAG, "inAuthorizedList providerName="
                            + providerName);
                }
            }

            // HashMap iteration order is unspecified, so the order of these discovered rows is not
            // guaranteed.
            for (final String providerName : providerMap.keySet()) {
                mNewDevicesProviderName.add(providerName);
                mNewDevicesDisplayName.add(ProviderCategoryEnum
                        .retrieveDisplayName(providerName));
                mNewDevicesDrawableId.add(ProviderCategoryEnum
                        .retrieveDisplayIconId(providerName));
            }

            // add other supported devices like NEST
            for (final ProviderCategoryEnum sdEnum : SUPPORT_OTHER_DEVICE_LIST) {
                // This row is appended after the discovered rows every time, whether or not any
                // device of this provider was found.
                final String providerName = sdEnum.getProviderName();
                final int displayIconId = ProviderCategoryEnum
                        .retrieveDisplayIconId(providerName);
                String displayName = ProviderCategoryEnum
                        .retrieveDisplayName(providerName);

                if ("nest".equalsIgnoreCase(providerName)) {
                    // With a saved Nest token, the label becomes the display name, a space, then
                    // the logged-in string.
                    if (haveNestAuthToken()) {
                        String loggedIn = getResources().getString(
                                R.string.nest_account_logged_in);
                        displayName = String.format("%s %s", displayName,
                                loggedIn);
                    }
                }

                mNewDevicesProviderName.add(providerName);
                mNewDevicesDisplayName.add(displayName);
                mNewDevicesDrawableId.add(displayIconId);
            }
        }

        // A new adapter is returned on every call, even when the manager returned null, so callers
        // always receive a non-null adapter.
        return new DevicesAdapter(this, mNewDevicesProviderName,
                mNewDevicesDisplayName, mNewDevicesDrawableId);
    }

    private void setupListView() {
        mAddDevicesList = (PullToRefreshListView) findViewById(R.id.other_device_list);
        mAddDevicesList.setPullLoadEnabled(true);
        mAddDevicesList.setScrollLoadEnabled(false);
        mAddDevicesList.setOnRefreshListener(this);

        // The empty view appears when the adapter has no rows.
        mAddDevicesList.getRefreshableView().setEmptyView(
                findViewById(R.id.empty_view));
        mAddDevicesList.getRefreshableView().setBackgroundColor(
                getResources().getColor(R.color.device_section_bg));
        mAddDevicesList.getRefreshableView().setDivider(
                new ColorDrawable(getResources().getColor(R.color.device_list_divider)));
        mAddDevicesList.getRefreshableView().setDividerHeight(1);

        mAddDevicesList.getRefreshableView().setOnItemClickListener(this);
    }

    private void setupListAdapter() {
        SLog.d(TAG, "setupListAdapter");

        // The conserve list is loaded first so that updateSmartDeviceList has it. Nest events call
        // this method again to rebuild both lists.
        handleConserveDeviceList();

        mDevicesAdapter = handleNewDeviceList();
        updateAdapter(mDevicesAdapter);
    }

    /**
     * Requires both member lists to be loaded, because addAll of null throws. It works on copies,
     * so the member lists stay unchanged, and it removes in a second loop so the list being
     * iterated is never modified.
     */
    private void updateSmartDeviceList() {
        final List<BaseSmartDevice> copyNewDeviceList = new ArrayList<BaseSmartDevice>();
        final List<BaseSmartDevice> copyConserveDeviceList = new ArrayList<BaseSmartDevice>();
        final List<BaseSmartDevice> toBeRemoved = new ArrayList<BaseSmartDevice>();

        copyNewDeviceList.addAll(mNewDeviceList);
        copyConserveDeviceList.addAll(mConserveDeviceList);

        for (final BaseSmartDevice d : copyNewDeviceList) {
            final String providerName = d.getProvider();
            final String deviceId = d.getDeviceId();

            // Transfer this smart device' profile from new device list to
            // conserve list
            if (inAuthorizedList(providerName, deviceId)) {
                copyConserveDeviceList.add(d);
                toBeRemoved.add(d);
            }
        }

        for (final BaseSmartDevice d : toBeRemoved) {
            copyNewDeviceList.remove(d);
        }

        // Both lists are sent to the controller: authorized devices with the Conserve identity and
        // the rest with the New identity.
        mController.updateSmartDeviceList(mQuasavoId, copyConserveDeviceList,
                DeviceProfile.Identity.Conserve);
        mController.updateSmartDeviceList(mQuasavoId, copyNewDeviceList,
                DeviceProfile.Identity.New);
    }

    /**
     * Only checks that a token can be loaded; its expiry is not examined here.
     */
    private boolean haveNestAuthToken() {
        boolean ret = false;

        final AccessToken nestAccessToken = NestHelper
                .loadAuthToken(this);
        if (null != nestAccessToken) {
            ret = true;

            SLog.d(TAG, "haveNestAuthToken yes");
        } else {
            SLog.d(TAG, "haveNestAuthToken no");
        }

        return ret;
    }

    private void handleNest() {
        MobileDataCollector.getInstance(this).updateSingleEvent("Mobile.Click.Device.ADD_NEST");
        // Goes through the base helper, so the login screen receives the quasavo id; the result
        // arrives in onActivityResult.
        startActivityForResult(NestLoginActivity.class, REQUEST_CODE_NEST_RESULT);
    }

    private void handleLockitron() {
    }

    private void handleWemo() {
        MobileDataCollector.getInstance(this).updateSingleEvent("Mobile.Click.Device.ADD_WEMO");

        // Each wemo device in the new list is marked Conserve, added to mAuthorizedList and pushed
        // to the controller as JSON; the next rebuild then leaves them out of the rows.
        final List<BaseSmartDevice> copyNewDeviceList = new ArrayList<BaseSmartDevice>();
        copyNewDeviceList.addAll(mNewDeviceList);

        final List<BaseSmartDevice> wemoDeviceList = new ArrayList<BaseSmartDevice>();
        for (final BaseSmartDevice d : copyNewDeviceList) {
            final String providerName = d.getProvider();
            if ("wemo".equalsIgnoreCase(providerName)) {
                wemoDeviceList.add(d);
            }
        }

        for (final BaseSmartDevice wemo : wemoDeviceList) {
            wemo.setIdentity(DeviceProfile.Identity.Conserve);
            mAuthorizedList.add(wemo.getProvider() + AUTHORIZED_STR + wemo.getDeviceId());

            mController.setSmartDevice(mQuasavoId, wemo.toJSON());
        }

        updateSmartDeviceList();
    }

    private void handleHue() {
        MobileDataCollector.getInstance(this).updateSingleEvent("Mobile.Click.Device.ADD_HUE");
        // Opens the Hue screen through the base helper, which carries the quasavo id.
        startActivity(HueConnectActivity.class);
    }

    private void handleUnknownProvider(final String providerName) {
        final String err_msg = "Name='" + providerName + "' is not support now";
        SLog.w(TAG, err_msg);
        Toast.makeText(this, err_msg, Toast.LENGTH_SHORT).show();
    }

    @SuppressWarnings("deprecation")
    private void handleAskUserSignInAnotherNestAccount() {
        SLog.d(TAG, "handleAskUserSignInAnotherNestAccount");
        MobileDataCollector.getInstance(this).updateSingleEvent("Mobile.Enter.Device.NEST_SIGN_OUT");

        final CustomDialog builder = new CustomDialog(this);
        // The dialog is created before its title, content and buttons are set; both buttons close
        // it.
        final AlertDialog dialog = builder.create();
        builder.setCustomTitle(getResources().getString(
                R.string.nest_sign_in_another_acnt_dialog_title));
        final View view = LayoutInflater.from(this).inflate(
                R.layout.layout_dialog_message, null);
        final TextView massage = (TextView) view
                .findViewById(R.id.message_text);
        massage.setText(getResources().getString(
                R.string.nest_sign_in_another_acnt_dialog_message));
        builder.addContentView(view);
        builder.setLeftBtnText(getResources().getString(R.string.btn_cancel));
        builder.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobileDataCollector.getInstance(getApplicationContext())
                        .clickNestSignOutEvent(false);
                dialog.dismiss();
            }
        });
        builder.setRightBtnText(getResources().getString(R.string.btn_ok));
        builder.getRightBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final QuasavoController controller = QuasavoController.getInstance(AddNewDevices.this);
                // Logs out of the Nest service and then reopens the login through handleNest, so
                // the user can sign in with another account.
                controller.handleLogoutNestService(true);
                MobileDataCollector.getInstance(getApplicationContext())
                        .clickNestSignOutEvent(true);
                dialog.dismiss();
                handleNest();
            }
        });
        builder.setBottomButtonVisibility(View.VISIBLE, View.VISIBLE);
        dialog.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // The clicked position indexes the adapter's provider list, and the comparisons below
        // ignore case.
        final String name = mDevicesAdapter.getItemProviderName(position);
        SLog.d(TAG, "position=" + position + " id=" + id + " name=" + name);

        if ("nest".equalsIgnoreCase(name)) {
            // A saved token leads to the confirmation dialog for switching accounts; without one,
            // the login opens directly.
            if (haveNestAuthToken()) {
                handleAskUserSignInAnotherNestAccount();
            } else {
                handleNest();
            }
        } else if ("hue".equalsIgnoreCase(name)) {
            handleHue();
        } else if ("wemo".equalsIgnoreCase(name)) {
            handleWemo();
        } else if ("lockitron".equalsIgnoreCase(name)) {
            handleLockitron();
        } else {
            handleUnknownProvider(name);
        }
    }

    @Override
    public void onAuthenticationFailure(int errorCode) {
        //need refresh the entry list to hide NEST logged in
        setupListAdapter();
    }

    @Override
    public void onAuthTokenGot() {
        //need refresh the entry list to add NEST logged in
        setupListAdapter();
    }

    @Override
    public void onNestAuthTokenChanged(final String token, final long expiresIn) {
        AccessToken.Builder builder = new AccessToken.Builder();
        builder.setToken(token).setExpiresIn(expiresIn);
        NestHelper.saveAuthToken(this, builder.build());
        setupListAdapter();
    }
}
