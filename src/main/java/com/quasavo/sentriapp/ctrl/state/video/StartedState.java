/*
 * Handles video events while a video plays. A stop request moves to the stopping state and then
 * stops the player. Pause goes to the player with no state change, and a playing-stopped event
 * returns to the stopped state.
 */
package com.quasavo.sentriapp.ctrl.state.video;

import com.quasavo.sentriapp.media.VideoPlayer;

public class StartedState extends AbstractPlayerState{
	private String TAG = this.getClass().getSimpleName();
	private PlayerStateMachine mPlayerStateMachine = null;
	private VideoPlayer mPlayer = null;
	
	public StartedState(PlayerStateMachine playerStateMachine, VideoPlayer player) {
		mPlayerStateMachine = playerStateMachine;
		mPlayer = player;
	}
	
	@Override
	public void onRequestStop() {
		mPlayerStateMachine.switchState(mPlayerStateMachine.getStoppingState());
		mPlayer.stopVideo();
	}


	@Override
	public void onPause() {
		mPlayer.pause();
	}

	@Override
	public void onPlayingStopped() {
		mPlayerStateMachine.switchState(mPlayerStateMachine.getStoppedState());		
	}
}
