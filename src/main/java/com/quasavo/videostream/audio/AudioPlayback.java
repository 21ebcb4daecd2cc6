/*
 * Plays decoded PCM audio through a streaming AudioTrack sized from the downstream source
 * settings. startPlaying creates and starts the track. write pushes each decoded buffer to it and,
 * for buffers flagged as synced, stores their timestamp as the shared AvSync offset. stopPlaying
 * only stops the track, and release frees it.
 */
package com.quasavo.videostream.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import com.quasavo.videostream.common.AvSync;
import com.quasavo.videostream.common.DownStreamCallback;
import com.quasavo.videostream.common.DownStreamConfig;

public class AudioPlayback {
	static final String TAG = AudioPlayback.class.getSimpleName();

	private boolean mStarted;
	private DownStreamCallback mCallback;
	private Context mContext;
	private AudioTrack mAudioTrack;
	private AvSync mAvSync;
	
	public AudioPlayback(Context context) {
		init(context);
	}
	
	private void init(Context context) {
		mContext = context;
		mAudioTrack = null;
	}
	
	public void setCallback(DownStreamCallback cb) {
		mCallback = cb;
	}
	
	public void setAvSync(AvSync avSync) {
		mAvSync = avSync;
	}
	
	public boolean startPlaying() {
		if (mStarted)
			return true;
		
		Log.v(TAG, "startPlaying");
		
		int bufsize = AudioTrack.getMinBufferSize(DownStreamConfig.getInt(mContext, "SOURCE_SAMPLE_RATE"),
				DownStreamConfig.getInt(mContext, "SOURCE_CHANNEL_COUNT"),
				DownStreamConfig.getInt(mContext, "SOURCE_FORMAT"));
		// A track kept from an earlier start and stop is released before a new one replaces it.
		if (mAudioTrack != null)
			mAudioTrack.release();
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
			DownStreamConfig.getInt(mContext, "SOURCE_SAMPLE_RATE"),
			AudioFormat.CHANNEL_OUT_STEREO,
			AudioFormat.ENCODING_PCM_16BIT, bufsize,
			AudioTrack.MODE_STREAM);
			
		mAudioTrack.play();
		mStarted = true;
		return true;
	}

	public void stopPlaying() {
		if (!mStarted)
			return;
		
		Log.v(TAG, "stopPlaying=>");
		
		mStarted = false;
		if (mAudioTrack != null)
			mAudioTrack.stop();
		Log.v(TAG, "stopPlaying=<");
	}

	/**
	 * The decoder presentation time of a synced buffer becomes mAvSync.offset, so setAvSync and
	 * startPlaying must both precede write.
	 */
	public void write(AudioBuffer audio, boolean sync) {
		if (sync)
			mAvSync.offset = audio.ts;
		mAudioTrack.write(audio.buffer, 0, audio.buffer.length);
	}
	
	public void release() {
		stopPlaying();
		if (mAudioTrack != null) {
			mAudioTrack.release();
			mAudioTrack = null;
		}
	}

	public boolean isPlaying() {
		return mStarted;
	}

}
