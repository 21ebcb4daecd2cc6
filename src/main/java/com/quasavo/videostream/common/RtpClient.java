/*
 * Wraps a native RTP sender behind a handle, where 0 means none exists. connect creates the handle
 * on first use and reuses it afterwards, disconnect releases it, and send forwards packets only
 * while a handle exists. Every method is synchronized, so use and release of the handle do not
 * overlap.
 */
package com.quasavo.videostream.common;

import android.text.TextUtils;

public class RtpClient {
    static final String TAG = RtpClient.class.getSimpleName();

    public static final int STREAM_TYPE_VIDEO = 0;
    public static final int STREAM_TYPE_AUDIO = 1;
    public static final int STREAM_TYPE_VIDEO_PLAY = 2;
    public static final int STREAM_TYPE_AUDIO_PLAY = 3;

    private long mHandle;
    private boolean mConnected;
    private int mType;

    private native long createRtpClient(int type);
    private native boolean connectRtp(long handle, String to, int port);
    private native void releaseRtp(long handle);
    private native void sendRtp(long handle, byte[] buffer, long timestamp, boolean key);

    public RtpClient(int type) {
        mType = type;
        mConnected = false;
        mHandle = 0;
    }

    public synchronized boolean connect(String to, int port) {
        // An empty host or a non-positive port marks the client disconnected without creating or
        // releasing a handle.
        if (TextUtils.isEmpty(to) || port <= 0) {
            mConnected = false;
        } else {
            if (mHandle == 0) {
                mHandle = createRtpClient(mType);
            }

            if (mHandle != 0) {
                mConnected = connectRtp(mHandle, to, port);
            }
        }

        return mConnected;
    }

    public synchronized boolean isConnected() {
        return mConnected;
    }

    public synchronized void disconnect() {
        mConnected = false;
        if (mHandle != 0) {
            releaseRtp(mHandle);
            mHandle = 0;
        }
    }

    public synchronized void send(byte[] buffer, long timestamp, boolean key) {
        // Checks only the handle, not mConnected.
        if (mHandle != 0) {
            sendRtp(mHandle, buffer, timestamp, key);
        }
    }

    static {
        // Loads the native library when the class is initialized, before any native method can be
        // called.
        System.loadLibrary("hivestream_jni");
    }
}
