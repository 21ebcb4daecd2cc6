/*
 * Tracks video playback through four state objects and forwards each player event to whichever one
 * is current; the states call switchState to move the machine. Each state is created lazily, one
 * instance apiece, and all of them share this machine and the same VideoPlayer. The machine starts
 * in the stopped state, so a play request is the event that leaves it.
 */
package com.quasavo.sentriapp.ctrl.state.video;

import android.content.Context;

import com.quasavo.lib.content.MediaItem;
import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.media.VideoPlayer;

public class PlayerStateMachine extends AbstractPlayerState{
	private String TAG = this.getClass().getSimpleName();
	private VideoPlayer mPlayer = null;	
	/**
	 * Current state. Every event method calls through it, so it must be non-null before any event
	 * arrives, and the constructor sets it.
	 */
	private DownState mState = null;
	
	//four state
	private StartingState mStartingState = null;
	private StoppedState mStoppedState = null;
	private StartedState mStartedState = null;
	private StoppingState mStoppingState = null;	
	
	public PlayerStateMachine(VideoPlayer player) {
		mPlayer = player;
		// Starting in the stopped state also creates that state, so isVideoStopped compares
		// against a non-null field from the outset.
		mState = getStoppedState();
	}
	/**
	 * Lazy getter. Repeated calls return the same instance, which the identity checks in
	 * isVideoPlaying and isVideoStopped depend on.
	 */
	public StoppedState getStoppedState() {
		if (mStoppedState == null) {
			mStoppedState = new StoppedState(this, mPlayer);
		}
		return mStoppedState;
	}
	
	public StartingState getStartingState() {
		if (mStartingState == null) {
			mStartingState = new StartingState(this, mPlayer);
		}
		return mStartingState;
	}
	
	public StartedState getStartedState() {
		if (mStartedState == null) {
			mStartedState = new StartedState(this, mPlayer);
		}
		return mStartedState;
	}
	
	public StoppingState getStoppingState() {
		if (mStoppingState == null) {
			mStoppingState = new StoppingState(this, mPlayer);
		}
		return mStoppingState;
	}	
	
	/**
	 * Unlike the play, failure and stop events below, the pause, stopped and started events log
	 * the current state's name before forwarding.
	 */
	@Override
	public void onPause() {
		SLog.i(TAG, (mState == null ? null : mState.getClass().getSimpleName()) + " - "+ "onPause");
		mState.onPause();
	}

	@Override
	public void onPlayingStopped() {
		SLog.i(TAG, (mState == null ? null : mState.getClass().getSimpleName()) + " - "+ "onPlayingStopped");
		mState.onPlayingStopped();
	}

	@Override
	public void onPlayingStarted() {
		SLog.i(TAG, (mState == null ? null : mState.getClass().getSimpleName()) + " - "+ "onPlayingStarted");
		mState.onPlayingStarted();
	}
	
	@Override
	public void onPlayVideo(Context context, String textureID, MediaItem item) {
		mState.onPlayVideo(context,textureID,item);
	}
	
	@Override
	public void onPlayVideoFailed() {
		mState.onPlayVideoFailed();
	}
	
	@Override
	public void onRequestStop() {
		mState.onRequestStop();
	}
	/**
	 * Only replaces the reference. The target state's handlers are not called, so the new state
	 * takes effect with the next event.
	 */
	public synchronized void switchState(DownState targetState) {
		SLog.i(TAG, "SwitchState : " + (mState == null ? null : mState.getClass().getSimpleName()) + " -- switch to --> " + targetState.getClass().getSimpleName());
		mState = targetState;		
	} 
	
	public DownState getState() {
		return mState;
	}
	
	/**
	 * Reference comparison: true only while the shared StartedState instance is current. It is
	 * false until getStartedState has first been called, since the field is null until then.
	 */
	public boolean isVideoPlaying() {
		return (mState == mStartedState);
	}	
	
	public boolean isVideoStopped() {
		return (mState == mStoppedState);
	}
}
