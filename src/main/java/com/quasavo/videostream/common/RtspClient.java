/*
 * Wraps a native RTSP client, held as a long handle, that either publishes a stream (record) or
 * pulls one (play), with URL and credentials read from UpStreamConfig or DownStreamConfig.
 * record() and play() create the handle lazily, connect, and write results such as host, track
 * ports or SDP back into that config. disconnect() clears the status bits and frees the handle, so
 * the next connect starts fresh. Every public method is synchronized on the instance, so the
 * handle is used by one thread at a time, and the query methods return -1, "", false or null when
 * no handle exists.
 */
package com.quasavo.videostream.common;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class RtspClient {
	static final String TAG = RtspClient.class.getSimpleName();

	/**
	 * Bits of mStatus; recording and playing are separate bits, so both may be set on one handle.
	 */
	private static final int RTSP_STATUS_INIT = 0;
	private static final int RTSP_STATUS_RECORDING = (1 << 0);
	private static final int RTSP_STATUS_PLAYING = (1 << 1);

	public static final int STREAM_TYPE_VIDEO = 0;
	public static final int STREAM_TYPE_AUDIO = 1;
	public static final int STREAM_TYPE_VIDEO_PLAY = 2;
	public static final int STREAM_TYPE_AUDIO_PLAY = 3;

	/**
	 * Native client handle; 0 means none, and each wrapper either creates one or returns early
	 * when it is 0.
	 */
	private long mHandle;
	private Thread mThread;
	private int mStatus = RTSP_STATUS_INIT;
	private Context mContext;
	private DownStreamCallback mDownStreamCallback;
	private UpStreamCallback mUpStreamCallback;

	static {
		// Loaded when the class initialises, before any native method here can run; a missing
		// library makes initialisation fail with UnsatisfiedLinkError.
		System.loadLibrary("hivestream_jni");
	}

	public RtspClient(Context context) {
		mContext = context;
		mHandle = 0;
	}

	public void setCallback(DownStreamCallback cb) {
		mDownStreamCallback = cb;
	}

	public void setCallback(UpStreamCallback cb) {
		mUpStreamCallback = cb;
	}

	/**
	 * Returns true at once if the recording bit is already set. On failure it calls disconnect(),
	 * which frees the handle, so each retry such as UpStream's loop gets a new native client.
	 */
	public synchronized boolean record() {
		Log.v(TAG, "record=>");
		if (mHandle == 0)
			mHandle = createRtspClient();

		if (mHandle == 0) {
			Log.v(TAG, "Create socket failed");
			Log.v(TAG, "record=<");
			return false;
		}

		if (is(RTSP_STATUS_RECORDING)) {
			Log.v(TAG, "record=<");
			return true;
		}

		String rtsp = null;
		rtsp = UpStreamConfig.getString(mContext, "RTSP");
		Uri uri = Uri.parse(rtsp);
		String userinfo = uri.getUserInfo();
		// userinfo carries the password, so only its presence is logged
		Log.v(TAG, "userinfo=" + (TextUtils.isEmpty(userinfo) ? userinfo : "***"));
		Log.v(TAG, "rtsp://" + uri.getHost() + ":" + uri.getPort() + "/" + uri.getPath());
		String url = "rtsp://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort()) + uri.getPath();

		String username = UpStreamConfig.getString(mContext, "USERNAME");
		String password = UpStreamConfig.getString(mContext, "PASSWORD");
		// URL credentials override the stored ones; limit 2 keeps later colons in the password, so
		// u:a:b gives user u and password a:b, and a bare u gives an empty password.
		if (!TextUtils.isEmpty(userinfo)) {
			String[] userTokens = userinfo.split(":", 2);
			username = userTokens[0];
			password = userTokens.length > 1 ? userTokens[1] : "";
		}
		Log.v(TAG, "username=" + username);
		UpStreamConfig.setString(mContext, "USERNAME", username);
		UpStreamConfig.setString(mContext, "PASSWORD", password);

		// Cleared before connecting so a failed attempt leaves no stale host or ports.
		UpStreamConfig.setString(mContext, "HOST", "");
		UpStreamConfig.setInt(mContext, "AUDIO_PORT", -1);
		UpStreamConfig.setInt(mContext, "VIDEO_PORT", -1);
		if (recordRtsp(mHandle, url, username, password)) {
			set(RTSP_STATUS_RECORDING);

			UpStreamConfig.setString(mContext, "HOST", uri.getHost());
			// Track 1 is stored as the audio port and track 0 as the video port.
			UpStreamConfig.setInt(mContext, "AUDIO_PORT", getTrack1Port());
			UpStreamConfig.setInt(mContext, "VIDEO_PORT", getTrack0Port());

			Log.v(TAG, "record=<");
			return true;
		} else {
			disconnect();
			Log.v(TAG, "record=<");
			return false;
		}
	}

	/**
	 * Mirrors record() with DownStreamConfig, but success also needs the SDP to contain both an
	 * audio and a video section.
	 */
	public synchronized boolean play() {
		Log.v(TAG, "play=>");
		if (mHandle == 0)
			mHandle = createRtspClient();

		if (mHandle == 0) {
			Log.v(TAG, "Create socket failed");
			Log.v(TAG, "play=<");
			return false;
		}

		if (is(RTSP_STATUS_PLAYING)) {
			Log.v(TAG, "play=<");
			return true;
		}

		String rtsp = DownStreamConfig.getString(mContext, "RTSP");
		Uri uri = Uri.parse(rtsp);
		String userinfo = uri.getUserInfo();
		// userinfo carries the password, so it is masked in the logs
		Log.v(TAG, "url=" + (TextUtils.isEmpty(userinfo) ? rtsp : rtsp.replace(userinfo, "***")));
		Log.v(TAG, "userinfo=" + (TextUtils.isEmpty(userinfo) ? userinfo : "***"));
		Log.v(TAG, "rtsp://" + uri.getHost() + ":" + uri.getPort() + "/" + uri.getPath());
		String url = "rtsp://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort()) + uri.getPath();

		String username = DownStreamConfig.getString(mContext, "USERNAME");
		String password = DownStreamConfig.getString(mContext, "PASSWORD");
		if (!TextUtils.isEmpty(userinfo)) {
			String[] userTokens = userinfo.split(":", 2);
			username = userTokens[0];
			password = userTokens.length > 1 ? userTokens[1] : "";
		}
		Log.v(TAG, "username=" + username);
		DownStreamConfig.setString(mContext, "USERNAME", username);
		DownStreamConfig.setString(mContext, "PASSWORD", password);

		// play() never fills the ports again, so they stay -1.
		DownStreamConfig.setString(mContext, "SDP", "");
		DownStreamConfig.setString(mContext, "HOST", "");
		DownStreamConfig.setInt(mContext, "AUDIO_PORT", -1);
		DownStreamConfig.setInt(mContext, "VIDEO_PORT", -1);
		if (playRtsp(mHandle, url, username, password)) {
			String sdp = getMedia();
			DownStreamConfig.setString(mContext, "SDP", sdp);

			DownStreamConfig.setString(mContext, "HOST", uri.getHost());
	        // HOST is already written here and stays set even when the stream is rejected.
	        if (!sdp.contains("m=audio") || !sdp.contains("m=video")) {
	            Log.v(TAG, "no video/audio");
	            disconnect();
				Log.v(TAG, "play=<");
				return false;
	        } else {
	            set(RTSP_STATUS_PLAYING);
				Log.v(TAG, "play=<");
				return true;
	        }
		} else {
			disconnect();
			Log.v(TAG, "play=<");
			return false;
		}
	}

	/**
	 * The native side reports the port as a decimal string; an empty string gives -1, and a
	 * non-numeric one makes Integer.parseInt throw NumberFormatException.
	 */
	public synchronized int getTrack0Port() {
		Log.v(TAG, "getTrack0Port=>");
		if (mHandle == 0) {
			Log.v(TAG, "Handler is not created");
			Log.v(TAG, "getTrack0Port=<");
			return -1;
		}

		String strPort = getTrack0PortRtsp(mHandle);
		if (!TextUtils.isEmpty(strPort)) {
			int port = 0;
			Log.v(TAG, "getTrack0Port=<");
			port = Integer.parseInt(strPort);
			return port;
		} else {
			Log.v(TAG, "port is empty");
			Log.v(TAG, "getTrack0Port=<");
			return -1;
		}
	}

	public synchronized int getTrack1Port() {
		Log.v(TAG, "getTrack1Port=>");
		if (mHandle == 0) {
			Log.v(TAG, "Handler is not created");
			Log.v(TAG, "getTrack1Port=<");
			return -1;
		}

		String strPort = getTrack1PortRtsp(mHandle);
		if (!TextUtils.isEmpty(strPort)) {
			int port = 0;
			Log.v(TAG, "getTrack1Port=<");
			port = Integer.parseInt(strPort);
			return port;
		} else {
			Log.v(TAG, "port is empty");
			Log.v(TAG, "getTrack1Port=<");
			return -1;
		}
	}

	/**
	 * Zeroing the handle means a second call only logs, and the next record() or play() creates a
	 * new client.
	 */
	public synchronized void disconnect() {
		Log.v(TAG, "disconnect=>");
		if (is(RTSP_STATUS_RECORDING)) {
			unset(RTSP_STATUS_RECORDING);
		}

        if (is(RTSP_STATUS_PLAYING)) {
			unset(RTSP_STATUS_PLAYING);
		}

		if (mHandle != 0) {
			releaseRtsp(mHandle);
			mHandle = 0;
		}
		Log.v(TAG, "disconnect=<");
	}

	public synchronized String getMedia() {
		Log.v(TAG, "getMedia=>");
		if (mHandle == 0) {
			Log.v(TAG, "Handler is not created");
			Log.v(TAG, "getMedia=<");
			return "";
		}
		Log.v(TAG, "getMedia=<");
		return getMediaRtsp(mHandle);
	}

	/**
	 * UpStream's keepalive thread calls this with true and treats false as a lost server.
	 */
	public synchronized boolean getParameter(boolean keepalive) {
		Log.v(TAG, "getParameter=>");
		if (mHandle == 0) {
			Log.v(TAG, "Handler is not created");
			Log.v(TAG, "getParameter=<");
			return false;
		}

		Log.v(TAG, "getParameter=<");
		return getParameter(mHandle, keepalive);
	}

	/**
	 * Expects two decimal numbers joined by '-'; each is scaled by 1000 and truncated, and the
	 * result is true only when the second exceeds the first by less than 1000, e.g. 12.5-13.2
	 * gives 12500 and 13200, a gap of 700, so true. An empty reply or one without exactly two
	 * parts gives false.
	 */
	public synchronized boolean doPlay() {
		Log.v(TAG, "doPlay=>");
		if (mHandle == 0) {
			Log.v(TAG, "Handler is not created");
			Log.v(TAG, "doPlay=<");
			return false;
		}

		String playStamp = doPlay(mHandle);
		if (!TextUtils.isEmpty(playStamp)) {
			String[] stamps = playStamp.split("-");
			if (stamps.length != 2) {
				Log.v(TAG, "doPlay=<");
				return false;
			}

			int curr = (int)(1000 * Float.parseFloat(stamps[0]));
			int max = (int)(1000 * Float.parseFloat(stamps[1]));
			Log.v(TAG, "curr=" + curr + ", max=" + max);
			if (max - curr < 1000) {
				Log.v(TAG, "doPlay=<");
				return true;
			}
		}

		Log.v(TAG, "doPlay=<");
		return false;
	}

	public synchronized byte[] receive() {
		if (mHandle == 0) {
			Log.v(TAG, "Handler is not created");
			return null;
		}

		return receive(mHandle);
	}

	/**
	 * Each native call takes the handle from createRtspClient; the wrappers above pass only a
	 * nonzero one.
	 */
	private native long createRtspClient();
	private native boolean recordRtsp(long handle, String url, String username, String password);
	private native boolean playRtsp(long handle, String url, String username, String password);
	private native String getTrack0PortRtsp(long handle);
	private native String getTrack1PortRtsp(long handle);
	private native String getMediaRtsp(long handle);
	private native boolean getParameter(long handle, boolean keepalive);
	private native String doPlay(long handle);
	private native byte[] receive(long handle);
	private native void releaseRtsp(long handle);

	private void set(int status) {
		mStatus |= status;
	}

	private void unset(int status) {
		mStatus &= ~status;
	}

	/**
	 * True only when every bit of the mask is set.
	 */
	private boolean is(int status) {
		return (mStatus & status) == status;
	}
}
