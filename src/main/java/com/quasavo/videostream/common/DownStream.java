/*
 * Plays an RTSP stream into a TextureView that this layout inflates, and feeds the RTP packets
 * carried inside the RTSP TCP connection to an audio player and a video player. Public commands
 * post messages to a private HandlerThread, so start, release, snapshot and end-of-stream handling
 * run one at a time off the caller's thread. stopPlaying alone also runs the stop directly on the
 * caller's thread, and mLock keeps that stop from interleaving with the last part of a start. A
 * successful start launches two threads: a reader that splits the byte stream into RTSP responses
 * and interleaved frames, and a keep-alive that sends periodic requests. Both loop only while the
 * volatile mStarted flag is true, so a session ends by clearing that flag and joining them.
 */
package com.quasavo.videostream.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.TextureView;
import android.widget.LinearLayout;

import com.quasavo.video.R;
import com.quasavo.videostream.audio.AudioPlayer;
import com.quasavo.videostream.video.VideoPlayer;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

public class DownStream extends LinearLayout {
    public static final String TAG = DownStream.class.getSimpleName();

    private Context mContext;
    private TextureView mView;

    private RtspClient mRtspClient;
    private VideoPlayer mVideoPlayer;
    private AudioPlayer mAudioPlayer;

    private Thread mThread;
    private Thread mTCPThread;
    /**
     * Read by the reader and keep-alive threads on every loop pass; setting it false is what makes
     * them exit.
     */
    private volatile boolean mStarted;
    /**
     * Set by stopPlaying on the caller's thread and polled by internalStartPlaying, so a stop can
     * cancel a start that is still retrying or setting up. startPlaying clears it.
     */
    private volatile boolean mForceStop;

    /**
     * Held by internalStopPlaying and by the final phase of internalStartPlaying. A direct stop
     * therefore runs either before mStarted is set, or after the threads and the started callback
     * are in place.
     */
    private ReentrantLock mLock;

    private DownStreamCallback mCallback;
    private SnapshotCallback mSnapshotCallback;

    private HandlerThread mHandlerThread;
    private Handler mHandler;
    private final static int MSG_START_PLAYING = 0;
    private final static int MSG_STOP_PLAYING = 1;
    private final static int MSG_PLAYING_TO_THE_END = 2;
    private final static int MSG_SERVER_ERROR = 3;
    private final static int MSG_RELEASE = 4;
    private final static int MSG_SNAPSHOT = 5;

    /**
     * True when the SDP range has a numeric start and an end; selects VOD or live keep-alive
     * timing.
     */
    private boolean mIsVod;

    /**
     * Both are in milliseconds, parsed from npt ranges in the SDP and in later RTSP responses.
     */
    private int mCurrentPosition;
    private int mDuration;

    private long mPreviousTs;

    public DownStream(Context context) {
        super(context);
        init(context);
    }

    public DownStream(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mContext = context;

        // Copies each default from DownStreamConfig.Config into preferences only when the stored
        // value reads as unset: an empty string, or -1 for integers, which is what the getters
        // return for a missing key. An integer deliberately set to -1 is therefore replaced by its
        // default.
        for (String key:DownStreamConfig.Config.keySet()) {
            Object object = DownStreamConfig.Config.get(key);
            if (object instanceof String) {
                String value = DownStreamConfig.getString(context, key);
                if (value.length() <= 0) {
                    DownStreamConfig.setString(context, key, (String) object);
                }
            }

            if (object instanceof Integer) {
                int value = DownStreamConfig.getInt(context, key);
                if (value == -1) {
                    DownStreamConfig.setInt(context, key, (int)object);
                }
            }
        }

        // Inflated without a parent and then added, so the layout's own root becomes a child of
        // this view.
        LinearLayout view = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.view_video_player, null);
        mView = (TextureView) view.findViewById(R.id.player);
        addView(view);

        mRtspClient = new RtspClient(context);
        mVideoPlayer = new VideoPlayer(context, mView);
        mAudioPlayer = new AudioPlayer(context);

        // Every internal* handler runs on this one looper thread, so queued commands execute in
        // the order they were posted.
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();

        mHandler = new Handler(mHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_START_PLAYING:
                        internalStartPlaying();
                        break;
                    case MSG_STOP_PLAYING:
                        internalStopPlaying();
                        break;
                    case MSG_RELEASE:
                        internalRelease();
                        break;
                    case MSG_PLAYING_TO_THE_END:
                        internalPlayingToTheEnd();
                        break;
                    case MSG_SERVER_ERROR:
                        internalServerError();
                        break;
                    case MSG_SNAPSHOT:
                        internalSnapshot();
                        break;
                }
            }
        };

        mStarted = false;
        mForceStop = false;
        mLock = new ReentrantLock();
    }

    /**
     * The same callback is handed to the RTSP client and to both players, so every part reports
     * through one object.
     */
    public void setCallback(DownStreamCallback cb) {
        mCallback = cb;

        mRtspClient.setCallback(cb);
        mVideoPlayer.setCallback(cb);
        mAudioPlayer.setCallback(cb);
    }

    public void setCallback(SnapshotCallback cb) {
        mSnapshotCallback = cb;
    }

    public void configure(String key, String value) {
        DownStreamConfig.setString(mContext, key, value);
    }

    public void configure(String key, int value) {
        DownStreamConfig.setInt(mContext, key, value);
    }

    // commands

    public void startPlaying() {
        Log.v(TAG, "startPlaying");
        // Cleared before posting, so a stop issued earlier does not cancel this start once the
        // handler reaches it.
        mForceStop = false;
        mHandler.sendMessage(mHandler.obtainMessage(MSG_START_PLAYING));
    }

    private void internalStartPlaying() {
        if (!mStarted) {
            Log.v(TAG, "internalStartPlaying");
            // Waits for the previous session's threads, which exit once mStarted is false, before
            // new ones are created.
            joinThreads();
            // One AvSync per session, shared by both players, so each start begins with -1 fields
            // rather than values from the previous stream.
            AvSync as = new AvSync();
            mVideoPlayer.setAvSync(as);
            mAudioPlayer.setAvSync(as);

            int index = 0;

            // Clears any partial frame left from the previous session so it is not joined onto the
            // new stream's first read.
            prev = null;
            mPreviousTs = 0;

            mIsVod = false;

            // play() is attempted once more after the fifth retry, but that result counts as a failure
            for (index = 0; !mRtspClient.play() && index < 5; ++index) {
                // Between attempts this waits 1 s as ten 100 ms sleeps, checking mForceStop before
                // each sleep. A stop therefore ends the retries within about 100 ms and reports
                // STOPPED. An interrupt cuts the wait short and goes straight to the next attempt.
                for (int i = 0; i < 10; i++) {
                    try {
                        if (mForceStop) {
                            if (mCallback != null) {
                                mCallback.onPlayingStopped(DownStreamCallback.STOPPED);
                            }

                            return;
                        }

                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        break;
                    }
                }
            }

            // When the retries run out, the connection is closed and SERVER_ERROR is reported;
            // mStarted stays false and no threads are started.
            if (index >= 5) {
                mRtspClient.disconnect();
                if (mCallback != null) {
                    mCallback.onPlayingStopped(DownStreamCallback.SERVER_ERROR);
                }

                return;
            }

            // A numeric range start with a non-empty end marks the stream as VOD. For example,
            // "range:npt=0-12.5" gives mDuration 12500 ms, while "now-" stays live. The offset is
            // taken from where the prefix is found on the line.
            String media = mRtspClient.getMedia();
            String[] lines = media.split("\n");
            if (lines != null) {
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i].contains("range:npt=")) {
                        int pos = lines[i].indexOf("range:npt=") + "range:npt=".length();
                        String str = lines[i].substring(pos).trim();
                        String[] ranges = str.split("-");
                        if (ranges.length >= 2) {
                            Log.v(TAG, "parameter[0]=" + ranges[0] + ", parameter[1]=" + ranges[1]);
                            if (!ranges[0].equals("now") && !TextUtils.isEmpty(ranges[1])) {
                                mIsVod = true;
                                mDuration = (int) (Float.parseFloat(ranges[1]) * 1000);
                            }
                        }
                        // Only the first line containing the prefix is examined, whether or not it
                        // yields a range.
                        break;
                    }
                }
                Log.v(TAG, "mIsVod=" + mIsVod);
            }

            // Because of the short-circuit, video is started only if audio started. Afterwards
            // each player that is running is stopped, each one that is not is reported with its
            // own fail reason, and the connection is closed; mStarted stays false.
            if (!mAudioPlayer.startPlaying() || !mVideoPlayer.startPlaying()) {
                if (mAudioPlayer.isPlaying()) {
                    mAudioPlayer.stopPlaying();
                } else {
                    if (mCallback != null) {
                        mCallback.onPlayingStopped(DownStreamCallback.PLAYING_AUDIO_FAIL);
                    }
                }

                if (mVideoPlayer.isPlaying()) {
                    mVideoPlayer.stopPlaying();
                } else {
                    if (mCallback != null) {
                        mCallback.onPlayingStopped(DownStreamCallback.PLAYING_VIDEO_FAIL);
                    }
                }

                mRtspClient.disconnect();
                return;
            }

            mLock.lock();
            // mForceStop is checked again under the lock because stopPlaying may have run while
            // the players were starting. In that case mStarted was still false, so that stop only
            // reported STOPPED, and this start must tear itself down.
            if (mForceStop) {
                mAudioPlayer.stopPlaying();
                mVideoPlayer.stopPlaying();
                mRtspClient.disconnect();
                mLock.unlock();
                return;
            }
            mStarted = true;

            // Reader thread. Each buffer from receive() is a chunk of the TCP stream. It can hold
            // RTSP text responses and interleaved frames, each frame being a marker byte, a
            // channel byte, a 16-bit big-endian length and that many payload bytes. A frame split
            // across reads is carried over in prev, and a null buffer ends the thread.
            mTCPThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "run=>");

                    while (mStarted) {
                        byte[] buffer = mRtspClient.receive();
                        if (buffer == null) {
                            break;
                        }

                        byte[] cached = null;
                        // Prepends the unconsumed tail of the previous read.
                        if (prev != null) {
                            cached = new byte[prev.length + buffer.length];
                            System.arraycopy(prev, 0, cached, 0, prev.length);
                            System.arraycopy(buffer, 0, cached, prev.length, buffer.length);
                            prev = null;
                        } else {
                            cached = buffer;
                        }

                        if (cached != null) {
                            for (int pos = 0; pos < cached.length; ) {
                                // Decodes the rest of the buffer only to test whether an RTSP
                                // response starts at pos.
                                String str = new String(cached, pos, cached.length - pos);
                                if (str.startsWith("RTSP/1.0")) {
                                    // The header block up to the first blank line goes to
                                    // internalPostPlay, and pos skips it plus the four CRLFCRLF
                                    // bytes, landing on the next frame. With no blank line, the
                                    // whole rest is treated as the response and nothing is kept.
                                    String[] lines = str.split("\r\n\r\n");
                                    internalPostPlay(lines[0]);

                                    if (lines.length < 2) {
                                        prev = null;
                                        break;
                                    }

                                    pos += lines[0].length() + 4;
                                }

                                // Too few bytes remain for a header plus payload, so the tail
                                // waits in prev. Example: with 10 bytes and pos 6, the last 4
                                // bytes are kept.
                                if (pos + 4 >= cached.length) {
                                    prev = new byte[cached.length - pos];
                                    System.arraycopy(cached, pos, prev, 0, cached.length - pos);
                                    break;
                                }

                                byte start = cached[pos];
                                byte channel = cached[pos + 1];
                                // Padding the two length bytes with leading zeros reads them as
                                // unsigned; bytes 0x05 0xDC give 1500.
                                ByteBuffer length = ByteBuffer.wrap(new byte[]{0, 0, cached[pos + 2], cached[pos + 3]});
                                int length1 = length.getInt();
                                pos += 4;
                                // The payload is incomplete, so prev starts at pos - 4 and the
                                // next pass re-reads this frame from its header.
                                if (pos + length1 > cached.length) {
                                    prev = new byte[cached.length - pos + 4];
                                    System.arraycopy(cached, pos - 4, prev, 0, cached.length - pos + 4);
                                    break;
                                }

                                // Only channels 0 and 2 are forwarded, and only payloads of at
                                // least 8 bytes, enough for the RTP fields read below. Other
                                // frames are skipped by their length.
                                if (((channel & 0xff) == 0 || (channel & 0xff) == 2) && length1 >= 8) {
                                    byte[] rtp = new byte[length1];
                                    System.arraycopy(cached, pos, rtp, 0, length1);
                                    // The payload type is the low 7 bits of the second RTP byte.
                                    // Type 96 goes to audio and 97 to video, each as the whole RTP
                                    // packet including its header. The sequence number is read and
                                    // dropped, and the timestamp is only logged for other types.
                                    int pt = rtp[1] & 0x7F;
                                    ByteBuffer sn = ByteBuffer.wrap(new byte[]{rtp[2], rtp[3]});
                                    sn.getShort();
                                    ByteBuffer ts = ByteBuffer.wrap(new byte[]{0, 0, 0, 0, rtp[4], rtp[5], rtp[6], rtp[7]});
                                    if (pt == 96) {
                                        mAudioPlayer.insertIntoQueue(rtp);
                                    } else if (pt == 97) {
                                        mVideoPlayer.insertIntoQueue(rtp);
                                    } else {
                                        Log.v(TAG, "ERROR!!!!");
                                        Log.v(TAG, "pt=" + pt);
                                        Log.v(TAG, "ts=" + ts.getLong());
                                    }
                                }

                                // Advances past the payload whether or not the frame was
                                // forwarded.
                                pos += length1;
                            }

                        } else {
                            Log.v(TAG, "data is null");
                        }
                    }
                    Log.v(TAG, "run=<");
                }
            });

            mTCPThread.setPriority(Thread.MAX_PRIORITY);
            mTCPThread.start();

            // Keep-alive thread. For VOD it sends doPlay after ten 100 ms sleeps, about once a
            // second; for live it sends getParameter after ten 5 s sleeps, about every 50 s.
            // mStarted is checked after each sleep, so a stop ends the thread within one sleep.
            // That bounds how long joinThreads waits: up to about 5 s for live.
            mThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (mStarted) {
                        try {
                            for (int i = 0; i < 10; i++) {
                                if (mIsVod) {
                                    Thread.sleep(100);
                                } else {
                                    Thread.sleep(5000);
                                }

                                if (!mStarted) {
                                    return;
                                }
                            }
                        } catch (InterruptedException e) {
                            // An interrupt ends the current wait early; the request below is still
                            // sent.
                            e.printStackTrace();
                        }
                        if (mIsVod) {
                            mRtspClient.doPlay();
                        } else {
                            mRtspClient.getParameter(false);
                        }
                    }
                }
            });

            mThread.start();

            // Reported while mLock is still held, so a direct stop waits until this callback
            // returns.
            if (mCallback != null) {
                mCallback.onPlayingStarted();
            }

            mLock.unlock();
        }
    }

    public void stopPlaying() {
        // Runs the stop synchronously on the caller's thread rather than through the handler.
        // mForceStop is set first so that a start still in progress on the handler thread abandons
        // itself.
        Log.v(TAG, "stopPlaying");
        mForceStop = true;
        internalStopPlaying();
    }

    private void internalStopPlaying() {
        mLock.lock();
        if (mStarted) {
            Log.v(TAG, "internalStopPlaying");
            // Cleared before disconnecting and joining, so both worker loops see it and exit.
            mStarted = false;

            mRtspClient.disconnect();

            if (mVideoPlayer != null) {
                mVideoPlayer.stopPlaying();
            }

            if (mAudioPlayer != null) {
                mAudioPlayer.stopPlaying();
            }

            // Joins while holding mLock; with a live stream the keep-alive thread may be partway
            // through a 5 s sleep.
            joinThreads();

            if (mCallback != null) {
                mCallback.onPlayingStopped(DownStreamCallback.STOPPED);
            }
        } else {
            // STOPPED is reported even when nothing was playing.
            if (mCallback != null) {
                mCallback.onPlayingStopped(DownStreamCallback.STOPPED);
            }
        }
        mLock.unlock();
    }

    /**
     * Waits for both worker threads; if the wait is interrupted, any remaining join is skipped.
     * The thread fields keep referring to finished threads, and joining those returns at once.
     */
    private void joinThreads() {
        try {
            if (mTCPThread != null) {
                mTCPThread.join();
            }

            if (mThread != null) {
                mThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // notifications

    private void playingToTheEnd() {
        // Called from the reader thread; posting moves the teardown onto the handler thread.
        Log.v(TAG, "playingToTheEnd");
        mHandler.sendMessage(mHandler.obtainMessage(MSG_PLAYING_TO_THE_END));
    }

    private void internalPlayingToTheEnd() {
        // Ends the session without joining the worker threads. They exit once mStarted is false,
        // and the next start joins them.
        if (mStarted) {
            Log.v(TAG, "internalPlayingToTheEnd");
            mStarted = false;

            mRtspClient.disconnect();

            mVideoPlayer.stopPlaying();
            mAudioPlayer.stopPlaying();

            if (mCallback != null) {
                mCallback.onPlayingStopped(DownStreamCallback.PLAYING_TO_THE_END);
            }
        }
    }

    private void serverError() {
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SERVER_ERROR));
    }

    private void internalServerError() {
        // Same teardown as end-of-stream, reported as SERVER_ERROR.
        if (mStarted) {
            Log.v(TAG, "internalServerError");
            mStarted = false;

            mRtspClient.disconnect();
            mVideoPlayer.stopPlaying();
            mAudioPlayer.stopPlaying();

            if (mCallback != null) {
                mCallback.onPlayingStopped(DownStreamCallback.SERVER_ERROR);
            }
        }
    }

    public void release() {
        Log.v(TAG, "release");
        // Posted, so it runs after any commands already queued.
        mHandler.sendMessage(mHandler.obtainMessage(MSG_RELEASE));
    }

    private void internalRelease() {
        internalStopPlaying();

        if (mRtspClient != null) {
            mRtspClient.disconnect();
            mRtspClient = null;
        }

        if (mVideoPlayer != null) {
            mVideoPlayer.release();
            mVideoPlayer = null;
        }

        if (mAudioPlayer != null) {
            mAudioPlayer.release();
            mAudioPlayer = null;
        }

        // Once the looper quits, messages posted after this point are not handled.
        mHandlerThread.quit();
    }

    /**
     * Reads the Range header of an RTSP response found by the reader thread. The prefix length is
     * used as the offset, so the header must start its line. Example: "Range: npt=11.8-12.5" gives
     * mCurrentPosition 11800 and mDuration 12500. The 700 ms gap is under 1000, so if the audio
     * queue is empty the end of the stream is signalled.
     */
    private void internalPostPlay(String response) {
        String[] lines = response.split("\n");
        if (lines != null) {
            for (int i = 0; i < lines.length; i++) {
                if (lines[i].contains("Range: npt=")) {
                    int pos = "Range: npt=".length();
                    String str = lines[i].substring(pos).trim();
                    String[] ranges = str.split("-");
                    if (ranges.length >= 2) {
                        if (!ranges[0].equals("now") && !TextUtils.isEmpty(ranges[1])) {
                            mCurrentPosition = (int)(Float.parseFloat(ranges[0]) * 1000);
                            mDuration = (int)(Float.parseFloat(ranges[1]) * 1000);
                            Log.v(TAG, "curr=" + mCurrentPosition + ", max=" + mDuration);
                            if (mDuration - mCurrentPosition < 1000) {
                                if (mAudioPlayer.isEmpty()) {
                                    playingToTheEnd();
                                }
                            }
                        }
                    }
                    break;
                }

            }
            Log.v(TAG, "<--------v");
            Log.v(TAG, response);
            Log.v(TAG, "<--------^");
        }
    }

    public int getDuration() {
        return mDuration;
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    public void snapshot() {
        Log.v(TAG, "snapshot");
        mHandler.sendMessage(mHandler.obtainMessage(MSG_SNAPSHOT));
    }

    /**
     * mContext must be an Activity, since the capture is posted to its UI thread. If no frame is
     * available, a blank bitmap of the configured size is used. The image is scaled to
     * SNAP_SHOT_WIDTH by SNAP_SHOT_HEIGHT (1280 by 720 by default), encoded as JPEG at quality 100
     * and passed to the snapshot callback with those dimensions.
     */
    private void internalSnapshot() {
        Log.v(TAG, "internalSnapshot");
        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int width = DownStreamConfig.getInt(mContext, DownStreamConfig.SNAP_SHOT_WIDTH);
                int height = DownStreamConfig.getInt(mContext, DownStreamConfig.SNAP_SHOT_HEIGHT);

                Bitmap bitmap = mView.getBitmap();
                if (bitmap == null) {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                }

                bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                if (mSnapshotCallback != null) {
                    mSnapshotCallback.onSnapshoted(baos.toByteArray(), width, height);
                }
            }
        });
    }

    /**
     * Unconsumed tail bytes from the last read. The reader thread writes it, and each start resets
     * it.
     */
    byte[] prev;
}
