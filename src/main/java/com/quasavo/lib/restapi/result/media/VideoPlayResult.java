/*
 * Holds the URI used to play a stored video; it reads null until filled.
 */
package com.quasavo.lib.restapi.result.media;

public class VideoPlayResult {
    private String stream_uri;

    public String getStream_uri() {
        return stream_uri;
    }

    @Override
    public String toString() {
        return "VideoPlayResult{" +
                "stream_uri='" + stream_uri + '\'' +
                '}';
    }
}
