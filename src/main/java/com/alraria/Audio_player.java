package com.alraria;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Plays the engine's decoded 16-bit PCM through a streaming AudioTrack.
 */
public class Audio_player {
	public static final String TAG = Audio_player.class.getSimpleName();

	private AudioTrack track;

	/**
	 * One channel plays mono; any other count plays stereo.
	 */
	public Audio_player(int sample_rate, int channels) {
		int channelConfig = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
		int minSize = AudioTrack.getMinBufferSize(sample_rate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, sample_rate, channelConfig,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, 4096), AudioTrack.MODE_STREAM);
	}

	public synchronized void play() {
		if (track != null)
			track.play();
	}

	/**
	 * Releases the track; samples written afterwards are dropped.
	 */
	public synchronized void stop() {
		if (track != null) {
			track.stop();
			track.release();
			track = null;
		}
	}

	public synchronized void writeSamples(byte[] samples, int size) {
		if (track == null)
			return;
		int written = track.write(samples, 0, size);
		if (written < 0)
			Log.w(TAG, "write failed " + written);
	}
}
