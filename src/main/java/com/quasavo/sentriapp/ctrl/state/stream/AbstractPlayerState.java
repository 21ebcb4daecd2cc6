package com.quasavo.sentriapp.ctrl.state.stream;

import com.quasavo.lib.util.Houdini;

// This is  an implement of DownState.
// Here we throw exception when illegal state change detected.
// Please extend this class for override proper functions.
public class AbstractPlayerState implements DownState {

    /**
     * Every default handler here follows one rule. When isQuasavoMeDebug is on, an event the
     * current state does not override throws IllegalStateException out of PlayerStateMachine's
     * dispatch, before any state switch. When it is off, the event is dropped without a log. A
     * state must override each event it expects, even if only to log and ignore it.
     */
    @Override
    public void onRequestLiveStream(String channelName) {
        // Here we throw exception when illegal state change
        // detected.
        if (Houdini.get().isQuasavoMeDebug()) {
            throw new IllegalStateException(getClass().getSimpleName() + " - Illegal state 'onRequestLiveStream");
        }
    }

    @Override
    public void onPlayingStarted(String channelName) {

        // Here we throw exception when illegal state change
        // detected.
        if (Houdini.get().isQuasavoMeDebug()) {
            throw new IllegalStateException(getClass().getSimpleName() + " - Illegal state 'onPlayingStarted");
        }
    }

    @Override
    public void onPlayingStopped(String channelName) {
        // Here we throw exception when illegal state change
        // detected.
        if (Houdini.get().isQuasavoMeDebug()) {
            throw new IllegalStateException(getClass().getSimpleName() + " - Illegal state 'onPlayingStopped");
        }
    }

    @Override
    public void onUpStreamReady(String channelName) {
        // Here we throw exception when illegal state change
        // detected.
        if (Houdini.get().isQuasavoMeDebug()) {
            throw new IllegalStateException(getClass().getSimpleName() + " - Illegal state 'onUpStreamReady");
        }
    }

    @Override
    public void onUpStreamFailed() {
        // Here we throw exception when illegal state change
        // detected.
        if (Houdini.get().isQuasavoMeDebug()) {
            throw new IllegalStateException(getClass().getSimpleName() + " - Illegal state 'onUpStreamFailed");
        }
    }

    @Override
    public void onJoinStreamFailed() {
        // Here we throw exception when illegal state change
        // detected.
        if (Houdini.get().isQuasavoMeDebug()) {
            throw new IllegalStateException(getClass().getSimpleName() + " - Illegal state 'onJoinStreamFailed");
        }
    }

    @Override
    public void onRequestTimeout() {
        // Here we throw exception when illegal state change
        // detected.
        if (Houdini.get().isQuasavoMeDebug()) {
            throw new IllegalStateException(getClass().getSimpleName() + " - Illegal state 'onRequestTimeout");
        }
    }

    @Override
    public void onStopPlaying(String channelName) {
        // Here we throw exception when illegal state change
        // detected.
        if (Houdini.get().isQuasavoMeDebug()) {
            throw new IllegalStateException(getClass().getSimpleName() + " - Illegal state 'onStopPlaying");
        }
    }

    @Override
    public void onPause(String channelName) {
        // Here we throw exception when illegal state change
        // detected.
        if (Houdini.get().isQuasavoMeDebug()) {
            throw new IllegalStateException(getClass().getSimpleName() + " - Illegal state 'onPause");
        }
    }

    @Override
    public void onQuasavoOffline(String channelName) {
        // Here we throw exception when illegal state change
        // detected.
        if (Houdini.get().isQuasavoMeDebug()) {
            throw new IllegalStateException(getClass().getSimpleName() + " - Illegal state 'onQuasavoOffline");
        }
    }

    @Override
    public void onQuasavoStopStream(String channelName) {
        // Here we throw exception when illegal state change
        // detected.
        if (Houdini.get().isQuasavoMeDebug()) {
            throw new IllegalStateException(getClass().getSimpleName() + " - Illegal state 'onQuasavoStopStream");
        }
    }

}
