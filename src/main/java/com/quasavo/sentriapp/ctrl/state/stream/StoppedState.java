/*
 * Handles live-stream events while no stream is active. A stream request moves the machine to its
 * wait state and then asks the player for the named stream. Stop, pause, upstream, timeout,
 * offline and playing-stopped events are only logged and dropped. The machine and player passed to
 * the constructor are kept for the life of the object.
 */
package com.quasavo.sentriapp.ctrl.state.stream;

import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.media.LiveStreamPlayer;

public class StoppedState extends AbstractPlayerState{
	
	private String TAG = this.getClass().getSimpleName();
	private PlayerStateMachine mPlayerStateMachine = null;
	private LiveStreamPlayer mPlayer = null;
	
	public StoppedState(PlayerStateMachine playerStateMachine, LiveStreamPlayer player) {
		mPlayerStateMachine = playerStateMachine;
		mPlayer = player;
	}
	

	/**
	 * The state is switched before the request is made, so any event that arrives after the
	 * request finds the wait state already current rather than this one.
	 */
	@Override
	public void onRequestLiveStream(String name) {
		mPlayerStateMachine.switchState(mPlayerStateMachine.getWaitState());
		mPlayer.requestLiveStream(name);
	}
	
	@Override
	public void onQuasavoStopStream(String name) {
		SLog.i(TAG, "onQuasavoStopStream :Ignore this");
	}

	@Override
	public void onPause(String name) {
		SLog.i(TAG, "Ignore this");
	}

	@Override
	public void onUpStreamReady(String name) {
		SLog.d(TAG, "onUpStreamReady: ignore because no streaming initiated by mobile");
	}

	@Override
	public void onUpStreamFailed() {
		SLog.i(TAG, "onUpStreamFailed : Ignore this");
	}	

	@Override
	public void onRequestTimeout() {
		SLog.i(TAG, "onRequestTimeout : Ignore this");
	}
	
	@Override
	public void onQuasavoOffline(String name) {
		SLog.i(TAG, "onQuasavoOffline : Ignore this");
	}
	
	@Override
	public void onPlayingStopped(String name) {
		SLog.i(TAG, "onPlayingStopped : Ignore this");
	}

}
