/*
 * Holds the video id of a stopped recording as a String, unlike the int video_id kept by
 * UploadResult.
 */
package com.quasavo.lib.restapi.result.media;

public class LiveRecordStopResult {
    // video_id of recorded stream
    private String video_id;

    public String getVideo_id() {
        return video_id;
    }

    @Override
    public String toString() {
        return "JoinResult{" +
                "video_id='" + video_id + '\'' +
                '}';
    }
}
