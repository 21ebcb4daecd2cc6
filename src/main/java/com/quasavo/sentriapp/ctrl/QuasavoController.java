/*
 * One controller per process links the app's screens to their paired Quasavos. getConnectInfo
 * fills QuasavoManager from the server, and startChannelService opens the signaling channel;
 * replies arriving there are matched to a Quasavo by its DID, parsed, and applied on the main
 * thread by handleCommand before the matching listener lists are told. Outgoing commands mostly
 * pass through execute, which drops them while no channel service is held, while requestWith and
 * requestAuthenticate publish on the Quasavo's connect info directly. Event and trend lookups go
 * to the data server through Retrofit callbacks, and Nest sign-in is delegated to NestController.
 */
package com.quasavo.sentriapp.ctrl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.nestapi.lib.API.AccessToken;
import com.quasavo.lib.Keys;
import com.quasavo.lib.content.EventDataItem;
import com.quasavo.lib.content.EventInfo;
import com.quasavo.lib.content.MediaValues;
import com.quasavo.lib.content.MessageEnum;
import com.quasavo.lib.content.MessageValues;
import com.quasavo.lib.content.TrendingDataItem;
import com.quasavo.lib.remoteCmds.CmdCreator;
import com.quasavo.lib.remoteCmds.IRemoteCmd;
import com.quasavo.lib.remoteCmds.MobileUpdateNestTokenCmd;
import com.quasavo.lib.remoteCmds.MobileUpdateSettingCmd;
import com.quasavo.lib.remoteCmds.MobileUpdateSmartDeviceCmd;
import com.quasavo.lib.remoteCmds.QuasavoResponseArmModeCmd;
import com.quasavo.lib.remoteCmds.QuasavoResponseAuthSmartDeviceCmd;
import com.quasavo.lib.remoteCmds.QuasavoResponseNestTokenCmd;
import com.quasavo.lib.remoteCmds.QuasavoResponseNightVisionCmd;
import com.quasavo.lib.remoteCmds.QuasavoResponseQuasavoNameCmd;
import com.quasavo.lib.remoteCmds.QuasavoResponseSensorStatusCmd;
import com.quasavo.lib.remoteCmds.QuasavoResponseSmartDeviceConserveCmd;
import com.quasavo.lib.remoteCmds.QuasavoResponseSmartDeviceNewCmd;
import com.quasavo.lib.remoteCmds.QuasavoResponseStartLiveRecordingCmd;
import com.quasavo.lib.remoteCmds.QuasavoResponseStopLiveRecordingCmd;
import com.quasavo.lib.remoteCmds.QuasavoResponseTempUnitCmd;
import com.quasavo.lib.remoteCmds.QuasavoStartLiveStreamingCmd;
import com.quasavo.lib.remoteCmds.QuasavoUpdateSmartDeviceCmd;
import com.quasavo.lib.restapi.EventRequestKeyMap;
import com.quasavo.lib.restapi.ResponseObject;
import com.quasavo.lib.restapi.RestApi;
import com.quasavo.lib.restapi.TrendRequestKeyMap;
import com.quasavo.lib.restapi.result.data.EventDataResult;
import com.quasavo.lib.restapi.result.data.TrendingDataResult;
import com.quasavo.lib.restapi.result.oobe.MobilePairedQuasavoResult;
import com.quasavo.lib.restapi.result.oobe.QuasavoInfoResult;
import com.quasavo.lib.smartdevices.content.AuthState;
import com.quasavo.lib.smartdevices.content.DeviceProfile;
import com.quasavo.lib.smartdevices.models.BaseSmartDevice;
import com.quasavo.lib.util.SLog;
import com.quasavo.lib.util.TemperatureUtil;
import com.quasavo.sentriapp.data.QuasavoConnectInfo;
import com.quasavo.sentriapp.data.QuasavoData;
import com.quasavo.sentriapp.data.QuasavoUser;
import com.quasavo.sentriapp.data.SensorData;
import com.quasavo.sentriapp.util.QuasavoAppSharedPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The app's single entry to its Quasavos: loads the paired list from the server, runs the
 * signaling channel through ChannelService, sends the requests and settings to the Quasavo, turns
 * each reply into the data it changes (QuasavoManager, SmartDeviceManager) and tells the
 * registered listeners. Events and trend points come from the data server, Nest from
 * NestController. Every listener is called on the main thread; several screens may listen at once.
 */
public class QuasavoController implements ChannelService.StatusListener,
        NestController.NestControllerListener {

    private static final String TAG = QuasavoController.class.getSimpleName();

    /**
     * Created by the first getInstance call and never cleared, so it lives as long as the process.
     */
    private static QuasavoController sQuasavoController = null;

    /**
     * When a listener is given, exactly one of these is called per getConnectInfo; done comes only
     * after the manager has been filled.
     */
    public interface OnGetConnectInfoListener {
        void onGetConnectInfoDone();

        void onGetConnectInfoFail();
    }

    /**
     * Receives the channel's raw binary payloads; this class hands the listener straight to
     * ChannelService and does not post its calls to the main thread.
     */
    public interface QuasavoDataListener {
        void onReceiveData(byte[] data);
    }

    public interface QuasavoStatusListener {
        /**
         * type is the channel type as ChannelService reports it in onConnected.
         */
        void onChannelConnected(String cs2Did, int type);

        void onChannelDisconnected(String cs2Did);

        void onChannelConnectedError(String cs2Did);
    }

    /**
     * Called after the readings of any Quasavo change, without saying which one.
     */
    public interface SensorUpdateListener {
        void onSensorUpdate();
    }

    public interface DeviceUpdateListener {
        void onSmartDeviceConserveListChanged();

        void onSmartDeviceNewListChanged();

        void onSmartDeviceAuthStateChanged(String providerName, AuthState authState);

        /**
         * Called with the token and expiry a Quasavo sent, even when that token is empty or
         * already in use.
         */
        void onNestAuthTokenChanged(String token, long expiresInMilliseconds);
    }

    public interface VideoUpdateListener {
        void onRemoteVideoReady(String quasavoId);

        void onRemoteVideoStopped(String quasavoId);

        void onRemoteVideoCreateFailed(String quasavoId);

        void onRemoteStartLiveRecord(String quasavoId, boolean isResultSuccess);

        void onRemoteStopLiveRecord(String quasavoId, boolean isResultSuccess);
    }

    /**
     * Either method receives null when the request failed or the server returned a non-zero code,
     * and a possibly empty list otherwise.
     */
    public interface EventUpdateListener {
        void onEventGetLatest(List<EventInfo> events);

        void onEventGetPrev(List<EventInfo> events);
    }

    /**
     * Like the other no-argument update listeners, it is not told which Quasavo changed; readers
     * look it up.
     */
    public interface ArmModeUpdateListener {
        void onArmModeUpdate();
    }

    public interface QuasavoNameUpdateListener {
        void onQuasavoNameUpdate();
    }

    public interface TempUnitUpdateListener {
        void onTempUnitUpdate();
    }

    public interface NightVisionUpdateListener {
        void onNightVisionUpdate();
    }

    /**
     * Fires only after a successful trend fetch has refilled and sorted the list.
     */
    public interface TrendUpdateListener {
        void onTrendUpdate();
    }

    /**
     * onAuthenticationFailure passes NestController's error code unchanged.
     */
    public interface NestUpdateListener {
        void onAuthTokenGot();

        void onAuthenticationFailure(int errorCode);
    }

    private final Context mContext;
    /**
     * Runnables posted here run on the UI thread whichever thread posts them, which is how channel
     * and Nest callbacks reach listeners.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private final NestController mNestController;
    /**
     * Null until startChannelService and again after stopChannelService; while null, execute drops
     * each command.
     */
    private ChannelService mChannelService = null;
    /** The token of the last Nest sign-in, so a Quasavo's copy of it does not sign in again. */
    private String mNestLoginToken = null;
    /** True while a Quasavo's temperature unit is adopted: the phone sends no unit back then. */
    private boolean mAdoptingTempUnit = false;

    /**
     * Copy-on-write lists iterate over a snapshot, so a listener may register or unregister inside
     * a callback without breaking the loop, and a background thread may register while the main
     * thread notifies.
     */
    private final List<QuasavoStatusListener> mStatusListeners = new CopyOnWriteArrayList<>();
    private final List<SensorUpdateListener> mSensorUpdateListeners = new CopyOnWriteArrayList<>();
    private final List<DeviceUpdateListener> mDeviceUpdateListeners = new CopyOnWriteArrayList<>();
    private final List<VideoUpdateListener> mVideoUpdateListeners = new CopyOnWriteArrayList<>();
    private final List<EventUpdateListener> mEventUpdateListeners = new CopyOnWriteArrayList<>();
    private final List<ArmModeUpdateListener> mArmModeUpdateListeners = new CopyOnWriteArrayList<>();
    private final List<QuasavoNameUpdateListener> mNameUpdateListeners = new CopyOnWriteArrayList<>();
    private final List<TempUnitUpdateListener> mTempUnitUpdateListeners = new CopyOnWriteArrayList<>();
    private final List<NightVisionUpdateListener> mNightVisionUpdateListeners = new CopyOnWriteArrayList<>();
    private final List<TrendUpdateListener> mTrendUpdateListeners = new CopyOnWriteArrayList<>();
    private final List<NestUpdateListener> mNestUpdateListeners = new CopyOnWriteArrayList<>();

    private QuasavoController(Context context) {
        // The application context is kept so the singleton does not hold an Activity; the context
        // of later getInstance calls is ignored.
        mContext = context.getApplicationContext();
        mNestController = new NestController(mContext);
        mNestController.registerNestUpdateListener(this);
    }

    public static synchronized QuasavoController getInstance(Context context) {
        if (sQuasavoController == null) {
            sQuasavoController = new QuasavoController(context);
        }
        return sQuasavoController;
    }

    /**
     * Null and already-present listeners are ignored, so registering twice still yields one
     * callback per event; unregistering an absent listener does nothing.
     */
    private static <T> void add(List<T> list, T listener) {
        if (listener != null && !list.contains(listener)) list.add(listener);
    }

    public void registerStatusListener(QuasavoStatusListener l) { add(mStatusListeners, l); }
    public void unregisterStatusListener(QuasavoStatusListener l) { mStatusListeners.remove(l); }
    public void registerSensorUpdateListener(SensorUpdateListener l) { add(mSensorUpdateListeners, l); }
    public void unregisterSensorUpdateListener(SensorUpdateListener l) { mSensorUpdateListeners.remove(l); }
    public void registerDeviceUpdateListener(DeviceUpdateListener l) { add(mDeviceUpdateListeners, l); }
    public void unregisterDeviceUpdateListener(DeviceUpdateListener l) { mDeviceUpdateListeners.remove(l); }
    public void registerVideoUpdateListener(VideoUpdateListener l) { add(mVideoUpdateListeners, l); }
    public void unregisterVideoUpdateListener(VideoUpdateListener l) { mVideoUpdateListeners.remove(l); }
    public void registerEventUpdateListener(EventUpdateListener l) { add(mEventUpdateListeners, l); }
    public void unregisterEventUpdateListener(EventUpdateListener l) { mEventUpdateListeners.remove(l); }
    public void registerArmModeUpdateListener(ArmModeUpdateListener l) { add(mArmModeUpdateListeners, l); }
    public void unregisterArmModeUpdateListener(ArmModeUpdateListener l) { mArmModeUpdateListeners.remove(l); }
    public void registerQuasavoNameUpdateListener(QuasavoNameUpdateListener l) { add(mNameUpdateListeners, l); }
    public void unregisterQuasavoNameUpdateListener(QuasavoNameUpdateListener l) { mNameUpdateListeners.remove(l); }
    public void registerTempUnitUpdateListener(TempUnitUpdateListener l) { add(mTempUnitUpdateListeners, l); }
    public void unregisterTempUnitUpdateListener(TempUnitUpdateListener l) { mTempUnitUpdateListeners.remove(l); }
    public void registerNightVisionUpdateListener(NightVisionUpdateListener l) { add(mNightVisionUpdateListeners, l); }
    public void unregisterNightVisionUpdateListener(NightVisionUpdateListener l) { mNightVisionUpdateListeners.remove(l); }
    public void registerTrendUpdateListener(TrendUpdateListener l) { add(mTrendUpdateListeners, l); }
    public void unregisterTrendUpdateListener(TrendUpdateListener l) { mTrendUpdateListeners.remove(l); }
    public void registerNestUpdateListener(NestUpdateListener l) { add(mNestUpdateListeners, l); }
    public void unregisterNestUpdateListener(NestUpdateListener l) { mNestUpdateListeners.remove(l); }

    /*************************** Paired Quasavos and the channel ***************************/

    /**
     * GET /api/v1/paired/quasavo with the stored user's token. Each pair fills (or refreshes) its
     * QuasavoData, the AWS keys are kept, unpaired Quasavos are dropped, and the current id in the
     * prefs falls back to the first pair when it is not paired any more.
     */
    public void getConnectInfo(Context context, final OnGetConnectInfoListener listener) {
        QuasavoUser user = QuasavoUser.getCurrentUser(mContext);
        // Without a stored user no request is made and the listener hears failure at once.
        if (user == null) {
            SLog.w(TAG, "getConnectInfo no user");
            if (listener != null) listener.onGetConnectInfoFail();
            return;
        }
        RestApi.oobe().paired_quasavo(user.getUserToken(),
                new Callback<ResponseObject<MobilePairedQuasavoResult>>() {
                    @Override
                    public void success(ResponseObject<MobilePairedQuasavoResult> ro, Response response) {
                        MobilePairedQuasavoResult result = ro != null ? ro.getResult_data() : null;
                        // A non-zero result code counts as failure even if data came back; ro is
                        // dereferenced only when result is non-null, which implies ro is non-null.
                        if (result == null || ro.getResult_code() != 0) {
                            SLog.w(TAG, "paired_quasavo no data " + ro);
                            if (listener != null) listener.onGetConnectInfoFail();
                            return;
                        }
                        // The manager is filled before the listener hears success, so the listener
                        // can read the new pairs at once.
                        fillQuasavoManager(result);
                        if (listener != null) listener.onGetConnectInfoDone();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        SLog.w(TAG, "paired_quasavo failure " + error.getMessage());
                        if (listener != null) listener.onGetConnectInfoFail();
                    }
                });
    }

    private void fillQuasavoManager(MobilePairedQuasavoResult result) {
        QuasavoManager manager = QuasavoManager.getInstance(mContext);
        // The AWS keys from the answer replace the stored ones on each successful fill.
        manager.setAwsAccessKey(result.getAWS_ACCESS_KEY());
        manager.setAwsSecretKey(result.getAWS_SECRET_KEY());

        Set<String> paired = new HashSet<>();
        if (result.getPairs() != null) {
            for (QuasavoInfoResult info : result.getPairs()) {
                String id = info.getQuasavo_id();
                // An entry without an id creates no data and does not count as paired.
                if (TextUtils.isEmpty(id)) continue;
                paired.add(id);
                QuasavoData data = manager.getQuasavoData(id);
                // Existing data is reused, so state already held in it survives a refresh; only
                // the connection fields and name are rewritten.
                if (data == null) {
                    data = new QuasavoData(mContext, id);
                    manager.putQuasavoData(id, data);
                }
                QuasavoConnectInfo connectInfo = data.getConnectInfo();
                connectInfo.setCs2Did(info.getCs2_did());
                connectInfo.setCs2InitString(info.getCs2_init_string());
                connectInfo.setCs2ApiLicense(info.getCs2_api_license());
                // Version and the CS2 strings are rewritten on every refresh, even for a Quasavo
                // already known.
                connectInfo.setVersion(info.getVersion());
                data.setQuasavoName(info.getQuasavo_name());
            }
        }
        // The id set is copied before looping because ids are removed from it inside the loop.
        // With stored ids A and B and server pairs B and C, A's channel is stopped and A is
        // removed; only the id leaves the set here.
        for (String id : new ArrayList<>(manager.getQuasavoIdSet())) {
            if (!paired.contains(id)) {
                manager.stopChannel(id);
                manager.getQuasavoIdSet().remove(id);
            }
        }

        QuasavoAppSharedPrefs prefs = QuasavoAppSharedPrefs.getInstance(mContext);
        String currentId = prefs.getQuasavoId();
        // Falls back to whatever id the manager's set yields first; when nothing stays paired the
        // stored id is left unchanged.
        if ((TextUtils.isEmpty(currentId) || !paired.contains(currentId))
                && !manager.getQuasavoIdSet().isEmpty()) {
            prefs.setQuasavoId(manager.getQuasavoIdSet().iterator().next());
        }
    }

    /**
     * Builds the channel of that Quasavo and starts it; its status comes back to the status
     * listeners, its binary data to dataListener.
     */
    public void startChannelService(String quasavoId, QuasavoDataListener dataListener) {
        SLog.d(TAG, "startChannelService " + quasavoId);
        // The first call builds the service for this Quasavo; later calls reuse it and only point
        // it at the given id.
        if (mChannelService == null) {
            mChannelService = new ChannelService(mContext, quasavoId);
        } else {
            // A Quasavo paired since the service started has no channel yet.
            QuasavoData data = QuasavoManager.getInstance(mContext).getQuasavoData(quasavoId);
            // The channel is rebuilt only when the Quasavo is known and has none yet; an unknown
            // id skips the rebuild but is still set as the signal channel.
            if (data != null && data.getConnectInfo().getSignalChannel() == null) {
                mChannelService.reCreateChannelByQuasavoId(quasavoId);
            }
            mChannelService.setSignalChannel(quasavoId);
        }
        // Both listeners are handed over again on every call, including the reuse path.
        mChannelService.registerListener(this);
        mChannelService.registerQuasavoDataListener(dataListener);
    }

    public void stopChannelService(String quasavoId) {
        SLog.d(TAG, "stopChannelService " + quasavoId);
        // An empty id skips the channel stop, but the service is still detached and dropped.
        if (!TextUtils.isEmpty(quasavoId)) {
            QuasavoManager.getInstance(mContext).stopChannel(quasavoId);
        }
        if (mChannelService != null) {
            mChannelService.registerListener(null);
            mChannelService.registerQuasavoDataListener(null);
            // After this, commands sent through execute are dropped until startChannelService runs
            // again.
            mChannelService = null;
        }
    }

    /**
     * Stops the old Quasavo's channel, builds a fresh one for the new Quasavo and starts it. The
     * new id becomes the current one in the prefs.
     */
    public void switchQuasavo(String oldQuasavoId, String newQuasavoId) {
        SLog.d(TAG, "switchQuasavo " + oldQuasavoId + " -> " + newQuasavoId);
        // Switching to the same id does nothing, not even a prefs write.
        if (TextUtils.equals(oldQuasavoId, newQuasavoId)) return;
        if (!TextUtils.isEmpty(oldQuasavoId)) {
            QuasavoManager.getInstance(mContext).stopChannel(oldQuasavoId);
        }
        // The prefs change even when no service is running; then no channel is built until
        // startChannelService.
        QuasavoAppSharedPrefs.getInstance(mContext).setQuasavoId(newQuasavoId);
        if (mChannelService != null) {
            // The new Quasavo's channel is always rebuilt here, unlike startChannelService, which
            // rebuilds only a missing one.
            mChannelService.reCreateChannelByQuasavoId(newQuasavoId);
            mChannelService.setSignalChannel(newQuasavoId);
        }
    }

    @Override
    public void onConnected(final String cs2Did, final int channelType) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // The list is read when the Runnable runs, so a listener registered between the
                // post and the run is told too.
                for (QuasavoStatusListener l : mStatusListeners) l.onChannelConnected(cs2Did, channelType);
            }
        });
    }

    @Override
    public void onConnectError(final String cs2Did, int code, String desc) {
        // code and desc only reach the log; listeners get the DID alone.
        SLog.w(TAG, "onConnectError " + cs2Did + " " + code + " " + desc);
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (QuasavoStatusListener l : mStatusListeners) l.onChannelConnectedError(cs2Did);
            }
        });
    }

    @Override
    public void onDisconnected(final String cs2Did) {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (QuasavoStatusListener l : mStatusListeners) l.onChannelDisconnected(cs2Did);
            }
        });
    }

    /**
     * A command from a Quasavo: parsed on the channel's thread, applied on the main thread.
     */
    @Override
    public void onUpdate(final String cs2Did, String message) {
        // Parsing runs on the caller's thread; only a parsed command is posted.
        final IRemoteCmd cmd = CmdCreator.parseCmd(message);
        final String quasavoId = findQuasavoIdByDid(cs2Did);
        // A message that fails to parse or whose DID matches no stored Quasavo is logged and
        // dropped.
        if (cmd == null || quasavoId == null) {
            SLog.w(TAG, "onUpdate dropped, did=" + cs2Did);
            return;
        }
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                handleCommand(quasavoId, cmd);
            }
        });
    }

    private String findQuasavoIdByDid(String cs2Did) {
        QuasavoManager manager = QuasavoManager.getInstance(mContext);
        // Linear scan over a copy of the ids; the first id whose DID matches wins, and because
        // TextUtils.equals treats two nulls as equal, a null DID matches a Quasavo with no DID.
        for (String id : new ArrayList<>(manager.getQuasavoIdSet())) {
            QuasavoData data = manager.getQuasavoData(id);
            if (data != null && TextUtils.equals(data.getConnectInfo().getCs2Did(), cs2Did)) {
                return id;
            }
        }
        return null;
    }

    private void handleCommand(String quasavoId, IRemoteCmd cmd) {
        // The data is looked up again when the post runs, and a Quasavo without data at that point
        // is skipped.
        QuasavoData data = QuasavoManager.getInstance(mContext).getQuasavoData(quasavoId);
        if (data == null) return;
        MessageEnum type = MessageEnum.getByType(cmd.getType());
        SLog.d(TAG, "handleCommand " + type + " from " + quasavoId);
        switch (type) {
            case QUASAVO_RESPONSE_SENSOR_STATUS: {
                QuasavoResponseSensorStatusCmd c = (QuasavoResponseSensorStatusCmd) cmd;
                SensorData sensorData = data.getSensorData();
                // Integer.MIN_VALUE marks a reading the command did not carry, and such a reading
                // keeps its previous value. Readings are stored as text, so a tempF of 72 becomes
                // "72".
                if (c.getTempF() != Integer.MIN_VALUE) sensorData.setTempF(String.valueOf(c.getTempF()));
                if (c.getHumidity() != Integer.MIN_VALUE) sensorData.setHumidity(String.valueOf(c.getHumidity()));
                if (c.getCo2() != Integer.MIN_VALUE) sensorData.setCo2(String.valueOf(c.getCo2()));
                // Sensor listeners are told even when the command carried no reading.
                for (SensorUpdateListener l : mSensorUpdateListeners) l.onSensorUpdate();
                break;
            }
            case QUASAVO_RESPONSE_SMART_DEVICE_CONSERVE:
                // The whole conserve list is replaced for this Quasavo; the new-device case below
                // is the same with the New identity.
                SmartDeviceManager.getInstance(mContext).updateSmartDeviceList(mContext, quasavoId,
                        ((QuasavoResponseSmartDeviceConserveCmd) cmd).getSmartDeviceList(),
                        DeviceProfile.Identity.Conserve);
                for (DeviceUpdateListener l : mDeviceUpdateListeners) l.onSmartDeviceConserveListChanged();
                break;
            case QUASAVO_RESPONSE_SMART_DEVICE_NEW:
                SmartDeviceManager.getInstance(mContext).updateSmartDeviceList(mContext, quasavoId,
                        ((QuasavoResponseSmartDeviceNewCmd) cmd).getSmartDeviceList(),
                        DeviceProfile.Identity.New);
                for (DeviceUpdateListener l : mDeviceUpdateListeners) l.onSmartDeviceNewListChanged();
                break;
            case QUASAVO_UPDATE_SMART_DEVICE:
                SmartDeviceManager.getInstance(mContext).updateSingleSmartDevice(mContext, quasavoId,
                        ((QuasavoUpdateSmartDeviceCmd) cmd).getSmartDevice());
                // A change to one device is reported to the conserve-list listeners, as Nest
                // device updates are.
                for (DeviceUpdateListener l : mDeviceUpdateListeners) l.onSmartDeviceConserveListChanged();
                break;
            case QUASAVO_RESPONSE_AUTH_SMART_DEVICE: {
                QuasavoResponseAuthSmartDeviceCmd c = (QuasavoResponseAuthSmartDeviceCmd) cmd;
                for (DeviceUpdateListener l : mDeviceUpdateListeners) {
                    // The provider and auth state are only passed on; nothing is stored here.
                    l.onSmartDeviceAuthStateChanged(c.getProviderName(), c.getAuthState());
                }
                break;
            }
            case QUASAVO_RESPONSE_NEST_TOKEN: {
                QuasavoResponseNestTokenCmd c = (QuasavoResponseNestTokenCmd) cmd;
                // A Quasavo that holds a Nest token signs this phone in to Nest with it, once.
                if (!TextUtils.isEmpty(c.getToken()) && !TextUtils.equals(c.getToken(), mNestLoginToken)) {
                    handleLoginNestService(new AccessToken.Builder().setToken(c.getToken())
                            .setExpiresIn(c.getExpiresIn()).build());
                }
                // Listeners hear the token whether or not it caused a sign-in.
                for (DeviceUpdateListener l : mDeviceUpdateListeners) {
                    l.onNestAuthTokenChanged(c.getToken(), c.getExpiresIn());
                }
                break;
            }
            case QUASAVO_RESPONSE_ARM_MODE:
                // The arm mode is kept only in the Quasavo's setting data.
                data.getSettingData().setArmMode(((QuasavoResponseArmModeCmd) cmd).getArmMode());
                for (ArmModeUpdateListener l : mArmModeUpdateListeners) l.onArmModeUpdate();
                break;
            case QUASAVO_RESPONSE_NIGHT_VISION: {
                int mode = ((QuasavoResponseNightVisionCmd) cmd).getNightVision();
                data.getSettingData().setNightVisionMode(mode);
                // Unlike the arm mode, night vision is also written to the prefs.
                QuasavoAppSharedPrefs.getInstance(mContext).setNightVisionMode(mode);
                for (NightVisionUpdateListener l : mNightVisionUpdateListeners) l.onNightVisionUpdate();
                break;
            }
            case QUASAVO_RESPONSE_QUASAVO_NAME:
                // The stored name is the one toEventInfos later puts on events.
                data.setQuasavoName(((QuasavoResponseQuasavoNameCmd) cmd).getQuasavoName());
                for (QuasavoNameUpdateListener l : mNameUpdateListeners) l.onQuasavoNameUpdate();
                break;
            case QUASAVO_RESPONSE_TEMP_UNIT: {
                int unit = ((QuasavoResponseTempUnitCmd) cmd).getTempUnit();
                // The Quasavo's unit is adopted but not sent back, so quick taps settle on the last.
                if (unit != TemperatureUtil.TemperatureUnit.UNINTIALIZED) {
                    // Raised only for this one call: broadcastTemperatureUnit, if reached from
                    // inside it, returns without sending.
                    mAdoptingTempUnit = true;
                    QuasavoManager.getInstance(mContext).setTemperatureUnitAndBroadcast(unit);
                    mAdoptingTempUnit = false;
                }
                // Listeners are told even when the unit is UNINTIALIZED and nothing was adopted.
                for (TempUnitUpdateListener l : mTempUnitUpdateListeners) l.onTempUnitUpdate();
                break;
            }
            case QUASAVO_START_LIVE_STREAMING:
                for (VideoUpdateListener l : mVideoUpdateListeners) {
                    // The command's success flag picks, for each listener, between the ready and
                    // the failed callback.
                    if (((QuasavoStartLiveStreamingCmd) cmd).isCreateStreamSuccess()) {
                        l.onRemoteVideoReady(quasavoId);
                    } else {
                        l.onRemoteVideoCreateFailed(quasavoId);
                    }
                }
                break;
            case QUASAVO_STOP_LIVE_STREAMING:
                // Stopping carries no result; every video listener hears it.
                for (VideoUpdateListener l : mVideoUpdateListeners) l.onRemoteVideoStopped(quasavoId);
                break;
            case QUASAVO_RESPONSE_START_LIVE_RECORDING:
                for (VideoUpdateListener l : mVideoUpdateListeners) {
                    // Recording results pass the command's success flag straight to each listener.
                    l.onRemoteStartLiveRecord(quasavoId, ((QuasavoResponseStartLiveRecordingCmd) cmd).isSuccess());
                }
                break;
            case QUASAVO_RESPONSE_STOP_LIVE_RECORDING:
                for (VideoUpdateListener l : mVideoUpdateListeners) {
                    l.onRemoteStopLiveRecord(quasavoId, ((QuasavoResponseStopLiveRecordingCmd) cmd).isSuccess());
                }
                break;
            default:
                // Every other type is only logged.
                SLog.d(TAG, "no handling for " + type);
                break;
        }
    }

    /*************************** Requests to the Quasavo ***************************/

    private void execute(IRemoteCmd cmd, String quasavoId) {
        // With no channel service the command is logged by its type and lost; nothing is queued.
        if (mChannelService == null) {
            SLog.w(TAG, "channel service not started, drop " + cmd.getType());
            return;
        }
        mChannelService.executeCommand(cmd, quasavoId);
    }

    private void request(MessageEnum type, String quasavoId) {
        // Plain requests carry only what CmdCreator builds from the type and the Quasavo id.
        execute(CmdCreator.generateCmd(type, quasavoId), quasavoId);
    }

    /**
     * A request whose type has no command class of its own: the base command plus one field.
     */
    private void requestWith(MessageEnum type, String quasavoId, String key, Object value) {
        // Unlike execute, this publishes on the Quasavo's connect info directly, so it does not
        // depend on mChannelService; an unknown id drops the request with a log.
        QuasavoData data = QuasavoManager.getInstance(mContext).getQuasavoData(quasavoId);
        if (data == null) {
            SLog.w(TAG, "requestWith unknown quasavo " + quasavoId);
            return;
        }
        JSONObject json = CmdCreator.generateCmd(type, quasavoId).toJSON();
        try {
            // JSONObject.put throws for a null key or a non-finite number; the request is then
            // dropped.
            json.put(key, value);
        } catch (JSONException e) {
            SLog.w(TAG, "requestWith " + e.getMessage());
            return;
        }
        // Publishing skips the command object: the extra field exists only in the JSON.
        data.getConnectInfo().publishToChannel(json);
    }

    public void getSensorStatus(String quasavoId) { request(MessageEnum.MOBILE_REQUEST_SENSOR_STATUS, quasavoId); }
    public void getArmModeStatus(String quasavoId) { request(MessageEnum.MOBILE_REQUEST_ARM_MODE, quasavoId); }
    public void getQuasavoName(String quasavoId) { request(MessageEnum.MOBILE_REQUEST_QUASAVO_NAME, quasavoId); }
    public void getNightVisionStatus(String quasavoId) { request(MessageEnum.MOBILE_REQUEST_NIGHT_VISION, quasavoId); }
    public void getSmartDeviceConserveData(String quasavoId) { request(MessageEnum.MOBILE_REQUEST_SMART_DEVICE_CONSERVE, quasavoId); }
    public void getSmartDeviceNewData(String quasavoId) { request(MessageEnum.MOBILE_REQUEST_SMART_DEVICE_NEW, quasavoId); }
    public void getNestAuthToken(String quasavoId) { request(MessageEnum.MOBILE_REQUEST_NEST_TOKEN, quasavoId); }
    public void refreshSmartDevice(String quasavoId) { request(MessageEnum.MOBILE_REFRESH_SMART_DEVICE, quasavoId); }
    public void notifyCleanSmartDevices(String quasavoId) { request(MessageEnum.MOBILE_CLEAN_SMART_DEVICE, quasavoId); }
    public void notifyRebootQuasavo(String quasavoId) { request(MessageEnum.MOBILE_REQUEST_QUASAVO_REBOOT, quasavoId); }
    public void setArrivedHome(String quasavoId) { request(MessageEnum.MOBILE_USER_ARRIVAL, quasavoId); }
    public void setLeaveHome(String quasavoId) { request(MessageEnum.MOBILE_USER_LEAVE, quasavoId); }

    /**
     * The voice file is in S3 under its name; the Quasavo plays it and reports the user event.
     */
    public void notifyQuasavoVoiceRecordDone(String quasavoId, String fileName) {
        // The file name travels under the bucket-path key of the user-event request.
        requestWith(MessageEnum.MOBILE_REQUEST_USER_EVENT, quasavoId, Keys.EventKey.KEY_BUCKET_PATH, fileName);
    }

    public void requestStartAuthenticateSmartDevice(String quasavoId, String providerName) {
        requestAuthenticate(quasavoId, providerName, AuthState.START);
    }

    public void requestStopAuthenticateSmartDevice(String quasavoId, String providerName) {
        requestAuthenticate(quasavoId, providerName, AuthState.STOP);
    }

    private void requestAuthenticate(String quasavoId, String providerName, AuthState state) {
        // An unknown id or a JSON failure drops the request without a log, unlike requestWith.
        QuasavoData data = QuasavoManager.getInstance(mContext).getQuasavoData(quasavoId);
        if (data == null) return;
        JSONObject json = CmdCreator.generateCmd(MessageEnum.MOBILE_REQUEST_AUTH_SMART_DEVICE, quasavoId).toJSON();
        try {
            json.put(Keys.EventKey.KEY_SD_PROVIDER_NAME, providerName);
            // The state goes out as its key, not as the enum itself.
            json.put(Keys.EventKey.KEY_SD_AUTH_STATE, state.getKey());
        } catch (JSONException e) {
            return;
        }
        data.getConnectInfo().publishToChannel(json);
    }

    public void setSmartDevice(String quasavoId, JSONObject smartDeviceJson) {
        MobileUpdateSmartDeviceCmd.Builder builder = new MobileUpdateSmartDeviceCmd.Builder();
        builder.setSmartDevice(smartDeviceJson);
        builder.setQuasavoId(quasavoId);
        // The id is set on the command and also passed to execute.
        execute(builder.build(), quasavoId);
    }

    /**
     * Keeps the lists the add-device screen has sorted, and tells the device screens.
     */
    public void updateSmartDeviceList(String quasavoId, List<BaseSmartDevice> list,
            DeviceProfile.Identity identity) {
        // The list is applied locally at once, with no round trip to the Quasavo; any identity
        // other than Conserve reports a change of the new-device list.
        SmartDeviceManager.getInstance(mContext).updateSmartDeviceList(mContext, quasavoId, list, identity);
        for (DeviceUpdateListener l : mDeviceUpdateListeners) {
            if (identity == DeviceProfile.Identity.Conserve) {
                l.onSmartDeviceConserveListChanged();
            } else {
                l.onSmartDeviceNewListChanged();
            }
        }
    }

    public void setNestAuthToken(String quasavoId, String token, long expiresInMilliseconds) {
        // The expiry is passed on in milliseconds, as received.
        MobileUpdateNestTokenCmd.Builder builder = new MobileUpdateNestTokenCmd.Builder()
                .setAuthToken(token).setAuthExpiresIn(expiresInMilliseconds);
        builder.setQuasavoId(quasavoId);
        execute(builder.build(), quasavoId);
    }

    public void broadcastSetArmMode(String quasavoId, int armMode) {
        // Each setting goes out as its own command carrying one field, so arm mode, night vision
        // and name never share a message.
        MobileUpdateSettingCmd.Builder builder = new MobileUpdateSettingCmd.Builder();
        builder.setArmMode(armMode);
        builder.setQuasavoId(quasavoId);
        execute(builder.build(), quasavoId);
    }

    public void broadcastNightVisionMode(String quasavoId, int nightVisionMode) {
        MobileUpdateSettingCmd.Builder builder = new MobileUpdateSettingCmd.Builder();
        builder.setNightVisionMode(nightVisionMode);
        builder.setQuasavoId(quasavoId);
        execute(builder.build(), quasavoId);
    }

    public void broadcastSetQuasavoName(String quasavoId, String name) {
        MobileUpdateSettingCmd.Builder builder = new MobileUpdateSettingCmd.Builder();
        builder.setQuasavoName(name);
        builder.setQuasavoId(quasavoId);
        execute(builder.build(), quasavoId);
    }

    /**
     * The unit is the phone's, so every paired Quasavo is told.
     */
    public void broadcastTemperatureUnit() {
        // The unit sent is the one the manager holds when this runs, the same for every Quasavo.
        if (mAdoptingTempUnit) return;
        QuasavoManager manager = QuasavoManager.getInstance(mContext);
        int unit = manager.getTemperatureUnit();
        // Every paired id gets its own command over the one channel service; with the service
        // stopped each is dropped in execute.
        for (String quasavoId : new ArrayList<>(manager.getQuasavoIdSet())) {
            MobileUpdateSettingCmd.Builder builder = new MobileUpdateSettingCmd.Builder();
            builder.setTempUnit(unit);
            builder.setQuasavoId(quasavoId);
            execute(builder.build(), quasavoId);
        }
    }

    public void setNightVisionMode(String quasavoId, int mode) {
        QuasavoData data = QuasavoManager.getInstance(mContext).getQuasavoData(quasavoId);
        // An unknown id is ignored; otherwise the work is handed to the setting data.
        if (data != null) {
            data.getSettingData().setNightVisionModeAndBroadcast(mContext, mode);
        }
    }

    /*************************** Events and trends (data server) ***************************/

    public void getEventData(String quasavoId, String userToken) {
        // The latest page is the one ending at the current time.
        fetchEvents(quasavoId, userToken, System.currentTimeMillis(), true);
    }

    /**
     * Events reported at or before beforeTime.
     */
    public void getPrevEventData(String quasavoId, String userToken, long beforeTime) {
        // beforeTime goes into the same field that getEventData fills from
        // System.currentTimeMillis, so it is in milliseconds too.
        fetchEvents(quasavoId, userToken, beforeTime, false);
    }

    /**
     * Both event entry points end here; the latest flag chooses onEventGetLatest or onEventGetPrev
     * for the whole result.
     */
    private void fetchEvents(final String quasavoId, String userToken, long reportTime, final boolean latest) {
        EventRequestKeyMap map = new EventRequestKeyMap();
        map.setQuasavoId(quasavoId);
        // reportTime is the upper bound of the page; latest only picks which callback hears the
        // result.
        map.setReportTime(reportTime);
        RestApi.dataApi().getEventDataWithUserToken(userToken, map,
                new Callback<ResponseObject<EventDataResult>>() {
                    @Override
                    public void success(ResponseObject<EventDataResult> ro, Response response) {
                        EventDataResult result = ro != null ? ro.getResult_data() : null;
                        List<EventInfo> events = null;
                        // A non-zero code or missing data yields null, the same as a transport
                        // failure, while a successful empty answer yields an empty list.
                        if (result != null && ro.getResult_code() == 0) {
                            events = toEventInfos(quasavoId, result.getEvent_data_list());
                        }
                        notifyEvents(events, latest);
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        SLog.w(TAG, "getEventData failure " + error.getMessage());
                        // A failed call reaches listeners as null through the same callback the
                        // request asked for.
                        notifyEvents(null, latest);
                    }
                });
    }

    private void notifyEvents(List<EventInfo> events, boolean latest) {
        for (EventUpdateListener l : mEventUpdateListeners) {
            if (latest) {
                l.onEventGetLatest(events);
            } else {
                l.onEventGetPrev(events);
            }
        }
    }

    private List<EventInfo> toEventInfos(String quasavoId, List<EventDataItem> items) {
        List<EventInfo> events = new ArrayList<>();
        // Null items give an empty list, not null, so only failures reach listeners as null.
        if (items == null) return events;
        QuasavoData data = QuasavoManager.getInstance(mContext).getQuasavoData(quasavoId);
        // The name comes from the local data once for all events, while each event keeps the
        // Quasavo id the server sent; a Quasavo without local data gives a null name.
        String name = data != null ? data.getQuasavoName() : null;
        for (EventDataItem item : items) {
            // Missing message values or media are replaced by empty objects so readers need not
            // check for null.
            events.add(new EventInfo.EventInfoBuilder()
                    .setQuasavoName(name)
                    .setQuasavoId(item.getQuasavo_id())
                    .setRawDataId(item.getRaw_data_id())
                    .setDataType(item.getData_type())
                    .setMessageId(item.getMessage_id())
                    .setReportedTime(item.getReported_time())
                    .setFalseAlarm(item.isIs_false_alarm())
                    .setMessageValues(item.getMessage_values() != null ? item.getMessage_values() : new MessageValues())
                    .setMediaInfos(item.getMedia() != null ? item.getMedia() : new MediaValues())
                    .build());
        }
        return events;
    }

    /**
     * GET /data/v1/trending; the points replace that scale's list in the Quasavo's
     * TrendingDataWrapper, oldest first.
     */
    public void getSensorTrendData(String userToken, final String quasavoId, final int dataType,
            final String scale, long timePoint) {
        TrendRequestKeyMap map = new TrendRequestKeyMap();
        map.setQuasavoId(quasavoId);
        map.setDataType(dataType);
        map.setScale(scale);
        // dataType and scale also pick the local list that the answer replaces.
        map.setTimePoint(timePoint);
        RestApi.dataApi().getTrendingDataWithUserToken(userToken, map,
                new Callback<ResponseObject<TrendingDataResult>>() {
                    @Override
                    public void success(ResponseObject<TrendingDataResult> ro, Response response) {
                        TrendingDataResult result = ro != null ? ro.getResult_data() : null;
                        QuasavoData data = QuasavoManager.getInstance(mContext).getQuasavoData(quasavoId);
                        // No data, a non-zero code or no local data for the Quasavo all end with a
                        // log; trend listeners are not told of failures.
                        if (result == null || ro.getResult_code() != 0 || data == null) {
                            SLog.w(TAG, "getSensorTrendData no data");
                            return;
                        }
                        LinkedList<TrendingDataItem> list = data.getTrendingDataWrapper()
                                .getTrendingData(dataType, scale);
                        // The wrapper may have no list for this type and scale; then nothing
                        // changes.
                        if (list == null) return;
                        // The list is refilled in place, so whoever holds this LinkedList sees the
                        // new points without fetching it again.
                        list.clear();
                        if (result.getTrending_data() != null) list.addAll(result.getTrending_data());
                        // Ascending by timepoint: points at 300, 100 and 200 end as 100, 200, 300;
                        // Long.compare avoids the overflow a subtraction could hit.
                        Collections.sort(list, new Comparator<TrendingDataItem>() {
                            @Override
                            public int compare(TrendingDataItem a, TrendingDataItem b) {
                                return Long.compare(a.getTimepoint(), b.getTimepoint());
                            }
                        });
                        for (TrendUpdateListener l : mTrendUpdateListeners) l.onTrendUpdate();
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        SLog.w(TAG, "getSensorTrendData failure " + error.getMessage());
                    }
                });
    }

    /*************************** Nest ***************************/

    public void handleLoginNestService(AccessToken token) {
        // Both a manual sign-in and one started by a Quasavo token pass through here, and a null
        // token clears the remembered value.
        mNestLoginToken = token != null ? token.getToken() : null;
        mNestController.login(token);
    }

    public void handleLogoutNestService(boolean deAuth) {
        // Clearing it lets the next Quasavo token sign in again.
        mNestLoginToken = null;
        mNestController.logout(deAuth);
    }

    public boolean isNestDeviceValid(String structureId, String thermoId) {
        // Validity is decided entirely by NestController.
        return mNestController.isNestDeviceValid(structureId, thermoId);
    }

    /**
     * Nest answers may come on the SDK's thread; the listeners hear them on the main thread.
     */
    @Override
    public void onNestAuthenticationSuccess() {
        // Success carries no token; listeners only learn that sign-in worked.
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (NestUpdateListener l : mNestUpdateListeners) l.onAuthTokenGot();
            }
        });
    }

    @Override
    public void onNestDeviceUpdateListener() {
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                // Nest device changes reuse the conserve-list callback.
                for (DeviceUpdateListener l : mDeviceUpdateListeners) l.onSmartDeviceConserveListChanged();
            }
        });
    }

    @Override
    public void onNestAuthenticationFailure(final int error) {
        // The token is forgotten on the calling thread before the post, so the same token from a
        // Quasavo can try again.
        mNestLoginToken = null;
        mUiHandler.post(new Runnable() {
            @Override
            public void run() {
                for (NestUpdateListener l : mNestUpdateListeners) l.onAuthenticationFailure(error);
            }
        });
    }

    @Override
    public void onNestLogout() {
        // Logout is only logged; no listener is told.
        SLog.d(TAG, "onNestLogout");
    }
}
