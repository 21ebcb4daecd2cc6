/*
 * Binds the native library loaded in the static block. setupEngine obtains an engine handle from
 * native setup, and each control method passes that handle to a native counterpart, most of them
 * under one lock and skipped while the handle is 0. Native callbacks arrive through the
 * NativeCallback methods and are forwarded to the observer given at construction, with audio
 * optionally read from a shared direct buffer. setupEngine must run before play or the other
 * guarded calls, and clearEngine returns the object to the 0-handle state. The playback speed is
 * tracked on the Java side and pushed to native code after each step.
 */
package com.alraria;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AlraRiaEngine implements NativeCallback {
	/*************/
	/*           */
	/*   Field   */
	/*           */
	/*************/	
	static final String PIX_FMT_YUV420P = "PIX_FMT_YUV420P";
	static final String PIX_FMT_RGB565 = "PIX_FMT_RGB565";
	
	/**
	 * controlValue arguments for setPlaybackSpeed; any other value leaves the speed unchanged and
	 * makes no native call.
	 */
	public static final int PLAYBACK_SPEED_UP = 1;
	public static final int PLAYBACK_SPEED_DOWN = -1;
	
	/**
	 * Speeds stay within -4 to 4, and a step past either bound wraps back to 1.
	 */
	private static final int PLAYBACK_SPEED_UPPER_BOUND = 4;
	private static final float PLAYBACK_SPEED_LOWER_BOUND = -4;
	
	
	/**
	 * Values for the Mode argument of connect.
	 */
	public static int MODE_LIVE = 0;
	public static int MODE_PLAYBACK = 1;
	
	/**
	 * audioSharedMemory is a 4096-byte direct buffer handed to native setup; videoShareMemory is
	 * passed to setup as null.
	 */
	ByteBuffer 	audioSharedMemory;
	ByteBuffer 	videoShareMemory;
	
	AlraRiaEngineObserver observer = null;
	
	private boolean ismute = false;
	
	/********************************/
	/*                              */
	/*    Load Native Library       */
	/*                              */
	/********************************/
	static {
		System.loadLibrary("alraria");
	}
	
	
	/*************/
	/*           */
	/*   Method  */
	/*           */
	/*************/	
	
	public AlraRiaEngine(AlraRiaEngineObserver obs) {
		this.observer = obs;
	}

	
	
	
	@Override
	public void eventCallback(int event_no, int video_width, int video_height,
			int audio_samplerate, int audio_channels) {
		if (observer != null)
			observer.eventCallback(event_no, video_width, video_height, audio_samplerate, audio_channels);		
	}

	  
	/**
	 * Audio is dropped while muted or when no observer is set.
	 */
	@Override
	public void audioDataCallback(byte[] samples, final int size) {
		if (observer == null || ismute )
			return;
		
		// No samples passed in: read them from the shared audio buffer
		if (samples == null) {
			byte[] mSample = new byte[size];
		
			// rewind moves the position to 0 so each callback reads from the start. A size above
			// the 4096-byte capacity makes get throw BufferUnderflowException.
			audioSharedMemory.rewind();
			audioSharedMemory.get(mSample, 0, size);
			observer.audioDataCallback(mSample, size);
		}
		else {
			observer.audioDataCallback(samples, size);
		}
	}

	
	/**
	 * Frames reach the observer only as the passed array. When frame is null and a shared video
	 * buffer exists, nothing is delivered.
	 */
	@Override
	public void videoDataCallback(byte[] frame, int w, int h, int size) {
		if (observer == null)
			return;
		
		if (frame == null) {
			if (videoShareMemory != null) {
				videoShareMemory.array();
			}
			else observer.videoDataCallback(frame, w, h);
		}
		else observer.videoDataCallback(frame, w, h);		
	}

		
	/**
	 * RGB_565 uses two bytes per pixel, so frame must hold at least width*height*2 bytes; for
	 * example, 640x480 needs 614400, and a shorter array makes copyPixelsFromBuffer throw.
	 */
	private void OnCurrentFrame(byte[] frame, int width, int height, int frame_no) {
    	if (observer != null) {
    		Log.i("AlraRiaEngine", "got currentFrame array with size " + frame.length +
    				", width " + width + ", height " + height + ", frame no: " + frame_no);
    		ByteBuffer frame_buf = ByteBuffer.wrap(frame);
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			bitmap.copyPixelsFromBuffer(frame_buf);
    		
    		observer.snapshotCallback(bitmap);
    	}
	}
    
	/**
	 * Errors while opening or writing the file are logged and not rethrown.
	 */
	private void saveBitmap(Bitmap bitmap) {
		try {
			File imagePath = new File(Environment.getExternalStorageDirectory() + "/screenshot.png");
			FileOutputStream fos = new FileOutputStream(imagePath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException e) {
			Log.e("GREC", e.getMessage(), e);
		} catch (IOException e) {
			Log.e("GREC", e.getMessage(), e);
		}
	}
	
	
	/**
	 * Native engine handle. A value of 0 means there is no engine, and the guarded methods do
	 * nothing then.
	 */
	private long nativeEngine = 0;
	
    /**
     * Returns false without calling native code while there is no engine.
     */
    public boolean requestCurrentFrame() {
    	synchronized (lock) {
    	if (nativeEngine != 0)
    		return requestCurrentFrame(nativeEngine);
    	else
    		return false;
		}
    }

	public long getNativeEngine() {
		return nativeEngine;
	}
    
    
    
    
    
	/**
	 * Allocates the shared audio buffer and replaces nativeEngine with the handle native setup
	 * returns for this session, requesting RGB565 output with usingBufferOfEngine false.
	 */
	public void setupEngine(int sessionid) {

		// Alloc memory for audio/video
		audioSharedMemory = ByteBuffer.allocateDirect(4096);
		videoShareMemory = null;

		// Native Setup
		nativeEngine =  setup(audioSharedMemory, videoShareMemory, sessionid, false, PIX_FMT_RGB565);
	}

	
	/**
	 * Does nothing without an engine. Otherwise it closes and frees the engine, then runs
	 * setupEngine(0), so nativeEngine afterwards holds the handle from that new setup.
	 */
	public void closePlayer() {
		synchronized (lock) {
			if (nativeEngine != 0L) {
				close(nativeEngine);
				clear(nativeEngine);
				setupEngine(0);
			}
		}
	}
	/**
	 * Frees the engine if there is one and zeroes the handle either way, so the guarded methods do
	 * nothing until setupEngine runs again.
	 */
	public void clearEngine() {
		synchronized (lock) {
			if (nativeEngine != 0L) {
				clear(nativeEngine);
			}	
			nativeEngine = 0L;
		}
	}

	/**
	 * Serialises connect, teardown, play, resume, playTime, pause, the seek calls,
	 * requestCurrentFrame, setPlaybackDuration and the engine lifecycle.
	 */
	private Object lock = new Object(); 
	

    /**
     * Resets the Java-side speed to 1 on each connect, so setPlaybackSpeed steps from normal speed
     * for the new session.
     */
    public void connect(final String url, final boolean usingTCP, int Mode, int usingHTTPPort ) {
    		
    	synchronized (lock) {
			connect(url, usingTCP, Mode, usingHTTPPort, nativeEngine);	
			playbackSpeed = 1;
		}
	}

    public void teardown() {
    	synchronized (lock) {
			teardown(nativeEngine);
		}
	}
    
    public void play() {
    	synchronized (lock) {
    		if (nativeEngine != 0)
    			play(nativeEngine);
		}
    }
    
    
    public void playTime(String absTime) {
    	synchronized (lock) {
    		if (nativeEngine != 0)
    			playTime(nativeEngine, absTime, null);
		}
	}
    
    
    public void resume() {
    	synchronized (lock) {
    		if (nativeEngine != 0)
    			resume(nativeEngine);
		}
    }
    
    
    public void pause() {
    	synchronized (lock) {
    		if (nativeEngine != 0)
    			pause(nativeEngine);
		}
	}
    
    
    public void seekTo(int frame_no) {
    	synchronized (lock) {
    		if (nativeEngine != 0)
    			seekTo(frame_no, nativeEngine);
		}
    }
    
    /**
     * Native seeking takes milliseconds; for example, 90 seconds becomes 90000.
     */
    public void seekToSeconds(int seconds) {
    	synchronized (lock) {
    	if (nativeEngine != 0) {
    		final int milliseconds = seconds * 1000;
    		seekByTime(milliseconds, nativeEngine);
    	}
		}
    }
    
    public void setPlaybackDuration(int seconds) {
    	synchronized (lock) {
    	if (nativeEngine != 0) {
    		setPlaybackDuration(seconds, nativeEngine);
    	}
		}
	}
    
    public int getCurrentPosition() {
    	return getCurrentPosition(nativeEngine);
	}
    
    public int getTotalFrame() {
    	return getTotalFrame(nativeEngine);
	}
    
    
	private float playbackSpeed = 1;

    /**
     * UP doubles positive speeds (1, 2, 4), halves negative ones toward -1, and jumps from -1 to
     * 1. DOWN walks the same chain back: 4, 2, 1, -1, -2, -4. Past a bound the speed wraps to 1,
     * so UP at 4 gives 1 and DOWN at -4 gives 1. Each change is sent to native code.
     */
    public void setPlaybackSpeed(int controlValue) {
    	// case 1: forwarding
    	// speed
    	if (controlValue == PLAYBACK_SPEED_UP && playbackSpeed < PLAYBACK_SPEED_UPPER_BOUND) {
    		if (playbackSpeed >= 1) {
    			playbackSpeed *= 2;
    		} else if (playbackSpeed == -1) {
    			playbackSpeed = 1;
    		} else if (playbackSpeed < -1) {
    			playbackSpeed /= 2;
    		}
    		setPlaybackSpeed(playbackSpeed, nativeEngine);
	    }	
    	else if (controlValue == PLAYBACK_SPEED_UP && !(playbackSpeed < PLAYBACK_SPEED_UPPER_BOUND)) {
    		playbackSpeed = 1; 
    		setPlaybackSpeed(playbackSpeed, nativeEngine);
    	} 
    	// case 2: Backwarding
    	// speed
	     else if (controlValue == PLAYBACK_SPEED_DOWN && playbackSpeed > PLAYBACK_SPEED_LOWER_BOUND) {
	    	if (playbackSpeed == 1) {
	    		playbackSpeed = -1;
	    	} else if (playbackSpeed > 1) {
	    		playbackSpeed /= 2;
	    	} else {
	    		playbackSpeed *= 2;
	    	}
	    	setPlaybackSpeed(playbackSpeed, nativeEngine);	
	    }
	    else if (controlValue == PLAYBACK_SPEED_DOWN && !(playbackSpeed > PLAYBACK_SPEED_LOWER_BOUND)) {
	    	playbackSpeed = 1;
	    	setPlaybackSpeed(playbackSpeed, nativeEngine);
	    }
    
    }

    public float getPlaybackSpeed() {
		
		return playbackSpeed;	
	}
    
    
    /**
     * Native time is in microseconds, and two integer divisions give whole seconds; for example,
     * 2,500,000 becomes 2.
     */
    public int getCurrentTimePosition() {
    	long microseconds = getCurrentTime(nativeEngine);
    	
    	return (int) (microseconds/1000/1000);	
    }

    
    public int getPlaybackDuration() {
    	return getDuration(nativeEngine);
	}
    
    public void forwardSingleStep() {
    	forwardSingleStep(nativeEngine);	
    }
    public void backwardSingleStep() {
    	backwardSingleStep(nativeEngine);	
	}    
   
    /**
     * Copies the first size bytes of the video buffer's backing array into a new direct buffer in
     * native byte order. The returned buffer's position is left at size, so a reader must rewind
     * or flip it first.
     */
    private ByteBuffer copyFrame(int size) {

    	ByteBuffer returnFrame =ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());;
    	byte[] frame = videoShareMemory.array();
    	for (int i=0; i<size; i++) {
    		returnFrame.put(frame[i]);
    	}
    	
    	return returnFrame;
    }
    
    
    /********************************/
	/*                              */
	/*    Native Method             */
	/*                              */
	/********************************/
    /** Configuration & connection*/
    private native long setup(ByteBuffer audioSharedMemory, 
    						ByteBuffer videoSharedMemory,
    						int sessionId, 
    						boolean usingBufferOfEngine,
    						String colorSpec);
    private native void connect(final String url, boolean usingTCP, int mode, int usingHTTP, long engine);
	private native void clear (long engine);
	
	/** State */
    private native void teardown(long engine);
    private native void play(long engine);
    private native void playTime(long engine, String absTime, String unused);
    private native void resume(long engine);
    private native void pause(long engine);
    private native boolean requestCurrentFrame(long engine);
    private native void setMaxCacheSize(int cache_size, long engine);
    private native void close(long engine);
    
    /** Seeking Operation */
    private native void  seekTo(int frame_no, long engine);
    private native void  seekByTime(int milliseconds, long engine);
    private native int   getTotalFrame(long engine);
    private native int   getCurrentPosition(long engine);
    private native int   getDuration(long engine);
    private native long  getCurrentTime(long engine);
    private native void  setPlaybackDuration(int seconds, long engine);
    
    private native float   setPlaybackSpeed(float controlValue, long engine);
    private native void forwardSingleStep(long engine);
    private native void backwardSingleStep(long engine);
    public int MaxFrames = 30;
    
    /**
     * Affects only audioDataCallback, which drops samples while muted; video and events still pass
     * through.
     */
    public void mute() {
    	ismute = true;
    }
    public void unmute() {
    	ismute = false;
    }

	

}
