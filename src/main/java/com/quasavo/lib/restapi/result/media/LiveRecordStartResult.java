/*
 * Holds the stream URI used to start a live recording; the getter returns it unchanged, or null
 * when it was never filled.
 */
package com.quasavo.lib.restapi.result.media;

public class LiveRecordStartResult {
    // stream_uri to record
    private String stream_uri;

    public String getStream_uri() {
        return stream_uri;
    }

    @Override
    public String toString() {
        return "JoinResult{" +
                "stream_uri='" + stream_uri + '\'' +
                '}';
    }
}
