/*
 * Holds encoding parameters for one audio or video stream. The six-argument constructor fills the
 * audio fields and the seven-argument one fills the video fields; any field the chosen constructor
 * skips stays 0. Only the type can be read from outside.
 */
package com.quasavo.videostream.common;

public class Media {
    public static final int MEDIA_TYPE_VIDEO = 1;
    public static final int MEDIA_TYPE_AUDIO = 2;

    private int mType;
    private String mMIME;

    private int mWidth;
    private int mHeight;
    private int mBitRate;
    private int mFPS;
    private int mGOP;

    private int mSampleRate;
    private int mChannel;
    private int mProfile;

    public Media(int type, String mime, int sampleRate, int channel, int bitrate, int profile) {
        mType = type;
        mMIME = mime;
        mSampleRate = sampleRate;
        mChannel = channel;
        mBitRate = bitrate;
        mProfile = profile;
    }

    public Media(int type, String mime, int width, int height, int bitrate, int fps, int gop) {
        mType = type;
        mMIME = mime;
        mWidth = width;
        mHeight = height;
        mBitRate = bitrate;
        mFPS = fps;
        mGOP = gop;
    }

    public int getType() {
        return mType;
    }
}
