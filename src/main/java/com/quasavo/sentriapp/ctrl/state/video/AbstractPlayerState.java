/*
 * Supplies the default reaction to every video player event. Each of the six DownState methods
 * throws IllegalStateException, naming the concrete class and the event, when the Houdini debug
 * check is on, and otherwise does nothing. Concrete states override only the events they accept,
 * so an unexpected event either fails loudly or is silently dropped.
 */
package com.quasavo.sentriapp.ctrl.state.video;

import android.content.Context;

import com.quasavo.lib.content.MediaItem;
import com.quasavo.lib.util.Houdini;

public class AbstractPlayerState implements DownState{

	public AbstractPlayerState() {
		
	}
	
	@Override
	public void onPause() {
		if (Houdini.get().isQuasavoMeDebug()) {
			throw new IllegalStateException(this.getClass().getSimpleName() + " - "+ "Illegal state 'onPause");
		}
	}

	@Override
	public void onPlayingStopped() {
		if (Houdini.get().isQuasavoMeDebug()) {
			throw new IllegalStateException(this.getClass().getSimpleName() + " - "+ "Illegal state 'onPlayingStopped");
		}		
	}

	@Override
	public void onPlayingStarted() {
		if (Houdini.get().isQuasavoMeDebug()) {
			throw new IllegalStateException(this.getClass().getSimpleName() + " - "+ "Illegal state 'onPlayingStarted");
		}		
	}

	@Override
	public void onPlayVideo(Context context, String textureID, MediaItem item) {
		if (Houdini.get().isQuasavoMeDebug()) {
			throw new IllegalStateException(this.getClass().getSimpleName() + " - "+ "Illegal state 'onPlayVideo");
		}	
	}

	@Override
	public void onPlayVideoFailed() {
		if (Houdini.get().isQuasavoMeDebug()) {
			throw new IllegalStateException(this.getClass().getSimpleName() + " - "+ "Illegal state 'onPlayVideoFailed");
		}			
	}

	@Override
	public void onRequestStop() {
		// Example: a stop request forwarded to the video StoppedState, which doesn't override this
		// method, throws with the message "StoppedState - Illegal state 'onRequestStop" when the
		// check is on.
		if (Houdini.get().isQuasavoMeDebug()) {
			throw new IllegalStateException(this.getClass().getSimpleName() + " - "+ "Illegal state 'onRequestStop");
		}				
	}

}
