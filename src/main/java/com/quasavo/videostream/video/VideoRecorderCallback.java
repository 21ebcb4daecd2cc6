/*
 * Empty hooks for motion detected and motion not detected events.
 */
package com.quasavo.videostream.video;

public class VideoRecorderCallback {

	public void onMotionDetected() {
	}

	public void onMotionNotDetected() {
	}

}
