/*
 * Streams encoded audio and video to an RTSP server through an RTSPUploaderEngine, building on the
 * recorders and callback inherited from UpStream. internalStartSending creates the engine and
 * starts a connection. Only when the engine's delegate reports SUCCESS does startAudioVideoSending
 * tell both recorders to start sending. From then on, each encoded frame reaches a frame observer
 * and is handed to the engine with a duration and delay worked out from its size and the engine's
 * queue depth. The uploader field is the shared switch: frames are dropped while it is null, and
 * stopping sets it to null. Each video RTCP report is compared with the previous one to log a
 * bitrate and to pick a send rate from packet loss.
 */
package com.quasavo.videostream.common;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;

import com.alraria.RTCPReportModel;
import com.alraria.RTSPEventModel;
import com.alraria.RTSPUploaderEngine;
import com.alraria.UploaderInfoModel;
import com.quasavo.videostream.audio.AudioBuffer;
import com.quasavo.videostream.audio.AudioRecorder;
import com.quasavo.videostream.video.VideoBuffer;
import com.quasavo.videostream.video.VideoRecorder;

import java.sql.Timestamp;

public class UpStream2 extends UpStream
{
    /**
     * Previous video RTCP report. Only video reports are stored here, so the bitrate is always
     * measured between two consecutive video reports.
     */
    private RTCPReportModel lastReport;

    /**
     * Delay passed to sendVideo for frames that are not IDR frames; IDR frames replace it with 0
     * or 5.
     */
    long videoSendDelay = 0;
    long audioSendDelay = 0;
    /**
     * Timestamp of the last frame sent on each stream. A value of 0 means nothing has been sent
     * yet, so the first frame goes out with duration 0.
     */
    long lastVideoPts = 0;
    long lastAudioPts = 0;
    int printcnt = 0;
    /**
     * Set from the latest video RTCP packet loss ratio to 1.0, 0.9 or 0.8.
     */
    double sendRate = 1.0;

    public UpStream2(Context context) {
        super(context);

        // Field initializers run after super() returns and before this body, so the recorders get
        // observers that are not null.
        mVideoRecorder.setFrameObserver(videoFrameObserver);
        mAudioRecorder.setFrameObserver(audioFrameObserver);
    }

    public UpStream2(Context context, AttributeSet attrs) {
        super(context, attrs);

        mVideoRecorder.setFrameObserver(videoFrameObserver);
        mAudioRecorder.setFrameObserver(audioFrameObserver);
    }

    /**
     * Null whenever no connection is wanted; both frame observers drop frames while it is null.
     */
    RTSPUploaderEngine uploader = null;
    StreamInformationObserver observer = null;
    public void setStreamInformationObserver(StreamInformationObserver o) {
        observer = o;
    }

    public interface StreamInformationObserver {
        public void onRtcpReport(RTCPReportModel report);
    }

    private VideoRecorder.VideoFrameObserver videoFrameObserver = new VideoRecorder.VideoFrameObserver() {
        public void onVideoFrame(VideoBuffer vb, boolean capturing) {
            if ((printcnt++%30) == 0) {

            }

            if (uploader != null) {
                int duration = 0;
                long delay = videoSendDelay;

                // The first frame after start (lastVideoPts still 0) is sent with duration 0 and
                // the default delay.
                if (lastVideoPts != 0) {

                    // same timestamp as the previous frame
                    if ( (int)(vb.ts - lastVideoPts) == 0) {

                        // A repeated timestamp keeps duration 0. An IDR frame here is sent with no
                        // delay, while other frames keep videoSendDelay.
                        if (vb.type == VideoBuffer.FrameType.IDR) {
                            delay = 0;
                        }
                    }
                    else {
                        if (vb.type == VideoBuffer.FrameType.IDR) {
                            // Duration grows with frame size using integer math: a 5000-byte IDR
                            // frame gives 5000*8/400 = 100, plus 40 = 140, and is sent with delay
                            // 5.
                            duration = vb.buffer.length*8/400 + 40;
                            delay = 5;
                        }
                        else {
                            duration = vb.buffer.length*8/400;
                        }
                        UploaderInfoModel info = uploader.getInfo();

                        // When more than 10 video frames are queued, the frame is sent with
                        // duration 0 whatever its size.
                        if (info.videoSendQueueSize() > 10) {
                            duration = 0;
                        }
                    }
                }

                uploader.sendVideo(vb.buffer, duration, vb.ts, delay);

                // Stored after sending so that the next frame is compared against this one.
                lastVideoPts = vb.ts;
            }
        }
    };

    private AudioRecorder.AudioFrameObserver audioFrameObserver = new AudioRecorder.AudioFrameObserver() {
        public void onAudioFrame(AudioBuffer ab, boolean capturing) {
            if (uploader != null) {
                long duration = 0;
                long delay = 0;
                if (lastAudioPts != 0) {
                    // Same size rule as video but without the IDR addition: a 400-byte frame gives
                    // 8, and frames under 50 bytes give 0 and skip the queue check.
                    duration = ab.buffer.length*8/400;
                    if (duration != 0){
                        UploaderInfoModel info = uploader.getInfo();

                        // Audio allows a deeper queue than video: more than 20 queued frames
                        // before duration drops to 0.
                        if (info.audioSendQueueSize() > 20) {
                            duration = 0;
                        }
                    }
                }

                uploader.sendAudio(ab.buffer, duration, ab.ts, delay);

                lastAudioPts  = ab.ts;
            }
        }
    };

    //
    // RTSP
    //
    public Timestamp getLastPreviewFrameTimestamp()
    {
        return mVideoRecorder.getLastPreviewTimestamp();
    }

    //
    // MediaCodec Encoder's -> RTSP's RTSPUploaderEngine
    //
    private void startAudioVideoSending()
    {
        if (mSendingStarted == false) {
            // Both recorders must start. Because && short-circuits, video startSending is never
            // called if audio fails.
            if (mAudioRecorder.startSending() && mVideoRecorder.startSending()) {
                mSendingStarted = true;
                if (mCallback != null) {
                    mCallback.onSendingStarted();
                }
            }
            else {
                // Posted: the engine is stopped on the handler thread, not on its own.
                stopSending();
                // If audio did not start, the audio failure is reported and the method returns
                // before video is examined; when there is no callback, execution falls through to
                // the video check.
                if (mAudioRecorder.isSending()) {
                    mAudioRecorder.stopSending();
                }
                else {
                    if (mCallback != null) {
                        Log.v(TAG, "Sending audio failed");
                        mCallback.onSendingStopped(UpStreamCallback.SENDING_AUDIO_FAIL);
                        return;
                    }
                }

                // Reached when audio started and video failed, or when there is no callback. A
                // video recorder that did start is stopped; otherwise SENDING_VIDEO_FAIL is
                // reported.
                if (mVideoRecorder.isSending()) {
                    mVideoRecorder.stopSending();
                }
                else {
                    if (mCallback != null) {
                        Log.v(TAG, "Sending video failed");
                        mCallback.onSendingStopped(UpStreamCallback.SENDING_VIDEO_FAIL);
                    }
                }
            }
        }
    }

    private void stopUploader()
    {
        // Nulled before the stop, so a connect that the engine reports meanwhile starts nothing.
        RTSPUploaderEngine u = uploader;
        uploader = null;
        if (u != null) {
            u.stop();
        }
    }

    @Override
    protected void internalStartSending()
    {
        // A new engine is created on each start, and sending itself begins only when the delegate
        // receives SUCCESS.
        if (mSendingStarted == false) {
            Log.v(TAG, "internalStartSending");
            uploader = new RTSPUploaderEngine();
            uploader.setDelegate(mHandle);

            // An unset preference reads as an empty string, which is passed to connect unchanged.
            String url = UpStreamConfig.getString(mContext, UpStreamConfig.RTSP);
            uploader.connect(url, true, 0);
        }
    }

    @Override
    protected void internalStopSending()
    {
        // Sending has started: stop both recorders and the engine, then report STOPPED.
        if (mSendingStarted) {
            Log.v(TAG, "internalStopSending=>");
            mSendingStarted = false;
            mVideoRecorder.stopSending();
            mAudioRecorder.stopSending();

            if (uploader != null) {
                uploader.stop();
                uploader = null;
            }

            if (mCallback != null) {
                mCallback.onSendingStopped(UpStreamCallback.STOPPED);
            }
            Log.v(TAG, "internalStopSending=<");
        }
        else {
            // Not started yet, for example still connecting: only the engine is shut down, and no
            // callback fires.
            stopUploader();
        }
    }

    protected RTSPUploaderEngine.RTSPUploaderEngineDelegate mHandle
        = new RTSPUploaderEngine.RTSPUploaderEngineDelegate() {
        public void OnUploaderEvent(RTSPEventModel e) {
            Log.v(TAG, "OnUploaderEvent " + e.EventID());
            // A SUCCESS that arrives after stopUploader has cleared the field is ignored. Event
            // IDs other than SUCCESS and ANNOUNCE_FAIL are only logged.
            if (e.EventID() == RTSPEventModel.EVENT_ID.SUCCESS.asInt()) {
                if (uploader != null) {
                    startAudioVideoSending();
                }
            }
            else if (e.EventID() == RTSPEventModel.EVENT_ID.ANNOUNCE_FAIL.asInt()) {
                // The announce failed: stop sending, then report SERVER_ERROR.
                stopSending();
                if (mCallback != null) {
                    mCallback.onSendingStopped(UpStreamCallback.SERVER_ERROR);
                }
            }
        }

        public void OnRtcpReport(RTCPReportModel r) {
            // Every report, audio or video, goes to the observer before the video-only handling
            // below.
            if (observer != null) {
                observer.onRtcpReport(r);
            }

            if (r.isVideo() == true) {
                int bitrate = 0;
                if (lastReport != null) {
                    // Bitrate is the octets sent between the two reports divided by the
                    // lastTimeReceived difference scaled down by 1000000. The first video report
                    // logs a bitrate of 0.
                    double time = (r.lastTimeReceived() - lastReport.lastTimeReceived())/1000000;
                    long bytes = r.totalOctetCount() - lastReport.totalOctetCount();
                    bitrate = (int)(bytes/time);

                    // The thresholds are strict: a ratio of 7 gives 0.9, exactly 10 also gives
                    // 0.9, and 11 gives 0.8.
                    if (r.packetLossRatio() > 10) {
                        sendRate = 0.8;
                    }
                    else if (r.packetLossRatio() > 5) {
                        sendRate = 0.9;
                    }
                    else {
                        sendRate = 1.0;
                    }
                }
                lastReport = r;
                Log.i(TAG, "OnRtcpReport " + r.toString() + " bitrate " + bitrate);

                // Read once into a local so that a concurrent stop cannot set it to null between
                // the check and getInfo.
                RTSPUploaderEngine u = uploader;
                if (u != null) {
                    UploaderInfoModel i = u.getInfo();
                    Log.i(TAG, i.toString());
                }
            }
        }

    };
}
