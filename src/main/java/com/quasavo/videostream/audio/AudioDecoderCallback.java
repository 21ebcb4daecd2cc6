/*
 * Empty decode hook; subclasses override it to receive decoded buffers and their sync flag.
 */
package com.quasavo.videostream.audio;

public class AudioDecoderCallback {
	public void onDecoded(AudioBuffer audioBuffer, boolean sync) {};
}
