/*
 * Holds the stream URI returned for joining a stream. It reads null until filled, and toString
 * prints it in single quotes.
 */
package com.quasavo.lib.restapi.result.media;

public class JoinResult {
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
