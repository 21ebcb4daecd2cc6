/*
 * Runs the main screen after sign-in: a three-page pager (monitor, alerts, devices) kept in step
 * with a tab panel, an action bar whose title and arm-mode icon open popups, and a connectivity
 * banner. onCreate registers listeners with the shared QuasavoController and asks for connect
 * info; when that completes, a current Quasavo id is chosen, its channel service is started,
 * events are fetched from the server and a push topic is subscribed. Controller callbacks are
 * routed to whichever fragment the PageAdapter returns, and channel and video callbacks for any
 * Quasavo other than the current one are dropped. A private state machine holds the loading and
 * connection flags, and updateConnectivityUI is the one place that turns them into banner state,
 * so most callbacks first feed it an Event and then call that method.
 */
package com.quasavo.sentriapp;

import UI.TouchDelegateComposite;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.quasavo.lib.content.EventInfo;
import com.quasavo.lib.content.MessageEnum;
import com.quasavo.lib.smartdevices.content.AuthState;
import com.quasavo.lib.util.SLog;
import com.quasavo.lib.widget.CustomDialog;
import com.quasavo.sentriapp.ctrl.AwayHomeDetectService;
import com.quasavo.sentriapp.ctrl.QuasavoController;
import com.quasavo.sentriapp.ctrl.QuasavoManager;
import com.quasavo.sentriapp.data.QuasavoConnectInfo;
import com.quasavo.sentriapp.data.QuasavoData;
import com.quasavo.sentriapp.data.QuasavoUser;
import com.quasavo.sentriapp.data.SettingData;
import com.quasavo.sentriapp.ui.AlertDetailActivity;
import com.quasavo.sentriapp.ui.LoginActivity;
import com.quasavo.sentriapp.ui.SettingActivity;
import com.quasavo.sentriapp.ui.fragment.AlertFragment;
import com.quasavo.sentriapp.ui.fragment.DevicesFragment;
import com.quasavo.sentriapp.ui.fragment.MonitorFragment;
import com.quasavo.sentriapp.ui.fragment.PageAdapter;
import com.quasavo.sentriapp.util.AppRater;
import com.quasavo.sentriapp.util.Const;
import com.quasavo.sentriapp.util.MobileDataCollector;
import com.quasavo.sentriapp.util.NonUiHandler;
import com.quasavo.sentriapp.util.QuasavoAppSharedPrefs;
import com.quasavo.sentriapp.util.Util;
import com.quasavo.sentriapp.widget.ArmModePopWindow;
import com.quasavo.sentriapp.widget.ConnectivityUI;
import com.quasavo.sentriapp.widget.DevicesListPopupWindow;
import com.quasavo.sentriapp.widget.TabsPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Besides pager and tab events, this activity is the callback target of the fragments, so they
 * reach controller requests, the current id and the fullscreen switch through it, always scoped to
 * mQuasavoId.
 */
public class MainActivity extends FragmentActivity implements
        ViewPager.OnPageChangeListener, TabsPanel.OnTabListener, Util.MainActivityCallback, AlertFragment.Callback, DevicesFragment.Callback {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Stays null when onCreate finishes early for an unauthenticated user; the request helpers,
     * getEventData and onDestroy check for that before using it.
     */
    private QuasavoController mController;

    private TextView mTitleTextView;
    private ImageView mSettingIcon;
    private ImageView mArmModeIcon;

    private TabsPanel mTabs;
    private ViewGroup mMainBody;
    private ViewPager mViewPager;
    private PageAdapter mPageAdapter;

    private View mSepratorLine;
    private View mActionBar;

    private ConnectivityUI mConnectivityUI = null;
    /**
     * Shared by the pager and tab callbacks: both compare the old value with the new page before
     * overwriting it, which is how leaving the monitor page is detected.
     */
    private int mSelectedPage = Const.PAGE_MONITOR;
    /**
     * Null until onGetConnectInfoDone resolves an id, then replaced only by a Quasavo switch.
     * Every controller request, every callback filter and the title read it.
     */
    private String mQuasavoId = null;

    private MainActivityStateMachine stateMachine = new MainActivityStateMachine();

    private ConnectivityReceiver mConnectivityReceiver = null;

    private PopupWindowHelper mPopupWindowHelper = new PopupWindowHelper();

    /**
     * True only between onResume and onPause; page-change analytics are sent only while it is set,
     * so pager moves while hidden are not reported.
     */
    private boolean mIsActivityVisable = false;
    /**
     * Set by toFullscreen. While true, dispatchTouchEvent sends every touch to the monitor page's
     * video cover instead of the normal view tree.
     */
    private boolean mIsVideoFullscreen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On this early exit no listener, receiver or adapter is created, which is why onDestroy
        // and clearAlertList test mController, mConnectivityReceiver and mPageAdapter for null.
        if (!Util.isAuthenticated(this)) {
            //if not authenticated, finish immediately and skip initialize.
            finish();
            SLog.d(TAG, "No authentication , enter Login process");
        } else {
            // Each listener registered here is removed one for one in onDestroy; adding a listener
            // means adding its unregister call there too.
            mController = QuasavoController.getInstance(this);
            mController.registerStatusListener(mQuasavoStatusListener);
            mController.registerSensorUpdateListener(mSensorUpdateListener);
            mController.registerDeviceUpdateListener(mDeviceUpdateListener);
            mController.registerVideoUpdateListener(mVideoUpdateListener);
            mController.registerEventUpdateListener(mEventUpdateListener);
            mController.registerArmModeUpdateListener(mArmModeUpdateListener);
            mController.registerQuasavoNameUpdateListener(mQuasavoNameUpdateListener);
            mController.registerTempUnitUpdateListener(mTempUnitUpdateListener);

            // get paired quasavo device data
            mController.getConnectInfo(this, mGetConnectInfoCallback);

            // monitor the connectivity status to control whether or not to show physical connectivity UI
            mConnectivityReceiver = new ConnectivityReceiver();
            // Every connectivity broadcast recomputes the banner through ConnectivityReceiver; the
            // receiver is unregistered in onDestroy only when it was created here.
            registerReceiver(mConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            initUI();

            new AppRater(this).setFirstLaunchTime(System.currentTimeMillis());
        }
    }

    /**
     * Banner precedence, first match wins: no network, then failed paired-device fetch, then (only
     * once initialized) connecting, offline, no Quasavo paired, and finally hidden. Before
     * initialization with network up and no failure, the banner is left as it is. Example: network
     * up, initialized, connecting false and connected false gives quasavoOffline and a
     * QUASAVO_DISCONNECT event. Because OnEvent ignores an event equal to the previous one,
     * repeated calls in the same situation do not repeat its side effects.
     */
    private void updateConnectivityUI() {
        if (mConnectivityUI == null) mConnectivityUI = (ConnectivityUI) findViewById(R.id.connectivity_ui);
        SLog.d(TAG, "updateConnectivityUI() ErrorStatus : " + mConnectivityUI.getStatus());
        stateMachine.print();
        if (!Util.isNetworkAvailable(this)) {
            mConnectivityUI.noConnectivity();
            // NETWORK_UNAVAILABLE also sets the connecting flag, so when the network returns the
            // banner shows connecting until a channel event for the current Quasavo arrives.
            stateMachine.OnEvent(Event.NETWORK_UNAVAILABLE);
        } else {
            // Sent before the checks below because, after a failed fetch with nothing loaded, this
            // event starts a retry of getConnectInfo and raises the connecting flag that the next
            // branches read.
            stateMachine.OnEvent(Event.NETWORK_AVAILABLE);
            if (stateMachine.IsGetPairedQuasavoFailed()) {
                mConnectivityUI.failedToGetPairedQuasavo();
            } else if (stateMachine.IsInitialized()) {
                if (stateMachine.IsConnectingQuasavo()) {
                    mConnectivityUI.connectToQuasavo(mQuasavoId);
                } else if (!stateMachine.IsCurrentQuasavoConnected()) {
                    mConnectivityUI.quasavoOffline();
                    // QUASAVO_OFFLINE is logged once per offline spell: the flag it sets is
                    // cleared only by CHANNEL_CONNECTED.
                    stateMachine.OnEvent(Event.QUASAVO_DISCONNECT);
                } else {
                    // Reached only when the channel to the current Quasavo is up. An empty id set
                    // shows the "no Quasavo paired" state.
                    if (QuasavoManager.getInstance(this).getQuasavoIdSet().size() == 0) {
                        mConnectivityUI.noQuasavoPaired();
                        stateMachine.OnEvent(Event.NO_QUASAVO_FOUNDED);
                    } else {
                        mConnectivityUI.hide();
                        mConnectivityUI.toGeneral();
                    }
                }
            }
        }
    }

    /**
     * The title and the arm-mode icon share one click listener, mPopupWindowHelper, which tells
     * them apart by view identity. Pager and tabs both report back to this activity, and each
     * handler moves the other so they stay aligned.
     */
    private void initUI() {
        View root = getLayoutInflater().inflate(R.layout.main_activity, null, false);
        root.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        setContentView(root);

        mActionBar = findViewById(R.id.action_bar);

        mTitleTextView = (TextView) findViewById(R.id.device_dropdown);
        mTitleTextView.setOnClickListener(mPopupWindowHelper);
        mSepratorLine = findViewById(R.id.separator);

        mSettingIcon = (ImageView) findViewById(R.id.setting_icon);
        mSettingIcon.setOnClickListener(mOnSettingClickListener);
        mArmModeIcon = (ImageView) findViewById(R.id.mode_icon);
        mArmModeIcon.setOnClickListener(mPopupWindowHelper);

        improveTouchArea();

        mMainBody = (ViewGroup) findViewById(R.id.main_body);
        // PageAdapter returns the page fragments by index; the rest of this class fetches them
        // through getFragment and null-checks the result, since a page may not have been created
        // yet.
        mPageAdapter = new PageAdapter(getSupportFragmentManager(), this);
        mViewPager = (ViewPager) mMainBody.findViewById(R.id.pager);
        mViewPager.setAdapter(mPageAdapter);
        mViewPager.setOnPageChangeListener(this);

        mTabs = (TabsPanel) mMainBody.findViewById(R.id.tab_panel);
        mTabs.setTabListener(this);
        // Starts on tab 0; mSelectedPage is initialised to Const.PAGE_MONITOR to match.
        mTabs.setSelectedTab(0);

        // At this point the state is not initialized, so the title shows the cached name in the
        // disabled colour until connect info arrives.
        setTitleText();
    }

    /**
     * Enlarge the touch area for the setting button and the arm mode button
     */
    private void improveTouchArea() {
        // Posted to the icon's message queue so it runs after the view is attached and laid out;
        // if the parent is still null, no area is enlarged.
        mSettingIcon.post(new Runnable() {
            @Override
            public void run() {
                final View parent = (View) mSettingIcon.getParent();

                if (parent != null) {
                    final int minTouchTarget = getResources().getDimensionPixelSize(R.dimen.actionbar_title_horizontal_margin);

                    final TouchDelegateComposite touchDelegate = new TouchDelegateComposite(parent);

                    // Both icons get the same extension values, twice the action bar title margin;
                    // for example, a 12px margin gives 24px for each of the last two arguments.
                    touchDelegate.addDelegate(TouchDelegateComposite.createDelegate(mSettingIcon, 0, 0, minTouchTarget * 2, minTouchTarget * 2));
                    touchDelegate.addDelegate(TouchDelegateComposite.createDelegate(mArmModeIcon, 0, 0, minTouchTarget * 2, minTouchTarget * 2));

                    // A view holds only one TouchDelegate, so both icons are combined in a single
                    // TouchDelegateComposite instead of setting two delegates.
                    parent.setTouchDelegate(touchDelegate);
                }
            }
        });
    }

    /**
     * Reached both from the controller's failure callback and from a successful load that yields
     * no QuasavoData for any id. The failed flag it sets makes the next NETWORK_AVAILABLE start a
     * retry.
     */
    private void onGetConectInfoFailed() {
        SLog.d(TAG, "onGetConectInfoFailed()");
        stateMachine.OnEvent(Event.GET_CONN_INFO_FAIL);
        updateConnectivityUI();
    }

    /* Callback to get paired quasavo device's data from server. */
    private final QuasavoController.OnGetConnectInfoListener mGetConnectInfoCallback = new QuasavoController.OnGetConnectInfoListener() {
        @Override
        public void onGetConnectInfoFail() {
            onGetConectInfoFailed();
        }

        // Runs the whole start-up sequence once connect info is loaded: resolve the current id,
        // prepare the monitor page, apply stored coordinates, start the services, fetch events,
        // handle a pending notification, subscribe to pushes, and finally refresh title and
        // banner.
        @Override
        public void onGetConnectInfoDone() {
            SLog.d(TAG, "onGetConnectInfoDone()");
            // Mark the state initialized before setTitleText at the end of this method. In that
            // state setTitleText reads live QuasavoData for mQuasavoId.
            stateMachine.OnEvent(Event.GET_CONN_INFO_DONE);
            // Resolution order: the stored id first; if it has no data, the first id in the
            // manager's set that has data. Example: stored id A has no data and the set holds B
            // and C, with B having data, so B becomes current. If no id has data, the failure path
            // runs, which leaves the initialized flag set together with the failed flag; the
            // banner then shows the fetch failure first.
            mQuasavoId = QuasavoAppSharedPrefs.getInstance(MainActivity.this).getQuasavoId();
            QuasavoData sdata = QuasavoManager.getInstance(MainActivity.this).getQuasavoData(mQuasavoId);
            if (sdata == null) {
                Set<String> quasavoIdSet = QuasavoManager.getInstance(MainActivity.this).getQuasavoIdSet();
                for (String id : quasavoIdSet) {
                    sdata = QuasavoManager.getInstance(MainActivity.this).getQuasavoData(id);
                    if (sdata != null) {
                        mQuasavoId = id;
                        break;
                    }
                }
                if (sdata == null) {
                    onGetConectInfoFailed();
                    return;
                }
            }

            String version = sdata.getConnectInfo().getVersion();
            SLog.d(TAG, "Quasavo version is " + version);

            // Resets the monitor video state for the resolved Quasavo and enables live audio talk
            // when the major version is at least 2.0: "2.1.3" parses to 2.1 and enables it,
            // "1.9.0" parses to 1.9 and does not.
            if (mPageAdapter != null) {
                MonitorFragment monitorFragment = (MonitorFragment) mPageAdapter.getFragment(Const.PAGE_MONITOR);
                if (monitorFragment != null) {
                    monitorFragment.setVideoStateInit();

                    if (sdata != null && getQuasavoMajorVersion(sdata.getConnectInfo().getVersion()) >= 2.0)
                        monitorFragment.setSupportLiveAudioTalk(true);
                }

            }
            // Coordinates are stored per id as strings; a null value means none stored, and the
            // QuasavoData keeps whatever it already had. They are applied before
            // AwayHomeDetectService is started.
            String quasavoLatitude = QuasavoAppSharedPrefs.getInstance(MainActivity.this).getQuasavoLatitude(mQuasavoId);
            if (quasavoLatitude != null) sdata.setLatitude(Double.parseDouble(quasavoLatitude));
            String quasavoLongitude = QuasavoAppSharedPrefs.getInstance(MainActivity.this).getQuasavoLongitude(mQuasavoId);
            if (quasavoLongitude!= null) sdata.setLongitude(Double.parseDouble(quasavoLongitude));
            startService(new Intent(MainActivity.this, AwayHomeDetectService.class));

            // The channel service is started for the resolved id; raw channel bytes reach the
            // monitor page through mQuasavoDataListener, while connect, disconnect and error
            // arrive through mQuasavoStatusListener.
            mController.startChannelService(mQuasavoId, mQuasavoDataListener);

            // update current data
            updateAllDataFromServer();

            // get String extra from FCM notification payload
            // The extra data only exist when the user opened the notified intent( Not go into app by clicking APP icon)
            handleLaunchFromNotification(getIntent());

            //Subscribe the notification topic for receiving push notification
            SLog.d(TAG, "onGetConnectInfoDone(), set topic: " + "/topics/quasavoAndroidNotification-"
                    + QuasavoUser.getCurrentUser(getApplicationContext()).getNotificationId());
            // The topic name ends with the current user's notification id, and the subscription is
            // repeated each time connect info loads successfully.
            FirebaseMessaging.getInstance().subscribeToTopic("/topics/quasavoAndroidNotification-"
                    + QuasavoUser.getCurrentUser(getApplicationContext()).getNotificationId());
            setTitleText();
            // This must come after mQuasavoId and the state are set, because the UI branches read
            // both.
            updateConnectivityUI();
        }
    };

    /**
     * Called from the device list popup and from handleLaunchFromNotification. The order below
     * matters: media and alerts are closed for the old id, the controller is told old and new ids,
     * and only then does mQuasavoId change and the UI refresh for the new one.
     */
    private DevicesListPopupWindow.OnQuasavoSwitchListener mOnQuasavoSwitchListener = new DevicesListPopupWindow.OnQuasavoSwitchListener() {
        @Override
        public void onQuasavoSwitched(String newQuasavoId) {
            SLog.i(TAG, "onQuasavoSwitched :" + newQuasavoId);

            // Picking the current Quasavo again is a no-op, so video and alerts are not reset.
            if (TextUtils.equals(mQuasavoId, newQuasavoId)) {
                SLog.i(TAG, "Current quasavo the same " + mQuasavoId);
                return;
            }
            // Stop streaming and voice before switching, while the monitor page still belongs to
            // the old Quasavo.
            pauseMonitorVideo();
            stopMonitorVoiceRecord();

            AlertFragment alertFragment = (AlertFragment) mPageAdapter.getFragment(Const.PAGE_ALERT);
            // Cache the alerts while mQuasavoId still names the old Quasavo.
            if (alertFragment != null) alertFragment.cacheAlertList();

            // switchQuasavo receives the old id, so mQuasavoId must only be replaced after this
            // call.
            if (mController != null) mController.switchQuasavo(mQuasavoId, newQuasavoId);

            if (!TextUtils.equals(mQuasavoId, newQuasavoId))
                MobileDataCollector.getInstance(MainActivity.this).clickDeviceSwitchEvent(newQuasavoId);

            mQuasavoId = newQuasavoId;

            // Resets the monitor video state so the new Quasavo's stream starts from its initial
            // state.
            if (mPageAdapter != null) {
                MonitorFragment monitorFragment = (MonitorFragment) mPageAdapter.getFragment(Const.PAGE_MONITOR);
                if (monitorFragment != null) monitorFragment.setVideoStateInit();
            }

            // Show "connecting" for the new Quasavo until its channel reports back.
            stateMachine.OnEvent(Event.QUASAVO_SWITCHED);
            updateConnectivityUI();
            updateAllDataFromServer();
            setTitleText();
            // Arm mode, like the title, is read from QuasavoData for the new id, so the icon and
            // any open arm-mode popup reflect the new Quasavo.
            updateArmModeUI();
            // Called directly so the monitor page shows the new Quasavo's sensors without waiting
            // for an update.
            mSensorUpdateListener.onSensorUpdate();
        }

        @Override
        public void onPopWindowDimiss(PopupWindow window) {
            mPopupWindowHelper.onPopWindowDismiss(window);
        }

    };
    /**
     * Forwards only to an attached monitor page; a fragment that exists but is not added gets no
     * update.
     */
    private final QuasavoController.SensorUpdateListener mSensorUpdateListener = new QuasavoController.SensorUpdateListener() {
        @Override
        public void onSensorUpdate() {
            // mPageAdapter is created in initUI during the same onCreate that registers this
            // listener, so it is set whenever the callback can run.
            MonitorFragment monitorFragment = (MonitorFragment) mPageAdapter.getFragment(Const.PAGE_MONITOR);
            if (monitorFragment != null && monitorFragment.isAdded())
                monitorFragment.onSensorUpdate();
        }
    };

    /**
     * Only the conserve list change is forwarded, passing true to the devices page; the other
     * three device notifications are accepted and do nothing here.
     */
    private final QuasavoController.DeviceUpdateListener mDeviceUpdateListener = new QuasavoController.DeviceUpdateListener() {

        @Override
        public void onSmartDeviceConserveListChanged() {
            DevicesFragment devicesFragment = (DevicesFragment) mPageAdapter.getFragment(Const.PAGE_DEVICES);
            if (devicesFragment != null && devicesFragment.isAdded())
                devicesFragment.onSmartDeviceListChanged(true);

        }

        @Override
        public void onSmartDeviceNewListChanged() {
        }

        @Override
        public void onSmartDeviceAuthStateChanged(String deviceName, AuthState authState) {
        }

        @Override
        public void onNestAuthTokenChanged(String newToken, long createTime) {

        }
    };

    private final QuasavoController.VideoUpdateListener mVideoUpdateListener = new QuasavoController.VideoUpdateListener() {

        // Returns null when the monitor page is not attached, or when the callback is for a Quasavo
        // other than the current one. Every video callback below drops such events.
        private MonitorFragment getMonitorPage(String quasavoId) {
            // An unattached page or a different id both yield null, so a late video event from a
            // Quasavo that was switched away from cannot change the current monitor page.
            MonitorFragment monitorFragment = (MonitorFragment) mPageAdapter.getFragment(Const.PAGE_MONITOR);
            if (monitorFragment != null && monitorFragment.isAdded()) {
                if (!quasavoId.equals(mQuasavoId)) {
                    monitorFragment = null;
                    SLog.i(TAG, "onRemoteVideoReady quasavo id:" + quasavoId + " , but current quasavo id is " + mQuasavoId + " , skip it");
                }
            } else {
                monitorFragment = null;
            }
            return monitorFragment;
        }

        @Override
        public void onRemoteVideoReady(String quasavoId) {
            SLog.i(TAG, "onRemoteVideoReady , quasavo id : " + quasavoId);
            MonitorFragment monitorPage = getMonitorPage(quasavoId);
            if (monitorPage != null)
                monitorPage.onRemoteVideoReady();
        }

        @Override
        public void onRemoteVideoStopped(String quasavoId) {
            SLog.i(TAG, "onRemoteVideoStopped , quasavo id : " + quasavoId);
            MonitorFragment monitorPage = getMonitorPage(quasavoId);
            if (monitorPage != null)
                monitorPage.onRemoteVideoStopped();
        }

        @Override
        public void onRemoteVideoCreateFailed(String quasavoId) {
            SLog.i(TAG, "onRemoteVideoCreateFailed , quasavo id : " + quasavoId);
            MonitorFragment monitorPage = getMonitorPage(quasavoId);
            if (monitorPage != null)
                monitorPage.onRemoteVideoCreateFailed();
        }

        // Start and stop share one fragment method: the first argument tells which (true for start
        // here, false in the stop callback), the second whether it succeeded.
        @Override
        public void onRemoteStartLiveRecord(String quasavoId, boolean isResultSuccess) {
            SLog.i(TAG, "onRemoteStartLiveRecord , quasavo id : " + quasavoId);
            MonitorFragment monitorPage = getMonitorPage(quasavoId);
            if (monitorPage != null)
                monitorPage.onRemoteLiveRecordingResult(true, isResultSuccess);
        }

        @Override
        public void onRemoteStopLiveRecord(String quasavoId, boolean isResultSuccess) {
            SLog.i(TAG, "onRemoteStopLiveRecord , quasavo id : " + quasavoId);
            MonitorFragment monitorPage = getMonitorPage(quasavoId);
            if (monitorPage != null)
                monitorPage.onRemoteLiveRecordingResult(false, isResultSuccess);
        }
    };

    /**
     * Forwards raw bytes whenever the adapter returns a monitor fragment, without the isAdded
     * check used by the sensor and video listeners.
     */
    private final QuasavoController.QuasavoDataListener mQuasavoDataListener = new QuasavoController.QuasavoDataListener() {
        @Override
        public void onReceiveData(byte[] data) {
            MonitorFragment monitorFragment = (MonitorFragment) mPageAdapter.getFragment(Const.PAGE_MONITOR);
            if (monitorFragment != null) {
                monitorFragment.onReceivedQuasavoData(data);
            }
        }
    };

    private final QuasavoController.QuasavoStatusListener mQuasavoStatusListener = new QuasavoController.QuasavoStatusListener() {
        @Override
        public void onChannelConnected(String cs2Did, int status) {
            SLog.d(TAG, "onChannelConnected() , csDid:" + cs2Did + ", type: " + status);

            // Channel callbacks can arrive for a Quasavo that was switched away from. Only the
            // current Quasavo's channel may change the connection state.
            if (!checkIsCurrentQuasavo(cs2Did)) {
                SLog.i(TAG, "Not current quasavo , so ignore this");
                return;
            }

            // The state is updated before anything else so that updateConnectivityUI, called last,
            // sees connected and not connecting.
            stateMachine.OnEvent(Event.CHANNEL_CONNECTED);
            // Every connect re-requests all device-side data for the current id, so values changed
            // while the channel was down are refreshed.
            updateAllDataFromQuasavo();
            MonitorFragment monitorFragment = (MonitorFragment) mPageAdapter.getFragment(Const.PAGE_MONITOR);
            if (monitorFragment != null) {
                monitorFragment.onPpcsConnected(status);
            }
            updateConnectivityUI();
        }

        @Override
        public void onChannelDisconnected(String cs2Did) {
            SLog.d(TAG, "onChannelDisconnected() , csDid:" + cs2Did);

            if (!checkIsCurrentQuasavo(cs2Did)) {
                SLog.i(TAG, "Not current quasavo , so ignore this");
                return;
            }

            // Disconnect sets connecting true, so the banner shows connecting rather than offline;
            // a connect error below sets connecting false with connected false, which makes
            // updateConnectivityUI show offline and send QUASAVO_DISCONNECT.
            stateMachine.OnEvent(Event.CHANNEL_DISCONNECTED);
            MonitorFragment monitorFragment = (MonitorFragment) mPageAdapter.getFragment(Const.PAGE_MONITOR);
            if (monitorFragment != null) {
                monitorFragment.onPpcsDisconnected();
            }
            updateConnectivityUI();
        }

        @Override
        public void onChannelConnectedError(String cs2Did) {
            SLog.d(TAG, "onChannelConnectedError() , csDid:" + cs2Did);

            if (!checkIsCurrentQuasavo(cs2Did)) {
                SLog.i(TAG, "Not current quasavo , so ignore this");
                return;
            }

            stateMachine.OnEvent(Event.CHANNEL_CONNECTED_ERROR);
            MonitorFragment monitorFragment = (MonitorFragment) mPageAdapter.getFragment(Const.PAGE_MONITOR);
            if (monitorFragment != null) {
                monitorFragment.onPpcsConnectError();
            }
            updateConnectivityUI();
        }
    };

    /**
     * Receives the mode picked in the arm-mode popup for the current id. Analytics are logged only
     * when the mode differs from the stored one, but the setting is written and broadcast in
     * either case.
     */
    private ArmModePopWindow.ArmModeChangeListener mArmModeChangeListener = new ArmModePopWindow.ArmModeChangeListener() {
        @Override
        public void onArmModeChange(int armMode) {
            SLog.w(TAG, "onArmModeChange() " + armMode);
            QuasavoManager manager = QuasavoManager.getInstance(MainActivity.this);
            QuasavoData quasavoData = manager.getQuasavoData(mQuasavoId);

            if (quasavoData == null) {
                // This should not happen
                SLog.w(TAG, "quasavoData is null");
                return;
            }

            if (armMode != quasavoData.getSettingData().getArmMode()) {
                // 1 is the away mode
                if (armMode == 1) {
                    MobileDataCollector.getInstance(MainActivity.this).updateSingleEvent("Mobile.Click.Setting.AWAY_MODE");
                } else {
                    MobileDataCollector.getInstance(MainActivity.this).updateSingleEvent("Mobile.Click.Setting.HOME_MODE");
                }
            }

            quasavoData.getSettingData().setArmModeAndBroadcast(MainActivity.this, armMode);
        }

        @Override
        public void onPopWindowDimiss(PopupWindow window) {
            mPopupWindowHelper.onPopWindowDismiss(window);
        }
    };

    /**
     * A name change only re-renders the title, which reads the live name once the state is
     * initialized.
     */
    private final QuasavoController.QuasavoNameUpdateListener mQuasavoNameUpdateListener = new QuasavoController.QuasavoNameUpdateListener() {
        @Override
        public void onQuasavoNameUpdate() {
            setTitleText();
        }
    };

    /**
     * Refreshes both the action bar icon and, through the helper, any arm-mode popup that is open.
     */
    private final QuasavoController.ArmModeUpdateListener mArmModeUpdateListener = new QuasavoController.ArmModeUpdateListener() {
        @Override
        public void onArmModeUpdate() {
            updateArmModeUI();
        }
    };

    /**
     * Latest and previous event pages go to the alert page only when the adapter has it; otherwise
     * the list is dropped.
     */
    private final QuasavoController.EventUpdateListener mEventUpdateListener = new QuasavoController.EventUpdateListener() {

        @Override
        public void onEventGetLatest(List<EventInfo> events) {
            AlertFragment alertFragment = (AlertFragment) mPageAdapter.getFragment(Const.PAGE_ALERT);
            if (alertFragment != null)
                alertFragment.onEventGetLatest(events);
        }

        @Override
        public void onEventGetPrev(List<EventInfo> events) {
            AlertFragment alertFragment = (AlertFragment) mPageAdapter.getFragment(Const.PAGE_ALERT);
            if (alertFragment != null)
                alertFragment.onEventGetPrev(events);
        }
    };

    /**
     * Requests sent after the channel to the current Quasavo comes up; each goes through a helper
     * that skips it when there is no controller, and results come back through the registered
     * listeners.
     */
    private void updateAllDataFromQuasavo() {
        getSensorStatus();
        getArmModeStatus();
        getQuasavoName();
        getNightVisionMode();
        getSmartDeviceConserveData();
        getSmartDeviceNewData();
        getNestAuthToken();
        refreshSmartDevice();
    }

    /**
     * Only events come from the server; this runs after connect info loads and after each switch,
     * without waiting for the channel.
     */
    private void updateAllDataFromServer() {
        getEventData();
    }

    /**
     * SettingActivity gets the current id and is started for a result; its result codes are
     * handled in onActivityResult.
     */
    private View.OnClickListener mOnSettingClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(getApplicationContext(), SettingActivity.class);
            intent.putExtra("extras_quasavo_id", mQuasavoId);
            startActivityForResult(intent, 0);
        }
    };

    /**
     * Teardown mirrors onCreate: the receiver and each listener are removed, and the channel is
     * stopped for the id that is current now, since a switch has already handed the previous one
     * to switchQuasavo.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        SLog.d(TAG, "onDestroy");

        if (mConnectivityReceiver != null) unregisterReceiver(mConnectivityReceiver);

        if (mController != null) {
            mController.unregisterStatusListener(mQuasavoStatusListener);
            mController.unregisterSensorUpdateListener(mSensorUpdateListener);
            mController.unregisterDeviceUpdateListener(mDeviceUpdateListener);
            mController.unregisterVideoUpdateListener(mVideoUpdateListener);
            mController.unregisterEventUpdateListener(mEventUpdateListener);
            mController.unregisterArmModeUpdateListener(mArmModeUpdateListener);
            mController.unregisterQuasavoNameUpdateListener(mQuasavoNameUpdateListener);
            mController.unregisterTempUnitUpdateListener(mTempUnitUpdateListener);
            // Stop the channel for the Quasavo that is current when the activity is destroyed.
            mController.stopChannelService(mQuasavoId);
        }

        // The alert list is cached before QuasavoManager is destroyed and NonUiHandler quits.
        clearAlertList();

        QuasavoManager.getInstance(this).destroy();
        NonUiHandler.quit();
    }

    /**
     * Cache the alert list of the alert page.
     */
    private void clearAlertList() {
        if (mPageAdapter != null) {
            AlertFragment alertFragment = (AlertFragment) mPageAdapter.getFragment(Const.PAGE_ALERT);
            if (alertFragment != null) {
                alertFragment.cacheAlertList();
            }
        }
    }

    /**
     * Null until connect info has loaded; fragments calling this must handle that.
     */
    @Override
    public String getQuasavoId() {
        return mQuasavoId;
    }

    /**
     * True from creation until the first channel connect, and again after a disconnect, a switch
     * or a network loss.
     */
    @Override
    public boolean isQuasavoConnecting() {
        return stateMachine.IsConnectingQuasavo();
    }

    /**
     * Back first closes an open popup; only when none is held does the activity handle back
     * normally.
     */
    @Override
    public void onBackPressed() {
        if (mPopupWindowHelper.dismiss()) return;
        super.onBackPressed();
    }

    /**
     * The result-code checks are independent ifs, not else-ifs, and the request code is not used:
     * results are told apart by result code and, for alert detail, by the returned intent's
     * component.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SLog.d(TAG, "onActivityResult , requestCode = " + requestCode + "  , resultCode = " + resultCode);
        if (Const.RESULT_BACK_TO_MONITOR == resultCode) {
            SLog.d(TAG, "RESULT_BACK_TO_MONITOR");
            mViewPager.setCurrentItem(Const.PAGE_MONITOR, true);
            MonitorFragment monitorFragment = (MonitorFragment) mPageAdapter.getFragment(Const.PAGE_MONITOR);
            if (monitorFragment != null) {
                monitorFragment.requestLiveStreaming();
            } else {
                SLog.e(TAG, "fragment0 = NULL !!");
            }
        }
        if (Const.RESULT_FALSE_ALARM == resultCode) {
            SLog.d(TAG, "RESULT_FALSE_ALARM");
            if (data != null) {
                // -1 is passed to the alert page when the position extra is missing.
                int event_position = data.getIntExtra("extras_event_info_position", -1);
                AlertFragment alertFragment = (AlertFragment) mPageAdapter.getFragment(Const.PAGE_ALERT);
                if (alertFragment != null) {
                    alertFragment.setEventFalseAlarm(event_position);
                }
            }
        }

        if (Const.RESULT_BACK_TO_DEVICES == resultCode) {
            SLog.d(TAG, "RESULT_BACK_TO_DEVICES");
            mViewPager.setCurrentItem(Const.PAGE_DEVICES, true);
        }
        // Signing out returns to LoginActivity and finishes this activity; the checks below still
        // run on the same result.
        if (Const.RESULT_SIGN_OUT == resultCode) {
            SLog.d(TAG, "RESULT_SIGN_OUT");
            Intent i = new Intent(MainActivity.this, LoginActivity.class);
            startActivity(i);
            finish();
        }

        if (null == data) {
            SLog.i(TAG, "result Intent data is NULL");
        } else {
            SLog.i(TAG, "getComponent().getClassName() : " + data.getComponent().getClassName());
        }

        // The alert detail result is recognised by the class name of the component in the returned
        // intent.
        if (data != null && data.getComponent().getClassName().equals(AlertDetailActivity.class.getName())) {
            AlertFragment alertFragment = (AlertFragment) mPageAdapter.getFragment(Const.PAGE_ALERT);
            if (alertFragment != null) {
                alertFragment.backFromAlertDetail(data);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Null-safe helper used before a switch, on pause and when leaving the monitor page.
     */
    private void stopMonitorVoiceRecord(){
        SLog.d(TAG, "Stop MonitorFragment Voice record");
        if (mPageAdapter != null) {
            MonitorFragment monitorFragment = (MonitorFragment) mPageAdapter.getFragment(Const.PAGE_MONITOR);
            if (monitorFragment != null)
                monitorFragment.stopVoiceRecording();
        }
    }

    private void pauseMonitorVideo() {
        SLog.d(TAG, "Stop MonitorFragment video streaming");
        if (mPageAdapter != null) {
            MonitorFragment monitorFragment = (MonitorFragment) mPageAdapter.getFragment(Const.PAGE_MONITOR);
            if (monitorFragment != null)
                monitorFragment.pauseVideoStreaming();
        }
    }

    /**
     * Streaming and voice are stopped whenever the activity leaves the foreground, and page
     * analytics are disabled until onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();

        pauseMonitorVideo();
        stopMonitorVoiceRecord();
        mIsActivityVisable = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mIsActivityVisable = true;
        // Checked on every resume; the callback shows the update dialog and logs the event when
        // the app is not up to date.
        Util.checkVersionUpToDate(
                MainActivity.this,
                new Util.VersionUpdateCallback() {
                    @Override
                    public void onResult(boolean isUpToDate) {
                        SLog.d(TAG, "Check version is up to date ? " + isUpToDate);
                        if (!isUpToDate) {
                            showVersionUpdateDialog();
                            MobileDataCollector.getInstance(MainActivity.this).updateSingleEvent("Mobile.Detect.UPDATE");
                        }
                    }
                });

        // The current page is reported on every resume, independent of page changes.
        MobileDataCollector.getInstance(this).updateMainPageEvent(mSelectedPage);
    }

    /**
     * Cancel dismisses the dialog and also finishes this activity; update opens
     * Const.PLAY_STORE_URI and leaves the dialog showing.
     */
    private void showVersionUpdateDialog() {
        final CustomDialog builder = new CustomDialog(this);
        final AlertDialog dialog = builder.create();

        builder.setCustomTitle(getResources().getString(R.string.update_available));

        LayoutInflater mInflater = LayoutInflater.from(this);
        View customView = mInflater.inflate(R.layout.layout_dialog_message, null);
        TextView massage = (TextView) customView.findViewById(R.id.message_text);
        massage.setText(getResources().getString(R.string.message_update_available));
        builder.addContentView(customView);

        builder.setLeftBtnText(getResources().getString(R.string.btn_cancel));
        builder.getLeftBtn().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MobileDataCollector.getInstance(MainActivity.this).updateSingleEvent("Mobile.Click.CANCEL_UPDATE");
                        dialog.dismiss();
                        finish();
                    }
                });

        builder.setRightBtnText(getResources().getString(R.string.btn_app_update));
        builder.getRightBtn().setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        MobileDataCollector.getInstance(MainActivity.this).updateSingleEvent("Mobile.Click.UPDATE");
                        startActivity(new Intent(Intent.ACTION_VIEW, Const.PLAY_STORE_URI));
                    }
                });

        builder.setBottomButtonVisibility(View.VISIBLE, View.VISIBLE);

        dialog.show();
    }

    /**
     * Does no work of its own: every broadcast simply recomputes the banner from the current
     * network and state.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            SLog.d(TAG, "onReceive() , action:" + intent.getAction());

            updateConnectivityUI();
        }
    }

    private void setTitleText() {
        // Once connect info has loaded, the title shows the live name and the active dropdown
        // icon. Before that it shows the cached name in the disabled colour. The initialized
        // branch expects QuasavoData for mQuasavoId to exist.
        if (stateMachine.IsInitialized()) {
            mTitleTextView.setTextColor(getResources().getColor(android.R.color.white));
            mTitleTextView.setText(QuasavoManager.getInstance(this).getQuasavoData(mQuasavoId).getQuasavoName());
            mTitleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.act_dropdown_n, 0);
        } else {
            mTitleTextView.setTextColor(getResources().getColor(R.color.main_activity_disable_text_color));
            mTitleTextView.setText(QuasavoAppSharedPrefs.getInstance(this).getCachedQuasavoName());
            mTitleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.act_dropdown_d, 0);
        }
    }

    /**
     * Asks for the latest events of the current id with the signed-in user's token; with no
     * controller or no user it only logs. Results arrive through mEventUpdateListener.
     */
    @Override
    public void getEventData() {
        SLog.d(TAG, "get Events");
        if (mController == null)
            SLog.d(TAG, "quasavoController == null");
        else {
            QuasavoUser user = QuasavoUser.getCurrentUser(this);
            if (user == null)
                SLog.d(TAG, "user == null");
            else
                mController.getEventData(mQuasavoId, user.getUserToken());
        }
    }

    /**
     * Pages backwards from the given event: the request uses its reported time minus 1, so that
     * event is not fetched again; for example, a reported time of 1000 requests events before 999.
     * Nothing is requested when Util.checkEventOver7Day returns true.
     */
    @Override
    public void getPreviousEventData(EventInfo event) {
        if (!Util.checkEventOver7Day(event.getReportedTime())) {
            if (mController == null)
                SLog.d(TAG, "quasavoController == null");
            else {
                QuasavoUser user = QuasavoUser.getCurrentUser(this);
                if (user == null)
                    SLog.d(TAG, "user == null");
                else
                    mController.getPrevEventData(mQuasavoId, user.getUserToken(), event.getReportedTime() - 1);
            }
        }
    }

    /**
     * Like the other get helpers below, this only sends a request for the current id; the answer
     * comes back through a controller listener.
     */
    public void getNightVisionMode() {
        if (mController != null) mController.getNightVisionStatus(mQuasavoId);
    }

    public void getSensorStatus() {
        if (mController != null) mController.getSensorStatus(mQuasavoId);
    }

    public void getQuasavoName() {
        if (mController != null) mController.getQuasavoName(mQuasavoId);
    }

    public void getArmModeStatus() {
        if (mController != null) mController.getArmModeStatus(mQuasavoId);
    }

    @Override
    public void getSmartDeviceConserveData() {
        if (mController != null) mController.getSmartDeviceConserveData(mQuasavoId);
    }

    public void getSmartDeviceNewData() {
        if (mController != null) mController.getSmartDeviceNewData(mQuasavoId);
    }

    public void getNestAuthToken() {
        if (mController != null) mController.getNestAuthToken(mQuasavoId);
    }

    public void refreshSmartDevice() {
        if (mController != null) mController.refreshSmartDevice(mQuasavoId);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * Also reached when onTabSelected moves the pager; since onTabSelected has already set
     * mSelectedPage, the comparisons here are then false and the page is neither paused nor
     * reported twice.
     */
    @Override
    public void onPageSelected(int page) {
        SLog.d(TAG, "onPageSelected: " + page);
        // Any open popup is closed on a page change.
        mPopupWindowHelper.dismiss();

        // Media is stopped only when the page actually changes away from the monitor page.
        if (mSelectedPage != page && mSelectedPage == Const.PAGE_MONITOR) {
            pauseMonitorVideo();
            stopMonitorVoiceRecord();
        }

        if (mSelectedPage != page && mIsActivityVisable) {
            MobileDataCollector.getInstance(MainActivity.this).updateMainPageEvent(page);
        }

        mSelectedPage = page;
        // Keeps the tab panel in step after a swipe.
        mTabs.setSelectedTab(mSelectedPage);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Mirror of onPageSelected for taps: mSelectedPage is updated before moving the pager, so the
     * resulting onPageSelected sees no change.
     */
    @Override
    public void onTabSelected(View tab, int position) {
        SLog.d(TAG, "onTabSelected:" + position);
        tab.setSelected(true);

        if (mSelectedPage != position && mSelectedPage == Const.PAGE_MONITOR) {
            pauseMonitorVideo();
            stopMonitorVoiceRecord();
        }

        if (mSelectedPage != position && mIsActivityVisable) {
            MobileDataCollector.getInstance(MainActivity.this).updateMainPageEvent(position);
        }

        mSelectedPage = position;
        mViewPager.setCurrentItem(mSelectedPage, true);
    }

    /**
     * Holds at most one popup, the arm-mode window or the device list. dismiss() does not clear
     * the field; it becomes null only when onPopWindowDismiss is called with that same window.
     */
    private class PopupWindowHelper implements View.OnClickListener {
        private PopupWindow mPopupWindow = null;

        /**
         * Returns true when a popup was held, which lets back presses, clicks and touches be used
         * only to close it.
         */
        public boolean dismiss() {
            if (mPopupWindow != null) {
                mPopupWindow.dismiss();
                return true;
            }
            return false;
        }

        /**
         * Compares by identity so a dismiss callback from an older popup cannot clear a newer one.
         */
        public void onPopWindowDismiss(PopupWindow window) {
            if (mPopupWindow == window) {
                mPopupWindow = null;
            }
        }

        /**
         * Works as a toggle: a click while a popup is held only closes it. Otherwise the clicked
         * view decides which popup is built, and the shared code at the end shows it.
         */
        @Override
        public void onClick(View v) {
            SLog.d(TAG, "PopupWindowHelper onClick()");
            if (dismiss()) return;

            // The arm-mode popup needs QuasavoData for the current id and a configured mode; with
            // no data or a mode of -1 nothing is shown.
            if (v == mArmModeIcon) {
                QuasavoManager manager = QuasavoManager.getInstance(MainActivity.this);
                QuasavoData quasavoData = manager.getQuasavoData(mQuasavoId);
                if (quasavoData == null) {
                    SLog.w(TAG, "mArmModeIcon onClick cannot find quasavoId");
                    return;
                }

                if (quasavoData.getSettingData().getArmMode() == -1) {
                    // This could happen when ArmMode setting in Quasavo is not configured yet.
                    SLog.w(TAG, "ArmMode is not yet initialized.");
                    return;
                }

                MobileDataCollector.getInstance(MainActivity.this).updateSingleEvent("Mobile.Click.MODE_WINDOW");
                mPopupWindow = new ArmModePopWindow(MainActivity.this);
                ((ArmModePopWindow) mPopupWindow).updateArmModeUI(quasavoData.getSettingData().getArmMode());
                ((ArmModePopWindow) mPopupWindow).setArmModeChangedListener(mArmModeChangeListener);
            } else if (v == mTitleTextView) {
                QuasavoManager manager = QuasavoManager.getInstance(MainActivity.this);
                QuasavoData quasavoData;

                // The list is built from every id in the manager before the size check below.
                ArrayList<DevicesListPopupWindow.QuasavoNameData> quasavoDataList = new ArrayList<>();
                Set<String> keySet = manager.getQuasavoIdSet();
                // Every id in the set is expected to have QuasavoData here. A missing entry would
                // throw on getQuasavoId.
                for (String key : keySet) {
                    quasavoData = manager.getQuasavoData(key);
                    quasavoDataList.add(new DevicesListPopupWindow.QuasavoNameData(quasavoData.getQuasavoId(), quasavoData.getQuasavoName()));
                }

                // With no paired Quasavo there is no list to show, and no analytics event is
                // logged.
                if (keySet.size() <= 0) {
                    SLog.w(TAG, "mTitleTextView onClick quasavoList = 0");
                    return;
                }

                MobileDataCollector.getInstance(MainActivity.this).updateSingleEvent("Mobile.Click.QUASAVO_LIST");
                // The device list marks the current id and reports a choice through
                // mOnQuasavoSwitchListener.
                mPopupWindow = new DevicesListPopupWindow(MainActivity.this, quasavoDataList, mQuasavoId, mOnQuasavoSwitchListener);
            }

            // Anchors the new popup below whichever view was clicked.
            if (!mPopupWindow.isShowing()) {
                mPopupWindow.showAsDropDown(v);
            }
        }

        /**
         * Only an open arm-mode popup is refreshed; a device list or no popup is left alone.
         */
        public void updateArmModePopWindow(int mode) {
            if (mPopupWindow != null && mPopupWindow instanceof ArmModePopWindow) {
                ((ArmModePopWindow) mPopupWindow).updateArmModeUI(mode);
            }
        }

        public PopupWindow getPopupWindow() {
            return mPopupWindow;
        }
    }

    /**
     * Returns false when the current Quasavo has no data or no connect info yet. In that case every
     * channel event is ignored.
     */
    private boolean checkIsCurrentQuasavo(String cs2Did) {
        boolean result = false;
        QuasavoManager manager = QuasavoManager.getInstance(MainActivity.this);
        QuasavoData quasavoData = manager.getQuasavoData(mQuasavoId);

        if (quasavoData != null) {
            QuasavoConnectInfo connectInfo = quasavoData.getConnectInfo();

            if (connectInfo != null) {
                // Example: the current id's connect info has cs2Did "X"; a callback for "Y"
                // returns false and is ignored.
                if (connectInfo.getCs2Did().equals(cs2Did)) result = true;
            }
        }

        return result;
    }

    /**
     * Maps 1 to the away icon, 0 to the home icon and -1 to the disabled away icon; any other
     * value leaves the icon unchanged. Any open arm-mode popup still receives the raw value.
     */
    private void updateArmModeUI() {
        SLog.d(TAG, "updateArmModeUI()");

        QuasavoManager manager = QuasavoManager.getInstance(this);
        QuasavoData quasavoData = manager.getQuasavoData(mQuasavoId);
        if (quasavoData == null) {
            SLog.d(TAG, "quasavoData not found " + mQuasavoId);
        } else {
            SettingData settingData = quasavoData.getSettingData();
            int armMode = settingData.getArmMode();

            switch (armMode) {
                case 1: // away
                    mArmModeIcon.setImageResource(R.drawable.ic_act_away);
                    break;
                case 0: // home
                    mArmModeIcon.setImageResource(R.drawable.ic_act_home);
                    break;
                case -1:
                    // This could happen when ArmMode setting in Quasavo is not configured yet.
                    mArmModeIcon.setImageResource(R.drawable.ic_act_away_d);
                    break;
            }

            mPopupWindowHelper.updateArmModePopWindow(armMode);
        }
    }

    /**
     * This state machine can unify the ConnectivityUI updating flow,
     * which make UI depends on only one function updateConnectivityUI()
     * and this function only listen to "one" changeable gobal variable : error state
     * We can ues Event Enum to help us trigger a correct network doctor
     */
    private class MainActivityStateMachine {
        /**
         * Start values are connected true and connecting true, so after initialization and before
         * any channel event the banner shows connecting.
         */
        private boolean mIsInitialized = false;                  // init flag, true meant quasavo get in.
        private boolean mCurrentQuasavoConnected = true;          // is current quasavo with ppcs.
        private boolean mIsConnectingQuasavo = true;              // ture meant is trying connect to quasavo
        private boolean mIsGettingPairedQuasavoList = false;      // true meant is trying to get paired list
        private boolean mIsGetPairedQuasavoFailed = false;        // is TRYING to get paired quasavo failed.
        /**
         * The three record flags keep each analytics event to one report per episode; each is
         * cleared by the event that ends it.
         */
        private boolean mHasRecordOffline = false;
        private boolean mHasRecordNoConnection = false;
        private boolean mHasRecordPairedFail = false;
        /**
         * Holds the previous event so that OnEvent can ignore an immediate repeat.
         */
        private Event lastEvent = Event.NONE;

        public MainActivityStateMachine() {
        }

        /**
         * Returns false and changes nothing when the event equals the previous one; otherwise
         * applies it, stores it and returns true. Example: after GET_CONN_INFO_FAIL,
         * updateConnectivityUI sends NETWORK_AVAILABLE, which differs, so a retry starts; a second
         * NETWORK_AVAILABLE right after it is ignored.
         */
        public boolean OnEvent(Event event) {
            boolean result = false;
            if (event != lastEvent) {
                switch (event) {
                    case GET_CONN_INFO_DONE:
                        result = true;
                        mIsInitialized = true;
                        mIsGettingPairedQuasavoList = false;
                        mIsGetPairedQuasavoFailed = false;
                        break;
                    case CHANNEL_CONNECTED:
                        result = true;
                        mCurrentQuasavoConnected = true;
                        mIsConnectingQuasavo = false;
                        mHasRecordOffline = false;
                        mHasRecordNoConnection = false;
                        break;
                    case CHANNEL_DISCONNECTED:
                        result = true;
                        mCurrentQuasavoConnected = false;
                        mIsConnectingQuasavo = true;
                        break;
                    case CHANNEL_CONNECTED_ERROR:
                        result = true;
                        mCurrentQuasavoConnected = false;
                        mIsConnectingQuasavo = false;
                        break;
                    // Clearing the in-flight flag allows a new retry, and clearing the record flag
                    // lets the next NETWORK_AVAILABLE log the failure again.
                    case GET_CONN_INFO_FAIL:
                        result = true;
                        mIsGetPairedQuasavoFailed = true;
                        mIsGettingPairedQuasavoList = false;
                        mHasRecordPairedFail = false;
                        break;
                    case NETWORK_AVAILABLE:
                        result = true;
                        if (mIsGetPairedQuasavoFailed) {
                            //Every time when we get a new NETWORK_AVAILABLE event
                            //we can start a new record loop again everytime.
                            if (!mHasRecordPairedFail) {
                                SLog.i(TAG, " Record GET_PARIED_QUASAVO_FAIL");
                                MobileDataCollector.getInstance(MainActivity.this).updateSingleEvent("Mobile.Detect.GET_PARIED_QUASAVO_FAIL");
                                mHasRecordPairedFail = true;
                            }

                            // Retry the paired-device request only while nothing is loaded and no
                            // request is already in flight. Setting mIsGettingPairedQuasavoList
                            // first stops a second request, and GET_CONN_INFO_DONE or
                            // GET_CONN_INFO_FAIL clears it again.
                            if (!IsInitialized() && !mIsGettingPairedQuasavoList) {
                                SLog.i(TAG, " Record getConnectInfo");
                                // Marks the request as in flight before sending it, so a later
                                // NETWORK_AVAILABLE cannot start a second one; connecting is
                                // raised so the banner shows progress after the retry.
                                mIsGettingPairedQuasavoList = true;
                                mIsConnectingQuasavo = true;
                                mController.getConnectInfo(MainActivity.this, mGetConnectInfoCallback);
                            }
                        }
                        mHasRecordNoConnection = false;
                        break;
                    case NETWORK_UNAVAILABLE:
                        result = true;
                        if (!mHasRecordNoConnection) MobileDataCollector.getInstance(MainActivity.this).updateSingleEvent("Mobile.Detect.NO_INTERNET_CONNECTION");
                        mHasRecordNoConnection = true;
                        // Once the network is back, the UI shows "connecting" until a channel
                        // event for the current Quasavo arrives.
                        mIsConnectingQuasavo = true;
                        break;
                    // Only raises connecting; the connected flag keeps its old value until the new
                    // Quasavo's channel reports.
                    case QUASAVO_SWITCHED:
                        result = true;
                        mIsConnectingQuasavo = true;
                        break;
                    case QUASAVO_DISCONNECT:
                        result = true;
                        if (!mHasRecordOffline) MobileDataCollector.getInstance(MainActivity.this).updateSingleEvent("Mobile.Detect.QUASAVO_OFFLINE");
                        mHasRecordOffline = true;
                        break;
                    // Unlike offline and no-connection, this event has no record flag; only the
                    // repeat check in OnEvent limits it.
                    case NO_QUASAVO_FOUNDED:
                        result = true;
                        MobileDataCollector.getInstance(MainActivity.this).updateSingleEvent("Mobile.Detect.NO_QUASAVO_FOUND");
                        break;
                    default:
                        result = true;
                        break;
                }
                lastEvent = event;
            }
            return result;
        }

        public boolean IsInitialized() {
            return mIsInitialized;
        }
        public boolean IsCurrentQuasavoConnected() {
            return mCurrentQuasavoConnected;
        }
        public boolean IsConnectingQuasavo() {
            return mIsConnectingQuasavo;
        }
        public boolean IsGetPairedQuasavoFailed() {return mIsGetPairedQuasavoFailed;}

        public void print() {
            SLog.d(TAG, "mCurrentQuasavoConnected : " + mCurrentQuasavoConnected);
            SLog.d(TAG, "mIsInitialized : " + mIsInitialized);
            SLog.d(TAG, "mIsConnectingQuasavo : " + mIsConnectingQuasavo);
            SLog.d(TAG, "mIsGetPairedQuasavoFailed : " + mIsGetPairedQuasavoFailed);
            SLog.d(TAG, "mHasRecordOffline : " + mHasRecordOffline);
        }
    }

    /**
     * OnEvent switches on the constants themselves; the stored number is not read in this class.
     * Constants without a case there only update lastEvent.
     */
    enum Event {
        NONE(0),
        ENTER_OFFLINE(1),

        GET_PAIRED_FAIL(11),
        GET_CONN_INFO_DONE(12),
        GET_CONN_INFO_FAIL(13),

        CHANNEL_CONNECTED(20),
        CHANNEL_DISCONNECTED(21),
        CHANNEL_CONNECTED_ERROR(22),

        QUASAVO_SWITCHED(31),
        QUASAVO_DISCONNECT(32),
        QUASAVO_CONNECTING(33),
        NO_QUASAVO_FOUNDED(34),

        NETWORK_AVAILABLE(200),
        NETWORK_UNAVAILABLE(400);

        int event_num = 0;
        Event(int i) {
            event_num = i;
        }
    }

    //Called when the user opens a notification while this activity already exists.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        SLog.d(TAG, "onNewIntent");

        // Keep the new intent as the current one
        setIntent(intent);
        SLog.d(TAG, "mIsInitialized:" + stateMachine.IsInitialized());
        // Before initialization the intent is only stored; onGetConnectInfoDone reads getIntent()
        // later, so a notification opened while loading is still handled once loading finishes.
        if (stateMachine.IsInitialized()) {
            handleLaunchFromNotification(intent);
        }
    }

    /**
     * Handle the launch data from push notification tray
     *
     * @param intent The intent which lauch from push notification.
     */
    private void handleLaunchFromNotification(Intent intent) {
        // Only intents carrying this extra are treated as notification launches; a missing extra
        // or unparsable JSON returns without changing the page.
        String extrasString = intent.getStringExtra("extras_event_info");
        SLog.d(TAG, "EXTRAS_EVENT_INFO : " + extrasString);

        if (extrasString == null) return;

        EventInfo event = getEventInfoFromExtra(extrasString);
        if (event == null) return;

        // switch to alert page and open AlertDetailActivity
        mViewPager.setCurrentItem(Const.PAGE_ALERT, false);
        // The alert page is shown for any parsed event; switching and opening the detail happen
        // only for types that have both video and snapshot.
        int dataType = event.getDataType();
        MobileDataCollector.getInstance(this).updateSingleEvent("Mobile.Click.Notification.PUSH_BROADCAST");
        //Only when try to open picture/video in alertDetail [ pictures && videos dataType ] we need switch Quasavo.
        if(MessageEnum.haveVideoByType(dataType) && MessageEnum.haveSnapshotByType(dataType)) {
            // Switching first makes the alert page and the channel match the event's Quasavo.
            // Switching to the same Quasavo is a no-op.
            mOnQuasavoSwitchListener.onQuasavoSwitched(event.getQuasavoId());
            // The detail result comes back through onActivityResult, where its component routes it
            // to the alert page's backFromAlertDetail.
            launchAlertDetail(event.getQuasavoId(), event.toJSON().toString());
        }


    }

    /**
     * Convert the FCM push notification string to EventInfo
     *
     * @param jsonEventInfo  JSON string extras from FCM push notification
     * @return An EventInfo from notification extra string, or null if it cannot be parsed
     */
    private EventInfo getEventInfoFromExtra(String jsonEventInfo) {
        // Example: {"alert":"{...}"} parses the inner string as the event; when "alert" is missing
        // or JSON null, the whole object is the event. A parse error is logged and null is
        // returned.
        EventInfo eventInfo = null;
        try {

            // parsing the string from event info
            JSONObject obj = new JSONObject(jsonEventInfo);
            JSONObject objEventInfo;
            // the event info is either the object itself or a JSON string under "alert"
            if (obj.isNull("alert")) {
                objEventInfo = obj;
            } else {
                objEventInfo = new JSONObject(obj.getString("alert"));
            }

            eventInfo = new EventInfo.EventInfoBuilder().fromJSON(objEventInfo);

        } catch (JSONException e) {
            e.printStackTrace();
            Log.e(TAG, "JSON error: " + e.getMessage());
        }
        return eventInfo;
    }

    /**
     * Launch AlertDetailActivity with corresponding event info
     *
     * @param quasavoId  The Quasavo the event belongs to
     * @param extras  The event info in string format
     */
    private void launchAlertDetail(String quasavoId, String extras) {
        // Opened with position 0 and the notification flag set; request code 0 is shared with
        // SettingActivity, and onActivityResult does not rely on it.
        Intent intent = new Intent(this, AlertDetailActivity.class);
        intent.putExtra("extras_quasavo_id", quasavoId);
        intent.putExtra("extras_alert_detail_notification", true);
        intent.putExtra("extras_event_info", extras);
        intent.putExtra("extras_event_info_position", 0);
        startActivityForResult(intent, 0);
    }

    /**
     * Parse the major version from the first three characters of the Quasavo version string
     *
     * @param version Quasavo version string
     * @return the major version as a number
     */
    private double getQuasavoMajorVersion(String version) {
        // Example: "2.1.5" gives "2.1", which parses to 2.1; "2.10" also gives 2.1. A string
        // shorter than three characters throws StringIndexOutOfBoundsException, and a non-numeric
        // prefix throws NumberFormatException.
        final String majorVersion = version.substring(0, 3);
        return Double.parseDouble(majorVersion);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret;

        // In fullscreen every touch goes only to the video cover and false is returned, so the
        // action bar, tabs and pager receive nothing.
        if (mIsVideoFullscreen) {
            ret = false;

            final MonitorFragment monitorFragment = (MonitorFragment) mPageAdapter.getFragment(Const.PAGE_MONITOR);
            if (monitorFragment != null) {
                monitorFragment.dispatchTouchEventToVideoCover(ev);
            }

        } else {
            boolean bDismiss = false;
            boolean bSuperDispatchTouchEvent = false;

            // When a popup is showing, the touch that closes it is swallowed and returns false, so
            // it does not reach the views under it.
            if (mPopupWindowHelper.getPopupWindow() != null &&
                    mPopupWindowHelper.getPopupWindow().isShowing()) {
                bDismiss = mPopupWindowHelper.dismiss();
                if (bDismiss) {
                    SLog.i(TAG, "dispatchTouchEvent , super dispatchTouchEvent:" + bSuperDispatchTouchEvent + "  isDismiss:" + bDismiss);
                    return false;
                }
            }

            bSuperDispatchTouchEvent = super.dispatchTouchEvent(ev);
            SLog.i(TAG, "dispatchTouchEvent , super dispatchTouchEvent:" + bSuperDispatchTouchEvent + "  isDismiss:" + bDismiss);
            ret = bSuperDispatchTouchEvent;
        }

        return ret;
    }

    @Override
    public void toFullscreen(boolean bToFullscreen) {
        // Hides or shows the action bar, tabs and separator together, and sets the flag that
        // dispatchTouchEvent reads to reroute touches.
        mIsVideoFullscreen = bToFullscreen;
        if (mIsVideoFullscreen) {
            mActionBar.setVisibility(View.GONE);
            mTabs.setVisibility(View.GONE);
            mSepratorLine.setVisibility(View.GONE);
        } else {
            mActionBar.setVisibility(View.VISIBLE);
            mTabs.setVisibility(View.VISIBLE);
            mSepratorLine.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Compares the page index tracked by the pager and tab callbacks with the monitor page
     * constant.
     */
    @Override
    public boolean isMonitorPage() {
        return mSelectedPage == Const.PAGE_MONITOR;
    }

    /**
     * A temperature unit change only re-renders the monitor page, and only while it is attached.
     */
    private final QuasavoController.TempUnitUpdateListener mTempUnitUpdateListener = new QuasavoController.TempUnitUpdateListener() {
        @Override
        public void onTempUnitUpdate() {
            MonitorFragment monitorFragment = (MonitorFragment) mPageAdapter.getFragment(Const.PAGE_MONITOR);
            if (monitorFragment != null && monitorFragment.isAdded())
                monitorFragment.updateTempUI();
        }
    };
}
