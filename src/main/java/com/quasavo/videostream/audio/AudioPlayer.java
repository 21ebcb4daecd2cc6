/*
 * Receives RTP-style audio packets, strips their 12-byte header and AU-header section, and keeps
 * the payloads in a queue sorted by timestamp until a decoder and a playback sink consume them.
 * insertIntoQueue runs on the caller's thread and also keeps per-five-second counts of bytes, lost
 * and out-of-order packets. startPlaying starts the decoder and playback, routes decoded buffers
 * to play, and launches a thread that feeds the decoder one queued buffer at a time. That thread
 * starts only after the queue spans more than the configured BUFFER_SIZE. mQueue, mAudioDecoder
 * and mAudioPlayback are each guarded by their own monitor, and setAvSync must be called before
 * startPlaying.
 */
package com.quasavo.videostream.audio;

import android.content.Context;
import android.util.Log;

import com.quasavo.videostream.common.AvSync;
import com.quasavo.videostream.common.DownStreamCallback;
import com.quasavo.videostream.common.DownStreamConfig;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class AudioPlayer {
    public static final String TAG = AudioPlayer.class.getSimpleName();

    private DownStreamCallback mCallback;
    private Context mContext;

    private AudioPlayback mAudioPlayback;
    private AudioDecoder mAudioDecoder;
    /**
     * Volatile because the decode thread polls it to know when to exit, while startPlaying and
     * stopPlaying change it from the caller's thread.
     */
    private volatile boolean mStarted;

    /**
     * Received payloads ordered by timestamp; insertIntoQueue, the decode thread, isEmpty and
     * stopPlaying all lock on it.
     */
    private ArrayList<AudioBuffer> mQueue;
    /**
     * Span the queue must exceed before decoding begins, reloaded from BUFFER_SIZE on each
     * startPlaying.
     */
    private long mFullTime;
    private Thread mDecodeThread;
    private AvSync mAvSync;
    private long mStartPlayingTime;

    private FileOutputStream mRawFile;
    private FileOutputStream mEncodedFile;

    /**
     * Statistics for the current five-second window of insertIntoQueue; a window rollover resets
     * all of them but mOutOfOrder, which only startPlaying resets.
     */
    private long mBytes;
    private long mPreviousTs;
    /**
     * A value of -1 means no sequence number has been seen in this window, so the next packet
     * becomes the baseline.
     */
    private int mPreviousSeq;
    private int mLoss;
    private int mOutOfOrder;
    private int mPackets;

    public AudioPlayer(Context context) {
        init(context);
    }

    private void init(Context context) {
        mContext = context;

        mAudioPlayback = new AudioPlayback(context);
        mAudioDecoder = new AudioDecoder(context);
        mQueue = new ArrayList<>();
    }

    public void setCallback(DownStreamCallback cb) {
        mCallback = cb;

        mAudioDecoder.setCallback(cb);
        mAudioPlayback.setCallback(cb);
    }

    public void setAvSync(AvSync sync) {
        mAvSync = sync;

        mAudioPlayback.setAvSync(sync);
    }

    /**
     * Returns true if already started, or if the decoder and the playback both started. Returns
     * false when either reported failure or the decoder threw IOException; mStarted then stays
     * false.
     */
    public boolean startPlaying() {
        if (!mStarted) {
            Log.v(TAG, "startPlaying");

            mStartPlayingTime = System.currentTimeMillis();
            mFullTime = DownStreamConfig.getInt(mContext, "BUFFER_SIZE");

            boolean prepared = false;
            // The decoder and the playback are started under their own locks so stopPlaying or
            // release on another thread cannot interleave with them.
            synchronized (mAudioDecoder) {
                try {
                    prepared = mAudioDecoder.startDecoding();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            boolean prepared2 = false;
            synchronized (mAudioPlayback) {
                prepared2 = mAudioPlayback.startPlaying();
            }

            if (prepared && prepared2) {

                synchronized (mAudioDecoder) {
                    // From here on, decoded output goes straight to play, which writes it to the
                    // playback.
                    mAudioDecoder.setCallback(new AudioDecoderCallback() {
                        @Override
                        public void onDecoded(AudioBuffer buffer, boolean eof) {
                            play(buffer, eof);
                        }
                    });
                }

                // Counters are reset before the thread starts; mPreviousTs of zero makes the first
                // packet log at once and open a new window.
                mStarted = true;
                mPreviousTs = 0;
                mPreviousSeq = -1;
                mBytes = 0;
                mLoss = 0;
                mPackets = 0;
                mOutOfOrder = 0;

                mDecodeThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Once the queue has filled up, decoding keeps going
                        boolean decodable = false;
                        while (mStarted) {
                            AudioBuffer first = null, last = null;

                            synchronized (mQueue) {
                                if (mQueue.size() > 0) {
                                    first = mQueue.get(0);
                                    last = mQueue.get(mQueue.size() - 1);
                                }
                            }

                            boolean full = false;
                            if (last != null && first != null) {
                                // Divides the timestamp span by 48 and compares it with mFullTime.
                                // For example, first.ts 0 and last.ts 14400 give 300, which
                                // exceeds a BUFFER_SIZE of 200.
                                long occupied_time = (last.ts - first.ts) / 48;
                                if (occupied_time > mFullTime) {
                                    full = true;
                                }
                            }

                            // While the queue is below the threshold the loop sleeps 10 ms. Once
                            // decodable is set, this sleep only slows draining to one buffer per
                            // pass rather than stopping it.
                            if (full) {
                                decodable = true;
                            } else {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }

                            if (decodable) {
                                AudioBuffer audio = null;
                                synchronized (mQueue) {
                                    // Checks again under the lock because stopPlaying may have
                                    // cleared the queue since the peek.
                                    if (mQueue.size() > 0) {
                                        audio = mQueue.remove(0);
                                    }
                                }

                                if (audio != null) {
                                    // mAvSync must be non-null here; its start is stamped with the
                                    // wall-clock time just before each decode.
                                    mAvSync.start = System.currentTimeMillis();
                                    synchronized (mAudioDecoder) {
                                        mAudioDecoder.decode(audio);
                                    }
                                }
                            }
                        }
                    }
                });

                mDecodeThread.start();

            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Clearing mStarted first lets the decode thread leave its loop. Playback and decoder are then
     * stopped, queued data is discarded, and join waits for the thread to finish.
     */
    public void stopPlaying() {
        if (mStarted) {
            Log.v(TAG, "stopPlaying=>");
            mStarted = false;

            synchronized (mAudioPlayback) {
                if (mAudioPlayback != null) {
                    mAudioPlayback.stopPlaying();
                }
            }

            synchronized (mAudioDecoder) {
                if (mAudioDecoder != null) {
                    mAudioDecoder.stopDecoding();
                }
            }

            synchronized (mQueue) {
                mQueue.clear();
            }

            try {
                mDecodeThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            Log.v(TAG, "stopPlaying=<");
        }
    }

    /**
     * stopPlaying runs first so the decode thread has exited before the decoder and playback are
     * released. Both references become null, so release is final for this instance.
     */
    public void release() {
        stopPlaying();
        synchronized (mAudioDecoder) {
            if (mAudioDecoder != null) {
                mAudioDecoder.release();
                mAudioDecoder = null;
            }
        }

        synchronized (mAudioPlayback) {
            if (mAudioPlayback != null) {
                mAudioPlayback.release();
                mAudioPlayback = null;
            }
        }
    }

    /**
     * Called from the decoder callback installed by startPlaying; the playback lock serialises
     * writes with stopPlaying and release.
     */
    public void play(AudioBuffer buffer, boolean eof) {
        synchronized (mAudioPlayback) {
            mAudioPlayback.write(buffer, eof);
        }
    }

    public boolean isPlaying() {
        return mStarted;
    }

    /**
     * True when no received payload is waiting in the queue.
     */
    public boolean isEmpty() {
        synchronized (mQueue) {
            int count = mQueue.size();
            if (count > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses one packet: timestamp and sequence come from the fixed 12-byte header, the AU-header
     * section is skipped, and the rest is inserted into mQueue in timestamp order. Packets under
     * 12 bytes only add to the byte count.
     */
    public void insertIntoQueue(byte[] data) {
        mBytes += data.length;

        long currTs = System.currentTimeMillis();
        // Every 5000 ms logs the window's bytes, loss percentage and out-of-order count, then
        // starts a new window. For example, 95 packets with 5 lost log 5%.
        if (currTs - mPreviousTs > 5000) {

            Log.v(TAG, "Get : " + mBytes + " Bytes");
            if (mPackets > 0) {
                Log.v(TAG, "Lost: " + ((int)((double)mLoss/(double)(mPackets + mLoss) * 100)) + "%");
            }
            Log.v(TAG, "OOO : " + mOutOfOrder);

            mPreviousTs = currTs;
            mPreviousSeq = -1;
            mBytes = 0;
            mLoss = 0;
            mPackets = 0;
        }

        if (data.length >= 12) {
            // Four leading zero bytes let getLong read header bytes 4-7 as a big-endian unsigned
            // 32-bit timestamp.
            byte[] temp = new byte[] {0, 0, 0, 0, data[4], data[5], data[6], data[7]};
            ByteBuffer tsBuffer = ByteBuffer.wrap(temp);

            temp = new byte[] {data[2], data[3]};
            ByteBuffer seqBuffer = ByteBuffer.wrap(temp);

            // Byte 1 holds the marker in its top bit and the payload type in its low 7 bits. Bytes
            // 2-3 are the sequence number, read as an unsigned 16-bit value.
            int marker = (0x80 & data[1]) >> 7;
            long ts = tsBuffer.getLong();
            int seq = seqBuffer.getShort() & 0xFFFF;
            int payloadType = 0x7F & data[1];

            if (marker != 1) {
                Log.v(TAG, "data.length=" + data.length +
                        ", seq=" + seq + ", pt=" + payloadType + ", ts=" + ts);
            }

            // Needs the two AU-headers-length bytes that follow the 12-byte header; shorter
            // packets are dropped after logging.
            if (data.length < 14) {
                return;
            }

            temp = new byte[] {0, 0, data[12], data[13]};
            ByteBuffer auHeaderLengthBuffer = ByteBuffer.wrap(temp);
            // Bytes 12-13 give the AU-header length in bits. Shifting by 3 gives bytes, and adding
            // 2 covers the length field itself. For 0x0010: 16 bits is 2 bytes, plus 2 is 4, so
            // the payload starts at byte 16.
            int auHeaderLength = auHeaderLengthBuffer.getInt();
            auHeaderLength = auHeaderLength>>3;
            auHeaderLength += 2;

            // Drops packets whose declared headers run past the end of the data; equal lengths
            // yield an empty payload.
            if (auHeaderLength > data.length - 12) {
                return;
            }

            byte[] aac = new byte[data.length - 12 - auHeaderLength];
            System.arraycopy(data, 12 + auHeaderLength, aac, 0, aac.length);

            long now_ts = System.currentTimeMillis();

            synchronized (mQueue) {
                if (mQueue.size() == 0) {
                    mQueue.add(new AudioBuffer(aac, ts, now_ts));
                } else {
                    // Scans from the tail for the newest buffer with an older timestamp and
                    // inserts after it, so late packets fall back into ts order. A packet older
                    // than all queued ones goes to the front. A packet with an equal timestamp goes
                    // before the existing ones.
                    int index = -1;
                    for (int i = mQueue.size()-1; i >= 0; i--) {
                        AudioBuffer b = mQueue.get(i);
                        if (b.ts < ts) {
                            index = i;
                            break;
                        }
                    }

                    mQueue.add(index+1, new AudioBuffer(aac, ts, now_ts));
                }
            }

            // Only packets that reach the queue are counted in mPackets and in sequence tracking.
            mPackets++;
            if (mPreviousSeq < 0) {
                mPreviousSeq = seq;
            } else {
                // A gap counts as loss: previous 10 and current 13 adds 2. A lower number, taken
                // modulo 16 bits so that wrap-around is a step forward, counts as out of order.
                int diff = (seq - mPreviousSeq) & 0xFFFF;
                if (diff > 1 && diff < 0x8000) {
                    mLoss += (diff - 1);
                } else if (diff >= 0x8000) {
                    mOutOfOrder++;
                }
            }

            mPreviousSeq = seq;
        }
    }
}
