/*
 * Reads 16-bit PCM from the microphone with AudioRecord, using the sample rate, channel setting
 * and format from UpStreamConfig. A dedicated thread hands each block, as little-endian bytes, to
 * an AudioSourceCallback. An acoustic echo canceler is attached to the recording session when the
 * device offers one, and it is enabled only while reading. If setup throws, mSource stays null and
 * startReading returns false.
 */
package com.quasavo.videostream.audio;

import android.content.Context;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;

import com.quasavo.videostream.common.UpStreamCallback;
import com.quasavo.videostream.common.UpStreamConfig;

public class AudioSource {
    static final String TAG = AudioSource.class.getSimpleName();

    private UpStreamCallback mCallback;

    private Context mContext;
    private AudioRecord mSource;
    private AudioSourceCallback mSourceCallback;
    private Thread mThread;
    private volatile boolean mStarted;
    /**
     * Minimum buffer size in bytes for the configured format; each read requests mBufferSize/2
     * shorts, which is the same number of bytes.
     */
    private int mBufferSize;
    private AcousticEchoCanceler mCanceler;

    public AudioSource(Context context) {
        try {
            init(context);
        } catch (Exception e) {
            mSource = null;
        }
    }

    private void init(Context context) {
        mContext = context;
        mSource = null;
        mBufferSize = 0;
        mSourceCallback = null;
        mCanceler = null;

        mBufferSize = AudioRecord.getMinBufferSize(
                UpStreamConfig.getInt(mContext, "SOURCE_SAMPLE_RATE"),
                UpStreamConfig.getInt(mContext, "SOURCE_CHANNEL_COUNT"),
                UpStreamConfig.getInt(mContext, "SOURCE_FORMAT"));

        mSource = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                UpStreamConfig.getInt(mContext, "SOURCE_SAMPLE_RATE"),
                UpStreamConfig.getInt(mContext, "SOURCE_CHANNEL_COUNT"),
                UpStreamConfig.getInt(mContext, "SOURCE_FORMAT"),
                mBufferSize);

        if (AcousticEchoCanceler.isAvailable() && mCanceler == null) {
            // The canceler is bound to this recorder's audio session id.
            mCanceler = AcousticEchoCanceler.create(mSource.getAudioSessionId());
        }
    }

    public void setCallback(AudioSourceCallback cb) {
        mSourceCallback = cb;
    }

    /**
     * Sets a separate field from the frame callback, so calling this overload never replaces the
     * AudioSourceCallback.
     */
    public void setCallback(UpStreamCallback cb) {
        mCallback = cb;
    }

    /**
     * Returns true when already reading or once the recorder and thread have started; returns
     * false only when setup failed.
     */
    public boolean startReading() {
        if (!mStarted) {
            if (mSource == null) {
                return false;
            }

            if (mCanceler != null) {
                mCanceler.setEnabled(true);
            }

            mSource.startRecording();
            mStarted = true;
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // One short array is reused across reads, while each callback receives a fresh
                    // byte array of mBufferSize bytes.
                    short[] sData = new short[mBufferSize / 2];
                    while (mStarted) {
                        mSource.read(sData, 0, mBufferSize/2);

                        // Convert 16-bit samples to little-endian bytes
                        int shortArrsize = sData.length;
                        byte[] bytes = new byte[shortArrsize * 2];
                        for (int i = 0; i < shortArrsize; i++) {
                            // Low byte first: sample 0x1234 becomes bytes 0x34, 0x12.
                            bytes[i * 2] = (byte) (sData[i] & 0xff);
                            bytes[i * 2 + 1] = (byte) (sData[i] >> 8);
                            // Zeroing after conversion means samples a short read does not refill
                            // come out as silence instead of repeating old data.
                            sData[i] = 0;
                        }

                        if (mSourceCallback != null) {
                            mSourceCallback.onFrame(bytes);
                        }

                    }
                }
            });

            mThread.start();
        }
        return true;
    }

    /**
     * The reading thread exits after its current read and is joined before AudioRecord is stopped,
     * so stop never runs during a loop iteration.
     */
    public void stopReading() {
        if (mStarted) {
            mStarted = false;

            try {
                mThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mSource.stop();

            if (mCanceler != null) {
                mCanceler.setEnabled(false);
            }
        }
    }

    /**
     * Stops reading first, then frees the recorder and the canceler and clears the frame callback.
     */
    public void release() {
        stopReading();

        if (mSource != null) {
            mSource.release();
            mSource = null;
        }

        mSourceCallback = null;

        if (mCanceler != null) {
            mCanceler.release();
            mCanceler = null;
        }
    }

    public boolean isReading() {
        return mStarted;
    }


}
