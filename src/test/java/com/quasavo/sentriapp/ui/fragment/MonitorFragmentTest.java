package com.quasavo.sentriapp.ui.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.quasavo.lib.restapi.OobeRequestKeyMap;
import com.quasavo.lib.restapi.ResponseObject;
import com.quasavo.lib.restapi.RestApi;
import com.quasavo.lib.restapi.RestApiDeviceTest;
import com.quasavo.lib.util.Houdini;
import com.quasavo.sentriapp.MainActivity;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.StandIns;
import com.quasavo.sentriapp.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import standin.device.QuasavoDeviceStandIn;

/**
 * The Monitor page from the start (stand-ins running, signed in, MainActivity launched): the live
 * stream from the RTSP stand-in, its stop and time-out, rotation to fullscreen, the siren and live
 * talk with the device stand-in, a voice message through the S3 stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MonitorFragmentTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final AtomicInteger idrFrames = new AtomicInteger();
    private final AtomicInteger aacFrames = new AtomicInteger();
    private QuasavoDeviceStandIn device;
    private MainActivity main;
    private ImageView cover;
    private TextView info;

    /**
     * Pass-through decoders that count the access units DownStream depacketized for them, and a
     * phone with an accelerometer for OrientationManager. Then the Monitor page, once the link to
     * the Quasavo is up.
     */
    @Before
    public void openMonitor() throws Exception {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> {
            int p = in.position();
            if (in.remaining() > 4 && in.get(p) == 0 && in.get(p + 1) == 0 && in.get(p + 2) == 0 && in.get(p + 3) == 1
                    && (in.get(p + 4) & 0x1f) == 5) {
                idrFrames.incrementAndGet();
            }
            out.put(in);
        }));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> {
            if (in.remaining() == 6 && in.get(in.position()) == 0x21) {   // the stand-in's raw AAC frame
                aacFrames.incrementAndGet();
            }
            out.put(in);
        }));
        sensors().addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));

        device = StandIns.start();
        StandIns.signIn(app);
        main = StandIns.launch(MainActivity.class, null);
        cover = main.findViewById(R.id.video_cover_image);
        info = main.findViewById(R.id.info_text);
        StandIns.await(() -> cover.isEnabled() && cover.hasOnClickListeners());
        // Robolectric draws no TextureView (it has no hardware renderer to make its SurfaceTexture
        // when the view is first drawn): the player's view is given one, as that renderer does.
        ((TextureView) main.findViewById(com.quasavo.video.R.id.player)).setSurfaceTexture(new SurfaceTexture(false));
    }

    /** The page goes as the system ends the activity: its stream and its link to the Quasavo stop. */
    @After
    public void close() {
        ShadowAudioRecord.clearSource();
        Instrumentation system = ShadowInstrumentation.getInstrumentation();
        system.callActivityOnPause(main);
        system.callActivityOnStop(main);
        system.callActivityOnDestroy(main);
    }

    private ShadowSensorManager sensors() {
        return shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
    }

    /** Gravity along the phone's x axis (on its side) or y axis (upright). */
    private void tilt(float x, float y) {
        SensorManager manager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        sensors().sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)).setValues(new float[] {x, y, 0}).build());
    }

    private void play() throws Exception {
        cover.performClick();
        StandIns.await(() -> cover.getDrawable() == null && cover.getBackground() == null);
    }

    @Test
    public void tapPlaysTheStreamFullscreenOnRotationAndStopSavesASnapshot() throws Exception {
        play();
        assertEquals(main.getString(R.string.live_text), info.getText().toString());
        StandIns.await(() -> idrFrames.get() > 0 && aacFrames.get() > 0);

        tilt(9.81f, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, main.getRequestedOrientation());
        assertEquals(View.GONE, main.findViewById(R.id.action_bar).getVisibility());
        tilt(0, 9.81f);
        assertEquals(View.VISIBLE, main.findViewById(R.id.action_bar).getVisibility());

        cover.performClick();
        File snapshot = new File(Util.getLiveStreamSnapshotPath(main, device.getQuasavoId()));
        StandIns.await(() -> snapshot.length() > 0 && cover.getDrawable() != null);
        assertTrue(cover.hasOnClickListeners());
    }

    /** The Quasavo answers nothing for a minute (its command handler is held): the cover resets. */
    @Test
    public void aRequestUnansweredForAMinuteTimesOut() throws Exception {
        synchronized (device) {
            cover.performClick();
            assertEquals(main.getString(R.string.connecting_state_text), info.getText().toString());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
            assertEquals(Boolean.TRUE, cover.getTag(R.id.live_streaming_btn_tag_is_loading));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(Boolean.FALSE, cover.getTag(R.id.live_streaming_btn_tag_is_loading));
        }
        // the late answer finds the player stopped: a tap asks again
        StandIns.settle(1000);
        cover.performClick();
        assertEquals(Boolean.TRUE, cover.getTag(R.id.live_streaming_btn_tag_is_loading));
    }

    /** A siren stopped by a tap and started again 3 s later runs its own full 35 s. */
    @Test
    public void sirenCountsDownStartsAndStopsItselfAfter35Seconds() throws Exception {
        play();
        TextView siren = main.findViewById(R.id.siren);
        assertEquals(View.VISIBLE, siren.getVisibility());
        siren.performClick();
        siren.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        siren.performClick();
        assertEquals(main.getString(R.string.stop_siren), siren.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        StandIns.await(device::isSirenOn);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertEquals(main.getString(R.string.stop_siren), siren.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(main.getString(R.string.siren), siren.getText().toString());
        StandIns.await(() -> !device.isSirenOn());
    }

    /** The page goes while its siren runs: the 35 s stop goes with it, and nothing fails later. */
    @Test
    public void aSirenStartedThenThePageGoneFailsNothingLater() throws Exception {
        play();
        main.findViewById(R.id.siren).performClick();
        close();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35));
        main = StandIns.launch(MainActivity.class, null);
    }

    /** The screen made again, as on a rotation: its Monitor page offers the stream once the link is up. */
    @Test
    public void theScreenMadeAgainOffersTheStream() throws Exception {
        close();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        StandIns.await(() -> screen.get().findViewById(R.id.video_cover_image).isEnabled());
        main = screen.recreate().get();
        StandIns.await(() -> main.findViewById(R.id.video_cover_image).isEnabled());
    }

    @Test
    public void liveTalkSendsMicrophoneFramesToTheQuasavo() throws Exception {
        // the microphone: 20 ms of a steady tone a frame, in real time
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return 0;
                }
                Arrays.fill(data, offset, offset + size, (short) 1000);
                return size;
            }
        });
        TextView talk = main.findViewById(R.id.btn_audio_live);
        StandIns.await(() -> talk.getVisibility() == View.VISIBLE);
        int before = device.getLiveAudioFrames();
        talk.performClick();
        assertEquals(main.getString(R.string.live_audio_ing), talk.getText().toString());
        StandIns.await(() -> device.isLiveAudioOn() && device.getLiveAudioFrames() >= before + 10);
        talk.performClick();
        assertEquals(main.getString(R.string.live_audio), talk.getText().toString());
        StandIns.await(() -> !device.isLiveAudioOn());

        // on firmware 1.8 the page opened again offers no Talk, even with both channels up
        firmware("1.8.0");
        try {
            close();
            int sessions = (Integer) device.getSettings().get("sessions");
            main = StandIns.launch(MainActivity.class, null);
            StandIns.await(() -> (Integer) device.getSettings().get("sessions") >= sessions + 2);
            StandIns.settle(500);
            assertEquals(View.GONE, main.findViewById(R.id.btn_audio_live).getVisibility());
        } finally {
            firmware("2.0.180501");
        }
    }

    /** Holding Voice records; on release the recording goes to S3 and its name to the Quasavo. */
    @Test
    public void aVoiceMessageHeldAndReleasedGoesToS3AndItsNameToTheQuasavo() throws Exception {
        View voice = main.findViewById(R.id.btn_voice_record);
        assertEquals(View.VISIBLE, voice.getVisibility());
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // Robolectric's MediaRecorder writes nothing: the recording is put where the page records
        Field path = MonitorFragment.class.getDeclaredField("mVoiceDataPath");
        path.setAccessible(true);
        File recording = new File((String) path.get(main.getSupportFragmentManager().getFragments().get(0)));
        byte[] data = "a voice message".getBytes(StandardCharsets.UTF_8);
        Files.write(recording.toPath(), data);
        voice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        StandIns.await(() -> recording.getName().equals(device.getLastVoiceRecord()));
        AmazonS3Client s3 = new AmazonS3Client(new BasicAWSCredentials(Houdini.get().getAwsSnapshotDLAccessKey(),
                Houdini.get().getAwsSnapshotDLSecretKey()));
        try (InputStream in = s3.getObject("quasavo-snapshot-stage", recording.getName()).getObjectContent()) {
            assertArrayEquals(data, in.readAllBytes());
        }
    }

    /** The Quasavo tells the cloud its firmware version, as it does after an update. */
    private void firmware(String version) throws Exception {
        RestApiDeviceTest.<ResponseObject>await(cb -> RestApi.oobe().update_quasavo("qt-QSV000001-standin",
                device.getQuasavoId(), new OobeRequestKeyMap.OobeRequestKeyBuilder().setQuasavoVersion(version).build(), cb));
    }
}
