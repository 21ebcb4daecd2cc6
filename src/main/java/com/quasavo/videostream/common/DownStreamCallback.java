/*
 * Lists the stop reasons passed to onPlayingStopped and provides empty default hooks, so a
 * subclass overrides only the events it needs.
 */
package com.quasavo.videostream.common;

public class DownStreamCallback {
    public static final int STOPPED = 7;
    public static final int SERVER_ERROR = 8;
    public static final int PLAYING_VIDEO_FAIL = 9;
    public static final int PLAYING_AUDIO_FAIL = 10;
    public static final int PLAYING_TO_THE_END = 11;

    public void onPlayingStarted() {

    }

    public void onPlayingStopped(int reason) {

    }

    public void onFirstDisplayed() {

    }
}
