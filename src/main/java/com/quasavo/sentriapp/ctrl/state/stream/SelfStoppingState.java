package com.quasavo.sentriapp.ctrl.state.stream;

import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.media.LiveStreamPlayer;

/*
 * The internal state machine.
 * This state is: live streaming is stopping after remote Quasavo's StopStream event.
 * In this State, we should ignore all currently active events, and wait
 * for coming StoppedEvent from livestream player.
 */
public class SelfStoppingState extends AbstractPlayerState {

    private String TAG = this.getClass().getSimpleName();

    private PlayerStateMachine mPlayerStateMachine = null;
    private LiveStreamPlayer mPlayer = null;

    public SelfStoppingState(PlayerStateMachine stateMachine, LiveStreamPlayer player) {
        super();

        this.mPlayerStateMachine = stateMachine;
        this.mPlayer = player;
    }

    /**
     * The player's stopped event is the only way out of this state. Other events that reach it
     * either are ignored here or fall back to the AbstractPlayerState defaults.
     */
    @Override
    public void onPlayingStopped(String channelName) {
         mPlayerStateMachine.switchState(mPlayerStateMachine.getStoppedState());
    }

    /**
     * Entered after a Quasavo StopStream while a stop is already in progress, so another pause or
     * offline event must not start a second stop.
     */
    @Override
    public void onPause(String channelName) {
        SLog.i(TAG, "Ignore this");
    }

    @Override
    public void onUpStreamReady(String channelName) {
        SLog.d(TAG, "onUpStreamReady: ignore because streaming is already stopping");
    }

    @Override
    public void onQuasavoStopStream(String channelName) {
        SLog.d(TAG, "onQuasavoStopStream: ignore because streaming is already stopping");
    }

    @Override
    public void onUpStreamFailed() {
        SLog.i(TAG, "onUpStreamFailed : Ignore this");
    }

    @Override
    public void onQuasavoOffline(String channelName) {
        SLog.i(TAG, "onQuasavoOffline : Ignore this");
    }

}
