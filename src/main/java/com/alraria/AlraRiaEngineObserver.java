/*
 * Receives the events, audio samples, video frames and snapshot bitmaps that AlraRiaEngine
 * forwards from its native callbacks.
 */
package com.alraria;

import android.graphics.Bitmap;

interface AlraRiaEngineObserver {
	void eventCallback(int event_no, int video_width, int video_height,	int audio_samplerate, int audio_channels);			
	void audioDataCallback(byte[] samples, int size);
	void videoDataCallback(byte[] frame, int w, int h);
    void snapshotCallback(Bitmap bitmap);
}
