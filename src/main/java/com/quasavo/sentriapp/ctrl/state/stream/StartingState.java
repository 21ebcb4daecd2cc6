/*
 * Handles events while a live stream is being joined but has not started playing. A pause or a
 * Quasavo offline here cannot stop anything yet, so it is only recorded in isOnPause and acted on
 * once playback starts. A failed join or an early stop returns the machine to StoppedState.
 */
package com.quasavo.sentriapp.ctrl.state.stream;

import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.media.LiveStreamPlayer;

/*
 * The internal state machine.
 */
public class StartingState extends AbstractPlayerState {

    private String TAG = this.getClass().getSimpleName();

    private PlayerStateMachine mPlayerStateMachine = null;
    private LiveStreamPlayer mPlayer = null;

    /**
     * Set when a pause or Quasavo offline event arrives before playback starts. It is acted on in
     * onPlayingStarted.
     */
    public boolean isOnPause = false;

    public StartingState(PlayerStateMachine stateMachine, LiveStreamPlayer player) {
        super();

        this.mPlayerStateMachine = stateMachine;
        this.mPlayer = player;
    }

    @Override
    public void onPlayingStarted(String channelName) {
        // Update current state.
        mPlayerStateMachine.switchState(mPlayerStateMachine.getStartedState());

        // User clicked back immediately when display Live Stream window.
        // here we need invoke mPlayerStateMachine.onStopPlaying method.
        if (isOnPause) {
            // Re-enters through the machine instead of calling StartedState directly, so the stop
            // is logged and handled by the current state. Here that is StartedState, which
            // switches to StoppingState and stops the player.
            mPlayerStateMachine.onStopPlaying(channelName);
        }
    }

    @Override
    public void onPlayingStopped(String channelName) {
        mPlayerStateMachine.switchState(mPlayerStateMachine.getStoppedState());

        // Stopping before playback ever started counts as a failure, so the user sees an error. A
        // failed join returns without one.
        mPlayer.showErrorMessage();
    }

    @Override
    public void onJoinStreamFailed() {
        mPlayerStateMachine.switchState(mPlayerStateMachine.getStoppedState());
    }

    @Override
    public void onPause(String channelName) {
         this.isOnPause = true;
    }

    @Override
    public void onUpStreamReady(String channelName) {
        SLog.d(TAG, "onUpStreamReady: ignore because streaming is already starting");

    }

    @Override
    public void onQuasavoStopStream(String channelName) {
        SLog.d(TAG, "onQuasavoStopStream: ignore because streaming is already starting");

    }

    @Override
    public void onUpStreamFailed() {
        SLog.i(TAG, "onUpStreamFailed : Ignore this");
    }

    @Override
    public void onQuasavoOffline(String channelName) {
        this.isOnPause = true;
    }

    @Override
    public void onRequestLiveStream(String channelName) {
        // A second request while joining is ignored and does not start another join.
        SLog.i(TAG, "onRequestLiveStream : Ignore this");
     }
}
