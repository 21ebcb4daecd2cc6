/*
 * Publishes through RTSPUploaderEngine to a local RtspStandIn server on a free port. After the
 * delegate sees the SUCCESS event and the video send queue is empty, it sends one video and one
 * audio frame and expects the server to count exactly two packets on the path.
 */
package com.alraria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import standin.rtsp.RtspStandIn;

@RunWith(RobolectricTestRunner.class)
public class RTSPUploaderEngineTest {
    @Test
    public void publishesFramesToTheRtspStandInAfterItsSuccessEvent() throws Exception {
        RtspStandIn server = new RtspStandIn();
        String url = "rtsp://media.backend.example:" + server.start(0) + "/publish/cam2";
        CountDownLatch success = new CountDownLatch(1);
        RTSPUploaderEngine uploader = new RTSPUploaderEngine();
        uploader.setDelegate(new RTSPUploaderEngine.RTSPUploaderEngineDelegate() {
            public void OnUploaderEvent(RTSPEventModel event) {
                if (event.EventID() == RTSPEventModel.EVENT_ID.SUCCESS.asInt()) success.countDown();
            }
            public void OnRtcpReport(RTCPReportModel report) {}
        });
        try {
            uploader.connect(url, true, 0);
            assertTrue(success.await(10, TimeUnit.SECONDS));
            assertEquals(0, uploader.getInfo().videoSendQueueSize());
            uploader.sendVideo(new byte[] {0x65, 1, 2, 3}, 66, 1000, 0);
            uploader.sendAudio(new byte[] {0x21, 0x10, 4}, 21, 1000, 0);
            // Polls up to 50 times at 20 ms, about one second, until both packets have reached the
            // server.
            for (int i = 0; i < 50 && server.packetsReceived("/publish/cam2") < 2; i++) Thread.sleep(20);
            assertEquals(2, server.packetsReceived("/publish/cam2"));
        } finally {
            // Uploader and server are stopped even when an assertion fails.
            uploader.stop();
            server.stop();
        }
    }
}
