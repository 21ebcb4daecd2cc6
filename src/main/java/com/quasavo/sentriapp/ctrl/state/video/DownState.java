/*
 * Lists the six video player events that PlayerStateMachine forwards to its current state object
 * for that state to handle.
 */
package com.quasavo.sentriapp.ctrl.state.video;

import android.content.Context;

import com.quasavo.lib.content.MediaItem;

public interface DownState {
	void onPause();
	void onPlayingStopped();
	void onPlayingStarted();
	void onPlayVideo(Context context, String textureID, MediaItem item);
	void onPlayVideoFailed();
	void onRequestStop();
}
