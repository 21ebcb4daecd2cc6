/*
 * Tests the PPCS peer-to-peer layer against a QuasavoDeviceStandIn device, started once for the
 * class, with CloudServer also running for the live stream request. One test goes through the full
 * phone channel, publishing commands and waiting for typed replies; the others call PPCS_APIs and
 * the PPCS staff classes directly. Where both ends live in this process, the listen call runs on
 * its own thread while the test thread retries the connect, and the accepted session comes back
 * through a queue. readUntilStop reports the error code a ReadDataThread ends with after the
 * session is broken in a given way.
 */
package com.quasavo.lib.signaling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.p2p.pppp_api.PPCS_APIs;
import com.quasavo.lib.content.MessageEnum;
import com.quasavo.lib.remoteCmds.CmdCreator;
import com.quasavo.lib.remoteCmds.IRemoteCmd;
import com.quasavo.lib.remoteCmds.QuasavoResponseSensorStatusCmd;
import com.quasavo.lib.remoteCmds.QuasavoStartLiveStreamingCmd;
import com.quasavo.lib.signaling.ppcs.PpcsClientStaff;
import com.quasavo.lib.signaling.ppcs.PpcsDeviceStaff;
import com.quasavo.lib.signaling.ppcs.content.PpcsCallback;
import com.quasavo.lib.signaling.ppcs.interfaces.IPpcsReadDataCallback;
import com.quasavo.lib.signaling.ppcs.threads.ReadDataThread;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.cloud.CloudServer;
import standin.device.QuasavoDeviceStandIn;

@RunWith(RobolectricTestRunner.class)
public class P2pLinkTest {
    /**
     * Shared by every test for its init string and DID, and stopped once after the class.
     */
    private static QuasavoDeviceStandIn device;

    @BeforeClass
    public static void startDevice() throws Exception {
        device = QuasavoDeviceStandIn.start(QuasavoDeviceStandIn.DEFAULT_DATA_FILE);
        CloudServer.start();   // the hub asks the cloud for its live stream
    }

    @AfterClass
    public static void stopDevice() {
        device.stop();
    }

    @Test
    public void phoneSideSendsCommandsAndGetsTheDeviceReplies() throws Exception {
        BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        CountDownLatch connected = new CountDownLatch(1);
        // onConnected releases the latch, and every text message is queued as a raw string for
        // next to parse; the other events are ignored.
        Channel.ChannelCallback callback = new Channel.ChannelCallback() {
            public void onConnected(String did, int type) { connected.countDown(); }
            public void onDisconnected(String did) { }
            public void onConnectError(String did, int error, String errorMessage) { }
            public void onReceiveMessage(String did, String message) { replies.add(message); }
            public void onReceiveDataByte(String did, byte[] message) { }
        };
        // as QuasavoManager.createChannel builds it
        Bundle extraData = new Bundle();
        extraData.putString("key_ppcs_init_str", device.getInitString());
        extraData.putString("key_ppcs_did", device.getDid());
        Channel channel = ChannelFactory.buildChannel(RuntimeEnvironment.getApplication(), callback, false, extraData);
        assertTrue(channel.startChannel());
        try {
            // Commands go out only after onConnected has fired, waiting up to 10 s for it.
            assertTrue(connected.await(10, TimeUnit.SECONDS));

            channel.publish(CmdCreator.generateCmd(MessageEnum.MOBILE_REQUEST_SENSOR_STATUS, device.getQuasavoId()).toJSON());
            QuasavoResponseSensorStatusCmd sensors = next(replies, QuasavoResponseSensorStatusCmd.class);
            assertEquals(72, sensors.getTempF());
            assertEquals(45, sensors.getHumidity());
            assertEquals(620, sensors.getCo2());

            channel.publish(CmdCreator.generateCmd(MessageEnum.MOBILE_REQUEST_LIVE_STREAMING, device.getQuasavoId()).toJSON());
            assertTrue(next(replies, QuasavoStartLiveStreamingCmd.class).isCreateStreamSuccess());
        } finally {
            // Stopped in finally so that a failed assertion does not leave the channel running
            // into the next test.
            channel.stopChannel();
        }
    }

    /** The next reply of that class; a reply still on its way from an earlier request is passed over. */
    private static <T> T next(BlockingQueue<String> replies, Class<T> type) throws InterruptedException {
        // Each poll waits up to 10 s and parses the raw string. The loop skips replies of other
        // classes, e.g. a late sensor reply ahead of the streaming one. It also stops at a reply
        // whose getType() is 0, and if that reply is not of the wanted class the cast throws
        // ClassCastException.
        IRemoteCmd reply;
        do {
            reply = CmdCreator.parseCmd(replies.poll(10, TimeUnit.SECONDS));
        } while (!type.isInstance(reply) && reply.getType() != 0);
        return type.cast(reply);
    }

    /** Reads a session the way the library does and reports why its read loop ended. */
    private static int readUntilStop(int session, Runnable breakIt) throws InterruptedException {
        BlockingQueue<Integer> reason = new LinkedBlockingQueue<>();
        // Started before the session is broken so that the reader is already reading when the
        // break happens.
        ReadDataThread reader = new ReadDataThread(session, 1);
        reader.setCallback(new IPpcsReadDataCallback() {
            public void onDataReceived(String dataString) { }
            public void onDataReceived(byte[] data) { }
            public void onReadDataThreadStop(int sessionHandle, int errorCode, int connectType) { reason.add(errorCode); }
            public void onChannelTypeDetermined(int sessionHandle, int channelType) { }
        });
        reader.start();
        breakIt.run();
        // Waits up to 15 s for the stop callback; if none comes the result is 0, which fails the
        // caller's assertion with a value instead of a null unboxing.
        Integer code = reason.poll(15, TimeUnit.SECONDS);
        return code == null ? 0 : code;
    }

    @Test
    public void readEndsWhenThePeerClosesTheSession() throws Exception {
        // The test requires 0 from initialisation before any listen or connect is made.
        assertEquals(0, PPCS_APIs.PPCS_Initialize(device.getInitString().getBytes()));
        try {
            BlockingQueue<Integer> accepted = new LinkedBlockingQueue<>();
            // Listening runs on its own thread because its return value, the accepted session,
            // comes only once the connect below arrives.
            new Thread(() -> accepted.add(PPCS_APIs.PPCS_Listen("PEER-CLOSE-TEST", 10, 0, (byte) 1, ""))).start();
            int session = -1;
            // Up to 50 tries 100 ms apart, 5 s in all; sleeping first gives the listener time to
            // register.
            for (int i = 0; i < 50 && session < 0; i++) {
                Thread.sleep(100);
                session = PPCS_APIs.PPCS_Connect("PEER-CLOSE-TEST", (byte) 1, 0);
            }
            int peer = accepted.poll(10, TimeUnit.SECONDS);
            // Closing the listening side's session must end the reader on the connecting side with
            // -12.
            assertEquals(-12, readUntilStop(session, () -> PPCS_APIs.PPCS_Close(peer)));
            PPCS_APIs.PPCS_Close(session);
        } finally {
            PPCS_APIs.PPCS_DeInitialize();
        }
    }

    @Test
    public void aLongControlMessageIsSentAndTheNextOneStillReadsWhole() throws Exception {
        // The nanoTime suffix gives each run a DID that no earlier listener still answers.
        String did = "LONG-MESSAGE-" + System.nanoTime();
        PpcsClientStaff phone = new PpcsClientStaff(RuntimeEnvironment.getApplication(), device.getInitString(), did);
        BlockingQueue<Integer> accepted = new LinkedBlockingQueue<>();
        new Thread(() -> accepted.add(PPCS_APIs.PPCS_Listen(did, 10, 0, (byte) 1, ""))).start();
        int session = -1;
        for (int i = 0; i < 50 && session < 0; i++) {
            Thread.sleep(100);
            session = PPCS_APIs.PPCS_Connect(did, (byte) 1, 0);
        }
        int peer = accepted.poll(10, TimeUnit.SECONDS);
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        ReadDataThread reader = new ReadDataThread(peer, 1);
        reader.setCallback(new IPpcsReadDataCallback() {
            public void onDataReceived(String dataString) { received.add(dataString); }
            public void onDataReceived(byte[] data) { }
            public void onReadDataThreadStop(int sessionHandle, int errorCode, int connectType) { }
            public void onChannelTypeDetermined(int sessionHandle, int channelType) { }
        });
        reader.start();
        // The client is handed the connecting side's session, and publishInternal then writes on
        // it while the reader on the listening side receives.
        phone.onConnectNewSessionAdded(session, 1);
        try {
            // a message above the 12288-byte send capacity and the 65536-byte read buffer
            String longMessage = new String(new char[70000]).replace('\0', 'a');
            // Sending from another thread leaves the test thread free to take messages as they
            // arrive.
            new Thread(() -> {
                phone.publishInternal(longMessage);
                phone.publishInternal("{\"data_type\":601}");
            }).start();
            // Only the arrival of the long message is checked. The next read must then be exactly
            // the short JSON, with no leftover bytes of the long message in front of it.
            assertTrue(received.poll(10, TimeUnit.SECONDS) != null);
            assertEquals("{\"data_type\":601}", received.poll(10, TimeUnit.SECONDS));
        } finally {
            PPCS_APIs.PPCS_Close(peer);
            phone.stopP2pService();
        }
    }

    @Test
    public void readEndsWithSessionTimeoutWhenTheDeviceProcessStopsAnswering() throws Exception {
        // the device stand-in in a second process, on its own DID
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get(QuasavoDeviceStandIn.DEFAULT_DATA_FILE)), StandardCharsets.UTF_8));
        // The copied data differs only in ppcs_did, so the child process listens on a DID that no
        // other listener uses.
        String did = "QSV-TIMEOUT-" + System.nanoTime();
        data.put("ppcs_did", did);
        File dataFile = File.createTempFile("device", ".json");
        dataFile.deleteOnExit();
        Files.write(dataFile.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // Starts a second JVM with this test's class path, running QuasavoDeviceStandIn on that
        // file; stderr joins stdout so that a startup error shows in the line read below.
        Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                QuasavoDeviceStandIn.class.getName(), dataFile.getPath()).redirectErrorStream(true).start();
        assertEquals(0, PPCS_APIs.PPCS_Initialize(device.getInitString().getBytes()));
        try {
            // Blocks until the child's first output line, which must mention listening before any
            // connect is tried; if it does not, the assertion message is that line.
            String line = new BufferedReader(new InputStreamReader(child.getInputStream())).readLine();
            assertTrue(line, line.contains("listening"));
            int session = -1;
            for (int i = 0; i < 50 && session < 0; i++) {
                session = PPCS_APIs.PPCS_Connect(did, (byte) 1, 0);
                Thread.sleep(100);
            }
            assertTrue(session >= 0);
            String pid = String.valueOf(child.pid());
            // SIGSTOP freezes the child without closing anything, so the session gets neither an
            // answer nor a close, and the reader must end with -13 rather than the -12 of a peer
            // close.
            assertEquals(-13, readUntilStop(session, () -> {
                try {
                    new ProcessBuilder("sh", "-c", "kill -STOP " + pid).start().waitFor();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }));
            PPCS_APIs.PPCS_Close(session);
        } finally {
            // The child gets SIGCONT before destroy because a stopped process does not act on the
            // termination signal until it is resumed; destroyForcibly follows if it has not exited
            // within 5 s.
            new ProcessBuilder("sh", "-c", "kill -CONT " + child.pid()).start().waitFor();
            child.destroy();
            if (!child.waitFor(5, TimeUnit.SECONDS)) {
                child.destroyForcibly();
            }
            PPCS_APIs.PPCS_DeInitialize();
        }
    }

    @Test
    public void deviceSideRefusesToListenWithoutALicence() throws Exception {
        BlockingQueue<Throwable> failures = new LinkedBlockingQueue<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // The failure of startP2pService surfaces as an uncaught exception, so the default handler
        // collects it; the previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> failures.add(e));
        Context context = RuntimeEnvironment.getApplication();
        // The empty last argument is the missing licence this test is about.
        PpcsDeviceStaff deviceSide = new PpcsDeviceStaff(context, device.getInitString(), "NO-LICENCE-TEST", "");
        try {
            deviceSide.startP2pService(new PpcsCallback() {
                public void connectCallback(String did, int sessionHandle) { }
                public void disconnectCallback(String did, int errorCode) { }
                public void errorCallback(String did, int code) { }
                public void receivedMsgCallback(String did, String message) { }
                public void receivedDataByteCallback(String did, byte[] data) { }
                public void reconnectCallback(String did) { }
            });
            // Waits up to 5 s. The message must come from the licence check, and nothing may then
            // be listening on that DID, so a connect has to return a negative code.
            Throwable failure = failures.poll(5, TimeUnit.SECONDS);
            assertEquals("ApiLicense:CRC is empty", failure.getMessage());
            assertTrue(PPCS_APIs.PPCS_Connect("NO-LICENCE-TEST", (byte) 1, 0) < 0);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            deviceSide.stopP2pService();
        }
    }
}
