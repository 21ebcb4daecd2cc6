/*
 * Holds the stream URI reported when an event recording stops; it reads null until filled.
 */
package com.quasavo.lib.restapi.result.media;

public class StopRecordEventResult {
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
