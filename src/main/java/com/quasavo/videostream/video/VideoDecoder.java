/*
 * Decodes an H.264 stream received as packets into a TextureView using a MediaCodec decoder.
 * startDecoding reads the SDP text from DownStreamConfig to get the SPS, PPS and frame size. It
 * then configures the codec on a Surface built from the view's SurfaceTexture and starts a thread
 * that drains decoded frames to the screen. Callers feed packets through decode on their own
 * thread, while the SurfaceTextureListener callbacks pause both paths when the texture is
 * destroyed and rebind the codec when a new one appears. stopDecoding or release ends the thread
 * and frees the codec.
 */
package com.quasavo.videostream.video;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.quasavo.videostream.common.AvSync;
import com.quasavo.videostream.common.DownStreamCallback;
import com.quasavo.videostream.common.DownStreamConfig;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Class VideoDecoder is video decoder base on {@link MediaCodec}.
 */
public class VideoDecoder implements TextureView.SurfaceTextureListener {
    private static final String TAG = VideoDecoder.class.getSimpleName();

    private Context             mContext;
    private MediaCodec          mMediaCodec;
    private MediaFormat         mMediaFormat;
    private TextureView         mTextureView;
    private Surface             mSurface;
    private Thread              mThread;
    private DownStreamCallback  mCallback;

    /**
     * Written by startDecoding and stopDecoding and read by the drain loop on another thread;
     * volatile makes the stop visible so the loop can exit.
     */
    private volatile boolean    mStarted;
    /**
     * Set while no SurfaceTexture exists; the drain loop idles and decode drops packets until
     * onSurfaceTextureAvailable clears it.
     */
    private boolean             mPause;     // For background

    /**
     * Frame and key frame counts since the last statistics log; these and mPreviousTs are touched
     * only by the drain thread once decoding starts.
     */
    private int                 mDecodedFrames;
    private int                 mDecodedKeyFrames;
    private long                mPreviousTs;
    
    /**
     * Must be set before startDecoding when the AVSYNC setting is 1, because the drain loop reads
     * its offset for every frame.
     */
    private AvSync              mAvSync;

    /**
     * Constructs a VideoDecoder.
     * @param context Application context.
     */
    public VideoDecoder(Context context, TextureView output) {
        init(context, output);
    }

    /**
     * Initialize the VideoDecoder.
     */
    private void init(Context context, TextureView output) {
        mContext        = context;
        mMediaCodec     = null;
        mMediaFormat    = null;
        mTextureView    = output;
        // Registering here means texture destruction and recreation reach this decoder even before
        // decoding starts; with no codec yet, availability only clears the pause flag.
        mTextureView.setSurfaceTextureListener(this);
        mThread         = null;
        mPause          = false;
    }

    public void setCallback(DownStreamCallback Callback) {
        this.mCallback = Callback;
    }

    public void setAvSync(AvSync avSync) {
        this.mAvSync = avSync;
    }
    
    /**
     * Start decoding. Start {@link MediaCodec}, new a internal thread and wait decoding.
     * @return true means success, false means failure occurred.
     * @throws IOException
     */
    public boolean startDecoding() throws IOException {
        // A second call while running keeps the existing codec and thread.
        if (mStarted) {
            return true;
        }

        Log.v(TAG, "startDecoding");

        // getSurfaceTexture is used below to build the output Surface, so the view must be on
        // screen.
        if (mTextureView == null || !mTextureView.isShown()) {
            Log.v(TAG, "SurfaceView is die.");
            return false;
        }

        String sps      = null;
        String pps      = null;
        int    width    = 0;
        int    height   = 0;

        // Generate mMediaFormat, sps, pps
        String[] element = DownStreamConfig.getString(mContext, "SDP").split("\r?\n");
        Log.v(TAG, "element=" + element.length);
        for (int i = 0; i < element.length; i++) {
            Log.v(TAG, "element[" + i + "]=" + element[i]);
            if (element[i].contains("sprop-parameter-sets")) {
                // substring(2) drops the two-character line prefix. Each ;-separated field must
                // contain '=', or substring with an indexOf of -1 throws. For a field
                // sprop-parameter-sets=<sps>,<pps> the value splits on the comma into the two
                // Base64 strings, and at least two parts are required.
                String p = element[i].substring(2);
                Log.v(TAG, "p=" + p);

                String[] parameter = p.split(";");
                for (int j = 0; j < parameter.length; j++) {
                    int index = parameter[j].indexOf("=");
                    String key = parameter[j].substring(0, index).trim();
                    String value = parameter[j].substring(index + 1);

                    Log.v(TAG, "key=" + key + ", value=" + value);

                    if (key.equals("sprop-parameter-sets")) {
                        Log.v(TAG, "value=" + value);
                        String[] spspps = value.split(",");
                        sps = spspps[0];
                        pps = spspps[1];
                    }
                }
            }

            // To get width and height
            if (element[i].contains("framesize")) {
                // Expects the form x=framesize:<pt> <w>-<h>; for example a=framesize:96 1280-720
                // gives f[1] "96 1280-720", s[1] "1280-720", width 1280 and height 720. A line of
                // another shape throws instead of being skipped.
                String p = element[i].substring(2);
                Log.v(TAG, "p=" + p);
                String[] f = p.split(":");
                Log.v(TAG, "f[1]=" + f[1]);
                String[] s = f[1].split(" ");
                Log.v(TAG, "s[1]=" + s[1]);
                String[] size = s[1].split("-");
                Log.v(TAG, "size[0]=" + size[0]);
                Log.v(TAG, "size[1]=" + size[1]);
                width   = Integer.parseInt(size[0]);
                height  = Integer.parseInt(size[1]);
            }
        }

        // Without both parameter sets and a non-zero size the codec is never created and the
        // caller gets false.
        if (TextUtils.isEmpty(sps) || TextUtils.isEmpty(pps) || width == 0 || height == 0) {
            return false;
        }

        Log.v(TAG, "sps=" + sps);
        Log.v(TAG, "pps=" + pps);
        Log.v(TAG, "width=" + width);
        Log.v(TAG, "height=" + height);
        mMediaFormat = MediaFormat.createVideoFormat("video/avc", width, height);
        byte[] spsDecoded = Base64.decode(sps.getBytes(), Base64.DEFAULT);
        byte[] ppsDecoded = Base64.decode(pps.getBytes(), Base64.DEFAULT);

        // Make sps and pps which starts with 0 0 0 1
        byte[] nalSPS = new byte[spsDecoded.length + 4];
        // The decoded Base64 payloads carry no start code, so each gets the four-byte 0 0 0 1
        // prefix that MediaCodec expects in csd-0 and csd-1 for AVC.
        nalSPS[0] = 0;
        nalSPS[1] = 0;
        nalSPS[2] = 0;
        nalSPS[3] = 1;
        System.arraycopy(spsDecoded, 0, nalSPS, 4, spsDecoded.length);

        byte[] nalPPS = new byte[ppsDecoded.length + 4];
        nalPPS[0] = 0;
        nalPPS[1] = 0;
        nalPPS[2] = 0;
        nalPPS[3] = 1;
        System.arraycopy(ppsDecoded, 0, nalPPS, 4, ppsDecoded.length);

        mMediaFormat.setByteBuffer("csd-0", ByteBuffer.wrap(nalSPS));
        mMediaFormat.setByteBuffer("csd-1", ByteBuffer.wrap(nalPPS));

        // Decoded frames go straight to the Surface, so no output bytes are read back; configure
        // must come before start.
        mMediaCodec = MediaCodec.createDecoderByType("video/avc");

        mSurface = new Surface(mTextureView.getSurfaceTexture());
        mMediaCodec.configure(mMediaFormat, mSurface, null, 0);
        mMediaCodec.start();

        // Counters reset on each start, so the first statistics log fires on the first decoded
        // frame because currTs minus zero exceeds 5000.
        mStarted        = true;
        mPreviousTs     = 0L;
        mDecodedFrames  = 0;
        mDecodedKeyFrames = 0;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                MediaCodec.BufferInfo  bufferInfo;
                int         index;
                boolean     show;
                // The AVSYNC setting is read once per thread, so a change takes effect only on the
                // next startDecoding.
                boolean     avsync  = (DownStreamConfig.getInt(
                        mContext, "AVSYNC") == 1);
                
                show = true;
                // Each pass waits at most 10 ms for output, so the loop notices mStarted turning
                // false within about that time and stopDecoding's join returns.
                while (mStarted) {
                    // Register a new MediaBuffer
                    bufferInfo  = new MediaCodec.BufferInfo();

                    // While paused no output is dequeued; the loop polls every 100 ms and still
                    // exits when stopped.
                    if (mPause) {
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        continue;
                    }

                    try {
                        // An IllegalStateException from a codec not in the executing state skips
                        // to the next pass instead of ending the thread.
                        index = mMediaCodec.dequeueOutputBuffer(bufferInfo, 10 * 1000);
                    } catch (IllegalStateException e) {
                        Log.v(TAG, "dequeueOutputBuffer failed");
                        continue;
                    }

                    // Check EOS
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // The flags come from the BufferInfo filled by this dequeue, so an
                        // end-of-stream output ends the thread even though stopDecoding has not
                        // run.
                        Log.v(TAG, "DO BUFFER_FLAG_END_OF_STREAM");
                        break;
                    }

                    // Negative results, such as the try-again timeout or format and buffer
                    // changes, are ignored and the loop dequeues again.
                    if (index >= 0) {
                        mDecodedFrames++;

                        if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                            mDecodedKeyFrames++;
                        }

                        long currTs = System.currentTimeMillis();
                        // Logs throughput about every five seconds; for example 150 frames in one
                        // window means roughly 30 frames per second.
                        if (currTs - mPreviousTs > 5000) {
                            Log.v(TAG, "Decoded : " + mDecodedFrames + " Frames, " + mDecodedKeyFrames + " KeyFrames");

                            // Set mPreviousTs to current
                            mPreviousTs = currTs;

                            mDecodedFrames      = 0;
                            mDecodedKeyFrames   = 0;
                        }
                        
                        if (avsync) {
                            // The gap is the frame's presentation time minus the shared offset
                            // divided by 48. Gaps up to 25 show at once. Gaps above 10000 show
                            // without waiting, and their log reports half the gap although no
                            // sleep happens. Any other gap sleeps half its value in milliseconds,
                            // so a gap of 400 sleeps 200 ms.
                            long inTs   = bufferInfo.presentationTimeUs - (mAvSync.offset / 48);
                            
                            // Sync: video ahead of audio, wait half of the gap
                            if (inTs > 25) {
                            	if (inTs > 10000) {
                                    // Timestamp is wrong.
                                    Log.v(TAG, "Waiting too long, show it. wait " + inTs / 2 + " ms");
                                } else {
                                    try {
                                        Thread.sleep(inTs / 2);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        
                        // show is true only for the first frame, so onFirstDisplayed fires once
                        // per decoding run, on the drain thread.
                        if (show) {
                            Log.v(TAG, "onFirstDisplayed");
                            show = false;
                            if (mCallback != null) {
                                mCallback.onFirstDisplayed();
                            }
                        }

                        // show is already false here, so every dequeued frame is rendered to the
                        // Surface and its buffer returned to the codec.
                        mMediaCodec.releaseOutputBuffer(index, !show);
                    }
                }
            }
        });
        mThread.start();

        return true;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.v(TAG, "onSurfaceTextureAvailable");
        // A new texture needs a new Surface, so the codec is flushed, stopped and reconfigured
        // with the saved format on a fresh Surface before restarting.
        if (mMediaCodec != null) {
            mMediaCodec.flush();
            mMediaCodec.stop();
            if (mSurface != null) {
                mSurface.release();
            }
            mSurface = new Surface(mTextureView.getSurfaceTexture());
            mMediaCodec.configure(mMediaFormat, mSurface, null, 0);
            mMediaCodec.start();
        }
        // Clearing the flag resumes both the drain loop and decode.
        mPause = false;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.v(TAG, "onSurfaceTextureDestroyed");
        // Only the flag is set here; the codec keeps running until the texture returns or decoding
        // stops.
        mPause = true;
        // Returning true lets TextureView release the SurfaceTexture.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Stop decoding.
     */
    public void stopDecoding() {
        if (!mStarted) {
            return;
        }

        Log.v(TAG, "internalStopDecoding=>");
        // Clearing the flag first lets the drain loop leave its 10 ms wait, and joining before
        // flush and stop keeps that thread from touching a stopped codec.
        mStarted = false;

        try {
            mThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // Release MediaCodec
        if (mMediaCodec != null) {
            mMediaCodec.flush();
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec     = null;
            mMediaFormat    = null;
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        Log.v(TAG, "internalStopDecoding=<");
    }

    /**
     * Release VideoDecoder.
     */
    public void release() {
        // The view reference is dropped afterwards, so any later startDecoding on this object
        // returns false.
        stopDecoding();

        // Release MediaCodec
        if (mMediaCodec != null) {
            mMediaCodec.flush();
            mMediaCodec.stop();
            mMediaCodec.release();
            mMediaCodec     = null;
            mMediaFormat    = null;
        }

        mTextureView    = null;
        mSurface        = null;
    }

    /**
     * Decode a encoded packet.
     * @param encodedBuffer The encoded packet.
     */
    public void decode(VideoBuffer encodedBuffer) {
        // Drop new coming frame if pause
        if (mPause || !mStarted) {
            return;
        }

        int         index;
        ByteBuffer  inputBuffers[];
        ByteBuffer  inputBuffer;

        // A timeout of -1 blocks the caller until the codec frees an input buffer, so decode paces
        // the feeding thread to the decoder.
        index = mMediaCodec.dequeueInputBuffer(-1);
        // Empty frame buffer.
        if (index < 0) {
            return;
        }

        inputBuffers    = mMediaCodec.getInputBuffers();
        inputBuffer     = inputBuffers[index];
        inputBuffer.clear();
        // The whole packet must fit in the codec's input buffer, or put throws
        // BufferOverflowException.
        inputBuffer.put(encodedBuffer.buffer);
        // ts is treated as 90 kHz ticks: dividing by 90 gives whole milliseconds and multiplying
        // by 1000 gives microseconds, so 180000 becomes 2000000 µs and sub-millisecond parts are
        // dropped. Flags of 0 mark no packet as key frame or config.
        mMediaCodec.queueInputBuffer(
                index,
                0,
                encodedBuffer.buffer.length,
                (encodedBuffer.ts / 90) * 1000,  // In PTS unit
                0
        );
    }
}
