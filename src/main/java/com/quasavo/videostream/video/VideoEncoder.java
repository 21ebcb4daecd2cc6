/*
 * Encodes frames drawn onto a MediaCodec input Surface and passes each compressed output to a
 * VideoEncoderCallback. startEncoding builds the format from UpStreamConfig, taking the mime,
 * size, bitrate, frame rate and key frame interval. It then creates the input Surface and starts a
 * thread that copies encoded buffers into byte arrays. Producers draw into getInputSurface after
 * startEncoding returns. stopEncoding joins the thread and frees both the codec and the Surface,
 * and changeConfiguration restarts everything when the rate settings change.
 */
package com.quasavo.videostream.video;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.quasavo.videostream.common.UpStreamCallback;
import com.quasavo.videostream.common.UpStreamConfig;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Class VideoEncoder is video encoder base on {@link MediaCodec}.
 */
public class VideoEncoder {
    private static final String TAG = VideoEncoder.class.getSimpleName();

    private Context                 mContext;
    private MediaCodec              mMediaCodec;
    private MediaFormat             mMediaFormat;
    private Thread                  mThread;
    private VideoEncoderCallback    mEncoderCallback;
    private UpStreamCallback        mCallback;
    private Surface                 mInputSurface;

    /**
     * Cleared by stopEncoding on the caller's thread and polled by the drain thread, hence
     * volatile.
     */
    private volatile boolean        mStarted;

    /**
     * Touched only by the drain thread once started, for the five-second throughput log.
     */
    private int                     mEncodedFrames;
    private long                    mPreviousTs;

    public VideoEncoder(Context context) {
        init(context);
    }

    /**
     * Init the VideoEncoder
     * @param context The application context.
     */
    private void init(Context context) {
        mContext            = context;
        mMediaCodec         = null;
        mMediaFormat        = null;
        mThread             = null;
        mInputSurface       = null;
        mEncoderCallback    = null;
        mCallback           = null;
    }

    /**
     * Set encoder callback
     * @param callback The encoder callback.
     */
    public void setCallback(VideoEncoderCallback callback) {
        this.mEncoderCallback = callback;
    }

    /**
     * Set internal callback
     * @param callback The up stream callback.
     */
    public void setCallback(UpStreamCallback callback) {
        this.mCallback = callback;
    }
    
    /**
     * Start encoding.
     * @return true means success, false means failure occurred.
     */
    public boolean startEncoding() throws IOException {
        // There is no running check here; each call creates a new codec, Surface and drain thread
        // and overwrites the fields.
        String mime =
                UpStreamConfig.getString(mContext, "ENCODE_MIME_TYPE");
        mMediaCodec = MediaCodec.createEncoderByType(mime);

        mMediaFormat = MediaFormat.createVideoFormat(
                mime,
                UpStreamConfig.getInt(mContext, "ENCODE_WIDTH"),
                UpStreamConfig.getInt(mContext, "ENCODE_HEIGHT")
        );

        // COLOR_FormatSurface means input comes from the Surface created below, not from queued
        // byte buffers.
        mMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE,
                UpStreamConfig.getInt(mContext, "ENCODE_BITRATE"));
        mMediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE,
                UpStreamConfig.getInt(mContext, "ENCODE_FPS"));
        mMediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL,
                UpStreamConfig.getInt(mContext, "ENCODE_GOP"));

        // Supported profile and level pairs are only logged; none is applied to the format.
        MediaCodecInfo info = mMediaCodec.getCodecInfo();
        MediaCodecInfo.CodecCapabilities cap = info.getCapabilitiesForType(mime);
        for (MediaCodecInfo.CodecProfileLevel level : cap.profileLevels) {
            Log.v(TAG, "level=" + level.level + ", profile=" + level.profile);
        }

        mMediaCodec.configure(mMediaFormat, null, null,
                MediaCodec.CONFIGURE_FLAG_ENCODE);
        // The input Surface can be created only between configure and start, and each start
        // replaces the previous one.
        mInputSurface = mMediaCodec.createInputSurface();

        mMediaCodec.start();

        // Counters reset so the first statistics log fires on the first output buffer.
        mStarted        = true;
        mPreviousTs     = 0L;
        mEncodedFrames  = 0;

        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                ByteBuffer          outBuffers[];
                ByteBuffer          outBuffer;
                MediaCodec.BufferInfo bufferInfo;
                int                 index;

                // Dequeue waits at most 10 ms, so stopEncoding's join returns soon after mStarted
                // is cleared.
                while (mStarted) {
                    bufferInfo  = new MediaCodec.BufferInfo();
                    index       = mMediaCodec.dequeueOutputBuffer(bufferInfo, 10 * 1000);
                    if (index >= 0) {
                        mEncodedFrames++;

                        long currTs = System.currentTimeMillis();
                        if (currTs - mPreviousTs > 5000) {
                            Log.v(TAG, "Encoded : " + mEncodedFrames + " Frames");

                            // Set mPreviousTs to current
                            mPreviousTs = currTs;
                            mEncodedFrames = 0;
                        }

                        // Each output is copied out before its buffer is released, because the
                        // codec reuses the buffer once returned; get reads bufferInfo.size bytes
                        // from the buffer's current position.
                        byte[] frame = new byte[bufferInfo.size];
                        outBuffers = mMediaCodec.getOutputBuffers();
                        outBuffer = outBuffers[index];
                        outBuffer.get(frame);

                        if (mEncoderCallback != null) {
                            // The callback runs on the drain thread and gets the wall-clock time
                            // in milliseconds at copy time plus the codec's presentation time in
                            // microseconds.
                            mEncoderCallback.onEncoded(
                                    frame,
                                    System.currentTimeMillis(),
                                    bufferInfo.presentationTimeUs
                            );
                        }

                        mMediaCodec.releaseOutputBuffer(index, false);
                    } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        parameters();
                    }
                }
            }
        });
        mThread.start();

        // onStart is called on the caller's thread after the drain thread is already running.
        if (mEncoderCallback != null) {
            mEncoderCallback.onStart();
        }

        return true;
    }

    /**
     * Obtain input surface for {@link VideoEncoder}
     * @return The encoder input surface.
     */
    public Surface getInputSurface() {
        return mInputSurface;
    }

    /**
     * Restart encoding if the configured bitrate, fps or GOP changed.
     */
    public void changeConfiguration() {
    	try {
            // Only bitrate, frame rate and key frame interval are compared, so a new size or mime
            // alone does not restart. For example, a format at 2000000 with the setting now
            // 1000000 restarts the encoder, after which getInputSurface returns a new Surface that
            // producers must fetch again.
            if (mMediaFormat != null && (mMediaFormat.getInteger(MediaFormat.KEY_BIT_RATE) !=
                    UpStreamConfig.getInt(mContext, "ENCODE_BITRATE") ||
                    mMediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE) !=
                    UpStreamConfig.getInt(mContext, "ENCODE_FPS") ||
                    mMediaFormat.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL) !=
                    UpStreamConfig.getInt(mContext, "ENCODE_GOP"))
            ) {
                stopEncoding();
                try {
                    startEncoding();
                    Log.v(TAG, "Encoded : after changeConfiguration " + mMediaFormat.getInteger(MediaFormat.KEY_BIT_RATE));
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
    	} catch (Error error) {
    		error.printStackTrace();
    	}
    }

    /**
     * Stop encoding.
     */
    public void stopEncoding() {
        if (!mStarted) {
            return;
        }
        mStarted = false;

        try {
            // Joining first ensures the drain thread has stopped using the codec before onStop and
            // the release below.
            mThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (mEncoderCallback != null) {
            mEncoderCallback.onStop();
        }

        // Release MediaCodec
        if (mMediaCodec != null) {
            mMediaCodec.flush();
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec     = null;
            mMediaFormat    = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
    }

    /**
     * Release VideoEncoder.
     */
    public void release() {
        stopEncoding();
        // Runs when a codec exists without a running thread, for example when configure or start
        // threw inside startEncoding; flush and stop can then throw IllegalStateException, which
        // is caught so release still happens.
        if (mMediaCodec != null) {
            try {
                mMediaCodec.flush();
                mMediaCodec.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mMediaCodec.release();
            mMediaCodec = null;
        }
    }

    /**
     * Get the current state
     * @return true if encoding started
     */
    public boolean isEncoding() {
        // Reads the volatile flag, so any thread may call this.
        return mStarted;
    }

    // Log the output format parameters
    public void parameters() {
        // Called from the drain thread on a format change; it logs only the keys the output format
        // contains.
        synchronized (mMediaCodec) {
            if (mMediaCodec != null) {
                MediaFormat mediaFormat = mMediaCodec.getOutputFormat();
                if (mediaFormat.containsKey(MediaFormat.KEY_WIDTH)) {
                    Log.v(TAG, "KEY_WIDTH=" + mediaFormat.getInteger(MediaFormat.KEY_WIDTH));
                }
                if (mediaFormat.containsKey(MediaFormat.KEY_HEIGHT)) {
                    Log.v(TAG, "KEY_HEIGHT=" + mediaFormat.getInteger(MediaFormat.KEY_HEIGHT));
                }
                if (mediaFormat.containsKey(MediaFormat.KEY_COLOR_FORMAT)) {
                    Log.v(TAG, "KEY_COLOR_FORMAT=" + mediaFormat.getInteger(MediaFormat.KEY_COLOR_FORMAT));
                }
                if (mediaFormat.containsKey(MediaFormat.KEY_BIT_RATE)) {
                    Log.v(TAG, "KEY_BIT_RATE=" + mediaFormat.getInteger(MediaFormat.KEY_BIT_RATE));
                }
                if (mediaFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                    Log.v(TAG, "KEY_FRAME_RATE=" + mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE));
                }
                if (mediaFormat.containsKey(MediaFormat.KEY_I_FRAME_INTERVAL)) {
                    Log.v(TAG, "KEY_I_FRAME_INTERVAL=" + mediaFormat.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL));
                }
            }
        }
    }
}
