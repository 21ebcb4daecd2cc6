/*
 * Handles live-stream events after a stop has begun. Only the playing-stopped event moves the
 * machine, and it moves it to the stopped state. Pause, upstream-ready, upstream-failure,
 * stop-stream and offline events are logged and dropped, and events not overridden here fall to
 * the base class.
 */
package com.quasavo.sentriapp.ctrl.state.stream;

import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.media.LiveStreamPlayer;

public class StoppingState extends AbstractPlayerState{

	private String TAG = this.getClass().getSimpleName();
	private PlayerStateMachine mPlayerStateMachine = null;
	private LiveStreamPlayer mPlayer = null;

	public StoppingState(PlayerStateMachine playerStateMachine, LiveStreamPlayer player) {
		mPlayerStateMachine = playerStateMachine;
		mPlayer = player;
	}

	/**
	 * Stopping finishes only when playback reports that it has stopped; this is the only
	 * transition this class makes.
	 */
	@Override
	public void onPlayingStopped(String name) {
		mPlayerStateMachine.switchState(mPlayerStateMachine.getStoppedState());
	}

	@Override
	public void onPause(String name) {
		SLog.i(TAG, "Ignore this");
	}

	@Override
	public void onUpStreamReady(String id) {
		SLog.d(TAG, "onUpStreamReady: ignore because streaming is already stopping");
	}

	@Override
	public void onQuasavoStopStream(String id) {
		SLog.d(TAG, "onQuasavoStopStream: ignore because streaming is already stopping");		
	}

	@Override
	public void onUpStreamFailed() {
		SLog.i(TAG, "onUpStreamFailed : Ignore this");
	}

	@Override
	public void onQuasavoOffline(String name) {
		SLog.i(TAG, "onQuasavoOffline : Ignore this");
	}
}
