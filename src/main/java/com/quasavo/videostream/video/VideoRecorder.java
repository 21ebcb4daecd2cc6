/*
 * Turns encoded camera video into a stream of H.264 packets that go to an RTP connection or to a
 * frame observer. The encoder callback posts each encoded buffer to a handler thread, where it is
 * split at 00 00 00 01 start codes into NAL units; kept units are queued whole or as FU-A
 * fragments. A departure thread holds units back until the queue spans more than BUFFER_SIZE
 * timestamp units, then passes the oldest on, and a sending thread delivers those.
 * setPreviewSurface must come before encoding starts, since the encoder's start and stop callbacks
 * use the renderer. setAvSync must come before the first encoded frame, since onEncoded locks on
 * that object.
 */
package com.quasavo.videostream.video;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.quasavo.lib.detector.IPreviewCallback;
import com.quasavo.videostream.common.AvSync;
import com.quasavo.videostream.common.RtpClient;
import com.quasavo.videostream.common.SnapshotCallback;
import com.quasavo.videostream.common.UpStreamCallback;
import com.quasavo.videostream.common.UpStreamConfig;

import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class VideoRecorder {
    final static String TAG = VideoRecorder.class.getSimpleName();
    /**
     * Largest payload per packet; a unit longer than this plus its header byte is split into FU-A
     * fragments.
     */
    final static int MAX_PACKET_SIZE = 20000;

    private Context mContext;

    private VideoEncoder mVideoEncoder;
    private VideoCamera mVideoCamera;
    private VideoCameraRenderer mRenderer;
    private RtpClient mRtpClient;

    /**
     * Units waiting out the buffering window, locked on the list itself; the handler thread
     * appends and the departure thread removes from the head.
     */
    private ArrayList<VideoBuffer> mArrivalQueue;
    /**
     * Units released by the departure thread for the sending thread; locked on the list itself.
     */
    private ArrayList<VideoBuffer> mDepartureQueue;

    private volatile boolean mRecordingStarted;

    /**
     * Latest SPS and PPS copies, queued again ahead of IDR units while the matching update flag is
     * set; startSending and each new SPS or PPS set those flags.
     */
    private byte[] mSPS = null;
    private byte[] mPPS = null;
    private boolean mUpdateSPS;
    private boolean mUpdatePPS;

    private Thread mDepartureThread;

    private volatile boolean mSendingStarted;
    private Thread mSendingThread;

    private FileOutputStream mFile;
    /**
     * Buffering window read from BUFFER_SIZE; compared with the ts gap between the newest and
     * oldest queued unit.
     */
    private long mFullTime;
    private AvSync mAvSync;
    private Handler mHandler;
    private HandlerThread mHandlerThread;
    private IPreviewCallback mDetector;
    private UpStreamCallback mCallback;
    /**
     * Byte count and last log time of the sending thread's statistics line, written every 5
     * seconds.
     */
    private long mBytes;
    private long mPreviousTs;
    
    /**
     * Wall-clock time of the latest camera preview frame, read through getLastPreviewTimestamp.
     */
    private Timestamp mLastPreviewFrameTimeStamp;

    public VideoRecorder(Context context) {
    	mLastPreviewFrameTimeStamp = new Timestamp(System.currentTimeMillis());
        init(context);
    }

    private void init(Context context) {
        mContext = context;

        mVideoEncoder = new VideoEncoder(mContext);
        mRtpClient = new RtpClient(0);

        // The encoder's start and stop drive the renderer, so mRenderer must already be set by
        // setPreviewSurface.
        mVideoEncoder.setCallback(new VideoEncoderCallback() {
            @Override
            public void onStop() {
                Log.v(TAG, "onStop=>");
                mRenderer.stop();
                Log.v(TAG, "onStop=<");
            }

            @Override
            public void onStart() {
                Log.v(TAG, "onStart=>");
                mRenderer.start();
                Log.v(TAG, "onStart=<");
            }

			@Override
			public void onEncoded(byte[] data, long ts, long pts) {
				// The first encoded frame fixes the shared start time that sendVideoFrame
				// subtracts to build RTP timestamps; the lock keeps it from being set twice.
				synchronized (mAvSync) {
					if(mAvSync.start < 0) {
						mAvSync.start = System.currentTimeMillis();
					}
				}
				// Splitting and queueing run on the handler thread, off the encoder's thread, and
				// its looper keeps buffers in arrival order.
				mHandler.sendMessage(mHandler.obtainMessage(0, new VideoRecorderBuffer(data, ts, pts)));
			}
        });

        mVideoCamera = new VideoCamera(mContext);
        // Size is read once here, so the detector gets these values even if the setting changes
        // later.
        final int width = UpStreamConfig.getInt(mContext,
                "CAMERA_PREVIEW_WIDTH");
        final int height = UpStreamConfig.getInt(mContext,
                "CAMERA_PREVIEW_HEIGHT");
        mVideoCamera.setPreviewCallback(new Camera.PreviewCallback() {
			@Override
			public void onPreviewFrame(byte[] data, Camera camera) {
				if(mDetector != null) {
					mDetector.onFramePreview(data, width, height);
				}
				mLastPreviewFrameTimeStamp = new Timestamp(System.currentTimeMillis());
			}
		});

        mArrivalQueue = new ArrayList();
        mDepartureQueue = new ArrayList();

        // One looper thread handles every encoded buffer in turn, so mSPS and mPPS are written
        // from that thread alone.
        mHandlerThread = new HandlerThread(TAG);
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				encoded((VideoRecorderBuffer)msg.obj);
			}
		};

        mRecordingStarted = false;
        mSendingStarted = false;
    }

    public void setPreviewSurface(GLSurfaceView view) {
        mRenderer = new VideoCameraRenderer(mVideoCamera, view, mVideoEncoder);
    }

    public void setAvSync(AvSync sync) {
        mAvSync = sync;
    }

    public void setCallback(UpStreamCallback cb) {
        mCallback = cb;
        mVideoEncoder.setCallback(cb);
        mVideoCamera.setCallback(cb);
    }

	public void setCallback(SnapshotCallback cb) {
        mVideoCamera.setCallback(cb);
	}
	
    public void setCallback(IPreviewCallback cb) {
    	mDetector = cb;
    }
    
    public GLSurfaceView.Renderer getRenderer() {
        return mRenderer;
    }

    /**
     * Returns true if already recording or if both encoder and camera start; an encoder
     * IOException counts as failure, and on failure whichever part did start is stopped.
     */
    public boolean startRecording() {
        boolean ret = true;
        if (!mRecordingStarted) {
            Log.v(TAG, "startRecording");
            mArrivalQueue.clear();
            mDepartureQueue.clear();

            mFullTime = UpStreamConfig.getInt(mContext, "BUFFER_SIZE");

            boolean encoding = false;
            try {
                encoding = mVideoEncoder.startEncoding();
            } catch (IOException e) {
                e.printStackTrace();
            }
            boolean cameraStarted = mVideoCamera.start();

            if (encoding && cameraStarted) {
                mRecordingStarted = true;

                // Trims the arrival queue to the window one unit per pass: with BUFFER_SIZE 500,
                // head ts 1000 and tail ts 1600 give a gap of 600 > 500, so the head is released;
                // with tail ts 1400 the thread sleeps 10 ms.
                mDepartureThread = new Thread(new Runnable() {
                    public void run() {
                        while (mRecordingStarted) {
                            VideoBuffer head = null, tail = null;
                            synchronized (mArrivalQueue) {
                                if (mArrivalQueue.size() > 0) {
                                    head = mArrivalQueue.get(0);
                                    tail = mArrivalQueue
                                            .get(mArrivalQueue.size() - 1);
                                }
                            }

                            // Re-read on every pass so a changed BUFFER_SIZE takes effect while
                            // recording.
                            mFullTime = UpStreamConfig.getInt(mContext,
                                    "BUFFER_SIZE");
                            if ((tail != null) && (head != null)) {
                                if ((tail.ts - head.ts) > mFullTime) {
                                    synchronized (mArrivalQueue) {
                                        if (mArrivalQueue.size() > 0) {
                                            head = mArrivalQueue.remove(0);
                                        }
                                    }

                                    // When not sending, the released unit is dropped, so the queue
                                    // still stays within the window.
                                    if (mSendingStarted) {
                                        synchronized (mDepartureQueue) {
                                            mDepartureQueue.add(head);
                                        }
                                    }
                                } else {
                                    try {
                                        Thread.sleep(10);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                try {
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Called on every pass while recording, so roughly every 10 ms when
                            // the queue is idle.
                            if (mRecordingStarted) {
                                mVideoEncoder.changeConfiguration();
                            }
                        }
                    }
                });
                mDepartureThread.start();
            } else {
                ret = false;
                if (mVideoCamera.isRunning()) mVideoCamera.stop();
                if (mVideoEncoder.isEncoding()) mVideoEncoder.stopEncoding();
            }
        }

        return ret;
    }

    /**
     * The flag is cleared and the departure thread joined before the encoder and camera stop, so
     * that thread's last call into the encoder has finished.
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

            if (null != mVideoEncoder) {
                mVideoEncoder.stopEncoding();
            }
            if (null != mVideoCamera) {
                mVideoCamera.stop();
            }

            Log.v(TAG, "stopRecording=<");
        }
    }

    /**
     * Sending stops first so the sending thread quits before recording stops; after this the
     * encoder and camera fields are null, so the recorder can't be started again.
     */
    public void release() {
        Log.v(TAG, "release");
        stopSending();
        stopRecording();
        
        if(mRenderer != null) {
            mRenderer.release();
            mRenderer = null;
        }

        if(mVideoCamera != null) {
            mVideoCamera.release();
            mVideoCamera = null;
        }
        
        if(mVideoEncoder != null) {
        	mVideoEncoder.release();
        	mVideoEncoder = null;
        }

        if(mHandlerThread != null) {
            mHandlerThread.quit();
        }
    }

    /**
     * True when pattern occurs at input[pos]; a match that would run past the end returns false
     * instead of throwing, and an empty pattern matches anywhere.
     */
    public static boolean isMatch(byte[] pattern, byte[] input, int pos) {
        if (pos + pattern.length > input.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; ++i) {
            if (pattern[i] != input[pos + i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Cuts input at each pattern occurrence and drops the pattern: 00 00 00 01 67 AA 00 00 00 01
     * 68 BB gives [], [67 AA], [68 BB], since a leading start code leaves an empty first block
     * that encoded() skips.
     */
    public static List<byte[]> split(byte[] pattern, byte[] input) {
        List<byte[]> l = new LinkedList<byte[]>();
        int blockStart = 0;
        for (int i = 0; i < input.length; ++i) {
            if (isMatch(pattern, input, i)) {
                l.add(Arrays.copyOfRange(input, blockStart, i));
                blockStart = i + pattern.length;
                i = blockStart;
            }
        }
        l.add(Arrays.copyOfRange(input, blockStart, input.length));
        return l;
    }

    /**
     * Larger units lose their header byte (offset starts at 1) and become FU-A fragments of at
     * most MAX_PACKET_SIZE bytes; a 45001-byte unit gives payloads of 20000, 20000 and 5000, and
     * only the last is marked complete.
     */
    private void insertIntoQueue(byte[] buf, long ts, long pts, VideoBuffer.FrameType type) {
        // The header byte is not payload, so a unit one byte over goes whole too: as FU-A it would
        // be a single fragment, which RFC 6184 forbids.
        if (buf.length <= MAX_PACKET_SIZE + 1) {
            synchronized (mArrivalQueue) {
                VideoBuffer obj = new VideoBuffer(buf, ts, pts, true); 
                obj.type = type;
                mArrivalQueue.add(obj);
            }
        } else {
            int offset = 1;
            boolean start = true, stop = false;

            do {
                int size = 0;
                if ((offset + MAX_PACKET_SIZE) <= buf.length) {
                    size = MAX_PACKET_SIZE;
                } else {
                    size = buf.length - offset;
                }

                // The indicator keeps the NRI bits (0x60) with F cleared, and the header keeps the
                // original type in its low 5 bits.
                byte bIndicator = (byte) (buf[0] & (byte) (0x60) & (byte) 0xff);
                byte bHeader = (byte) (buf[0] & (byte) (0x1F));
                if ((size == MAX_PACKET_SIZE) && (start == true)) {
                    // Start bit on the first fragment; the end bit is set only on the fragment
                    // that reaches the end of the NAL unit.
                    bHeader += (1 << 7);
                } else if ((offset + size) >= buf.length) {
                    bHeader += (1 << 6);
                    stop = true;
                }

                // NAL unit type 28: FU-A fragmentation unit
                bIndicator += 28;

                // FU indicator then FU header come before the payload, so each fragment is size +
                // 2 bytes.
                byte[] head = { bIndicator, bHeader };
                byte[] newBuf = new byte[size + 2];

                System.arraycopy(head, 0, newBuf, 0, head.length);
                System.arraycopy(buf, offset, newBuf, head.length, size);

                synchronized (mArrivalQueue) {
                    // Every fragment carries the whole unit's ts and pts, so the departure window
                    // treats them alike.
                    VideoBuffer obj = new VideoBuffer(newBuf, ts, pts, stop);
                    obj.type = type;
                    mArrivalQueue.add(obj);
                }

                start = false;
                offset += size;
            } while (offset < buf.length);
        }
        synchronized (mArrivalQueue) {
        }
    }

	public void snapshot() {
		mVideoCamera.snapshot();
	}
	
	protected VideoFrameObserver videoFrameObserver = null;

    public void setFrameObserver(VideoFrameObserver obs) {
    	videoFrameObserver = obs;
	}

	/**
	 * An observer takes precedence over RTP; the factor 90 turns milliseconds since AvSync.start
	 * into ticks of the 90 kHz RTP video clock, so a frame 40 ms after start is stamped 3600.
	 */
	protected void sendVideoFrame(VideoBuffer buf) {
		if(buf != null) {
			if (videoFrameObserver != null) {
				videoFrameObserver.onVideoFrame(buf, true);
			} else if (mRtpClient != null && mRtpClient.isConnected()) {
				mRtpClient.send(buf.buffer, (buf.ts -
	                    mAvSync.start) * 90, true);
			}
		} else {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
    }

	public interface VideoFrameObserver {
		public void onVideoFrame(VideoBuffer buf, boolean complete);
	}
		
    /**
     * Setting both update flags makes the next IDR carry SPS and PPS, so a receiver gets parameter
     * sets from the first keyframe it sees; with an observer set, no connection is made. Returns
     * true if already sending.
     */
    public boolean startSending() {
        if (!mSendingStarted) {
            mUpdateSPS = true;
            mUpdatePPS = true;

            final String host = UpStreamConfig.getString(mContext, "HOST");
            final int port = UpStreamConfig.getInt(mContext, "VIDEO_PORT");
            if (videoFrameObserver != null) {
            	mSendingStarted = true;
            } else {
            	mSendingStarted = mRtpClient.connect(host, port);
            }

            if (mSendingStarted) {
                mSendingThread = new Thread(new Runnable() {
                    public void run() {
                        Log.v(TAG, "SendingThread=>");
                        mBytes = 0;
                        mPreviousTs = 0;
                        while (mSendingStarted) {
                            VideoBuffer buf = null;
                            synchronized (mDepartureQueue) {
                                if (mDepartureQueue.size() > 0) {
                                    buf = mDepartureQueue.remove(0);
                                }
                            }
                            if (buf != null) {
                                sendVideoFrame(buf);
                            }

                            long currTs = System.currentTimeMillis();
                            // Since mPreviousTs starts at 0, the first pass logs at once; after
                            // that the count is logged and reset once more than 5000 ms have
                            // passed.
                            mBytes = mBytes + ((buf == null) ? 0 : (buf.buffer.length));
                            if ((currTs - mPreviousTs) > 5000) {
                                Log.v(TAG, "Send: " + mBytes + " Bytes");
                                mBytes = 0;
                                mPreviousTs = currTs;
                            }
                        }
                        Log.v(TAG, "SendingThread=<");
                    }
                });
                mSendingThread.start();
            } else {
                Log.v(TAG, "Connect to server (" + host + ":" + port + ") gets failed.");
            }
        }

        return mSendingStarted;
    }

    /**
     * The thread is joined before disconnect so no send is running when the connection closes;
     * disconnect is called in observer mode too.
     */
    public void stopSending() {
        if (mSendingStarted) {
            Log.v(TAG, "stopSending=>");
            mSendingStarted = false;
            try {
                mSendingThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            mRtpClient.disconnect();
            Log.v(TAG, "stopSending=<");
        }
    }

    /**
     * Only the 4-byte start code is matched; the NAL type is the low 5 bits of the first byte
     * (0x65 gives 5, IDR; 0x67 gives 7, SPS), and only types 1, 5, 7 and 8 are queued, all others
     * logged and dropped.
     */
    private void encoded(VideoRecorderBuffer video) {
        byte[] separator = { 0x00, 0x00, 0x00, 0x01 };

        if (video.buffer != null) {
            List<byte[]> nalus = split(separator, video.buffer);
            for (byte[] buf : nalus) {
                if (buf.length > 0) {
                    int type = (buf[0] & 0x1F);
                    switch (type) {
                    case 0x0:
                        Log.v(TAG, "UNUSED");
                        break;

                    case 0x1:
                        insertIntoQueue(buf, video.ts, video.pts, VideoBuffer.FrameType.OTHER);
                        break;

                    case 0x2:
                        Log.v(TAG, "DPA");
                        break;

                    case 0x3:
                        Log.v(TAG, "DPB");
                        break;

                    case 0x4:
                        Log.v(TAG, "DPC");
                        break;

                    case 0x5:
                        Log.v(TAG, "IDR " + mSPS + " " + mPPS);
                        // Stored parameter sets are queued with the IDR's timestamps just ahead of
                        // it, so the keyframe can be decoded without earlier packets.
                        if ((mUpdateSPS == true) && (mSPS != null)) {
                            insertIntoQueue(mSPS, video.ts, video.pts, VideoBuffer.FrameType.OTHER);
                        }
                        if ((mUpdatePPS == true) && (mPPS != null)) {
                            insertIntoQueue(mPPS, video.ts, video.pts, VideoBuffer.FrameType.OTHER);
                        }
                        insertIntoQueue(buf, video.ts, video.pts, VideoBuffer.FrameType.IDR);
                        break;

                    case 0x6:
                        Log.v(TAG, "SEI");
                        break;

                    case 0x7:
                        Log.v(TAG, "SPS");
                        // A copy is kept so it can be queued again ahead of later IDR units.
                        mSPS = new byte[buf.length];
                        System.arraycopy(buf, 0, mSPS, 0, buf.length);
                        mUpdateSPS = true;
                        insertIntoQueue(buf, video.ts, video.pts, VideoBuffer.FrameType.OTHER);
                        break;

                    case 0x8:
                        Log.v(TAG, "PPS");
                        mPPS = new byte[buf.length];
                        System.arraycopy(buf, 0, mPPS, 0, buf.length);
                        mUpdatePPS = true;
                        insertIntoQueue(buf, video.ts, video.pts, VideoBuffer.FrameType.OTHER);
                        break;

                    case 0x9:
                        Log.v(TAG, "AUD");
                        break;

                    case 0xa:
                        Log.v(TAG, "EOSEQ");
                        break;

                    case 0xb:
                        Log.v(TAG, "EOSTREAM");
                        break;

                    case 0xc:
                        Log.v(TAG, "FILL");
                        break;

                    default:
                        Log.v(TAG, "UNDEFINED");
                        break;
                    }
                }
            }
        }
    }

    public boolean isRecording() {
        return mRecordingStarted;
    }

    public boolean isSending() {
        return mSendingStarted;
    }

    public void setColorEffect(String value) {
    	mVideoCamera.setColorEffect(value);
    }

    public void setIsoSpeed(String value) {
    	mVideoCamera.setIsoSpeed(value);
    }
    
    /**
     * Drops every pending unit from both queues, each under its own lock, while the threads keep
     * running.
     */
    public void clear() {
    	synchronized(mArrivalQueue) {
    		mArrivalQueue.clear();
    	}
    	
    	synchronized(mDepartureQueue) {
    		mDepartureQueue.clear();
    	}
    }
    
    public Timestamp getLastPreviewTimestamp() {
    	return mLastPreviewFrameTimeStamp;
    }
    
    /**
     * Carries one encoder output, with its timestamps, to the handler thread as the message
     * object.
     */
    class VideoRecorderBuffer {
    	public byte[] buffer;
    	public long ts;
    	public long pts;
    	
    	VideoRecorderBuffer(byte[] buf, long ts, long pts) {
    		this.buffer = buf;
    		this.ts = ts;
    		this.pts = pts;
    	}
    }
}
