/*
 * Reports an uploaded file name and its numeric video id. An unfilled video_id reads 0, which
 * toString prints as video_id=0.
 */
package com.quasavo.lib.restapi.result.media;

public class UploadResult {
    private int video_id;
    private String file;

    public String getFile() {
        return file;
    }

    public int getVideo_id() {
        return video_id;
    }

    @Override
    public String toString() {
        return "UploadResult{" +
                "file='" + file + '\'' +
                ", video_id=" + video_id +
                '}';
    }
}
