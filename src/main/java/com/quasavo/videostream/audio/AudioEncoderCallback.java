/*
 * Empty encode hook; subclasses override it to receive each encoded frame with its timestamps.
 */
package com.quasavo.videostream.audio;

public class AudioEncoderCallback {
	public void onEncoded(byte[] data, long ts, long pts) {};
}
