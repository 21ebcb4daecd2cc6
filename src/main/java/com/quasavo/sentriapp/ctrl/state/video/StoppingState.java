/*
 * Handles video events after a stop request. A playing-stopped event completes the stop by
 * returning to the stopped state, while a pause or a repeated stop request is logged and dropped.
 */
package com.quasavo.sentriapp.ctrl.state.video;

import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.media.VideoPlayer;

public class StoppingState extends AbstractPlayerState{

	private String TAG = this.getClass().getSimpleName();
	private PlayerStateMachine mPlayerStateMachine = null;
	private VideoPlayer mPlayer = null;

	public StoppingState(PlayerStateMachine playerStateMachine, VideoPlayer player) {
		mPlayerStateMachine = playerStateMachine;
		mPlayer = player;
	}

	@Override
	public void onPlayingStopped() {
		mPlayerStateMachine.switchState(mPlayerStateMachine.getStoppedState());		
	}

	@Override
	public void onPause() {
		SLog.i(TAG, "Ignore this");
	}


	/**
	 * A second stop request is absorbed here instead of reaching the base class, which could
	 * throw.
	 */
	@Override
	public void onRequestStop() {
		SLog.i(TAG, "Ignore this");
	}

}
