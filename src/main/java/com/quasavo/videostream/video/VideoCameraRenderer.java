/*
 * Renders the camera preview in a GLSurfaceView and can also draw each frame into the
 * VideoEncoder's input surface. onSurfaceCreated builds an external texture and SurfaceTexture and
 * gives them to VideoCamera, and each new camera frame triggers one onDrawFrame. When the encoder
 * calls onStart, the next onDrawFrame sends the GL thread's context to CameraHandler. The handler
 * creates a recordable EglCore sharing that context and a window surface on the encoder input.
 * After that, each drawn frame is posted with its transform and timestamp and drawn into the
 * encoder surface. onStop empties the handler queue and queues the teardown of that EGL state.
 */
package com.quasavo.videostream.video;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLSurface;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class VideoCameraRenderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
	private static final String TAG = VideoCameraRenderer.class.getSimpleName();
	
	private static final int MSG_START_RECORDING = 0;
    private static final int MSG_STOP_RECORDING = 1;
    private static final int MSG_FRAME_AVAILABLE = 2;
    
    /**
     * Refilled on every frame; a clone of it is sent to the handler.
     */
    private final float[] mSTMatrix = new float[16];
    private int mTextureId;
    private SurfaceTexture mSurfaceTexture;
    private EGLSurface mEGLSurface = EGL14.EGL_NO_SURFACE;
    private EglCore mEglCore;
    private FullFrameRect mFullScreen;
    private FullFrameRect mEncoderScreen;
    private boolean mInit;
    /**
     * Also serves as the lock that orders frame posting against stop().
     */
    private volatile CameraHandler mHandler;
    private boolean mStarted;
    private VideoCamera mCamera;
    private VideoEncoder mVideoEncoder;
    private GLSurfaceView mSurfaceView;
    /**
     * The encoder drives recording through this callback: onStart defers setup to the GL thread,
     * and onStop tears it down.
     */
    private VideoEncoderCallback mVideoEncoderCallback = new VideoEncoderCallback() {
        @Override
        public void onStop() {
            VideoCameraRenderer.this.stop();
        }

        @Override
        public void onStart() {
            VideoCameraRenderer.this.start();
        }
    };
    
    public VideoCameraRenderer(VideoCamera camera, GLSurfaceView surfaceView, VideoEncoder videoEncoder) {
    	mCamera = camera;
        mTextureId = -1;
        mSurfaceView = surfaceView;
        mEglCore = null;
        mVideoEncoder = videoEncoder;
        mInit = false;
        // A Handler made this way uses the constructing thread's Looper, so that thread must have
        // one, and all encoder EGL work runs on it.
        mHandler = new CameraHandler(this);
        mStarted = false;
    }

	@Override
	public void onSurfaceCreated(GL10 unused, EGLConfig config) {
		Log.d(TAG, "onSurfaceCreated");
		mFullScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        mTextureId = mFullScreen.createTextureObject();
        // Camera frames arrive in this SurfaceTexture, which is bound to the external texture that
        // both screen and encoder draws sample.
        mSurfaceTexture = new SurfaceTexture(mTextureId);
        mSurfaceTexture.setOnFrameAvailableListener(this);
        // Must happen before VideoCamera.start(), which reads the texture only once.
        mCamera.setPreviewTexture(mSurfaceTexture);
	}

	@Override
	public void onFrameAvailable(SurfaceTexture st) {
		mSurfaceView.requestRender();
	}

	@Override
	public void onSurfaceChanged(GL10 unused, int width, int height) {
		Log.d(TAG, "onSurfaceChanged " + width + "x" + height);
	}

	/**
	 * The context is the GLSurfaceView's, so mTextureId can be used in the new recordable EglCore.
	 * The core and surface are reused when they already exist.
	 */
	private void handleStartRecording(EGLContext sharedContext) {
    	Log.v(TAG, "handleStartRecording=>");
        
    	if (mEglCore == null) {
    		Log.v(TAG, "Create mEglCore");
    		mEglCore = new EglCore(sharedContext, EglCore.FLAG_RECORDABLE);
    		Log.v(TAG, "mEglCore=" + mEglCore);
    	}
    	if (mEGLSurface == EGL14.EGL_NO_SURFACE) {
    		Log.v(TAG, "Create mEGLSurface");
    		// If creation throws, the surface stays EGL_NO_SURFACE and recording does not start.
    		try {
    			mEGLSurface = mEglCore.createWindowSurface(mVideoEncoder.getInputSurface());
    		} catch (Exception e) {
    			Log.e(TAG, "createWindowSurface failed", e);
    		} catch (Error err) {
    			Log.e(TAG, "createWindowSurface failed", err);
    		}
    		Log.v(TAG, "mEGLSurface=" + mEGLSurface);
    	}    	    
    	// Without a surface, mStarted stays false, so onDrawFrame posts no frames.
    	if (mEGLSurface != EGL14.EGL_NO_SURFACE) {
    		mEglCore.makeCurrent(mEGLSurface);
    	} else {
    		return;
    	}
        if (mEncoderScreen == null) {
        	mEncoderScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_EXT));
        	Log.v(TAG, "mEncoderScreen=" + mEncoderScreen);
        }
        
        mStarted = true;
        
        Log.v(TAG, "handleStartRecording=<");
    }
    
    private void handleStopRecording() {
    	Log.v(TAG, "handleStopRecording=>");
    	
    	mStarted = false;
    	
    	if ((mEglCore != null) && (mEGLSurface != null)) {
    		Log.v(TAG, "Release mEglCore, mEGLSurface");
    		mEglCore.releaseSurface(mEGLSurface);
            mEglCore.release();
            mEGLSurface = EGL14.EGL_NO_SURFACE;
            mEglCore = null;
    	}
    	
        if (mEncoderScreen != null) {
        	Log.v(TAG, "Release mEncoderScreen");
        	mEncoderScreen.release(true);
            mEncoderScreen = null;
        }
        
        Log.v(TAG, "handleStopRecording=<");
	}
    
    /** transform and timestamp are the frame's, read by onDrawFrame on the GL thread. */
    private void handleFrameAvailable(float[] transform, long timestamp) {
        // A failed draw is only logged; the finally block still stamps and swaps, so the encoder
        // receives a buffer for every frame.
        try {
        	mEglCore.makeCurrent(mEGLSurface);
        	mEncoderScreen.drawFrame(mTextureId, transform);
        } catch (RuntimeException e) {
        	Log.v(TAG, "Draw frame error");
        } finally {
        	// The timestamp is SurfaceTexture's frame time in nanoseconds.
        	mEglCore.setPresentationTime(mEGLSurface, timestamp);
            mEglCore.swapBuffers(mEGLSurface);
        }
        return;
    }

	/**
	 * Only sets a flag, because eglGetCurrentContext must be called on the GL thread during
	 * onDrawFrame.
	 */
	public void start() {		
		mInit = true;
	}
    
	private void init() {
		synchronized (mHandler) {
			Log.v(TAG, "init=>");
			
			mHandler.sendMessage(mHandler.obtainMessage(MSG_START_RECORDING, EGL14.eglGetCurrentContext()));
			
			Log.v(TAG, "init=<");
		}
	}
	
	/**
	 * Drops any pending start and frame messages, then queues teardown so it runs after any
	 * message already in progress.
	 */
	public void stop() {
		synchronized (mHandler) {
			Log.v(TAG, "stop=>");
			
			mStarted = false;
			
			mHandler.removeCallbacksAndMessages(null);
	        mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_RECORDING));
	        
	        Log.v(TAG, "stop=<");
		}
	}

	@Override
	public void onDrawFrame(GL10 unused) {
		// Latches the newest camera frame; getTransformMatrix and getTimestamp read this frame
		// only after this call.
		mSurfaceTexture.updateTexImage();
		
		if (mInit) {
			init();
			mInit = false;
		}
		
		mSurfaceTexture.getTransformMatrix(mSTMatrix);

		// Shares a lock with stop(), so no frame message can be queued after stop() clears the
		// queue. The encoder gets its own copy of this frame's transform.
		synchronized (mHandler) {
			if (mStarted) {
				long timestamp = mSurfaceTexture.getTimestamp();
				// The 64-bit timestamp is split into its high and low ints; for example,
				// 0x100000002 becomes arg1 1 and arg2 2.
				mHandler.sendMessage(mHandler.obtainMessage(MSG_FRAME_AVAILABLE, (int) (timestamp >> 32), (int) timestamp, mSTMatrix.clone()));
			}
		}
		
		// The screen is drawn whether or not recording is active.
		mFullScreen.drawFrame(mTextureId, mSTMatrix);
	}

	private static class CameraHandler extends Handler {
		/**
		 * A weak reference, so messages still queued do not keep a discarded renderer alive.
		 */
		private WeakReference<VideoCameraRenderer> mWeakRenderer;
		
        public CameraHandler(VideoCameraRenderer renderer) {
            mWeakRenderer = new WeakReference<VideoCameraRenderer>(renderer);
        }

        @Override
        public void handleMessage(Message inputMessage) {
        	int what = inputMessage.what;
            Object obj = inputMessage.obj;
            
            VideoCameraRenderer renderer = mWeakRenderer.get();
            if (renderer == null) {
                Log.w(TAG, "EncoderHandler.handleMessage: encoder is null");
                return;
            }

            switch (what) {
                case MSG_START_RECORDING:
                    renderer.handleStartRecording((EGLContext) obj);
                    break;
                case MSG_STOP_RECORDING:
                	renderer.handleStopRecording();
                    break;
                case MSG_FRAME_AVAILABLE:
                    // Masking arg2 stops sign extension; an arg2 of -1 would otherwise set all the
                    // high bits.
                    renderer.handleFrameAvailable((float[]) obj,
                            ((long) inputMessage.arg1 << 32) | (inputMessage.arg2 & 0xffffffffL));
                    break;
                default:
                    // Any other message code is an error.
                    throw new RuntimeException("Unhandled msg what=" + what);
            }
        }
    }

	/**
	 * GLSurfaceView is its own holder callback, so removing it stops its surface events.
	 */
	public void release() {
		mSurfaceView.getHolder().removeCallback(mSurfaceView);
	}
}
