/*
 * Handles events while a live stream is playing. A pause, a stop request or the Quasavo going
 * offline moves the machine to StoppingState and asks the player to stop. A Quasavo stop-stream
 * uses SelfStoppingState instead, and a stop reported by the player goes straight to StoppedState.
 */
package com.quasavo.sentriapp.ctrl.state.stream;

import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.media.LiveStreamPlayer;

/**
 * Events not overridden here, such as onRequestLiveStream or onPlayingStarted, fall to the
 * AbstractPlayerState default.
 */
public class StartedState extends AbstractPlayerState {

    private String TAG = this.getClass().getSimpleName();

    private PlayerStateMachine mPlayerStateMachine = null;
    private LiveStreamPlayer mPlayer = null;

    public StartedState(PlayerStateMachine stateMachine, LiveStreamPlayer player) {
        super();

        this.mPlayerStateMachine = stateMachine;
        this.mPlayer = player;
    }

    @Override
    public void onPause(String channelName) {
         // The state is switched before stopPlayLiveStream, so any event raised during the stop
         // reaches StoppingState rather than this state.
         mPlayerStateMachine.switchState(mPlayerStateMachine.getStoppingState());

         mPlayer.stopPlayLiveStream(channelName);

    }

    @Override
    public void onStopPlaying(String channelName) {
        mPlayerStateMachine.switchState(mPlayerStateMachine.getStoppingState());

        mPlayer.stopPlayLiveStream(channelName);
    }

    @Override
    public void onPlayingStopped(String channelName) {
        // The player stopped on its own, so no stop call is needed.
        mPlayerStateMachine.switchState(mPlayerStateMachine.getStoppedState());
    }

    @Override
    public void onUpStreamReady(String channelName) {
        SLog.d(TAG, "onUpStreamReady: ignore because streaming is already started");

    }

    @Override
    public void onQuasavoStopStream(String channelName) {
        // A stop started by the Quasavo goes to SelfStoppingState rather than StoppingState. There,
        // later pause, offline and stop-stream events are ignored until the player reports
        // stopped.
        mPlayerStateMachine.switchState(mPlayerStateMachine.getSelfStoppingState());

        mPlayer.stopPlayLiveStream(channelName);
    }

    @Override
    public void onUpStreamFailed() {
        SLog.i(TAG, "onUpStreamFailed : Ignore this");
    }

    @Override
    public void onQuasavoOffline(String channelName) {
        mPlayerStateMachine.switchState(mPlayerStateMachine.getStoppingState());

        mPlayer.stopPlayLiveStream(channelName);
     }

}
