package com.quasavo.sentriapp.ctrl.state.video;

import com.quasavo.sentriapp.media.VideoPlayer;

/**
 * Video state after playVideo, waiting for it to start or fail.
 */
public class StartingState extends AbstractPlayerState{
	private PlayerStateMachine mPlayerStateMachine = null;
	private VideoPlayer mPlayer = null;
	public StartingState(PlayerStateMachine playerStateMachine, VideoPlayer player) {
		mPlayerStateMachine = playerStateMachine;
		mPlayer = player;
	}
	
	@Override
	public void onPlayVideoFailed() {
		 mPlayerStateMachine.switchState(mPlayerStateMachine.getStoppedState());
	}

	@Override
	public void onPlayingStarted() {
		mPlayerStateMachine.switchState(mPlayerStateMachine.getStartedState());		
	}


	@Override
	public void onPause() {
		// Pausing keeps the machine in the starting state.
		mPlayer.pause();
	}

	@Override
	public void onPlayingStopped() {
		mPlayerStateMachine.switchState(mPlayerStateMachine.getStoppedState());		
	}

	@Override
	public void onRequestStop() {
		// Only the state changes here; the player is not called.
		mPlayerStateMachine.switchState(mPlayerStateMachine.getStoppedState());		
	}
}
