package com.alraria;

/**
 * What the native engine calls back on. A null samples or frame array means the data sits in the
 * shared memory handed to the engine at setup; size gives the number of valid bytes.
 */
interface NativeCallback {
	void eventCallback(int event_no, int video_width, int video_height, int audio_samplerate, int audio_channels);
	void audioDataCallback(byte[] samples, int size);
	void videoDataCallback(byte[] frame, int w, int h, int size);
}
