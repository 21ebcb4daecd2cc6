/*
 * Empty default hooks for encoder start, stop and each encoded frame; subclasses override only
 * those they need.
 */
package com.quasavo.videostream.video;

public class VideoEncoderCallback {
    public void onStart()                                               {}
    public void onStop()                                                {}
    public void onEncoded(byte[] raw, long ts, long pts /* (us) */)     {}
}
