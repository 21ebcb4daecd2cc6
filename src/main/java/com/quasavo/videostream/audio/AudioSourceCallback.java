/*
 * Receives each block of recorded PCM bytes; the default onFrame ignores them.
 */
package com.quasavo.videostream.audio;

public class AudioSourceCallback
{
    public void onFrame(byte[] data) {

    }
}
