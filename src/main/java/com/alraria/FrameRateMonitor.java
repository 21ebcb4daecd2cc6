package com.alraria;

/**
 * Counts frames over windows of one second. At the end of each window the observer gets the
 * measured fps, and the whole-number frame rate whenever it differs from the last one reported.
 */
public class FrameRateMonitor {
	private static final long WINDOW_MS = 1000;

	private final FrameRateMonitorObserver observer;
	private long windowStart;
	private int frames;
	private int lastFrameRate;

	public FrameRateMonitor(FrameRateMonitorObserver obs) {
		observer = obs;
		init();
	}

	/**
	 * Starts a new window and forgets the last frame rate, so the next one is reported.
	 */
	public synchronized void init() {
		windowStart = System.currentTimeMillis();
		frames = 0;
		lastFrameRate = -1;
	}

	public synchronized void receiveNewFrame() {
		frames++;
		long now = System.currentTimeMillis();
		long elapsed = now - windowStart;
		if (elapsed < WINDOW_MS)
			return;

		// For example, 31 frames in 1240 ms give 25.0 fps.
		double fps = frames * 1000.0 / elapsed;
		windowStart = now;
		frames = 0;
		if (observer == null)
			return;

		observer.onFpsUpdate(fps);
		int framerate = (int) Math.round(fps);
		if (framerate != lastFrameRate) {
			lastFrameRate = framerate;
			observer.onFrameRateUpdate(framerate);
		}
	}
}
