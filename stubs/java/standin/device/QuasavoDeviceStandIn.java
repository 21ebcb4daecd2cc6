/*
 * Device stand-in: a plain stand-in for the Quasavo hub, the device end of the app's P2P link.
 * It runs on the PPCS_APIs stand-in: listens on its DID, accepts the sessions that the library's
 * phone side opens (a control session, then a data session; each message is a 4-byte big-endian
 * length then the bytes, on channel 1), turns each control message into its command with
 * CmdCreator, keeps its state, and answers with the project's Quasavo*Cmd replies built from that
 * state. Its first state comes from a plain data file (stubs/device/quasavo.json). Asked for its
 * live stream, it creates the stream with the cloud as the hub does (RestApi's /stream/create with
 * its access token) and answers with the result. Live-talk frames on a data session are counted
 * and, while live audio is on, sent back (the hub's side of the talk).
 * Start/stop: QuasavoDeviceStandIn.start(dataFile) and stop(); or run main [dataFile].
 */
package standin.device;

import com.p2p.pppp_api.PPCS_APIs;
import com.quasavo.lib.Keys;
import com.quasavo.lib.content.DummyBodyClass;
import com.quasavo.lib.content.MessageEnum;
import com.quasavo.lib.remoteCmds.BaseCommand;
import com.quasavo.lib.remoteCmds.CmdCreator;
import com.quasavo.lib.remoteCmds.IRemoteCmd;
import com.quasavo.lib.remoteCmds.MobileUpdateNestTokenCmd;
import com.quasavo.lib.remoteCmds.MobileUpdateSettingCmd;
import com.quasavo.lib.remoteCmds.MobileUpdateSmartDeviceCmd;
import com.quasavo.lib.remoteCmds.QuasavoAskSetArmNowCmd;
import com.quasavo.lib.remoteCmds.QuasavoResponseArmModeCmd;
import com.quasavo.lib.remoteCmds.QuasavoResponseAuthSmartDeviceCmd;
import com.quasavo.lib.remoteCmds.QuasavoResponseNestTokenCmd;
import com.quasavo.lib.remoteCmds.QuasavoResponseNightVisionCmd;
import com.quasavo.lib.remoteCmds.QuasavoResponseQuasavoNameCmd;
import com.quasavo.lib.remoteCmds.QuasavoResponseSensorStatusCmd;
import com.quasavo.lib.remoteCmds.QuasavoResponseSmartDeviceConserveCmd;
import com.quasavo.lib.remoteCmds.QuasavoResponseSmartDeviceNewCmd;
import com.quasavo.lib.remoteCmds.QuasavoResponseStartLiveRecordingCmd;
import com.quasavo.lib.remoteCmds.QuasavoResponseStartSirenCmd;
import com.quasavo.lib.remoteCmds.QuasavoResponseStopLiveRecordingCmd;
import com.quasavo.lib.remoteCmds.QuasavoResponseStopSirenCmd;
import com.quasavo.lib.remoteCmds.QuasavoResponseTempUnitCmd;
import com.quasavo.lib.remoteCmds.QuasavoStartLiveStreamingCmd;
import com.quasavo.lib.remoteCmds.QuasavoStopLiveStreamingCmd;
import com.quasavo.lib.remoteCmds.QuasavoUpdateSmartDeviceCmd;
import com.quasavo.lib.restapi.ResponseObject;
import com.quasavo.lib.restapi.RestApi;
import com.quasavo.lib.signaling.ppcs.PpcsUtil;
import com.quasavo.lib.smartdevices.content.AuthState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit.RetrofitError;

public class QuasavoDeviceStandIn {
    public static final String DEFAULT_DATA_FILE = "stubs/device/quasavo.json";
    private static final byte CHANNEL = 1;

    private final String quasavoId;
    private final String did;
    private final String initString;
    private final String accessToken;
    private final AtomicInteger liveAudioFrames = new AtomicInteger();
    private final List<Integer> sessions = new ArrayList<>();
    private volatile boolean running = true;
    private Thread listenThread;

    // state
    private String name;
    private int armMode;
    private int nightVisionMode;
    private int tempUnit;
    private final int tempF;
    private final int humidity;
    private final int co2;
    private final JSONArray conserveDevices;
    private final JSONArray newDevices;
    private final JSONObject authStates;
    private String nestToken;
    private long nestExpiresIn;
    private boolean liveStreaming;
    private boolean liveRecording;
    private volatile boolean siren;
    private volatile boolean liveAudio;
    private boolean atHome = true;
    private String lastVoiceRecord;
    private volatile int sessionCount;

    private QuasavoDeviceStandIn(JSONObject data) throws JSONException {
        quasavoId = data.getString(Keys.EventKey.KEY_QUASAVO_ID);
        did = data.getString(Keys.ServiceKey.KEY_PPCS_DID);
        initString = data.getString(Keys.ServiceKey.KEY_PPCS_INIT_STR);
        accessToken = data.getString(Keys.ServiceKey.KEY_ACCESS_TOKEN);
        name = data.getString(Keys.EventKey.KEY_QUASAVO_NAME);
        armMode = data.getInt(Keys.EventKey.KEY_IS_ARM);
        nightVisionMode = data.getInt(Keys.EventKey.KEY_NIGHT_VISION_MODE);
        tempUnit = data.getInt(Keys.EventKey.KEY_TEMP_UNIT);
        tempF = data.getInt("Temp");
        humidity = data.getInt("Humidity");
        co2 = data.getInt("Co2");
        nestToken = data.getString(Keys.EventKey.KEY_NEST_AUTH_TOKEN);
        nestExpiresIn = data.getLong(Keys.EventKey.KEY_NEST_AUTH_EXPIRES_IN);
        authStates = data.getJSONObject(Keys.EventKey.KEY_SD_AUTH_STATE);
        conserveDevices = data.getJSONArray(Keys.EventKey.KEY_SMART_DEVICES);
        newDevices = data.getJSONArray("new_smart_devices");
    }

    /**
     * Loads the first state from dataFile and starts listening on its DID.
     */
    public static QuasavoDeviceStandIn start(String dataFile) throws IOException, JSONException {
        String text = new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8);
        QuasavoDeviceStandIn device = new QuasavoDeviceStandIn(new JSONObject(text));
        int code = PPCS_APIs.PPCS_Initialize(device.initString.getBytes(StandardCharsets.UTF_8));
        if (code < 0) {
            throw new IOException("PPCS_Initialize failed: " + code);
        }
        device.listenThread = new Thread(device::listen, "device-standin-listen");
        device.listenThread.start();
        return device;
    }

    public void stop() {
        running = false;
        PPCS_APIs.PPCS_Listen_Break();
        try {
            listenThread.join(3000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        PPCS_APIs.PPCS_Listen_Break();
        closeSessions();
        PPCS_APIs.PPCS_DeInitialize();
    }

    public String getDid() {
        return did;
    }

    public String getInitString() {
        return initString;
    }

    public String getQuasavoId() {
        return quasavoId;
    }

    public boolean isSirenOn() {
        return siren;
    }

    public boolean isLiveAudioOn() {
        return liveAudio;
    }

    /** Live-talk frames received on data sessions so far. */
    public int getLiveAudioFrames() {
        return liveAudioFrames.get();
    }

    /** The file name of the last voice message a phone told it of. */
    public synchronized String getLastVoiceRecord() {
        return lastVoiceRecord;
    }

    /** The settings it keeps now, under the data file's keys, and how many sessions it has served. */
    public synchronized JSONObject getSettings() throws JSONException {
        return new JSONObject().put(Keys.EventKey.KEY_QUASAVO_NAME, name).put(Keys.EventKey.KEY_IS_ARM, armMode)
                .put(Keys.EventKey.KEY_NIGHT_VISION_MODE, nightVisionMode).put(Keys.EventKey.KEY_TEMP_UNIT, tempUnit)
                .put(Keys.EventKey.KEY_SMART_DEVICES, conserveDevices.length()).put("sessions", sessionCount);
    }

    public static void main(String[] args) throws Exception {
        QuasavoDeviceStandIn device = start(args.length > 0 ? args[0] : DEFAULT_DATA_FILE);
        Runtime.getRuntime().addShutdownHook(new Thread(device::stop));
        System.out.println("device stand-in listening on " + device.did);
        device.listenThread.join();
    }

    /**
     * No licence is passed: the PPCS_APIs stand-in does not evaluate one.
     */
    private void listen() {
        while (running) {
            int session = PPCS_APIs.PPCS_Listen(did, 1, 0, (byte) 1, "");
            if (session >= 0) {
                synchronized (sessions) {
                    sessions.add(session);
                    sessionCount++;
                }
                Thread t = new Thread(() -> serve(session), "device-standin-" + session);
                t.setDaemon(true);
                t.start();
            } else if (session != PPCS_APIs.ERROR_PPCS_TIME_OUT) {
                PpcsUtil.sleep(100);
            }
        }
    }

    private void closeSessions() {
        List<Integer> all;
        synchronized (sessions) {
            all = new ArrayList<>(sessions);
            sessions.clear();
        }
        for (int session : all) {
            PPCS_APIs.PPCS_Close(session);
        }
    }

    /**
     * The first message tells the session's kind: one with data_type makes it a control
     * session; any other makes it a data session (live audio frames), whose frames are counted and
     * sent back while live audio is on.
     */
    private void serve(int session) {
        boolean control = false;
        boolean data = false;
        while (running) {
            byte[] header = read(session, 4);
            if (header == null) {
                break;
            }
            int len = PpcsUtil.readBytesBigEndian(header);
            byte[] body = len > 0 ? read(session, len) : new byte[0];
            if (body == null) {
                break;
            }
            if (len == 0) {
                continue;
            }
            if (data) {
                liveAudioFrame(session, body);
                continue;
            }
            JSONObject json = null;
            try {
                json = new JSONObject(new String(body, StandardCharsets.UTF_8));
            } catch (JSONException ignored) {
            }
            if (!control && (json == null || !json.has(Keys.EventKey.KEY_DATA_TYPE))) {
                data = true;
                liveAudioFrame(session, body);
                continue;
            }
            control = true;
            if (json != null) {
                try {
                    handle(session, json);
                } catch (JSONException ignored) {
                }
            }
        }
        synchronized (sessions) {
            sessions.remove(Integer.valueOf(session));
        }
        PPCS_APIs.PPCS_Close(session);
    }

    private void liveAudioFrame(int session, byte[] frame) {
        liveAudioFrames.incrementAndGet();
        if (liveAudio) {
            synchronized (this) {
                PPCS_APIs.PPCS_Write(session, CHANNEL, PpcsUtil.intToByteArray_BigEndian(frame.length), 4);
                PPCS_APIs.PPCS_Write(session, CHANNEL, frame, frame.length);
            }
        }
    }

    private static byte[] read(int session, int len) {
        byte[] buf = new byte[len];
        int[] size = {len};
        return PPCS_APIs.PPCS_Read(session, CHANNEL, buf, size, -1) == 0 ? buf : null;
    }

    private void send(int session, BaseCommand.BaseCommandBuilder<?> builder) {
        builder.setQuasavoId(quasavoId);
        byte[] body = builder.build().toJSON().toString().getBytes(StandardCharsets.UTF_8);
        synchronized (this) {
            PPCS_APIs.PPCS_Write(session, CHANNEL, PpcsUtil.intToByteArray_BigEndian(body.length), 4);
            PPCS_APIs.PPCS_Write(session, CHANNEL, body, body.length);
        }
    }

    private synchronized void handle(int session, JSONObject json) throws JSONException {
        IRemoteCmd cmd = CmdCreator.parseCmd(json);
        switch (MessageEnum.getByType(cmd.getType())) {
            case MOBILE_REQUEST_SENSOR_STATUS:
                send(session, new QuasavoResponseSensorStatusCmd.Builder()
                        .setTempF(tempF).setHumidity(humidity).setCo2(co2));
                break;
            case MOBILE_REQUEST_ARM_MODE:
                send(session, new QuasavoResponseArmModeCmd.Builder().setArmMode(armMode));
                break;
            case MOBILE_REQUEST_QUASAVO_NAME:
                send(session, new QuasavoResponseQuasavoNameCmd.Builder().setQuasavoName(name));
                break;
            case MOBILE_REQUEST_NIGHT_VISION:
                send(session, new QuasavoResponseNightVisionCmd.Builder()
                        .setNightVisonMode(nightVisionMode));
                break;
            case MOBILE_UPDATE_SETTINGS:
                updateSettings(session, (MobileUpdateSettingCmd) cmd);
                break;
            case MOBILE_REQUEST_SMART_DEVICE_CONSERVE:
            case MOBILE_REFRESH_SMART_DEVICE:
                send(session, new QuasavoResponseSmartDeviceConserveCmd.Builder()
                        .setSmartDeviceList(conserveDevices));
                break;
            case MOBILE_REQUEST_SMART_DEVICE_NEW:
                send(session, new QuasavoResponseSmartDeviceNewCmd.Builder()
                        .setSmartDeviceList(newDevices));
                break;
            case MOBILE_UPDATE_SMART_DEVICE:
                JSONObject device = updateSmartDevice(((MobileUpdateSmartDeviceCmd) cmd).getSmartDeviceJson());
                if (device != null) {
                    send(session, new QuasavoUpdateSmartDeviceCmd.Builder().setSmartDevice(device));
                }
                break;
            case MOBILE_CLEAN_SMART_DEVICE:
                clear(conserveDevices);
                clear(newDevices);
                send(session, new QuasavoResponseSmartDeviceConserveCmd.Builder()
                        .setSmartDeviceList(conserveDevices));
                break;
            case MOBILE_REQUEST_AUTH_SMART_DEVICE:
                send(session, authenticate(json.optString(Keys.EventKey.KEY_SD_PROVIDER_NAME),
                        json.optInt(Keys.EventKey.KEY_SD_AUTH_STATE, AuthState.START.getKey())));
                break;
            case MOBILE_REQUEST_NEST_TOKEN:
                send(session, nestTokenReply());
                break;
            case MOBILE_UPDATE_NEST_TOKEN:
                MobileUpdateNestTokenCmd nest = (MobileUpdateNestTokenCmd) cmd;
                nestToken = nest.getToken();
                nestExpiresIn = nest.getExpiresIn();
                send(session, nestTokenReply());
                break;
            case MOBILE_REQUEST_LIVE_STREAMING:
                // This makes a real call to the cloud's media API with the data file's access
                // token, so the reply's success flag depends on that service and token; a network
                // or HTTP failure simply gives false.
                liveStreaming = createStream();
                QuasavoStartLiveStreamingCmd.Builder started = new QuasavoStartLiveStreamingCmd.Builder();
                started.setCreateStreamState(liveStreaming);
                send(session, started);
                break;
            case MOBILE_REQUEST_STOP_LIVE_STREAMING:
                if (liveStreaming) {
                    stopStream();
                }
                liveStreaming = false;
                liveRecording = false;
                send(session, new QuasavoStopLiveStreamingCmd.Builder());
                break;
            case MOBILE_REQUEST_START_LIVE_RECORDING:
                liveRecording = liveStreaming;
                QuasavoResponseStartLiveRecordingCmd.Builder recStart =
                        new QuasavoResponseStartLiveRecordingCmd.Builder();
                recStart.setStartResultState(liveRecording);
                send(session, recStart);
                break;
            case MOBILE_REQUEST_STOP_LIVE_RECORDING:
                QuasavoResponseStopLiveRecordingCmd.Builder recStop =
                        new QuasavoResponseStopLiveRecordingCmd.Builder();
                recStop.setResultState(liveRecording);
                liveRecording = false;
                send(session, recStop);
                break;
            case MOBILE_REQUEST_START_SIREN:
                siren = true;
                send(session, new QuasavoResponseStartSirenCmd.Builder());
                break;
            case MOBILE_REQUEST_STOP_SIREN:
                siren = false;
                send(session, new QuasavoResponseStopSirenCmd.Builder());
                break;
            // Starting or stopping live audio sends no reply; it only decides whether incoming
            // data-session frames are echoed back to their sender.
            case MOBILE_REQUEST_START_LIVE_AUDIO:
                liveAudio = true;
                break;
            case MOBILE_REQUEST_STOP_LIVE_AUDIO:
                liveAudio = false;
                break;
            // Arrival and leave only set atHome, which no reply reads; the arm mode is never
            // changed by them.
            case MOBILE_USER_ARRIVAL:
                atHome = true;
                send(session, new QuasavoResponseArmModeCmd.Builder().setArmMode(armMode));
                break;
            case MOBILE_USER_LEAVE:
                // Leaving a disarmed home: the hub asks whether to arm now.
                atHome = false;
                if (armMode == 0) {
                    send(session, new QuasavoAskSetArmNowCmd.Builder()
                            .setUser(json.optString(Keys.EventKey.KEY_USER_INFO)));
                } else {
                    send(session, new QuasavoResponseArmModeCmd.Builder().setArmMode(armMode));
                }
                break;
            case MOBILE_REQUEST_USER_EVENT:
            case USER_ACTION_USER_DROP_AUDIO:
                lastVoiceRecord = json.optString(Keys.EventKey.KEY_BUCKET_PATH);
                break;
            case MOBILE_REQUEST_QUASAVO_REBOOT:
                // A reboot drops every session; the phones connect again.
                new Thread(this::closeSessions).start();
                break;
            default:
                break;
        }
    }

    /** The cloud's /stream/create with this hub's token; true once the stream is created. */
    private boolean createStream() {
        try {
            ResponseObject<?> r = RestApi.mediaApi().createStream(accessToken, new DummyBodyClass());
            return r != null && r.getResult_code() == 0;
        } catch (RetrofitError e) {
            return false;
        }
    }

    private void stopStream() {
        try {
            RestApi.mediaApi().stopStream(accessToken, new DummyBodyClass());
        } catch (RetrofitError ignored) {
        }
    }

    private void updateSettings(int session, MobileUpdateSettingCmd cmd) {
        if (cmd.getArmMode() != null) {
            armMode = cmd.getArmMode();
            send(session, new QuasavoResponseArmModeCmd.Builder().setArmMode(armMode));
        }
        if (cmd.getTempUnit() != null) {
            tempUnit = cmd.getTempUnit();
            send(session, new QuasavoResponseTempUnitCmd.Builder().setTempUnit(tempUnit));
        }
        if (cmd.getQuasavoName() != null) {
            name = cmd.getQuasavoName();
            send(session, new QuasavoResponseQuasavoNameCmd.Builder().setQuasavoName(name));
        }
        if (cmd.getNightVisionMode() != null) {
            nightVisionMode = cmd.getNightVisionMode();
            send(session, new QuasavoResponseNightVisionCmd.Builder()
                    .setNightVisonMode(nightVisionMode));
        }
    }

    /**
     * Merges the sent keys into the conserve device of the same device_id; a device that is not
     * conserved yet moves there from the new list (or is added).
     */
    private JSONObject updateSmartDevice(JSONObject sent) throws JSONException {
        if (sent == null) {
            return null;
        }
        String id = sent.optString("device_id");
        JSONObject stored = find(conserveDevices, id);
        if (stored == null) {
            JSONObject fresh = find(newDevices, id);
            remove(newDevices, id);
            stored = fresh != null ? fresh : new JSONObject();
            conserveDevices.put(stored);
        }
        for (Iterator<String> keys = sent.keys(); keys.hasNext(); ) {
            String key = keys.next();
            stored.put(key, sent.get(key));
        }
        return stored;
    }

    /**
     * Start finishes at once (the bridge's link button counts as pressed) and authorizes that
     * provider's devices; stop ends an authentication that has not finished.
     */
    private QuasavoResponseAuthSmartDeviceCmd.Builder authenticate(String provider, int request)
            throws JSONException {
        int state = authStates.optInt(provider, AuthState.UNKNOWN.getKey());
        if (request == AuthState.START.getKey()) {
            state = AuthState.DONE.getKey();
            for (JSONArray list : new JSONArray[]{conserveDevices, newDevices}) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject d = list.getJSONObject(i);
                    if (provider.equalsIgnoreCase(d.optString("provider"))) {
                        d.put("authorized", true);
                    }
                }
            }
        } else if (request == AuthState.STOP.getKey() && state != AuthState.DONE.getKey()) {
            state = AuthState.STOP.getKey();
        }
        authStates.put(provider, state);
        AuthState auth = AuthState.retrieveAuthState(state);
        return new QuasavoResponseAuthSmartDeviceCmd.Builder().setProviderName(provider)
                .setAuthState(auth == null ? AuthState.UNKNOWN : auth);
    }

    private QuasavoResponseNestTokenCmd.Builder nestTokenReply() {
        return new QuasavoResponseNestTokenCmd.Builder().setAuthToken(nestToken)
                .setAuthExpiresIn(nestExpiresIn);
    }

    private static JSONObject find(JSONArray list, String id) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject d = list.optJSONObject(i);
            if (d != null && id.equals(d.optString("device_id"))) {
                return d;
            }
        }
        return null;
    }

    private static void remove(JSONArray list, String id) {
        for (int i = list.length() - 1; i >= 0; i--) {
            JSONObject d = list.optJSONObject(i);
            if (d != null && id.equals(d.optString("device_id"))) {
                list.remove(i);
            }
        }
    }

    private static void clear(JSONArray list) {
        while (list.length() > 0) {
            list.remove(0);
        }
    }
}
