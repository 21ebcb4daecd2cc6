/*
 * Routes every stream event to whichever DownState object is current, so what an event does
 * depends on the state at that moment. The machine implements DownState itself by extending
 * AbstractPlayerState, and it overrides all eleven events with a log line plus delegation, so an
 * unhandled event throws only from the current state's default. State objects are created lazily,
 * cached, and given this machine and the player. They move the machine on by calling switchState
 * with one of the getters here. A new machine starts in StoppedState.
 */
package com.quasavo.sentriapp.ctrl.state.stream;

import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.media.LiveStreamPlayer;

// Please extend AbstractPlayerState to override proper
// functions.
public class PlayerStateMachine extends AbstractPlayerState {

    private String TAG = this.getClass().getSimpleName();

    private LiveStreamPlayer mPlayer = null;
    /**
     * Never null after construction, because the constructor sets it and switchState needs a
     * non-null argument.
     */
    private DownState mState = null;

    /**
     * Each cached state is built once and reused, which is what lets the is… checks below compare
     * by identity.
     */
    private WaitState mWaitState = null;
    private StartingState mStartingState = null;
    private StoppedState mStoppedState = null;
    private StartedState mStartedState = null;
    private StoppingState mStoppingState = null;
    private SelfStoppingState mSelfStoppingState = null;

    public PlayerStateMachine(LiveStreamPlayer player) {
        mPlayer = player;
        mState = getStoppedState();
    }

    public StoppedState getStoppedState() {
        if (mStoppedState == null) {
            mStoppedState = new StoppedState(this, mPlayer);
        }

        return mStoppedState;
    }

    public WaitState getWaitState() {
        if (mWaitState == null) {
            mWaitState = new WaitState(this, mPlayer);
        }

        return mWaitState;
    }

    public StartingState getStartingState() {
        if (mStartingState == null) {
            mStartingState = new StartingState(this, mPlayer);
        }
        // Clears a pause left over from an earlier start attempt every time StartingState is
        // fetched, so a switch into it begins with no pending pause. Any call of this getter
        // resets the flag, even one made only to inspect the state.
        mStartingState.isOnPause = false;

        return mStartingState;
    }

    public StartedState getStartedState() {
        if (mStartedState == null) {
            mStartedState = new StartedState(this, mPlayer);
        }

        return mStartedState;
    }

    public StoppingState getStoppingState() {
        if (mStoppingState == null) {
            mStoppingState = new StoppingState(this, mPlayer);
        }
        return mStoppingState;
    }

    public SelfStoppingState getSelfStoppingState() {
        if (mSelfStoppingState == null) {
            mSelfStoppingState = new SelfStoppingState(this, mPlayer);
        }

        return mSelfStoppingState;
    }

    @Override
    public void onUpStreamFailed() {
        SLog.i(TAG,
                (mState == null ? null: mState.getClass().getSimpleName()) + " - onUpStreamFailed" );

        // The null check above only guards the log. Delegation goes to the current state, which
        // may switch state itself before returning.
        mState.onUpStreamFailed();
    }

    @Override
    public void onRequestTimeout() {
        SLog.i(TAG,
                (mState == null ? null: mState.getClass().getSimpleName()) + " - onRequestTimeout" );

        mState.onRequestTimeout();
    }

    @Override
    public void onJoinStreamFailed() {
        SLog.i(TAG,
                (mState == null ? null: mState.getClass().getSimpleName()) + " - onJoinStreamFailed" );

        mState.onJoinStreamFailed();
    }

    @Override
    public void onStopPlaying(String channelName) {
        SLog.i(TAG,
                (mState == null ? null: mState.getClass().getSimpleName()) + " - onStopPlaying" );

        mState.onStopPlaying(channelName);
    }

    @Override
    public void onPause(String channelName) {
        SLog.i(TAG,
                (mState == null ? null: mState.getClass().getSimpleName()) + " - onPause" );

        mState.onPause(channelName);
    }

    @Override
    public void onQuasavoStopStream(String channelName) {
        SLog.i(TAG,
                (mState == null ? null: mState.getClass().getSimpleName()) + " - onQuasavoStopStream" );

        mState.onQuasavoStopStream(channelName);
    }

    @Override
    public void onPlayingStopped(String channelName) {
        SLog.i(TAG,
                (mState == null ? null: mState.getClass().getSimpleName()) + " - onPlayingStopped" );

        mState.onPlayingStopped(channelName);
    }

    @Override
    public void onPlayingStarted(String channelName) {
        SLog.i(TAG,
                (mState == null ? null: mState.getClass().getSimpleName()) + " - onPlayingStarted" );

        // StartingState handles this by switching to StartedState and, if a pause came in, calling
        // back into onStopPlaying here. That nested call then reaches StartedState, which begins
        // the stop.
        mState.onPlayingStarted(channelName);
    }

    @Override
    public void onUpStreamReady(String channelName) {
        SLog.i(TAG,
                (mState == null ? null: mState.getClass().getSimpleName()) + " - onUpStreamReady" );

        mState.onUpStreamReady(channelName);
    }

    @Override
    public void onRequestLiveStream(String channelName) {
        SLog.i(TAG,
                (mState == null ? null: mState.getClass().getSimpleName()) + " - onRequestLiveStream" );

        mState.onRequestLiveStream(channelName);
    }

    @Override
    public void onQuasavoOffline(String channelName) {
        SLog.i(TAG,
                (mState == null ? null: mState.getClass().getSimpleName()) + " - onQuasavoOffline" );

        mState.onQuasavoOffline(channelName);
    }

    /**
     * Only replaces the current reference and runs no entry or exit code for either state, so any
     * side effects belong to the caller. The argument must not be null, since its class name is
     * logged.
     */
    public synchronized void switchState(DownState state) {
        SLog.i(TAG,
                "SwitchState : "+
                (mState == null ? null: mState.getClass().getSimpleName()) + " -- switch to --> " + (state.getClass().getSimpleName()) );
        this.mState = state;
    }

    public DownState getState() {
        return mState;
    }

    public boolean isStreamStarted() {
        // Compares by identity with the cached instance; until StartedState is first built the
        // field is null and this returns false.
        return mState == mStartedState;
    }

    public boolean isStreamStopped() {
        return mState == mStoppedState;
    }

    public boolean isWaitingQuasavoResponse() {
    	return mState == mWaitState;
    }
}
