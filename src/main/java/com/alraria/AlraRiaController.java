/*
 * Gives the app one control surface over two playback back-ends. The constructor used, GL surface
 * view or texture view, creates one back-end and leaves the other field null. Each public method
 * forwards to whichever back-end exists. Calls that back-end has no counterpart for do nothing,
 * and getters fall back to 0, false or the stored URL. The observer is handed to the back-end in
 * setCallback and kept here for onEvent, so setCallback should come before connect and play.
 */
package com.alraria;

import android.graphics.Bitmap;
import android.util.Log;

public class AlraRiaController {
	
	public static final String TAG = AlraRiaController.class.getName();

	/**
	 * At most one of avplayer and myplayer is non-null, and which one is decided by the
	 * constructor that ran.
	 */
	RTSPMediaPlayerController  avplayer;
	
	RTSPMYPlayerController 	myplayer;
	
	int sessionid;
	
	/**
	 * Event codes reported through eventCB. Negative values are session failures; positive ones
	 * mark media parameters, teardown and playback completion.
	 */
	public static class RTSPEvent {
		// session information
		public final static int DESCRIBE_FAIL = -100;
		public final static int CONNECTION_TIMEOUT = -101;
		public final static int CONNECTION_INITIALIZE_FAILED = -102;
		public final static int DISCONNECTED = -103;
		public final static int FAILED_TO_CREATE_MEDIA_FROM_SDP = -104;
		public final static int NO_MEDIA_SUBSESSION = -105;
		// MEDIA_TYPE
		public final static int MEDIA_PARAMETER = 1;
		// teardown
		public final static int AFTER_TEARDOWN = 200;
		// playback complete
		public final static int PLAYBACK_COMPLETED = 101;
		public final static int PLAYBACK_DOWNLOAD_COMPLETE = 100;

	}

	public static interface AlraRiaObserver {
		void eventCB(int eventType, int videoWidth, int videoHeight, int audioSamplerate, int audioChannels);
		void videoProgressCallback(int CurrentLocation, int EndLocationInSeconds, int BufferPercentage); 
		void onVideoCallback(int width, int height);
		void onSnapshotCallback(Bitmap bitmap);
		void onFrameRateUpdate(int framerate);
		void onFpsUpdate(double fps);
	}

	AlraRiaObserver observer;
	
	/**
	 * Alias of DESCRIBE_FAIL (-100), and the only code onEvent passes on.
	 */
	public static final int EVENT_TYPE_GET_LINK_FAIL = RTSPEvent.DESCRIBE_FAIL;//-100;
	
	/**
	 * Selects the GL-view back-end, so avplayer stays null and texture-view-only calls such as
	 * setPlayerView(MYTextureView) do nothing.
	 */
	public AlraRiaController(MYGLSurfaceView v, int sessionid) {
		this.sessionid = sessionid;
		myplayer = new RTSPMYPlayerController(v, sessionid);
	}


	/**
	 * Selects the texture-view back-end, so every method that checks only myplayer does nothing on
	 * this controller.
	 */
	public AlraRiaController(MYTextureView v, int sessionid) {
		this.sessionid = sessionid;
		avplayer = new RTSPMediaPlayerController(v, sessionid);
	}
	
	/**
	 * onEvent uses the stored observer directly, so this must be called before any event arrives
	 * there.
	 */
	public void setCallback(AlraRiaObserver observer) {
		if (myplayer != null)
			myplayer.setCallback(observer);

		if (avplayer != null)
			avplayer.setCallback(observer);
		
		this.observer = observer;
	}
	
	
	
	int usingHTTPPort = 0;
	
	/**
	 * Reaches only the GL-view back-end.
	 */
	public void setUsingHTTP(int port) {
		if (myplayer != null)
			myplayer.setUsingHTTP(port);
	}
	
	
	public void play() {
		if (myplayer != null)
			myplayer.play();
		
		if (avplayer != null)
			avplayer.play();
	}
	
	public void playTime(String absStart) {
		if (myplayer != null)
			myplayer.playTime(absStart);
	}
	
	public void pause() {
		if (myplayer != null)
			myplayer.pause();

		if (avplayer != null)
			avplayer.pause();
	}
	
	/**
	 * The texture-view back-end gets no separate resume call here, so play() is called on it
	 * again.
	 */
	public void resume() {
		if (myplayer != null)
			myplayer.resume();
		
		if (avplayer != null)
			avplayer.play();
	}
	
	public void stop() {
		if (myplayer != null)
			myplayer.stop();

		if (avplayer != null)
			avplayer.stop();
	}
	
	/**
	 * Reports the state of whichever back-end exists, or false when the controller holds none.
	 */
	public boolean isRunning() {
		if (myplayer != null)
			return myplayer.isRunning();
		
		if (avplayer != null)
			return avplayer.isRunning();
		
		return false;
	}
	

	String currentURL = null;
	
	/**
	 * The URL is stored before forwarding, so getCurrentUrl returns the last URL requested
	 * whatever the back-end does with it.
	 */
	public void connect(String url, boolean usingTCP) {
		// Set URL
		this.currentURL  = url;
		
		if (myplayer != null)
			myplayer.connect(url, usingTCP);

		if (avplayer != null)
			avplayer.connect(url, usingTCP);
	}
	

	/**
	 * The texture-view back-end has no playback-mode variant and gets a plain connect. With only
	 * the GL back-end present, the else branch just logs.
	 */
	public void connectWithPlaybackMode(String url, boolean usingTCP) {
		// Set URL
		this.currentURL  = url;
		
		if (myplayer != null)
			myplayer.connectWithPlaybackMode(url, usingTCP);

		if (avplayer != null)
			avplayer.connect(url, usingTCP);
		else {
			Log.i(TAG, "avplayer is null.....");
		}
	}
	
	
	public void takeScreenshot() {
		if (myplayer != null)
			myplayer.takeScreenshot();
		
		if (avplayer != null)
			avplayer.takeScreenshot();
	}
	
	public String getCurrentUrl() {
		return this.currentURL;
	}
	

	/**
	 * Frame counts come only from the GL-view back-end; a texture-view controller reports 0.
	 */
	public int getTotalFrame() {
		if (myplayer != null)
			return myplayer.getTotalFrame();
		
		return 0;
	}
	
	public int getCurrentPosition() {
		if (myplayer != null)
			return myplayer.getCurrentPosition();
		
		if (avplayer != null)
			return avplayer.getCurrentPosition();
		
		return 0;
	}
	
	/**
	 * For the texture-view back-end the duration comes from getDuration; with neither back-end the
	 * result is 0.
	 */
	public int getPlaybackDuration() {
		if (myplayer != null)
			return myplayer.getPlaybackDuration();
		else if (avplayer != null)
			return avplayer.getDuration();
		else
			return 0;
	}
	
	public void setCurrentFrame(int frame) {
		if (myplayer != null)
			myplayer.setCurrentFrame(frame);
	}
	
	public void setVisibility(int flag) {
		if (myplayer != null) {
			myplayer.setVisibility(flag);
		}
	}
	
	public void setSize(int w, int h) {
		if (myplayer != null) {
			myplayer.setSize(w, h);
		}
	}
	
	public void setPosition(float xoffset, float yoffset) {
		if (myplayer != null) {
			myplayer.setPosition(xoffset, yoffset);
		}
	}
	
	public void setPlayerView(MYGLSurfaceView pv) {
		if (myplayer != null) {
			myplayer.setPlayerView(pv);
		}
	}
	
	public void setPlayerView(MYTextureView pv) {
		if (avplayer != null) {
			avplayer.setPlayerView(pv);
		}
	}
	
	public void releasePlayerView() {
		if (myplayer != null) {
			myplayer.releasePlayerView();
		}
	}
	
	/**
	 * Takes seconds and goes to both back-ends, unlike setCurrentFrame, which is frame-based and
	 * GL-only.
	 */
	public void setPlaybackPosition(int second) {
		if (myplayer != null) {
			myplayer.setPlaybackPosition(second);
		}
		
		if (avplayer != null) {
			avplayer.setPlaybackPosition(second);
		}
	}
	
	public void setPlaybackSpeed(int controlValue) {
		if (myplayer != null) {
			myplayer.setPlaybackSpeed(controlValue);
		}
	}
	
	/**
	 * Returns 0 when there is no GL-view back-end.
	 */
	public float getPlaybackSpeed() {
		if (myplayer != null) {
			return myplayer.getPlaybackSpeed();
		}
		
		return 0;
	}
	
	
	public void requestNextFrame() {
		if (myplayer != null) {
			myplayer.requestNextFrame();
		}
	}
	
	public void requestPreviousFrame() {
		if (myplayer != null) {
			myplayer.requestPreviousFrame();
		}
	}

	public void onPause() {
		if (myplayer != null) {
			myplayer.onPause();
		}
	}

	public void onResume() {
		if (myplayer != null) {
			myplayer.onResume();
		}
	}
	
	/**
	 * Only the link-failure code is passed on, with zero width, height, sample rate and channel
	 * count; any other code is dropped.
	 */
	public void onEvent(int eventType) {
		if (eventType == EVENT_TYPE_GET_LINK_FAIL) {
			observer.eventCB(EVENT_TYPE_GET_LINK_FAIL, 0, 0, 0, 0);
		}
	}
	
	public void disableAudio() {
		if (myplayer != null)
			myplayer.disableAudio();

		if (avplayer != null)
			avplayer.disableAudio();
	}
	
	public void enableAudio() {
		if (myplayer != null)
			myplayer.enableAudio();

		if (avplayer != null)
			avplayer.enableAudio();
	}
	
}
/**
 * @ Overview of use 
 * 
 * 1. define an "observer" which is an instance of Interface "AlraRiaObserver" in AlraRiaController  
 * 2. set the observer via setCallback(obs) of the AlraRiaController object 
 * 3. connect, setPlayerView, play, stop ... to control the playback.
 * 
 */
