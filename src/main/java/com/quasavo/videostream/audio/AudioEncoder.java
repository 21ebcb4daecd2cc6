/*
 * Encodes raw capture audio into compressed frames with a MediaCodec encoder built from the
 * upstream settings. startEncoding logs the available codecs, then configures and starts the
 * encoder. It then launches a worker thread that drains output buffers and passes each frame to
 * the AudioEncoderCallback. Callers push raw chunks through encode, and a null chunk queues end of
 * stream. stopEncoding clears mStarted, waits for the worker and releases the codec, after which
 * startEncoding can build a new one.
 */
package com.quasavo.videostream.audio;

import android.content.Context;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import com.quasavo.videostream.common.UpStreamCallback;
import com.quasavo.videostream.common.UpStreamConfig;

import java.io.IOException;
import java.nio.ByteBuffer;

public class AudioEncoder {
	private static final String TAG = AudioEncoder.class.getSimpleName();
	
	private Context mContext;
	private MediaCodec mMediaCodec;
	private MediaFormat mMediaFormat;
	
	private volatile boolean mStarted;
	private UpStreamCallback mCallback;
	private AudioEncoderCallback mEncoderCallback;
	private Thread mThread;
	
	public AudioEncoder(Context context) {
		init(context);
	}
	
	private void init(Context context) {
		mContext = context;
		mMediaCodec = null;
		mMediaFormat = null;
		mThread = null;
		mEncoderCallback = null;
	}
	
	/**
	 * Maps the configured encode sample rate to its position in this table (for example, 44100
	 * gives 4), and returns -1 when the rate is not listed.
	 */
	private int getSampleRateIndex() {
		int AUDIO_SAMPLING_RATES[] = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350, -1, -1, -1};
		for (int i = 0; i < AUDIO_SAMPLING_RATES.length; ++i) {
			if (AUDIO_SAMPLING_RATES[i] == UpStreamConfig.getInt(mContext, "AUDIO_ENCODE_SAMPLE_RATE"))
				return i;
		}
		return -1;
	}
	
	public void setCallback(AudioEncoderCallback cb) {
		mEncoderCallback = cb;
	}
	
	public void setCallback(UpStreamCallback cb) {
		mCallback = cb;
	}
	
	public boolean startEncoding() throws IOException {
		if (mStarted)
			return true;
		
		Log.v(TAG, "startEncoding");
		
		parameters();

		// Profile, sample rate index and channel count packed as in an AAC AudioSpecificConfig
		int codecId = (UpStreamConfig.getInt(mContext, "AUDIO_ENCODE_PROFILE") & 0x1F) << 11 |
				(getSampleRateIndex() & 0x0F) << 7 |
				(UpStreamConfig.getInt(mContext, "AUDIO_ENCODE_CHANNEL_COUNT") & 0x0F) << 3;
		// codecId is only logged. With profile 2, rate 44100 (index 4) and 2 channels, it is 2<<11
		// | 4<<7 | 2<<3 = 4624, hex 1210; a missing rate index of -1 masks to 15.
		Log.v(TAG, "config=" + codecId + ", hex=" + Integer.toHexString(codecId));
		
		String mimeType = UpStreamConfig.getString(mContext, "AUDIO_ENCODE_MIME_TYPE");
		mMediaCodec = MediaCodec.createEncoderByType(mimeType);
		mMediaFormat = MediaFormat.createAudioFormat(mimeType,
				UpStreamConfig.getInt(mContext, "AUDIO_ENCODE_SAMPLE_RATE"),
				UpStreamConfig.getInt(mContext, "AUDIO_ENCODE_CHANNEL_COUNT"));
		mMediaFormat.setString(MediaFormat.KEY_MIME, mimeType);
		mMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, UpStreamConfig.getInt(mContext, "AUDIO_ENCODE_BIT_RATE"));
		mMediaFormat.setInteger(MediaFormat.KEY_SAMPLE_RATE, UpStreamConfig.getInt(mContext, "AUDIO_ENCODE_SAMPLE_RATE"));
		mMediaFormat.setInteger(MediaFormat.KEY_CHANNEL_COUNT, UpStreamConfig.getInt(mContext, "AUDIO_ENCODE_CHANNEL_COUNT"));
		{	int bufferSize = AudioRecord.getMinBufferSize(UpStreamConfig.getInt(mContext, "SOURCE_SAMPLE_RATE"),
                    									  UpStreamConfig.getInt(mContext, "SOURCE_CHANNEL_COUNT"),
                    									  UpStreamConfig.getInt(mContext, "SOURCE_FORMAT"));
			// The input size limit is the minimum AudioRecord buffer for the source settings, so a
			// capture read of that size fits one codec input buffer.
			mMediaFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, bufferSize);
		}
		// A profile of zero or less leaves the AAC profile at the codec default.
		if (UpStreamConfig.getInt(mContext, "AUDIO_ENCODE_PROFILE") > 0)
			mMediaFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, UpStreamConfig.getInt(mContext, "AUDIO_ENCODE_PROFILE"));
		
		mMediaCodec.configure(mMediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
		mMediaCodec.start();
		// mStarted must be set before the worker starts, or its loop would exit at once.
		mStarted = true;
		
		mThread = new Thread(new Runnable(){
			@Override
			public void run() {
				byte[] outData = null;
				
				while (mStarted) {
					MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
					// The 10 ms timeout lets the loop recheck mStarted; negative results such as a
					// timeout or a buffer or format change are skipped.
					int index = mMediaCodec.dequeueOutputBuffer(info, 10000);
					if (index < 0)
						continue;
					
					ByteBuffer[] outputBuffers = mMediaCodec.getOutputBuffers();
					ByteBuffer buffer = outputBuffers[index];
					// outData is reused while frame sizes stay equal, so the callback may receive
					// the same array again and must copy any bytes it keeps.
					if (outData == null || outData.length != info.size)
						outData = new byte[info.size];	
					buffer.get(outData);
					if (mEncoderCallback != null)
						mEncoderCallback.onEncoded(outData, System.currentTimeMillis(), info.presentationTimeUs);
					// Output is not rendered; releasing the buffer just returns it to the codec
					// for the next frame.
					mMediaCodec.releaseOutputBuffer(index, false);					
				}
			}
		});
		mThread.start();
		
		return true;
	}

	/**
	 * Joins the worker before the flush, stop and release, so no thread uses the codec while it is
	 * torn down.
	 */
	public void stopEncoding() {
		if (!mStarted)
			return;
		
		Log.v(TAG, "stopEncoding=>");
		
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
		
		Log.v(TAG, "stopEncoding=<");
	}
	
	/**
	 * The second teardown runs only if a codec was left allocated while mStarted was false;
	 * otherwise stopEncoding has already cleared it.
	 */
	public void release() {
		stopEncoding();
		if (mMediaCodec != null) {
			mMediaCodec.flush();
			mMediaCodec.stop();
			mMediaCodec.release();
			mMediaCodec = null;
		}
	}

	/**
	 * Only logs each codec's name with every type it supports; nothing here affects the
	 * configuration.
	 */
	private void parameters() {
		Log.v(TAG, "parameters=>");
		
		int numCodecs = MediaCodecList.getCodecCount();
		Log.v(TAG, "numCodecs=" + numCodecs);
		for (int i = 0; i < numCodecs; ++i) {
			MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);
			String[] types = codecInfo.getSupportedTypes();
            for (int j = 0; j < types.length; ++j) {
            	Log.v(TAG, "type=" + types[j]);
            	Log.v(TAG, "codecInfo=" + codecInfo.getName());
            }			
		}
		
		Log.v(TAG, "parameters=<");
	}

	/**
	 * This must follow a successful startEncoding, since it uses mMediaCodec directly. It blocks
	 * until an input buffer is free, queues each chunk with presentation time 0, and for null
	 * queues only the end-of-stream flag.
	 */
	public void encode(byte[] data) {
		int inputBufferIndex = mMediaCodec.dequeueInputBuffer(-1);
		if (inputBufferIndex >= 0) {
			ByteBuffer[] inputBuffers = mMediaCodec.getInputBuffers();
			ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
			inputBuffer.clear();
			
			if (data != null) {
				inputBuffer.put(data);
				mMediaCodec.queueInputBuffer(inputBufferIndex, 0, data.length, 0, 0);
			} else
				mMediaCodec.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
		}		
	}

	public boolean isEncoding() {
		return mStarted;
	}
}
