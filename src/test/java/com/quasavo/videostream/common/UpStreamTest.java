package com.quasavo.videostream.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.rtsp.RtspStandIn;

/**
 * UpStream and UpStream2 under Robolectric's camera, codec and audio shadows, publishing to the
 * RTSP stand-in. Only audio reaches it: the video encoder's input is a GL surface, and Robolectric
 * has no EGL/GLES and no codec input surface, so no video frame is encoded.
 */
@RunWith(RobolectricTestRunner.class)
public class UpStreamTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final RtspStandIn server = new RtspStandIn();
    /**
     * Filled by whichever thread fires the callbacks and drained by the test thread. When a
     * callback never comes, poll with a timeout returns null, so the assertion fails instead of
     * hanging.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    private String base;

    @Before
    public void setUp() throws Exception {
        // The port comes from start(0), and each test appends its own path to base, because the
        // server counts packets per path.
        base = "rtsp://media.backend.example:" + server.start(0);
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        // the shadow codecs pass their input through; the video encoder asks for its codec info
        ShadowMediaCodec.CodecConfig copy = new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, copy);
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, copy);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("avc").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(true)
                        .setMediaFormat(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1280, 720))
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private UpStreamCallback recordEvents() {
        return new UpStreamCallback() {
            public void onRecordingStarted() { events.add("recording"); }
            public void onRecordingStopped(int reason) { events.add("recording stopped " + reason); }
            public void onSendingStarted() { events.add("sending"); }
            public void onSendingStopped(int reason) { events.add("sending stopped " + reason); }
        };
    }

    /**
     * The order matters: configuration and the callback are set before startRecording, and
     * startSending waits until "recording" has arrived. BUFFER_SIZE is set to 0 here; the test
     * that skips this helper leaves it unset.
     */
    private UpStream start(UpStream up, String path) throws Exception {
        up.configure(UpStreamConfig.RTSP, base + path);
        up.configure(UpStreamConfig.BUFFER_SIZE, 0);
        up.setCallback(recordEvents());
        up.startRecording();
        assertEquals("recording", events.poll(10, TimeUnit.SECONDS));
        up.startSending();
        assertEquals("sending", events.poll(15, TimeUnit.SECONDS));
        // Polls up to 100 times at 50 ms, about 5 s, for the third packet on this path; the next
        // assertion fails if fewer than 3 arrived.
        for (int i = 0; i < 100 && server.packetsReceived(path) < 3; i++) Thread.sleep(50);
        assertTrue(server.packetsReceived(path) >= 3);
        return up;
    }

    @Test
    public void upStreamSendsRtpToTheTracksThatRecordSetUpAndHandsPreviewFramesToTheDetector() throws Exception {
        // Set before the UpStream is built; the frame assertion below expects the detector to be
        // told 320x240.
        UpStreamConfig.setInt(context, UpStreamConfig.CAMERA_PREVIEW_WIDTH, 320);
        UpStreamConfig.setInt(context, UpStreamConfig.CAMERA_PREVIEW_HEIGHT, 240);
        UpStream up = new UpStream(context);
        BlockingQueue<String> frames = new LinkedBlockingQueue<>();
        up.setPreviewCallback((data, w, h) -> frames.add(data.length + " " + w + "x" + h));
        start(up, "/publish/up1");

        // Reaches the camera by reflection on the field names mVideoCamera and mCamera, so
        // renaming either field breaks this test at run time.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(up.mVideoRecorder, "mVideoCamera"), "mCamera");
        // A 4:2:0 frame for 320x240 is 320 × 240 × 3 / 2 = 115200 bytes, the length the preview
        // callback is expected to pass on.
        shadowOf(camera).invokePreviewCallback(new byte[320 * 240 * 3 / 2]);
        assertEquals("115200 320x240", frames.poll(5, TimeUnit.SECONDS));

        up.release();
        // On release, sending stopped comes before recording stopped, and both carry reason 0.
        assertEquals("sending stopped 0", events.poll(5, TimeUnit.SECONDS));
        assertEquals("recording stopped 0", events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void upStream2SendsThroughTheUploaderEngineOnceItConnects() throws Exception {
        UpStream up = start(new UpStream2(context), "/publish/up2");
        // Because sending is stopped first, the later release reports only the recording stop.
        up.stopSending();
        assertEquals("sending stopped 0", events.poll(5, TimeUnit.SECONDS));
        up.release();
        assertEquals("recording stopped 0", events.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void upStream2StoppedBeforeItConnectsSendsNothing() throws Exception {
        UpStream up = new UpStream2(context);
        up.configure(UpStreamConfig.RTSP, base + "/publish/up3");
        up.setCallback(recordEvents());
        up.startRecording();
        assertEquals("recording", events.poll(10, TimeUnit.SECONDS));
        up.startSending();
        // Stopped straight after startSending, before UpStream2 can connect.
        up.stopSending();
        // Neither "sending" nor "sending stopped" may arrive within 3 s, and the path must receive
        // no packets.
        assertNull(events.poll(3, TimeUnit.SECONDS));
        assertEquals(0, server.packetsReceived("/publish/up3"));
        up.release();
        assertEquals("recording stopped 0", events.poll(5, TimeUnit.SECONDS));
    }
}
