package com.quasavo.videostream.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.view.TextureView;

import com.quasavo.videostream.audio.AudioPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import standin.rtsp.RtspStandIn;

/** The hivestream_jni stand-in through RtspClient and RtpClient against the RTSP stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RtspClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final RtspStandIn server = new RtspStandIn();
    private String base;

    @Before
    public void startServer() throws Exception {
        base = "rtsp://media.backend.example:" + server.start(0);
        server.addStream("/live/cam1", "viewer", "secret");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void playGetsTheSdpAndInterleavedRtpStartingWithTheParameterSets() throws Exception {
        DownStreamConfig.setString(context, DownStreamConfig.RTSP, base.replace("//", "//viewer:secret@") + "/live/cam1");
        RtspClient client = new RtspClient(context);
        assertTrue(client.play());
        // The SDP that play fetched is read back from DownStreamConfig; its line endings must
        // already be plain "\n".
        String sdp = DownStreamConfig.getString(context, DownStreamConfig.SDP);
        assertTrue(sdp, sdp.contains("a=framesize:97 320-240\n") && sdp.contains("sprop-parameter-sets=") && sdp.contains(";config=1190;"));
        assertFalse(sdp.contains("\r"));

        // the first interleaved frame on channel 0 is video (PT 97) carrying the SPS (NAL type 7)
        byte[] data = new byte[0];
        // Chunks from receive are joined until at least 17 bytes are held, enough to reach index
        // 16, giving up after 20 reads.
        for (int i = 0; i < 20 && data.length < 17; i++) {
            byte[] more = client.receive();
            byte[] joined = new byte[data.length + more.length];
            System.arraycopy(data, 0, joined, 0, data.length);
            System.arraycopy(more, 0, joined, data.length, more.length);
            data = joined;
        }
        // RTSP interleaved framing: '$', a channel byte, a two-byte length, then the RTP header
        // from index 4. The payload type is the low 7 bits of index 5, and the first payload byte
        // (4 + 12 = 16) is the NAL header, whose low 5 bits give its type.
        assertEquals('$', data[0]);
        assertEquals(0, data[1]);
        assertEquals(97, data[5] & 0x7f);
        assertEquals(7, data[16] & 0x1f);
        assertTrue(client.getParameter(false));
        client.disconnect();
    }

    @Test
    public void playIsRefusedWithAWrongPassword() {
        DownStreamConfig.setString(context, DownStreamConfig.RTSP, base.replace("//", "//viewer:wrong@") + "/live/cam1");
        RtspClient client = new RtspClient(context);
        assertFalse(client.play());
    }

    /** A stop just after a start wins: the stream never starts (the stop and the release each report). */
    @Test
    public void aStopRightAfterAStartLeavesTheStreamStopped() throws Exception {
        // Robolectric has no real codecs; these decoders copy input to output so the video and
        // audio paths can be set up.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        Activity activity = Robolectric.setupActivity(Activity.class);
        DownStream view = new DownStream(activity);
        activity.setContentView(view);
        ((TextureView) view.findViewById(com.quasavo.video.R.id.player)).setSurfaceTexture(new SurfaceTexture(false));
        view.configure(DownStreamConfig.RTSP, base.replace("//", "//viewer:secret@") + "/live/cam1");
        AtomicInteger started = new AtomicInteger();
        // Two counts are needed because stopPlaying and release each report a stop.
        CountDownLatch stopped = new CountDownLatch(2);
        view.setCallback(new DownStreamCallback() {
            @Override
            public void onPlayingStarted() {
                started.incrementAndGet();
            }

            @Override
            public void onPlayingStopped(int reason) {
                stopped.countDown();
            }
        });
        view.startPlaying();
        view.stopPlaying();
        view.release();
        assertTrue(stopped.await(10, TimeUnit.SECONDS));
        // onPlayingStarted must never fire, even though startPlaying ran first.
        assertEquals(0, started.get());
    }

    /** The AAC config is found where the SDP's parameters are separated by "; ". */
    @Test
    public void audioStartsOnAnSdpWithSpacesAfterItsSemicolons() {
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        new DownStream(context).release();
        // The fmtp line separates its parameters with "; ", so the config value has a space before
        // it.
        DownStreamConfig.setString(context, DownStreamConfig.SDP, "m=audio 0 RTP/AVP 96\na=rtpmap:96 mpeg4-generic/48000/2\n"
                + "a=fmtp:96 streamtype=5; profile-level-id=15; mode=AAC-hbr; config=1190; sizelength=13\n");
        AudioPlayer player = new AudioPlayer(context);
        assertTrue(player.startPlaying());
        player.release();
    }

    @Test
    public void publishingSendsRtpToTheTrackPortsThatRecordGot() throws Exception {
        UpStreamConfig.setString(context, UpStreamConfig.RTSP, base + "/publish/cam1");
        RtspClient client = new RtspClient(context);
        // record leaves the host and the video and audio ports in UpStreamConfig; the RtpClients
        // below read them from there.
        assertTrue(client.record());
        assertTrue(client.getParameter(true));

        RtpClient video = new RtpClient(RtpClient.STREAM_TYPE_VIDEO);
        RtpClient audio = new RtpClient(RtpClient.STREAM_TYPE_AUDIO);
        String host = UpStreamConfig.getString(context, UpStreamConfig.HOST);
        assertTrue(video.connect(host, UpStreamConfig.getInt(context, UpStreamConfig.VIDEO_PORT)));
        assertTrue(audio.connect(host, UpStreamConfig.getInt(context, UpStreamConfig.AUDIO_PORT)));
        // 0x65 is an H.264 NAL header of type 5.
        video.send(new byte[] {0x65, 1, 2, 3}, 3600, true);
        audio.send(new byte[] {0x21, 0x10, 4}, 960, true);
        for (int i = 0; i < 50 && server.packetsReceived("/publish/cam1") < 2; i++) Thread.sleep(20);
        assertEquals(2, server.packetsReceived("/publish/cam1"));
        video.disconnect();
        audio.disconnect();
        client.disconnect();
    }
}
