/*
 * Handles video events while no video plays. A play request moves to the starting state and then
 * asks the player to play the item on the given texture. Pause and playing-stopped events are
 * logged and dropped.
 */
package com.quasavo.sentriapp.ctrl.state.video;

import android.content.Context;

import com.quasavo.lib.content.MediaItem;
import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.media.VideoPlayer;

public class StoppedState extends AbstractPlayerState{
	
	private String TAG = this.getClass().getSimpleName();
	private PlayerStateMachine mPlayerStateMachine = null;
	private VideoPlayer mPlayer = null;
	public StoppedState(PlayerStateMachine playerStateMachine, VideoPlayer player) {
		mPlayerStateMachine = playerStateMachine;
		mPlayer = player;
	}
	

	/**
	 * Other events, including a stop request, reach the base class and throw when the Houdini
	 * debug check is on.
	 */
	@Override
	public void onPlayVideo(Context context, String textureID, MediaItem item) {
		mPlayerStateMachine.switchState(mPlayerStateMachine.getStartingState());
		mPlayer.playVideo(context,textureID,item);
	}
	
	@Override
	public void onPause() {
		SLog.i(TAG, "onPause : Ignore this");
	}

	@Override
	public void onPlayingStopped() {
		SLog.i(TAG, "onPlayingStopped : Ignore this");
	}
}
