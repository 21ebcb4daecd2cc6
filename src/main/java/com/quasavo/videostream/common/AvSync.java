/*
 * Shares start and offset, both -1 until set, between one session's players.
 */
package com.quasavo.videostream.common;

public class AvSync {

    public long start;
    public long offset;

    public AvSync() {
        start = -1;
        offset = -1;
    }
}
