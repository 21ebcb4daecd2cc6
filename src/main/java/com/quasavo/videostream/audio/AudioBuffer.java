/*
 * Holds one audio chunk together with two timestamps.
 */
package com.quasavo.videostream.audio;

public class AudioBuffer {
	public byte[] buffer;
	public long ts;
	public long pts;
	
	AudioBuffer(byte[] buffer_, long ts_, long pts_) {
		buffer = buffer_;
		ts = ts_;
		pts = pts_;
	}
}
