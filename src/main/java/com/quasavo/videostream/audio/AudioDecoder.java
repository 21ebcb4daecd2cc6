/*
 * Decodes encoded audio buffers with a MediaCodec decoder configured from the downstream settings,
 * taking the codec specific data from the config parameter in the stored SDP. startDecoding must
 * succeed before decode does anything. It starts a worker thread that drains decoded output and
 * hands each chunk to the AudioDecoderCallback. decode queues input and records its timestamp in
 * mTsSet, a list shared with the worker under its own lock, so each output can be flagged when it
 * matches a submitted input. stopDecoding clears mStarted, waits for the worker and then tears
 * down the codec.
 */
package com.quasavo.videostream.audio;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.quasavo.videostream.common.DownStreamCallback;
import com.quasavo.videostream.common.DownStreamConfig;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class AudioDecoder {
	private static final String TAG = AudioDecoder.class.getSimpleName();

	private Context mContext;
	private MediaCodec mMediaCodec;
	private MediaFormat mMediaFormat;
	
	/**
	 * The worker thread reads this flag on every loop pass, so it is volatile; clearing it ends
	 * the loop within one 10 ms dequeue wait.
	 */
	private volatile boolean mStarted;
	private DownStreamCallback mCallback;
	private AudioDecoderCallback mDecoderCallback;
	private Thread mThread;
	/**
	 * Holds the timestamps of queued inputs that no output has matched yet; it is created in
	 * startDecoding and guarded by synchronizing on the list itself.
	 */
	private ArrayList<Long> mTsSet;
	
	public AudioDecoder(Context context) {
		init(context);
	}
	
	private void init(Context context) {
		mContext = context;
		mMediaCodec = null;
		mMediaFormat = null;
		mThread = null;
		mDecoderCallback = null;
	}
	
	public void setCallback(AudioDecoderCallback cb) {
		mDecoderCallback = cb;
	}
	
	public void setCallback(DownStreamCallback cb) {
		mCallback = cb;
	}
	
	/**
	 * Returns true at once when already started, and returns false after releasing the codec when
	 * no config value is found in the SDP.
	 */
	protected boolean startDecoding() throws IOException {
		if (mStarted)
			return true;
		
		Log.v(TAG, "startDecoding");
		
		String mimeType = DownStreamConfig.getString(mContext, "AUDIO_ENCODE_MIME_TYPE");
		mMediaCodec = MediaCodec.createDecoderByType(mimeType);
		mMediaFormat = MediaFormat.createAudioFormat(mimeType,
			DownStreamConfig.getInt(mContext, "AUDIO_ENCODE_SAMPLE_RATE"),
			DownStreamConfig.getInt(mContext, "AUDIO_ENCODE_CHANNEL_COUNT"));
		mMediaFormat.setString(MediaFormat.KEY_MIME, mimeType);
		mMediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, DownStreamConfig.getInt(mContext, "AUDIO_ENCODE_SAMPLE_RATE"));
		mMediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, DownStreamConfig.getInt(mContext, "AUDIO_ENCODE_CHANNEL_COUNT"));
		mMediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, DownStreamConfig.getInt(mContext, "AUDIO_ENCODE_PROFILE"));
		
		// Codec specific data comes from the "config" parameter of the SDP
		byte[] config = null;
		String sdp = DownStreamConfig.getString(mContext, "SDP");
        String[] element = sdp.split("\r?\n");
        Log.v(TAG, "element=" + element.length);
        for (int i = 0; i < element.length; ++i) {
        	Log.v(TAG, "element[" + i + "]=" + element[i]);
        	if (!element[i].contains("config"))
        		continue;
        	
        	// Drops the first two characters of the line (an SDP type letter and '=') before
        	// splitting it into semicolon-separated parameters.
        	String p = element[i].substring(2);
        	Log.v(TAG, "p=" + p);
        	String[] parameter = p.split(";");
        	
        	for (int j = 0; j < parameter.length; ++j) {
        		int index = parameter[j].indexOf("=");
        		String key = parameter[j].substring(0, index).trim();
        		String value = parameter[j].substring(index + 1);
        		Log.v(TAG, "key=" + key + ", value=" + value);
        		if (key.equals("config")) {
        			Log.v(TAG, "value=" + value);
        			// The value is read as one hexadecimal number; for example "1190" gives the
        			// bytes 0x11 0x90, which become csd-0, and a later config line would overwrite
        			// an earlier one.
        			config = new BigInteger(value, 16).toByteArray();
        		}
        	}
        }
        if (config == null) {
        	mMediaCodec.release();
        	mMediaCodec = null;
        	return false;
        }
		
		ByteBuffer csd0 = ByteBuffer.wrap(config);
		mMediaFormat.setByteBuffer("csd-0", csd0);
		mMediaCodec.configure(mMediaFormat, null, null, 0);
		mMediaCodec.start();
		
		// The list is created before mStarted is set and the worker starts, so both decode and the
		// worker find it non-null.
		mTsSet = new ArrayList<Long>();
		
		mStarted = true;
		mThread = new Thread(new Runnable(){
			@Override
			public void run() {
				while (mStarted) {
					MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
					int index = mMediaCodec.dequeueOutputBuffer(info, 10000);
					// End of stream is checked before the index, and breaking here leaves mStarted
					// set, so stopDecoding still joins the thread and releases the codec.
					if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
						Log.v(TAG, "DO BUFFER_FLAG_END_OF_STREAM");
						break;
					}
					
					if (index < 0)
						continue;
					
					ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();
					ByteBuffer buffer = outputBuffers[index];
					
					byte[] outData = new byte[info.size];
					buffer.get(outData);
					
					if (mDecoderCallback != null) {
						// ts carries the codec presentation time in microseconds, and pts carries
						// the wall-clock time in milliseconds at output.
						AudioBuffer audioBuffer = new AudioBuffer(outData, info.presentationTimeUs, System.currentTimeMillis());
						boolean found = false;
						// found is true only when this presentation time matches a timestamp that
						// decode queued; one matching entry is removed, so each input is reported
						// at most once.
						synchronized (mTsSet) {
							found = mTsSet.contains(info.presentationTimeUs);
							if (found)
								mTsSet.remove(info.presentationTimeUs);
						}
						mDecoderCallback.onDecoded(audioBuffer, found);
					}
					
					mMediaCodec.releaseOutputBuffer(index, true);
				}
			}
		});
		mThread.start();
		
		return true;
	}

	public void stopDecoding() {
		if (!mStarted)
			return;
		
		Log.v(TAG, "stopDecoding=>");
		
		// The flag is cleared before join so the worker exits, and the codec is flushed and
		// released only after no thread touches it.
		mStarted = false;
		try {
			mThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		if (mMediaCodec != null) {
			mMediaCodec.flush();
			mMediaCodec.stop();
			mMediaCodec.release();
			mMediaCodec = null;
			mMediaFormat = null;
		}
		
		Log.v(TAG, "stopDecoding=<");
	}
	
	/**
	 * The second teardown runs only if a codec was left allocated while mStarted was false;
	 * otherwise stopDecoding has already cleared it.
	 */
	public void release() {
		stopDecoding();
		if (mMediaCodec != null) {
			mMediaCodec.flush();
			mMediaCodec.stop();
			mMediaCodec.release();
			mMediaCodec = null;
		}
	}

	/**
	 * Blocks until the codec frees an input buffer, then copies the whole encoded buffer and
	 * queues it with ts as its presentation time.
	 */
	public void decode(AudioBuffer encodedBuffer) {
		if (!mStarted)
			return;
		int inputBufferIndex = mMediaCodec.dequeueInputBuffer(-1);
		if (inputBufferIndex >= 0) {
			ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
			ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
			inputBuffer.clear();
			
			inputBuffer.put(encodedBuffer.buffer, 0, encodedBuffer.buffer.length);
			// The timestamp is recorded before queueing, so the worker cannot see the matching
			// output before the entry exists.
			synchronized(mTsSet) {
				mTsSet.add(encodedBuffer.ts);
			}
			mMediaCodec.queueInputBuffer(inputBufferIndex, 0, encodedBuffer.buffer.length, encodedBuffer.ts, 0);
		}
	}
}
