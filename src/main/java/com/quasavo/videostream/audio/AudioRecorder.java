/*
 * Captures microphone audio through AudioSource, encodes it with AudioEncoder, and delivers the
 * encoded buffers either over an RtpClient or to a registered AudioFrameObserver. Encoded buffers
 * land in mArrivalQueue from the encoder callback. A departure thread moves the oldest one to
 * mDepartureQueue whenever the arrival queue spans more than BUFFER_SIZE, and a sending thread
 * drains mDepartureQueue through sendAudio. Recording and sending start and stop independently;
 * while sending is off, buffers leaving the arrival queue are discarded. Both queues are guarded
 * by their own monitors, and setAvSync must come before encoding begins because the encoder
 * callback locks on mAvSync.
 */
package com.quasavo.videostream.audio;

import android.content.Context;
import android.util.Log;

import com.quasavo.videostream.common.AvSync;
import com.quasavo.videostream.common.RtpClient;
import com.quasavo.videostream.common.UpStreamCallback;
import com.quasavo.videostream.common.UpStreamConfig;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class AudioRecorder {
    static final String TAG = AudioRecorder.class.getSimpleName();

    private UpStreamCallback mCallback;
    private Context mContext;

    private AudioSource mAudioSource;
    private AudioEncoder mAudioEncoder;
    private RtpClient mRtpClient;

    /**
     * Each flag is polled by its own worker thread loop, hence volatile.
     */
    private volatile boolean mRecordingStarted;
    private volatile boolean mSendingStarted;

    /**
     * Encoded buffers in encoder output order, held until their timestamp span exceeds mFullTime.
     */
    private ArrayList<AudioBuffer> mArrivalQueue;
    /**
     * Buffers ready to go out, filled by the departure thread only while sending is active.
     */
    private ArrayList<AudioBuffer> mDepartureQueue;
    private long mFullTime;
    private Thread mSendingThread;
    private Thread mDepartureThread;
    private AvSync mAvSync;
    private long mBytes;
    private long mPreviousTs;

    private FileOutputStream mRawFile;
    private FileOutputStream mEncodeFile;

    private static final int MSG_ENCODE = 0;
    private static final int MSG_ENCODED = 1;

    public AudioRecorder(Context context) {
        init(context);
    }

    private void init(Context context) {
        mContext = context;

        mAudioEncoder = new AudioEncoder(context);
        mAudioSource = new AudioSource(context);
        mRtpClient = new RtpClient(1);

        // The source callback feeds the encoder and the encoder callback feeds mArrivalQueue, so
        // raw frames flow from source to encoder to arrival queue.
        mAudioEncoder.setCallback(new AudioEncoderCallback() {
            @Override
            public void onEncoded(byte[] data, long pts, long dts) {
                // Mark the sync start at the first encoded frame
                synchronized (mAvSync) {
                    // start is set only while negative, so only the first encoded frame after
                    // AvSync is reset marks it; sendAudio offsets timestamps against this value.
                    if (mAvSync.start < 0) {
                        mAvSync.start = System.currentTimeMillis();
                    }
                }
                insertIntoQueueWithoutHeader(new AudioBuffer(data, pts, dts));
            }
        });

        mAudioSource.setCallback(new AudioSourceCallback() {
            @Override
            public void onFrame(byte[] data) {
                mAudioEncoder.encode(data);
            }
        });

        mArrivalQueue = new ArrayList<>();
        mDepartureQueue = new ArrayList<>();
    }

    public interface AudioFrameObserver {
        void onAudioFrame(AudioBuffer buffer, boolean isEof);
    }

    /**
     * When set, sendAudio hands buffers here instead of to the RTP client, and startSending skips
     * connecting.
     */
    protected AudioFrameObserver frameObserver = null;

    public void setFrameObserver(AudioFrameObserver observer) {
        frameObserver = observer;
    }

    /**
     * For AudioSource this overload sets a separate field, so the frame callback installed by init
     * stays in place.
     */
    public void setCallback(UpStreamCallback cb) {
        mCallback = cb;

        mAudioSource.setCallback(cb);
        mAudioEncoder.setCallback(cb);
    }

    public void setAvSync(AvSync sync) {
        mAvSync = sync;
    }

    /**
     * Starts the encoder, then the microphone only if the encoder started, so the first frames
     * reach a running encoder. On failure it stops whichever part is running and returns false.
     * Returns true when already recording.
     */
    public boolean startRecording() {
        if (!mRecordingStarted) {
            Log.v(TAG, "startRecording");

            /*
             * Clear all data in cache
             */
            mArrivalQueue.clear();
            mDepartureQueue.clear();

            mFullTime = UpStreamConfig.getInt(mContext, "BUFFER_SIZE");

            boolean start = false;
            try {
                start = mAudioEncoder.startEncoding();
            } catch (IOException e) {
                e.printStackTrace();
            }

            boolean start2 = false;
            if (start) {
                start2 = mAudioSource.startReading();
            }

            if (start && start2) {
                mRecordingStarted = true;

                mDepartureThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        while (mRecordingStarted) {
                            boolean mergeable = false;
                            AudioBuffer first = null, last = null;

                            synchronized (mArrivalQueue) {
                                if (mArrivalQueue.size() > 0) {
                                    first = mArrivalQueue.get(0);
                                    last = mArrivalQueue.get(mArrivalQueue.size() - 1);
                                }
                            }

                            // BUFFER_SIZE is re-read on every pass, so a changed setting takes
                            // effect without a restart.
                            mFullTime = UpStreamConfig.getInt(mContext, "BUFFER_SIZE");

                            if (last != null && first != null) {
                                // With BUFFER_SIZE 200, first.ts 1000 and last.ts 1250 give a span
                                // of 250, so one buffer moves on this pass. This keeps the arrival
                                // queue near the configured span.
                                if (last.ts - first.ts > mFullTime) {
                                    mergeable = true;
                                }
                            }

                            if (mergeable) {
                                // Falls back to the peeked buffer if clear emptied the queue
                                // between the peek and the remove.
                                AudioBuffer data = first;
                                synchronized (mArrivalQueue) {
                                    if (mArrivalQueue.size() > 0) {
                                        data = mArrivalQueue.remove(0);
                                    }
                                }

                                // When not sending, the removed buffer is dropped, which trims old
                                // audio instead of letting it pile up.
                                if (mSendingStarted) {
                                    synchronized (mDepartureQueue) {
                                        mDepartureQueue.add(data);
                                    }
                                }

                            } else {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                        }

                    }
                });

                mDepartureThread.start();

            } else {
                if (mAudioEncoder.isEncoding()) {
                    mAudioEncoder.stopEncoding();
                }

                if (mAudioSource.isReading()) {
                    mAudioSource.stopReading();
                }

                return false;
            }

        }
        return true;
    }

    /**
     * The departure thread is joined first. stopReading then joins the source's reading thread, so
     * no frame reaches the encoder after stopEncoding. Queued buffers stay until clear or the next
     * startRecording.
     */
    public void stopRecording() {
        if (mRecordingStarted) {
            Log.v(TAG, "stopRecording=>");
            mRecordingStarted = false;

            try {
                mDepartureThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            if (mAudioSource != null) {
                mAudioSource.stopReading();
            }

            if (mAudioEncoder != null) {
                mAudioEncoder.stopEncoding();
            }

            if (mRawFile != null) {
                try {
                    mRawFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (mEncodeFile != null) {
                try {
                    mEncodeFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            Log.v(TAG, "stopRecording=<");
        }
    }

    /*
     * Call this to release all resources
     */
    public void release() {
        // Sending stops before recording so the sending thread has exited. The encoder and source
        // are then released and set to null, making this final for the instance.
        Log.v(TAG, "release");

        stopSending();
        stopRecording();

        if (mAudioEncoder != null) {
            mAudioEncoder.release();
            mAudioEncoder =  null;
        }

        if (mAudioSource != null) {
            mAudioSource.release();
            mAudioSource = null;
        }

    }

    private void insertIntoQueue(AudioBuffer audio) {
        // Prepends a 4-byte AU-headers section. Bytes 0-1 give a header length of 16 bits, and
        // bytes 2-3 hold the 13-bit AU size shifted left by 3 above a zero index. For a 300-byte
        // buffer, 300>>5 is 9 and (300<<3)&0xFF is 0x60, so 0x0960>>3 gives back 300.
        byte[] data = new byte[audio.buffer.length+4];

        /*
         * Section of length of AU-headers
         */
        data[0] = (byte)(0x00);
        data[1] = (byte)(0x10);

        /*
         * Section of AU-header
         */
        data[2] = (byte)(audio.buffer.length>>5);
        data[3] = (byte)(audio.buffer.length<<3);
        // low 3 bits hold the AU-index
        data[3] &= 0xF8;
        data[3] |= 0x00;

        /*
         * Sections of AU
         */
        System.arraycopy(audio.buffer, 0, data, 4, audio.buffer.length);

        synchronized (mArrivalQueue) {
            mArrivalQueue.add(new AudioBuffer(data, audio.ts, System.currentTimeMillis()));
        }

        synchronized (mArrivalQueue) {
        }
    }

    /**
     * Queues the encoder output unchanged; this is the path the encoder callback uses.
     */
    private void insertIntoQueueWithoutHeader(AudioBuffer audio) {
        synchronized (mArrivalQueue) {
            mArrivalQueue.add(audio);
        }
    }

    /**
     * Returns false only for a null buffer, which the sending thread reads as an empty queue and
     * sleeps. With an observer, every buffer is passed with isEof true. Otherwise it is sent only
     * while the client is connected, stamped (ts - mAvSync.start) * 48, so a buffer 100 units
     * after start goes out as 4800.
     */
    protected boolean sendAudio(AudioBuffer buffer) {
        if (buffer != null) {
            if (frameObserver != null) {
                /*
                 * Direct callback without RTP packet
                 */
                frameObserver.onAudioFrame(buffer, true);
            } else {
                if (mRtpClient != null && mRtpClient.isConnected()) {
                    mRtpClient.send(buffer.buffer,
                            (buffer.ts - mAvSync.start) * 48, true);
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * With an observer no connection is made; otherwise sending starts only if connecting to HOST
     * and AUDIO_PORT succeeds. Returns whether sending is now active, including when it already
     * was.
     */
    public boolean startSending() {
        if (!mSendingStarted) {
            Log.v(TAG, "startSending");

            /*
             * Connect to server
             */
            String address = UpStreamConfig.getString(mContext, "HOST");
            int port = UpStreamConfig.getInt(mContext, "AUDIO_PORT");

            if (frameObserver != null) {
                mSendingStarted = true;
            } else {
                mSendingStarted = mRtpClient.connect(address, port);
            }

            if (mSendingStarted) {
                mSendingThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.v(TAG, "SendingThread=>");

                        // Byte counters restart with each sending thread, and the count is reset
                        // every 5000 ms.
                        mBytes = 0;
                        mPreviousTs = 0;

                        while (mSendingStarted) {
                            AudioBuffer buffer = null;

                            synchronized (mDepartureQueue) {
                                if (mDepartureQueue.size() > 0) {
                                    buffer = mDepartureQueue.remove(0);
                                }
                            }

                            if (!sendAudio(buffer)) {
                                try {
                                    Thread.sleep(20);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            long currTs = System.currentTimeMillis();
                            mBytes += buffer == null ? 0 : buffer.buffer.length;
                            if (currTs - mPreviousTs > 5000) {
                                mBytes = 0;
                                mPreviousTs = currTs;
                            }
                        }

                        Log.v(TAG, "SendingThread=<");
                    }
                });

                mSendingThread.start();

            } else {
                Log.v(TAG, "Connect to server (" + address + ":" + port + ") gets failed.");
            }

        }

        return mSendingStarted;
    }

    /**
     * Clears the flag so the thread loop ends, drops queued buffers, and joins the thread before
     * disconnecting, so no send runs on a closed client.
     */
    public void stopSending() {
        if (mSendingStarted) {
            Log.v(TAG, "stopSending=>");
            mSendingStarted = false;

            synchronized (mDepartureQueue) {
                mDepartureQueue.clear();
            }

            try {
                mSendingThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mRtpClient.disconnect();

            Log.v(TAG, "stopSending=<");
        }
    }

    public boolean isRecording() {
        return mRecordingStarted;
    }

    public boolean isSending() {
        return mSendingStarted;
    }

    /**
     * Discards all buffered audio in both queues without stopping any thread.
     */
    public void clear() {
        synchronized (mArrivalQueue) {
            mArrivalQueue.clear();
        }
        synchronized (mDepartureQueue) {
            mDepartureQueue.clear();
        }
    }
}
