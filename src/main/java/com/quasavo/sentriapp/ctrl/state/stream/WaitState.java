/*
 * Handles live-stream events while a requested stream is pending. An upstream-ready event moves to
 * the starting state and joins the stream by its id. A timeout, upstream failure, stop-stream,
 * pause or offline event each abandons the request by returning to the stopped state.
 */
package com.quasavo.sentriapp.ctrl.state.stream;

import com.quasavo.sentriapp.media.LiveStreamPlayer;

public class WaitState extends AbstractPlayerState{
	
	private String TAG = this.getClass().getSimpleName();
	private PlayerStateMachine mPlayerStateMachine = null;
	private LiveStreamPlayer mPlayer = null;
	public WaitState(PlayerStateMachine playerStateMachine, LiveStreamPlayer player) {
		mPlayerStateMachine = playerStateMachine;
		mPlayer = player;
	}
	
	@Override
	public void onRequestTimeout() {
		mPlayerStateMachine.switchState(mPlayerStateMachine.getStoppedState());		
	}

	/**
	 * The switch comes before the join, so events raised after joining are handled by the starting
	 * state.
	 */
	@Override
	public void onUpStreamReady(String id) {
		mPlayerStateMachine.switchState(mPlayerStateMachine.getStartingState());
		mPlayer.joinStream(id);
	}
	
	@Override
	public void onUpStreamFailed() {
		mPlayerStateMachine.switchState(mPlayerStateMachine.getStoppedState());
	}	

	@Override
	public void onQuasavoStopStream(String id) {
		mPlayerStateMachine.switchState(mPlayerStateMachine.getStoppedState());
	}

	@Override
	public void onPause(String name) {
		mPlayerStateMachine.switchState(mPlayerStateMachine.getStoppedState());
	}
	
	@Override
	public void onQuasavoOffline(String name) {
		mPlayerStateMachine.switchState(mPlayerStateMachine.getStoppedState());
	}
}
