/*
 * Defines the integer reason codes that UpStream2 passes to onSendingStopped, along with empty
 * callback methods that listeners override as needed.
 */
package com.quasavo.videostream.common;

public class UpStreamCallback
{
    public static final int STOPPED         = 0;
    public static final int SERVER_ERROR    = 1;

    public static final int RECORDING_VIDEO_FAIL = 2;
    public static final int RECORDING_AUDIO_FAIL = 3;
    public static final int SENDING_VIDEO_FAIL = 4;
    public static final int SENDING_AUDIO_FAIL = 5;

    /**
     * Equals the number of codes above, which run from 0 to 5.
     */
    public static final int MAX             = 6;

    public void onSendingStarted()
    {
    }

    public void onSendingStopped(int reason)
    {
    }
    public void onRecordingStarted()
    {
    }

    public void onRecordingStopped(int reason){

    }
}
