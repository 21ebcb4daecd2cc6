package com.quasavo.lib.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import com.quasavo.lib.util.SLog;

/**
 * Two-way live talk over the Quasavo channel. While started, the microphone is read in 20 ms
 * frames of 8 kHz mono 16-bit PCM; each frame is encoded to G.711 mu-law (one byte a sample, 160
 * bytes a frame) and handed to the OnGetAudioLiveFrameListener on the recording thread. Frames
 * received from the Quasavo (receiveAudioLiveStream) are mu-law too: they are decoded and played.
 */
public class AudioLiveStream {
    private static final String TAG = "AudioLiveStream";

    private static final int SAMPLE_RATE = 8000;
    private static final int FRAME_SAMPLES = SAMPLE_RATE / 50;

    /** mu-law: samples are clipped to CLIP and biased by BIAS before the segment is found. */
    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    public interface OnGetAudioLiveFrameListener {
        void onGetAudioFrame(byte[] data);
    }

    private OnGetAudioLiveFrameListener mListener;
    private AudioRecord mRecord;
    private AudioTrack mTrack;
    private Thread mRecordThread;
    private volatile boolean mStarted;

    public void setAudioFrameListener(OnGetAudioLiveFrameListener listener) {
        mListener = listener;
    }

    public synchronized void startAudioLive() {
        if (mStarted) {
            return;
        }
        SLog.d(TAG, "startAudioLive");
        int recordSize = Math.max(FRAME_SAMPLES * 2 * 4, AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
        mRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, recordSize);
        int playSize = Math.max(FRAME_SAMPLES * 2 * 4, AudioTrack.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT));
        mTrack = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, playSize,
                AudioTrack.MODE_STREAM);
        mTrack.play();
        mStarted = true;

        // Without a microphone the stream still plays what the Quasavo sends.
        if (mRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            SLog.w(TAG, "microphone not available");
            mRecord.release();
            mRecord = null;
            return;
        }
        final AudioRecord record = mRecord;
        mRecordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                record.startRecording();
                short[] pcm = new short[FRAME_SAMPLES];
                while (mStarted) {
                    int n = record.read(pcm, 0, FRAME_SAMPLES);
                    if (n < 0) {
                        SLog.w(TAG, "microphone read error " + n);
                        break;
                    }
                    OnGetAudioLiveFrameListener listener = mListener;
                    if (n > 0 && listener != null) {
                        byte[] frame = new byte[n];
                        for (int i = 0; i < n; i++) {
                            frame[i] = encode(pcm[i]);
                        }
                        listener.onGetAudioFrame(frame);
                    }
                }
                record.stop();
            }
        }, TAG);
        mRecordThread.start();
    }

    public synchronized void stopAudioLive() {
        if (!mStarted) {
            return;
        }
        SLog.d(TAG, "stopAudioLive");
        mStarted = false;
        if (mRecordThread != null) {
            try {
                mRecordThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            mRecordThread = null;
        }
        if (mRecord != null) {
            mRecord.release();
            mRecord = null;
        }
        mTrack.stop();
        mTrack.release();
        mTrack = null;
    }

    /**
     * Plays one mu-law frame from the Quasavo; ignored while stopped. Runs on the caller's thread
     * and waits while the track's buffer is full.
     */
    public synchronized void receiveAudioLiveStream(byte[] data) {
        if (!mStarted || data == null || data.length == 0) {
            return;
        }
        short[] pcm = new short[data.length];
        for (int i = 0; i < data.length; i++) {
            pcm[i] = decode(data[i]);
        }
        mTrack.write(pcm, 0, pcm.length);
    }

    static byte encode(short sample) {
        int pcm = sample;
        int sign = 0;
        if (pcm < 0) {
            sign = 0x80;
            pcm = -pcm;
        }
        pcm = Math.min(pcm, CLIP) + BIAS;
        int exponent = 7;
        for (int mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1) {
            exponent--;
        }
        int mantissa = (pcm >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    static short decode(byte ulaw) {
        int u = ~ulaw & 0xFF;
        int exponent = (u >> 4) & 0x07;
        int sample = ((((u & 0x0F) << 3) + BIAS) << exponent) - BIAS;
        return (short) ((u & 0x80) != 0 ? -sample : sample);
    }
}
