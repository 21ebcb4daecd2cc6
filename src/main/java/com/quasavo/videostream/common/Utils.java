/*
 * Turns a stop reason code into a short message. Codes 0 to 5 are matched through the
 * UpStreamCallback constants. Literal codes 7 to 11 are matched as well, and 7 and 8 reuse the
 * texts of STOPPED and SERVER_ERROR. Any other value, including MAX (6), gives "Unknown Reason".
 */
package com.quasavo.videostream.common;

public class Utils
{
    public static String ReasonToString(int reason)
    {
        String str;

        switch (reason) {
            case UpStreamCallback.STOPPED:
                str = "User stopped it";
                break;
            case UpStreamCallback.SERVER_ERROR:
                str = "RTSP server is not ready";
                break;
            case UpStreamCallback.RECORDING_VIDEO_FAIL:
                str = "Recording video fail";
                break;
            case UpStreamCallback.RECORDING_AUDIO_FAIL:
                str = "Recording audio fail";
                break;
            case UpStreamCallback.SENDING_VIDEO_FAIL:
                str = "Sending video fail";
                break;
            case UpStreamCallback.SENDING_AUDIO_FAIL:
                str = "Sending audio fail";
                break;

            // These literal cases have no matching constant in UpStreamCallback, and their order
            // does not affect which one matches.
            case 8:
                str = "RTSP server is not ready";
                break;
            case 10:
                str = "Play audio fail";
                break;
            case 9:
                str = "Play video fail";
                break;
            case 11:
                str = "To the end";
                break;
            case 7:
                str = "User stopped it";
                break;
            default:
                str = "Unknown Reason";
                break;
        }
        return str;
    }
}
