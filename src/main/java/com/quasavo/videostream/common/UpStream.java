/*
 * Shows a GLSurfaceView preview drawn by a VideoRecorder and drives that recorder, an
 * AudioRecorder and an RtspClient to capture and publish a stream. Each public control method only
 * posts a message to a private HandlerThread, whose handler runs the matching internal method, so
 * those steps execute one at a time in call order. Recording and sending are separate stages with
 * their own flags; sending first connects the RtspClient, then starts the recorders' sending and a
 * keepalive thread. Outcomes reach UpStreamCallback as numeric codes, and release() tears
 * everything down and quits the thread.
 */
package com.quasavo.videostream.common;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import java.util.Iterator;

import com.quasavo.lib.detector.IPreviewCallback;
import com.quasavo.video.R;
import com.quasavo.videostream.audio.AudioRecorder;
import com.quasavo.videostream.video.VideoRecorder;

public class UpStream extends LinearLayout {
	public static final String TAG = UpStream.class.getSimpleName();

	private static final int MSG_RELEASE = 0;
	private static final int MSG_SNAPSHOT = 1;
	private static final int MSG_START_RECORDING = 2;
	private static final int MSG_STOP_RECORDING = 3;
	private static final int MSG_START_SENDING = 4;
	private static final int MSG_STOP_SENDING = 5;
	private static final int MSG_SERVER_ERROR = 6;
	private static final int MSG_CLEAR = 7;

	protected Context mContext;
	protected RtspClient mRtspClient;
	protected AudioRecorder mAudioRecorder;
	protected VideoRecorder mVideoRecorder;
	protected UpStreamCallback mCallback;
	protected SnapshotCallback mSnapshotCallback;
	protected HandlerThread mHandlerThread;
	protected boolean mRecordingStarted;
	/**
	 * volatile because the keepalive thread reads it while the handler thread sets and clears it.
	 */
	protected volatile boolean mSendingStarted;
	protected Handler mHandler;
	protected Thread mThread;

	public UpStream(Context context) {
		super(context);
		init(context);
	}

	public UpStream(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mContext = context;
		// Seeds defaults: each key's default is written only when the stored string is empty or
		// the stored int is -1, so -1 acts as the unset marker for integers.
		Iterator<String> i = UpStreamConfig.Config.keySet().iterator();
		while (i.hasNext()) {
			String key = i.next();
			Object value = UpStreamConfig.Config.get(key);
			if (value instanceof String) {
				String config = UpStreamConfig.getString(context, key);
				if (config.length() <= 0)
					UpStreamConfig.setString(context, key, (String)value);
			}
			if (value instanceof Integer) {
				int config = UpStreamConfig.getInt(context, key);
				if (config == -1)
					UpStreamConfig.setInt(context, key, (Integer)value);
			}
		}

		// OpenGL ES 2 surface; RENDERMODE_WHEN_DIRTY redraws only on requestRender rather than
		// continuously.
		GLSurfaceView preview = new GLSurfaceView(mContext);
		preview.setEGLContextClientVersion(2);
		LayoutInflater inflater = LayoutInflater.from(mContext);
		LinearLayout v = (LinearLayout)inflater.inflate(R.layout.view_video_recorder, null);

		mRtspClient = new RtspClient(context);
		mVideoRecorder = new VideoRecorder(context);
		mAudioRecorder = new AudioRecorder(context);

		mVideoRecorder.setPreviewSurface(preview);
		preview.setRenderer(mVideoRecorder.getRenderer());
		preview.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		preview.setAlpha(1);
		v.addView(preview);

		addView(v);

		// All internal steps run on this one looper, which keeps them ordered against each other
		// without locks.
		mHandlerThread = new HandlerThread(TAG);
		mHandlerThread.start();
		mHandler = new Handler(mHandlerThread.getLooper()) {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case MSG_RELEASE:
					internalRelease();
					break;
				case MSG_SNAPSHOT:
					internalSnapshot();
					break;
				case MSG_START_RECORDING:
					internalStartRecording();
					break;
				case MSG_STOP_RECORDING:
					internalStopRecording();
					break;
				case MSG_START_SENDING:
					internalStartSending();
					break;
				case MSG_STOP_SENDING:
					internalStopSending();
					break;
				case MSG_SERVER_ERROR:
					internalServerError();
					break;
				case MSG_CLEAR:
					internalClear();
					break;
				}
			}
		};

		mRecordingStarted = false;
		mSendingStarted = false;
	}

	public void setCallback(UpStreamCallback cb) {
		mCallback = cb;
		mRtspClient.setCallback(cb);
		mVideoRecorder.setCallback(cb);
		mAudioRecorder.setCallback(cb);
	}

	public void setCallback(SnapshotCallback cb) {
		mVideoRecorder.setCallback(cb);
	}

	/**
	 * Writes on the caller's thread; record() reads RTSP, USERNAME and PASSWORD at its next
	 * connect.
	 */
	public void configure(String key, String value) {
		UpStreamConfig.setString(mContext, key, value);
	}

	public void configure(String key, int value) {
		UpStreamConfig.setInt(mContext, key, value);
	}

	public void snapshot() {
		Log.v(TAG, "snapshot");
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SNAPSHOT));
	}

	private void internalSnapshot() {
		Log.v(TAG, "internalSnapshot");
		mVideoRecorder.snapshot();
	}

	public void setPreviewCallback(IPreviewCallback cb) {
		mVideoRecorder.setCallback(cb);
	}

	public void startRecording() {
		Log.v(TAG, "startRecording");
		mHandler.sendMessage(mHandler.obtainMessage(MSG_START_RECORDING));
	}

	private void internalStartRecording() {
		if (mRecordingStarted) return;
		Log.i(TAG, "internalStartRecording");

		// One AvSync is shared by both recorders. Audio starts first and && skips video if it
		// fails; each recorder not running then reports its code, 3 for audio and 2 for video, so
		// an audio failure fires onRecordingStopped(3) and then (2), since video never started.
		AvSync avSync = new AvSync();
		mVideoRecorder.setAvSync(avSync);
		mAudioRecorder.setAvSync(avSync);
		if (mAudioRecorder.startRecording() && mVideoRecorder.startRecording()) {
			mRecordingStarted = true;
			if (mCallback != null) mCallback.onRecordingStarted();
		} else {
			if (mAudioRecorder.isRecording()) {
				mAudioRecorder.stopRecording();
			} else if (mCallback != null) {
				mCallback.onRecordingStopped(3);
			}

			if (mVideoRecorder.isRecording()) {
				mVideoRecorder.stopRecording();
			} else if (mCallback != null) {
				mCallback.onRecordingStopped(2);
			}
		}
	}

	public void stopRecording() {
		Log.v(TAG, "stopRecording");
		mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_RECORDING));
	}

	private void internalStopRecording() {
		if (!mRecordingStarted) return;
		Log.v(TAG, "internalStopRecording=>");

		mRecordingStarted = false;
		mVideoRecorder.stopRecording();
		mAudioRecorder.stopRecording();

		if (mCallback != null) mCallback.onRecordingStopped(0);
		Log.v(TAG, "internalStopRecording=<");
	}

	public void startSending() {
		Log.v(TAG, "startSending");
		mHandler.sendMessage(mHandler.obtainMessage(MSG_START_SENDING));
	}

	protected void internalStartSending() {
		if (mSendingStarted) return;
		Log.v(TAG, "internalStartSending");

		int i;
		// Up to five record() attempts, pausing one second after each failure; i ends below 5 only
		// on success, e.g. two failures then success leave i at 2. The pauses block the handler
		// thread, so a queued stop or release waits behind them.
		for (i = 0; i < 5 && !mRtspClient.record(); i++) {
			Log.v(TAG, "RTSP failed.");

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if (i < 5) {
			Log.v(TAG, "Setup video/audio successfully.");
		} else {
			Log.v(TAG, "Setup video/audio failed.");
			// Code 1 means the RTSP session could not be set up; internalServerError reports it
			// too.
			if (mCallback != null) mCallback.onSendingStopped(1);
			return;
		}

		if (mAudioRecorder.startSending() && mVideoRecorder.startSending()) {
			mSendingStarted = true;
			// Keepalive: 100 naps of 500 ms, about 50 s, checking the flag after each so a stop
			// ends the thread within half a second, then getParameter(true); a failure posts
			// MSG_SERVER_ERROR. An interrupt cuts the naps short and goes straight to the
			// keepalive call.
			mThread = new Thread(new Runnable() {
				public void run() {
					while (mSendingStarted) {
						for (int i = 0; i < 100; i++) {
							try {
								Thread.sleep(500);
								if (!mSendingStarted) {
									return;
								}
							} catch (InterruptedException e) {
								e.printStackTrace();
								break;
							}
						}

						if (!mRtspClient.getParameter(true)) {
							serverError();
							return;
						}
					}
				}
			});
			mThread.start();

			if (mCallback != null) mCallback.onSendingStarted();
		} else {
			// If audio never started sending, code 5 is reported and video is not examined;
			// otherwise audio is stopped and video reports code 4 if it was not sending.
			mRtspClient.disconnect();
			if (mAudioRecorder.isSending()) {
				mAudioRecorder.stopSending();
			} else if (mCallback != null) {
				Log.v(TAG, "Sending audio failed");
				mCallback.onSendingStopped(5);
				return;
			}

			if (mVideoRecorder.isSending()) {
				mVideoRecorder.stopSending();
			} else if (mCallback != null) {
				Log.v(TAG, "Sending video failed");
				mCallback.onSendingStopped(4);
			}
		}
	}

	public void stopSending() {
		mHandler.sendMessage(mHandler.obtainMessage(MSG_STOP_SENDING));
	}

	/**
	 * Clearing the flag first lets the keepalive thread exit at its next check; code 0 marks a
	 * requested stop.
	 */
	protected void internalStopSending() {
		if (!mSendingStarted) return;
		Log.v(TAG, "internalStopSending=>");

		mSendingStarted = false;
		mVideoRecorder.stopSending();
		mAudioRecorder.stopSending();
		mRtspClient.disconnect();

		if (mCallback != null) mCallback.onSendingStopped(0);
		Log.v(TAG, "internalStopSending=<");
	}

	public void release() {
		Log.v(TAG, "release");
		mHandler.sendMessage(mHandler.obtainMessage(MSG_RELEASE));
	}

	/**
	 * Stops sending and recording first so their callbacks fire while the parts still exist, then
	 * frees each and quits the looper; messages posted after that are not handled.
	 */
	private void internalRelease() {
		Log.v(TAG, "internalRelease");
		internalStopSending();
		internalStopRecording();

		if (mRtspClient != null) {
			mRtspClient.disconnect();
			mRtspClient = null;
		}
		if (mVideoRecorder != null) {
			mVideoRecorder.release();
			mVideoRecorder = null;
		}
		if (mAudioRecorder != null) {
			mAudioRecorder.release();
			mAudioRecorder = null;
		}
		mHandlerThread.quit();
	}

	protected void serverError() {
		mHandler.sendMessage(mHandler.obtainMessage(MSG_SERVER_ERROR));
	}

	/**
	 * Same teardown as internalStopSending but reports code 1; the flag check makes it a no-op if
	 * a stop already ran.
	 */
	private void internalServerError() {
		if (!mSendingStarted) return;
		Log.v(TAG, "internalStopSending=>");

		mSendingStarted = false;
		mVideoRecorder.stopSending();
		mAudioRecorder.stopSending();
		mRtspClient.disconnect();

		if (mCallback != null) mCallback.onSendingStopped(1);
		Log.v(TAG, "internalStopSending=<");
	}

	public void setColorEffect(String effect) {
		mVideoRecorder.setColorEffect(effect);
	}

	public void setIsoSpeed(String isoSpeed) {
		mVideoRecorder.setIsoSpeed(isoSpeed);
	}

	public void clear() {
		Log.v(TAG, "clear");
		mHandler.sendMessage(mHandler.obtainMessage(MSG_CLEAR));
	}

	/**
	 * Runs on the handler thread, so it is ordered after any start or stop posted before it.
	 */
	private void internalClear() {
		Log.v(TAG, "internalClear");
		mVideoRecorder.clear();
		mAudioRecorder.clear();
	}
}
