/*
 * Drives AudioLiveStream's microphone path: a Robolectric AudioRecord source supplies constant
 * samples, the stream encodes them, and the frame listener receives the encoded bytes. The
 * listener feeds a queue, so the test thread can wait for the first frame, stop the stream and
 * compare that frame with 160 identical mu-law bytes.
 */
package com.quasavo.lib.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioLiveStreamTest {
    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void microphoneFrameIsEncodedAndHandedToTheSender() throws Exception {
        // The microphone hears a steady sample value of 1000 (mu-law 0xCE).
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // Fills exactly the requested span and reports all of it read, so every sample in
                // the first frame is 1000.
                Arrays.fill(data, offset, offset + size, (short) 1000);
                return size;
            }
        });
        // Bounded queue: offer drops frames once 100 are waiting, so the stream's callback never
        // blocks.
        final BlockingQueue<byte[]> sent = new ArrayBlockingQueue<>(100);
        AudioLiveStream stream = new AudioLiveStream();
        stream.setAudioFrameListener(new AudioLiveStream.OnGetAudioLiveFrameListener() {
            @Override
            public void onGetAudioFrame(byte[] data) {
                sent.offer(data);
            }
        });
        stream.startAudioLive();
        // Returns null after five seconds without a frame, so the assertNotNull-style check below
        // fails instead of the test hanging.
        byte[] frame = sent.poll(5, TimeUnit.SECONDS);
        stream.stopAudioLive();

        assertTrue(frame != null);
        byte[] expected = new byte[160];   // 20 ms at 8 kHz
        Arrays.fill(expected, (byte) 0xCE);
        assertArrayEquals(expected, frame);
        // Mu-law keeps a 4-bit mantissa: 0xCE inverted is exponent 3, mantissa 1, and ((1 << 3) +
        // 132) << 3 minus 132 gives 988, so 1000 comes back 12 lower.
        assertEquals(988, AudioLiveStream.decode((byte) 0xCE));
    }
}
