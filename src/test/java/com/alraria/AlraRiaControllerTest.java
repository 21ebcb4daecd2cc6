/*
 * Drives AlraRiaController through two back ends chosen by the constructor's second argument. With
 * 1 and an AlraRiaView, Robolectric's ShadowMediaPlayer plays a registered URL and the main looper
 * is advanced by hand. With 2 and a MYGLSurfaceView, a local RtspStandIn server serves the stream
 * and the test waits on latches. Observer turns the callbacks into latch counts and the media
 * parameters of the success event. One test also drives the view's SurfaceTextureListener
 * directly, checking both the surface arriving after prepare and the texture going away.
 */
package com.alraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.rtsp.RtspStandIn;

@RunWith(RobolectricTestRunner.class)
public class AlraRiaControllerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Records what the controller reports. */
    static class Observer implements AlraRiaController.AlraRiaObserver {
        final CountDownLatch success = new CountDownLatch(1);
        /**
         * Three video callbacks must arrive before this latch opens.
         */
        final CountDownLatch video = new CountDownLatch(3);
        /**
         * volatile because media is written on the callback thread and read on the test thread.
         */
        volatile int[] media;

        public void eventCB(int eventType, int w, int h, int rate, int channels) {
            if (eventType == RTSPEventModel.EVENT_ID.SUCCESS.asInt()) {
                media = new int[] {w, h, rate, channels};
                success.countDown();
            }
        }
        public void videoProgressCallback(int current, int end, int buffer) {}
        public void onVideoCallback(int width, int height) { video.countDown(); }
        public void onSnapshotCallback(Bitmap b) {}
        public void onFrameRateUpdate(int framerate) {}
        public void onFpsUpdate(double fps) {}
    }

    @Test
    public void playsThroughTheMediaPlayerBackEnd() {
        String url = "rtsp://media.backend.example/live/cam1";
        // MediaInfo takes a 30,000 ms duration and a 0 ms prepare delay, so getPlaybackDuration
        // reports 30 seconds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(30000, 0));
        AlraRiaController controller = new AlraRiaController(new AlraRiaView(context), 1);
        Observer observer = new Observer();
        controller.setCallback(observer);

        controller.connect(url, true);
        // Runs the prepare callbacks the shadow player posted, which raise the success event.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, observer.success.getCount());
        assertTrue(controller.isRunning());
        assertEquals(30, controller.getPlaybackDuration());

        controller.play();
        // Two seconds of the shadow clock advance the playback position to 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, controller.getCurrentPosition());

        controller.stop();
        assertFalse(controller.isRunning());
    }

    /** Prepared before the view has its SurfaceTexture, the player starts when the surface comes. */
    @Test
    public void startsWhenTheSurfaceComesAfterThePrepare() {
        String url = "rtsp://media.backend.example/live/cam1";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(30000, 0));
        AlraRiaView view = new AlraRiaView(context);
        AlraRiaController controller = new AlraRiaController(view, 1);
        controller.setCallback(new Observer());

        controller.connect(url, true);
        shadowOf(Looper.getMainLooper()).idle();
        // the hardware renderer makes the view's SurfaceTexture on its first draw
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 320, 240);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(2, controller.getCurrentPosition());
        controller.stop();
    }

    /** The view's texture going (a rotation, a page left) goes back to the view, the surface made on it released. */
    @Test
    public void theTextureGoesBackToTheViewWhenItGoes() {
        AlraRiaView view = new AlraRiaView(context);
        new AlraRiaController(view, 1);
        // The cast shows the controller installs its RTSPMediaPlayerController as the view's
        // SurfaceTextureListener.
        RTSPMediaPlayerController player = (RTSPMediaPlayerController) view.getSurfaceTextureListener();
        SurfaceTexture texture = new SurfaceTexture(false);
        player.onSurfaceTextureAvailable(texture, 320, 240);
        Surface surface = player.currentRenderSurface;
        // Returning true tells TextureView to release the SurfaceTexture itself; the test then
        // expects the Surface built on it to be released too.
        assertTrue(player.onSurfaceTextureDestroyed(texture));
        assertFalse(surface.isValid());
    }

    @Test
    public void playsThroughTheEngineBackEndFromTheRtspStandIn() throws Exception {
        RtspStandIn server = new RtspStandIn();
        // Port 0 lets the server bind any free port, and start returns the port it got.
        String url = "rtsp://media.backend.example:" + server.start(0) + "/live/cam1";
        server.addStream("/live/cam1", null, null);
        try {
            AlraRiaController controller = new AlraRiaController(new MYGLSurfaceView(context), 2);
            Observer observer = new Observer();
            controller.setCallback(observer);

            controller.connect(url, true);
            // The success event must carry 320x240 video, 48000 Hz audio and 2 channels.
            assertTrue(observer.success.await(10, TimeUnit.SECONDS));
            assertEquals(320, observer.media[0]);
            assertEquals(240, observer.media[1]);
            assertEquals(48000, observer.media[2]);
            assertEquals(2, observer.media[3]);

            controller.play();
            assertTrue(observer.video.await(10, TimeUnit.SECONDS));
            controller.stop();
            assertFalse(controller.isRunning());
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop();
        }
    }
}
