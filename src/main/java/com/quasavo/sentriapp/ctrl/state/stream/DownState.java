package com.quasavo.sentriapp.ctrl.state.stream;

/**
 * Events fed to the live stream player state machine. Each state implements the reaction it allows
 * in that state. channelName is passed through to LiveStreamPlayer calls.
 */
public interface DownState {

    // When user request a Quasavo live stream.
    public void onRequestLiveStream(String channelName);

    // When we receive 'PlayerActivity started' message,
    // If OnPause=true, we need stop current PlayerActivity
    // imediately.
    public void onPlayingStarted(String channelName);

    // We receive PlayerActivity stopped message.
    public void onPlayingStopped(String channelName);

    // We receive Upstream ready message.
    public void onUpStreamReady(String channelName);

    // We receive Upstream failed message.
    public void onUpStreamFailed();

    // Joining the stream failed.
    public void onJoinStreamFailed();

    // Request timeout : didn't get response from remote Quasavo.
    public void onRequestTimeout();

    // Notification of stop streaming
    public void onStopPlaying(String channelName);

    // App is going to background or user stop live streaming.
    public void onPause(String channelName);

    // Remote Quasavo is offline.
    public void onQuasavoOffline(String channelName);

    // Remote Quasavo asks us to stop live streaming.
    public void onQuasavoStopStream(String channelName);

}
