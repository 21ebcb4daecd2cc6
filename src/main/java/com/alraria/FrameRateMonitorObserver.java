package com.alraria;

/**
 * Receives the measured rate of one FrameRateMonitor.
 */
public interface FrameRateMonitorObserver {
	void onFpsUpdate(double fps);
	void onFrameRateUpdate(int framerate);
}
