package com.quasavo.sentriapp.ctrl.state.video;

import com.quasavo.sentriapp.media.VideoPlayer;

/**
 * Video state after playVideo, waiting for it to start or fail.
 */
public class StartingState extends AbstractPlayerState{
	private PlayerStateMachine mPlayerStateMachine = null;
	private VideoPlayer mPlayer = null;
	/**
	 * Set by a stop request while the video is still starting; the start event then stops it.
	 */
	private boolean mStopRequested = false;
	public StartingState(PlayerStateMachine playerStateMachine, VideoPlayer player) {
		mPlayerStateMachine = playerStateMachine;
		mPlayer = player;
	}
	
	@Override
	public void onPlayVideoFailed() {
		 mStopRequested = false;
		 mPlayerStateMachine.switchState(mPlayerStateMachine.getStoppedState());
	}

	@Override
	public void onPlayingStarted() {
		if (mStopRequested) {
			mStopRequested = false;
			mPlayer.stopVideo();
			mPlayerStateMachine.switchState(mPlayerStateMachine.getStoppedState());
			return;
		}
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
		// The video cannot be stopped before it starts, so onPlayingStarted stops it.
		mStopRequested = true;
	}
}
