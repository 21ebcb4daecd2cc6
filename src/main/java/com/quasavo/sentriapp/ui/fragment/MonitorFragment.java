/*
 * Runs the live-video monitor screen for one Quasavo, together with its siren, voice message, live
 * audio and sensor readouts. LiveStreamPlayer reports stream events to this fragment, which
 * updates PlayerStateMachine where needed and posts a WHAT_ code to UIHandler, so all view changes
 * happen on the handler's thread. Taps on the video cover are sent to the state machine as a
 * request, stop or pause. Delayed timeout messages on the same handler reset the cover when the
 * Quasavo never answers. The activity callback and application context are set in onAttach and
 * cleared in onDetach, and nearly every method reads them; connection events from the activity
 * move the cover between disabled, normal and loading states and show or hide the audio and siren
 * buttons. Siren and live audio commands are published as JSON through the Quasavo's connect info.
 */
package com.quasavo.sentriapp.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quasavo.lib.content.MessageEnum;
import com.quasavo.lib.media.AudioLiveStream;
import com.quasavo.lib.remoteCmds.CmdCreator;
import com.quasavo.lib.remoteCmds.IRemoteCmd;
import com.quasavo.lib.util.CommonUtil;
import com.quasavo.lib.util.Houdini;
import com.quasavo.lib.util.SLog;
import com.quasavo.lib.util.TemperatureUtil;
import com.quasavo.lib.util.TrendingHelper;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.ctrl.QuasavoController;
import com.quasavo.sentriapp.ctrl.QuasavoManager;
import com.quasavo.sentriapp.ctrl.VoiceRecordS3Operator;
import com.quasavo.sentriapp.ctrl.state.stream.PlayerStateMachine;
import com.quasavo.sentriapp.data.SensorData;
import com.quasavo.sentriapp.data.QuasavoConnectInfo;
import com.quasavo.sentriapp.data.QuasavoData;
import com.quasavo.sentriapp.data.QuasavoUser;
import com.quasavo.sentriapp.media.LiveStreamPlayer;
import com.quasavo.sentriapp.ui.TrendActivity;
import com.quasavo.sentriapp.util.AppRater;
import com.quasavo.sentriapp.util.Const;
import com.quasavo.sentriapp.util.MobileDataCollector;
import com.quasavo.sentriapp.util.OrientationManager;
import com.quasavo.sentriapp.util.Util;
import com.quasavo.sentriapp.widget.VideoInfoTextView;
import com.quasavo.videostream.common.DownStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MonitorFragment extends Fragment implements LiveStreamPlayer.VideoStatusListener,
        OrientationManager.OrientationChangeListener {

    private static final String TAG = MonitorFragment.class.getSimpleName();
    /**
     * Message kinds that UIHandler switches on. Each only has to be distinct from the others
     * posted to that handler, because voice upload messages go to a separate handler.
     */
    private final int WHAT_STREAM_FIRST_DISPLAY = 1;
    private final int WHAT_STREAM_STOP_DISPLAY = 2;
    private final int WHAT_STREAM_ERROR = 3;
    private final int WHAT_STREAM_STARTED = 4;
    private final int WHAT_STREAM_READY_TO_JOIN = 5;
    private final int WHAT_STREAM_PLAY_FAILED = 6;
    private final int WHAT_START_LIVE_RECORD = 7;
    private final int WHAT_STOP_LIVE_RECORD = 8;
    private final int WHAT_REQUEST_STREAM_TIMEOUT = 17;
    private final int WHAT_STOP_STREAM_TIMEOUT = 18;
    private final int WHAT_SET_LAST_FRAME = 19;
    private final int WHAT_CREATE_LIVE_STREAM_FAILED = 20;
    private final int WHAT_UPDATE_RECORD_BUTTON = 21;
    private final int WHAT_SHOW_STREAM_ERROR_MESSAGE = 22;
    private final int WHAT_STOP_SIREN = 23;
    private final int WHAT_DISPLAY_RATE_DIALOG = 24;

    /**
     * A request or stop that gets no answer within 60 000 ms fires WHAT_REQUEST_STREAM_TIMEOUT or
     * WHAT_STOP_STREAM_TIMEOUT, which puts the cover back to normal.
     */
    private final int REQUEST_LIVE_STREAM_TIMEOUT = 1000 * 60;
    private final int STOP_LIVE_STREAM_TIMEOUT = 1000 * 60;

    /**
     * Both heights are derived from the screen width in onAttach. For a 1080-pixel-wide screen,
     * 1080 * 1.78 gives 1922 for fullscreen and 1080 * 0.56 gives 604 for the detail page,
     * truncated to int.
     */
    private int mVideoHeightInFullscreen = 0;
    private int mVideoHeightInDetailPage = 0;

    /**
     * The player is created with the fragment and set to null in onDestroy. From then on, request,
     * stop and pause fall back to setVideoStateInit, and remote callbacks are ignored.
     */
    private LiveStreamPlayer mLiveStreamPlayer = new LiveStreamPlayer();
    /**
     * Holds the stream state. Its isStreamStarted, isStreamStopped and isWaitingQuasavoResponse
     * answers decide what a cover tap does and whether late failures are handled.
     */
    @SuppressWarnings( "all" )
    private PlayerStateMachine mPlayerStateMachine = new PlayerStateMachine(mLiveStreamPlayer);

    private View mRootView = null;
    private RelativeLayout mVideoLayout = null;
    private DownStream mPlayView = null;
    private ImageView mVideoCover = null;
    private VideoInfoTextView mVideoInfo = null;
    private View mSensorInfoBar = null;
    private TextView mVideoStatus = null;
    /**
     * Non-null only between a successful prepare in startVoiceRecord and the next stopVoiceRecord,
     * so it doubles as the flag that a recording is running.
     */
    private MediaRecorder mVoiceRecorder = null;
    /**
     * Set when recording starts. The file name is passed to the upload and the full path is used
     * to delete a failed recording.
     */
    private String mVoiceDataName = "";
    private String mVoiceDataPath = "";

    private TextView mSirenBtn = null;
    private TextView mRecordBtn = null;
    private TextView mVoiceRecordBtn = null;
    private TextView mAudioLiveBtn = null;
    private TextView mTemp = null;
    private TextView mHumidity = null;
    private TextView mCo2 = null;
    private View mTempArea = null;
    private View mHumidityArea = null;
    private View mCo2Area = null;
    /**
     * Each flag turns true once its sensor reports a value and never goes back to false; the
     * matching area opens the trend screen only while its flag is true.
     */
    private boolean mIsTempInitialized = false;
    private boolean mIsHumidityInitialized = false;
    private boolean mIsAirInitialized = false;

    /**
     * Starts true, so the first onCreateView shows the init state. It becomes false on disconnect
     * or connect error, and true again when channel 1 connects.
     */
    private boolean mIsPpcsConnected = true;
    /**
     * Set by the activity. Only while it is true does a channel 2 connection show the live audio
     * button.
     */
    private boolean mSupportLiveAudioTalk = false;
    /**
     * Non-null only while live talking runs; incoming Quasavo data is routed into it, and outgoing
     * microphone frames come back through mAudioFrameCallback.
     */
    private AudioLiveStream mAudioLiveStreamer = null;
    /**
     * Captured when live talking starts, so each outgoing audio frame is published without looking
     * up the Quasavo again.
     */
    private QuasavoConnectInfo mQuasavoConnectInfo = null;

    private Util.MainActivityCallback mActivityCallback = null;
    private Context mApplicationContext = null;
    /**
     * Created with the fragment, so it is bound to the looper of the thread that constructs the
     * fragment. Every player callback posts here instead of touching views directly.
     */
    private UIHandler mUiHandler = new UIHandler();
    private OrientationManager mOrientationManager = null;


    /**
     * The toast uses the application context and appears only while the fragment is attached and
     * its activity is not finishing; otherwise the error is dropped silently.
     */
    private void showVideoError(int messageResId) {
        if (mApplicationContext != null && getActivity() != null && !getActivity().isFinishing()) {
            Toast.makeText(mApplicationContext, messageResId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A stored unit equal to CELCIUS gives the degree-C icon; any other value gives the degree-F
     * icon.
     */
    private static int getTemperatureUnitResourceId(Context context) {
        int unit = QuasavoManager.getInstance(context).getTemperatureUnit();
        SLog.i(TAG, "Get Temperature Unit : " + unit);
        return (unit == TemperatureUtil.TemperatureUnit.CELCIUS) ? R.drawable.ic_moni_degreec : R.drawable.ic_moni_degreef;
    }

    /**
     * Disables the cover and clears its loading tag, but sets no click listener. The snapshot
     * image loads in the background and is applied later by LoadSnapshotTask.
     */
    public void setVideoStateInit() {
        if (mVideoCover != null) {
            SLog.d(TAG, "Video state : init");
            mVideoCover.setEnabled(false);
            mVideoCover.setTag(R.id.live_streaming_btn_tag_is_loading, false);
            String quasavoId = getQuasavoId();
            if (mApplicationContext != null && quasavoId != null) {
                new LoadSnapshotTask().execute(Util.getLiveStreamSnapshotPath(mApplicationContext, quasavoId));
                mVideoInfo.snapshotState(quasavoId);
            }
        }
    }

    /**
     * Does nothing while the activity reports it is still connecting to the Quasavo, or when
     * detached. Otherwise it makes the cover tappable again and reloads the snapshot. It also
     * cancels a pending automatic siren stop, so a siren left on when the stream ends is not
     * stopped by the timer.
     */
    private void setVideoStateNormal() {
        if (mVideoCover != null) {
            if (mActivityCallback != null && !mActivityCallback.isQuasavoConnecting()) {
                SLog.d(TAG, "Video state : Normal");
                mVideoCover.setEnabled(true);
                mVideoCover.setOnClickListener(mVideoClickListener);
                mVideoCover.setTag(R.id.live_streaming_btn_tag_is_loading, false);
                mVideoCover.setImageResource(R.drawable.btn_live_video_selector);
                String quasavoId = getQuasavoId();
                if (mApplicationContext != null && quasavoId != null) {
                    new LoadSnapshotTask().execute(Util.getLiveStreamSnapshotPath(mApplicationContext, quasavoId));
                    mVideoInfo.snapshotState(getQuasavoId());
                }
                mUiHandler.removeMessages(WHAT_STOP_SIREN);
            }
        }
    }

    /**
     * The loading image is shown in both cases, but only the tag controls taps. Ready-to-join
     * passes false so the user can act while the image still shows loading.
     */
    private void setVideoStateLoading(boolean state) {
        if (mVideoCover != null) {
            SLog.d(TAG, "Video state : Loading");
            mVideoCover.setTag(R.id.live_streaming_btn_tag_is_loading, state);
            mVideoCover.setImageResource(R.drawable.list_pull_down_loading);
        }
    }

    /**
     * Clears both the image and the snapshot background, so the cover no longer shows anything of
     * its own once frames are displayed.
     */
    private void setVideoStatePlaying() {
        if (mVideoCover != null) {
            SLog.d(TAG, "Video state : Playing");
            mVideoCover.setTag(R.id.live_streaming_btn_tag_is_loading, false);
            mVideoCover.setImageDrawable(null);
            mVideoCover.setBackground(null);
        }
    }

    /**
     * Removes the click listener, so taps on the cover do nothing while the Quasavo is
     * unreachable.
     */
    private void setVideoStateDisable() {
        if (mVideoCover != null) {
            SLog.d(TAG, "Video state : Disable");
            mVideoCover.setEnabled(false);
            mVideoCover.setOnClickListener(null);
            mVideoCover.setTag(R.id.live_streaming_btn_tag_is_loading, false);
            mVideoCover.setImageResource(R.drawable.btn_live_video_selector);
        }
    }

    /**
     * Reads the Boolean tag that every state setter writes; the result is unboxed straight from
     * that tag.
     */
    private boolean isVideoStateLoading() {
        Boolean is_loading = (Boolean)mVideoCover.getTag(R.id.live_streaming_btn_tag_is_loading);
        SLog.d(TAG, "Video state loading ? " + is_loading);
        return is_loading;
    }

    /**
     * This and the following player callbacks do not change views themselves; each posts a message
     * that UIHandler handles in order.
     */
    @Override
    public void onFirstDisplay() {
        mUiHandler.obtainMessage(WHAT_STREAM_FIRST_DISPLAY).sendToTarget();
    }

    /**
     * Stop events are ignored while detached. A stop reason of 7 also queues the rate dialog,
     * ahead of the stop-display message. The state machine is updated at once, before the UI
     * catches up.
     */
    @Override
    public void onPlayingStopped(int reason) {

        if (mActivityCallback != null) {
            if (reason == 7) {
                mUiHandler.obtainMessage(WHAT_DISPLAY_RATE_DIALOG).sendToTarget();
            }
            mPlayerStateMachine.onPlayingStopped(getQuasavoId());
            mUiHandler.obtainMessage(WHAT_STREAM_STOP_DISPLAY).sendToTarget();
        }
    }

    @Override
    public void onPlayingStarted() {
        // The state machine is updated before the message is posted, so isStreamStarted is already
        // true when UIHandler handles WHAT_STREAM_STARTED.
        mPlayerStateMachine.onPlayingStarted(getQuasavoId());
        mUiHandler.obtainMessage(WHAT_STREAM_STARTED).sendToTarget();
    }

    @Override
    public void onStreamReadytoJoin() {
        mUiHandler.obtainMessage(WHAT_STREAM_READY_TO_JOIN).sendToTarget();
    }

    @Override
    public void onPlayFailed() {
        mUiHandler.obtainMessage(WHAT_STREAM_PLAY_FAILED).sendToTarget();
    }

    @Override
    public void onErrorDisplay() {
        // The join failure is recorded in the state machine first, so a tap handled after the
        // error message sees the stream as no longer starting.
        mPlayerStateMachine.onJoinStreamFailed();
        mUiHandler.obtainMessage(WHAT_STREAM_ERROR).sendToTarget();
    }

    @Override
    public void showErrorMessage() {
        mUiHandler.obtainMessage(WHAT_SHOW_STREAM_ERROR_MESSAGE).sendToTarget();
    }

    public void dispatchTouchEventToVideoCover(MotionEvent ev) {
        if (mVideoCover != null) {
            mVideoCover.dispatchTouchEvent(ev);
        }
    }

    /**
     * Decodes the saved snapshot file off the main thread and sets it as the cover background. If
     * there is no bitmap, a default colour is used instead.
     */
    private class LoadSnapshotTask extends AsyncTask<String, Void, Bitmap> {
        // the snapshot may still load after the fragment detached
        private final Context mContext = mApplicationContext;

        /**
         * Skips all view work when the fragment has no activity or the activity is finishing.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (getActivity() != null && !getActivity().isFinishing()) {
                if ((bitmap != null) && (mVideoCover != null)) {
                    mVideoCover.setBackground(new BitmapDrawable(MonitorFragment.this.getResources(), bitmap));
                } else {
                    mVideoCover.setBackgroundColor(ContextCompat.getColor(mApplicationContext, R.color.monitor_video_default_background));
                    SLog.d(TAG, "bitmap is NULL!");
                }
                super.onPostExecute(bitmap);
            } else {
                SLog.d(TAG, "Monitor Fragment is not added to Activity");
            }
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            // A null path returns a null bitmap, which leads to the default background colour.
            String filePath = params[0];
            SLog.d(TAG, "Snapshot file path : " + filePath);
            Bitmap bitmap = null;
            if (filePath != null) {
                File f = new File(filePath);
                if (f != null) {
                    SLog.d(TAG, "Snapshot file path : " + filePath);
                    SLog.d(TAG, "Snapshot file last modified time : " + CommonUtil.formatTime(mContext.getResources().getString(R.string.video_snapshot_format_time),
                            f.lastModified()));
                    FileInputStream in = null;
                    // A missing file throws FileNotFoundException and leaves the bitmap null.
                    // BitmapFactory.decodeStream also returns null for data it cannot decode.
                    try {
                        in = new FileInputStream(f);
                        bitmap = BitmapFactory.decodeStream(in);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } finally {
                        // The stream is closed in finally, whether decoding succeeded or not.
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } else {
                    SLog.d(TAG, "Snapshot file not exist : " + filePath);
                }
            }
            return bitmap;
        }

    }

    // Message codes: 32 upload done (arg1 0 on success), 33 lock orientation, 34 unlock orientation
    public Handler mVoiceUploadMsgHandler = new Handler(){
        // Handles the messages that startVoiceRecord, stopVoiceRecord and the upload operator
        // send.
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch(msg.what){
                case Const.VOICE_UPLOAD_DONE:
                    // The Quasavo is told about the uploaded file only on success and while the
                    // fragment is attached; any other result is dropped.
                    if (msg.arg1 == 0 && getActivity() != null && mActivityCallback != null) {
                        QuasavoController.getInstance(getActivity()).notifyQuasavoVoiceRecordDone(
                                mActivityCallback.getQuasavoId(), msg.obj.toString());
                    }
                    break;
                case Const.VOICE_RECORD_START:
                    // Orientation is fixed to portrait for as long as the record button is held;
                    // VOICE_RECORD_DONE releases it.
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case Const.VOICE_RECORD_DONE:
                    if (getActivity() != null) {
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    }
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * Receives each encoded microphone frame from AudioLiveStream and publishes it to the cached
     * connect info. Frames that arrive before that info is set are dropped.
     */
    private AudioLiveStream.OnGetAudioLiveFrameListener mAudioFrameCallback = new AudioLiveStream.OnGetAudioLiveFrameListener() {

        @Override
        public void onGetAudioFrame(byte[] data) {
            if (mQuasavoConnectInfo != null) {
                mQuasavoConnectInfo.publishToChannel(data);
            }
        }
    };

    private class UIHandler extends Handler {

        /**
         * Clears both the request and the stop timeout. It is used when a stream stops displaying
         * and in onDestroy, once no pending request or stop is left.
         */
        protected void removeAllVideoTimeoutMessage() {
            SLog.d(TAG, "Message : Remove All Timeout Message");
            removeMessages(WHAT_REQUEST_STREAM_TIMEOUT);
            removeMessages(WHAT_STOP_STREAM_TIMEOUT);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Once frames show, the cover is cleared, and siren and record become available.
                // The live audio button is hidden while video plays.
                case WHAT_STREAM_FIRST_DISPLAY: {
                    SLog.d(TAG, "Message : WHAT_STREAM_FIRST_DISPLAY");
                    setVideoStatePlaying();
                    enableRecordBtn(true);
                    enableSirenBtn(true);
                    enableVoiceRecordBtn(true);
                    enableAudioLiveBtn(false);
                    showVideoStatusForTest("4.Playing");
                    break;
                }
                // Any pending request or stop has ended, so both timeouts go. The buttons are
                // reversed from first display, and live audio is offered again.
                case WHAT_STREAM_STOP_DISPLAY: {
                    SLog.d(TAG, "Message : WHAT_STREAM_STOP_DISPLAY");
                    removeAllVideoTimeoutMessage();
                    setVideoStateNormal();
                    enableRecordBtn(false);
                    enableSirenBtn(false);
                    enableVoiceRecordBtn(false);
                    enableAudioLiveBtn(true);
                    showVideoStatusForTest("Play stopped");
                    break;
                }
                // Only the request timeout is cancelled here; a pending stop timeout is left to
                // fire.
                case WHAT_STREAM_ERROR: {
                    SLog.d(TAG, "Message : WHAT_STREAM_ERROR");
                    removeMessages(WHAT_REQUEST_STREAM_TIMEOUT);
                    setVideoStateNormal();
                    enableRecordBtn(false);
                    enableSirenBtn(false);
                    enableVoiceRecordBtn(false);
                    enableAudioLiveBtn(true);
                    showVideoError(R.string.video_play_error);
                    showVideoStatusForTest("API Failed");
                    break;
                }
                // Only the cover is reset. Timeouts and buttons are left as they were, so a
                // pending request timeout can still fire.
                case WHAT_STREAM_PLAY_FAILED: {
                    SLog.d(TAG, "Message : WHAT_STREAM_PLAY_FAILED");
                    setVideoStateNormal();
                    showVideoStatusForTest("Play failed");
                    break;
                }
                case WHAT_STREAM_STARTED: {
                    SLog.d(TAG, "Message : WHAT_STREAM_STARTED");
                    // A started stream cancels the request timeout, so a stream that starts but
                    // never shows a frame is not reset by it.
                    removeMessages(WHAT_REQUEST_STREAM_TIMEOUT);
                    mVideoInfo.liveState();
                    showVideoStatusForTest("3.Play Starting");
                    break;
                }
                case WHAT_STREAM_READY_TO_JOIN: {
                    SLog.d(TAG, "Message : WHAT_STREAM_READY_TO_JOIN");
                    // Passing false keeps the loading image but allows taps again, so the state
                    // machine decides what a tap does during the join.
                    setVideoStateLoading(false);
                    showVideoStatusForTest("2.Join Stream");
                    break;
                }
                case WHAT_REQUEST_STREAM_TIMEOUT: {
                    SLog.d(TAG, "Message : WHAT_REQUEST_STREAM_TIMEOUT");
                    setVideoStateNormal();
                    // The state machine is told of the timeout only after the cover is back to
                    // normal. This is the only path that recovers from a request the Quasavo never
                    // answers.
                    mPlayerStateMachine.onRequestTimeout();
                    // The live audio button is shown again, because a timed-out request leaves no
                    // video playing.
                    enableAudioLiveBtn(true);
                    showVideoStatusForTest("Request timeout");
                    break;
                }
                case WHAT_STOP_STREAM_TIMEOUT: {
                    SLog.d(TAG, "Message : WHAT_STOP_STREAM_TIMEOUT");
                    setVideoStateNormal();
                    showVideoStatusForTest("Stop timeout");
                    break;
                }
                case WHAT_START_LIVE_RECORD: {
                    SLog.d(TAG, "Message : WHAT_START_LIVE_RECORD");
                    mVideoInfo.recordingState();
                    break;
                }
                case WHAT_STOP_LIVE_RECORD: {
                    SLog.d(TAG, "Message : WHAT_STOP_LIVE_RECORD");
                    mVideoInfo.cleanRecordTimer();
                    mVideoInfo.liveState();
                    break;
                }
                case WHAT_SET_LAST_FRAME: {
                    SLog.d(TAG, "Message : WHAT_SET_LAST_FRAME");
                    // msg.obj must be a Bitmap; it becomes the cover background.
                    Drawable d = new BitmapDrawable(MonitorFragment.this.getResources(), (Bitmap) msg.obj);
                    mVideoCover.setBackground(d);
                    break;
                }
                case WHAT_CREATE_LIVE_STREAM_FAILED: {
                    SLog.d(TAG, "Message : WHAT_CREATE_LIVE_STREAM_FAILED");
                    removeMessages(WHAT_REQUEST_STREAM_TIMEOUT);
                    setVideoStateNormal();
                    enableRecordBtn(false);
                    enableSirenBtn(false);
                    enableVoiceRecordBtn(false);
                    enableAudioLiveBtn(true);
                    showVideoError(R.string.video_play_error);
                    showVideoStatusForTest("Create Stream Failed");
                    break;
                }
                case WHAT_UPDATE_RECORD_BUTTON: {
                    SLog.d(TAG, "Message : WHAT_UPDATE_RECORD_BUTTON");
                    // Sent when the Quasavo rejects a record start or stop. The button text is
                    // synced back to the player's own flag, and the info text goes back to live
                    // only if not recording and the stream is running.
                    boolean isLiveRecording = mLiveStreamPlayer.isLiveRecording();
                    mRecordBtn.setText(isLiveRecording ? R.string.record_stop_text : R.string.record_text);
                    if (!isLiveRecording && mPlayerStateMachine.isStreamStarted()) {
                        mVideoInfo.liveState();
                    }
                    break;
                }
                case WHAT_SHOW_STREAM_ERROR_MESSAGE: {
                    SLog.d(TAG, "Message : WHAT_SHOW_STREAM_ERROR_MESSAGE");
                    showVideoError(R.string.video_play_error);
                    break;
                }
                case WHAT_STOP_SIREN: {
                    SLog.d(TAG, "Message : WHAT_STOP_SIREN");
                    // Fired by the 35 000 ms delay set in startSiren. stopSiren also sends the
                    // stop command to the Quasavo.
                    stopSiren();
                    break;
                }
                case WHAT_DISPLAY_RATE_DIALOG:
                    SLog.d(TAG, "Message : WHAT_DISPLAY_RATE_DIALOG");
                    // The rating dialog needs an activity; if the fragment has detached by the
                    // time the message runs, it is skipped.
                    Activity activity = getActivity();
                    if (activity != null) {
                        new AppRater(activity).show();
                    }
                    break;
            }
        }
    }

    /**
     * Each tap is logged with the current player state. A started, non-loading stream is stopped,
     * and a stopped, non-loading one is requested. Any other state, such as starting or stopping,
     * is ignored.
     */
    private View.OnClickListener mVideoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mLiveStreamPlayer != null) {
                MobileDataCollector.getInstance(getActivity()).clickLiveStreamEvent(mPlayerStateMachine.getState());
                if (mPlayerStateMachine.isStreamStarted() && !isVideoStateLoading()) {
                    SLog.d(TAG, "Click to stop live stream");
                    stopVideoStreamingByClick();
                } else if (mPlayerStateMachine.isStreamStopped() && !isVideoStateLoading()) {
                    SLog.d(TAG, "Click to start live stream");
                    requestLiveStreaming();
                    // Before a video request, live audio is hidden, the microphone is closed and
                    // the Quasavo is told to stop live audio.
                    enableAudioLiveBtn(false);
                    stopAudioLiveTalking();
                    sendStopAudioLiveToQuasavo();
                } else {
                    SLog.d(TAG, "Cannot start/stop live stream because stream is during starting/stopping");
                }
            }
        }
    };

    /**
     * The player exists from field initialisation, so the listener is registered before attach and
     * callbacks can arrive at any time after construction.
     */
    public MonitorFragment() {
        mLiveStreamPlayer.setVideoStatusListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Uses the activity's display metrics at attach time; adjustVideoLayout recomputes the
        // detail height from resources instead.
        mVideoHeightInFullscreen = (int)(metrics.widthPixels*1.78);
        mVideoHeightInDetailPage = (int)(metrics.widthPixels*0.56);
        SLog.i(TAG, "Video height in fullscreen : " + mVideoHeightInFullscreen);
        SLog.i(TAG, "Video height in detail page : " + mVideoHeightInDetailPage);
        // The hosting activity must implement Util.MainActivityCallback; any other activity fails
        // this cast with ClassCastException.
        mActivityCallback = (Util.MainActivityCallback)activity;
        mApplicationContext = activity.getApplicationContext();

        // For Orientation
        mOrientationManager = new OrientationManager(mApplicationContext);
        mOrientationManager.setOrientationChangedListener(this);
        // The manager reports rotations to onOrientationChanged on this fragment.
        mOrientationManager.enable();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After this, getQuasavoId returns null and the null-guarded helpers become no-ops.
        mActivityCallback = null;
        mApplicationContext = null;

        // For Orientation
        if (mOrientationManager != null) {
            mOrientationManager.setOrientationChangedListener(null);
            mOrientationManager = null;
        }

        // A voice recording never outlives the attachment; it is stopped and, if it has data,
        // uploaded.
        stopVoiceRecord();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        SLog.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        SLog.i(TAG, "onCreateView");
        // The root view is kept across view recreations and only detached from its old parent,
        // because a view can have only one parent. The finds and listener wiring below therefore
        // run only once.
        if (mRootView != null) {
            if (mRootView.getParent() != null) {
                ((ViewGroup) mRootView.getParent()).removeView(mRootView);
            }
            return mRootView;
        }

        mRootView = inflater.inflate(R.layout.fragment_main_monitor, container, false);
        mVideoLayout = (RelativeLayout) mRootView.findViewById(R.id.video_layout);
        mPlayView = (DownStream) mRootView.findViewById(R.id.play_view);
        mVideoInfo = (VideoInfoTextView) mRootView.findViewById(R.id.live_info);
        // After recreation, a request still waiting for the Quasavo shows the connecting text
        // again.
        if (mPlayerStateMachine.isWaitingQuasavoResponse()) {
            mVideoInfo.connectingState();
        }
        mVideoCover = (ImageView) mRootView.findViewById(R.id.video_cover_image);
        mSensorInfoBar = mRootView.findViewById(R.id.sensor_info_bar);
        adjustVideoLayout();
        // The cover starts in the init state when connected. When not connected it starts
        // disabled, and live audio is stopped.
        if (mIsPpcsConnected) {
            setVideoStateInit();
        } else {
            setVideoStateDisable();
            stopAudioLiveTalking();
        }

        mVideoStatus = (TextView)mRootView.findViewById(R.id.video_status);
        mSirenBtn = (TextView) mRootView.findViewById(R.id.siren);
        mRecordBtn = (TextView) mRootView.findViewById(R.id.record);

        mVoiceRecordBtn = (TextView)mRootView.findViewById(R.id.btn_voice_record);
        mVoiceRecordBtn.setOnTouchListener(mVoiceRecordListener);

        mAudioLiveBtn = (TextView)mRootView.findViewById(R.id.btn_audio_live);
        mAudioLiveBtn.setOnClickListener(mAudioLiveListener);

        mTemp = (TextView) mRootView.findViewById(R.id.temperature);
        mHumidity = (TextView) mRootView.findViewById(R.id.humidity);
        mHumidity.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_moni_moisture, 0, R.drawable.ic_moni_percent, 0);
        mCo2 = (TextView) mRootView.findViewById(R.id.co2);
        mCo2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_moni_co, 0, 0, 0);

        mTempArea = mRootView.findViewById(R.id.temperature_area);
        mTempArea.setOnClickListener(mTempOnClicklistener);
        mHumidityArea = mRootView.findViewById(R.id.humidity_area);
        mHumidityArea.setOnClickListener(mHumidityOnClicklistener);
        mCo2Area = mRootView.findViewById(R.id.co2_area);
        mCo2Area.setOnClickListener(mCo2OnClicklistener);

        // Fills the three sensor areas from whatever data the manager already holds.
        onSensorUpdate();

        if (mLiveStreamPlayer != null) {
            // The player is bound to the play view once, together with the application context
            // from onAttach.
            mLiveStreamPlayer.initVideo(mApplicationContext, mPlayView);
        }

        return mRootView;
    }

    /**
     * Sets the layout, play view and cover to the same detail-page height, all aligned to the top.
     * For a 720-pixel-wide screen that is 720 * 0.56, giving 403.
     */
    private void adjustVideoLayout() {
        int videoHeightInDetailPage = (int)(getResources().getDisplayMetrics().widthPixels*0.56);
        RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams)
                mVideoLayout.getLayoutParams();
        lparams.height = videoHeightInDetailPage;
        mVideoLayout.setLayoutParams(lparams);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                mPlayView.getLayoutParams();
        params.height = videoHeightInDetailPage;
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mPlayView.setLayoutParams(params);
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)
                mVideoCover.getLayoutParams();
        params1.height = videoHeightInDetailPage;
        params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mVideoCover.setLayoutParams(params1);
    }

    @Override
    public void onDestroy() {
        // Stops the stream and drops the player, then cancels every delayed message that would
        // otherwise fire on a destroyed fragment.
        if (mLiveStreamPlayer != null) {
            mLiveStreamPlayer.stop();
            mLiveStreamPlayer = null;
        }
        if (mUiHandler != null) {
            mUiHandler.removeAllVideoTimeoutMessage();
            mUiHandler.removeMessages(WHAT_STOP_SIREN);
        }
        if (mVideoInfo != null) {
            // The siren display is stopped and live audio is closed; no stop command is sent to
            // the Quasavo from here.
            mVideoInfo.stopSiren();
        }
        stopAudioLiveTalking();

        if (mApplicationContext != null) {
            super.onDestroy();
        }
    }

    @Override
    public void onPause() {
        SLog.i(TAG, "onPause");
        // Leaving the page while in landscape restores portrait, so the fullscreen system UI flags
        // and layout are undone before pausing.
        if (getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            // Switch to portrait in monitor page when onPause
            toPortrait();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        SLog.i(TAG, "onResume");
    }

    public void setSupportLiveAudioTalk(boolean isSupport) {
        mSupportLiveAudioTalk = isSupport;
    }

    public void onPpcsConnected(int channelNo){
        SLog.i(TAG, "onPpcsConnected, type: " + channelNo);
        // Channel 1 marks the Quasavo connected and re-enables the cover only if it is currently
        // disabled. Channel 2 shows live audio when it is supported. Any other channel number is
        // ignored.
        if (1 == channelNo) {
            mIsPpcsConnected = true;
            if (mVideoCover != null && !mVideoCover.isEnabled()) {
                SLog.i(TAG, "Enable video play button");
                setVideoStateNormal();
                mVideoInfo.snapshotState(getQuasavoId());
            }
        }
        if (2 == channelNo) {
            if (mSupportLiveAudioTalk) {
                enableAudioLiveBtn(true);
            }
        }
    }

    public void onPpcsDisconnected(){
        SLog.i(TAG, "onPpcsDisconnected");
        mIsPpcsConnected = false;
        // The state machine is told the Quasavo is offline even if the cover is already disabled.
        // Live audio is always torn down here.
        mPlayerStateMachine.onQuasavoOffline(getQuasavoId());
        // The cover is disabled only once; a repeat disconnect finds it already disabled and skips
        // the snapshot reload.
        if (mVideoCover != null && mVideoCover.isEnabled()) {
            SLog.i(TAG, "Disable video play button");
            setVideoStateDisable();
            mVideoInfo.snapshotState(getQuasavoId());
        }
        enableAudioLiveBtn(false);
        stopAudioLiveTalking();
    }

    public void onPpcsConnectError(){
        SLog.i(TAG, "onPpcsDisconnected");
        // Handled the same way as a disconnect: the state machine goes offline, the cover is
        // disabled and live audio is torn down.
        mIsPpcsConnected = false;
        mPlayerStateMachine.onQuasavoOffline(getQuasavoId());
        if (mVideoCover != null && mVideoCover.isEnabled()) {
            SLog.i(TAG, "Disable video play button");
            setVideoStateDisable();
            mVideoInfo.snapshotState(getQuasavoId());
        }
        enableAudioLiveBtn(false);
        stopAudioLiveTalking();
    }

    public void onReceivedQuasavoData(byte[] data) {
        // Incoming audio is played only while live talking runs; otherwise the data is dropped.
        if (mAudioLiveStreamer != null) {
            mAudioLiveStreamer.receiveAudioLiveStream(data);
        }
    }

    /**
     * Returns null once detached; callers that pass it on to the manager or state machine receive
     * that null.
     */
    private String getQuasavoId() {
        if (mActivityCallback != null) {
            return mActivityCallback.getQuasavoId();
        } else {
            return null;
        }
    }

    private View.OnTouchListener mVoiceRecordListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean isHandled = false;
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    SLog.d(TAG, "Press record button, RECORDING START");
                    v.setPressed(true);
                    startVoiceRecord();
                    isHandled = true;
                    break;
                case MotionEvent.ACTION_UP:
                    SLog.d(TAG, "Release record button, RECORDING STOP");
                    v.setPressed(false);
                    stopVoiceRecord();
                    isHandled = true;
                    break;
            }
            return isHandled;
        }
    };

    private void startVoiceRecord() {
        if (mVoiceRecordBtn != null) {
            mVoiceRecordBtn.setText(getResources().getString(R.string.voice_recording));
        }
        Message msg = new Message();
        msg.what = Const.VOICE_RECORD_START;
        // Locks the screen to portrait through mVoiceUploadMsgHandler before the recorder is set
        // up.
        mVoiceUploadMsgHandler.sendMessage(msg);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        // The file name is the local time formatted as yyyyMMdd-HHmmss plus ".mp4", placed under
        // the external storage data path.
        mVoiceDataName = sdf.format(new Date()) + ".mp4";
        mVoiceDataPath = Const.EXTERNAL_STORAGE_DATA_PATH + mVoiceDataName;
        mVoiceRecorder = new MediaRecorder();

        // MediaRecorder requires this order: source before output format, format before encoder,
        // and output file before prepare.
        mVoiceRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mVoiceRecorder.setAudioSamplingRate(Const.VOICE_RECORDER_SAMPLERATE);
        mVoiceRecorder.setAudioEncodingBitRate(Const.VOICE_ENCODING_BITRATE);
        mVoiceRecorder.setAudioChannels(Const.VOICE_RECORDER_CHANNELS);
        mVoiceRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mVoiceRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mVoiceRecorder.setOutputFile(mVoiceDataPath);

        try {
            mVoiceRecorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // On a failed prepare the recorder is released and set to null, so stopVoiceRecord
            // later does nothing. VOICE_RECORD_DONE still releases the orientation lock.
            mVoiceRecorder.release();
            mVoiceRecorder = null;
            mVoiceUploadMsgHandler.sendEmptyMessage(Const.VOICE_RECORD_DONE);
            return;
        }
        mVoiceRecorder.start();
    }

    private void stopVoiceRecord() {
        // The button text is always reset, even when no recording is running.
        if (mVoiceRecordBtn != null) {
            mVoiceRecordBtn.setText(getResources().getString(R.string.voice_record));
            mVoiceRecordBtn.setPressed(false);
        }
        if (mVoiceRecorder != null) {
            Message msg = new Message();
            msg.what = Const.VOICE_RECORD_DONE;
            // Releases the orientation lock before stopping, whether or not the stop succeeds.
            mVoiceUploadMsgHandler.sendMessage(msg);
            try {
                // MediaRecorder.stop throws a RuntimeException when no valid audio was captured,
                // for example on a very short press. That path releases the recorder and deletes
                // the partial file instead of uploading it.
                mVoiceRecorder.stop();
                mVoiceRecorder.release();
                mVoiceRecorder = null;
                VoiceRecordS3Operator voiceRecordS3;
                // The upload reports back through mVoiceUploadMsgHandler. Its message 32 carries
                // the object whose string form is sent to the Quasavo as the recorded file.
                voiceRecordS3 = new VoiceRecordS3Operator(Const.EXTERNAL_STORAGE_DATA_PATH, mVoiceDataName, mVoiceUploadMsgHandler);
                voiceRecordS3.startS3Upload();
            } catch (RuntimeException e) {
                SLog.d(TAG, "No valid audio data...");
                mVoiceRecorder.release();
                mVoiceRecorder = null;
                File file = new File(mVoiceDataPath);
                file.delete();

            }
        }
    }

    /**
     * Public entry point for the activity; it behaves exactly like the private stop.
     */
    public void stopVoiceRecording() {
        stopVoiceRecord();
    }

    private View.OnClickListener mAudioLiveListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // A missing tag counts as off, so the first tap starts live audio.
            Boolean isAudioLiveOn = (Boolean) mAudioLiveBtn.getTag(R.id.audio_live_is_on);
            if (isAudioLiveOn != null && isAudioLiveOn) {
                stopAudioLiveTalking();
                // send stop live audio
                sendStopAudioLiveToQuasavo();
            } else {
                // The Quasavo is asked to start live audio before the microphone is opened.
                // Stopping runs the other way round, closing the microphone before the command is
                // sent.
                sendStartAudioLiveToQuasavo();
                startAudioLiveTalking();
            }
        }
    };


    private void enableAudioLiveBtn(boolean isEnable) {
        if (mAudioLiveBtn != null) {
            // Showing the button resets its tag to off; hiding it leaves the tag unchanged.
            mAudioLiveBtn.setVisibility(isEnable ? View.VISIBLE : View.GONE);
            if (isEnable) {
                mAudioLiveBtn.setTag(R.id.audio_live_is_on, false);
            }
        }
    }

    private void enableVoiceRecordBtn(boolean isEnable) {
        // always disable
        isEnable = false;
        mVoiceRecordBtn.setVisibility(isEnable ? View.VISIBLE : View.GONE);
    }

    private void enableRecordBtn(boolean isEnable) {
    }

    private void enableSirenBtn(boolean isEnable) {
        // The version check runs only while attached with a known Quasavo. Dots are stripped and
        // the rest is parsed, so "1.2.3" becomes 123 before the comparison. A null or empty
        // version skips the check. A version with other non-digit characters makes parseInt throw
        // NumberFormatException.
        if (mApplicationContext != null && getQuasavoId() != null) {
            String quasavoVersion = QuasavoManager.getInstance(mApplicationContext)
                    .getQuasavoData(getQuasavoId())
                    .getConnectInfo()
                    .getVersion();
            if (quasavoVersion != null && !quasavoVersion.equals("")) {
                int version = Integer.parseInt(quasavoVersion.replace(".", ""));
                SLog.i(TAG, "Version : " + quasavoVersion + " -> " + version);
                // Below this number the method returns early and leaves the button's visibility as
                // it was.
                if (version < 17511110) {
                    SLog.i(TAG, "Quasavo version not available, skip Siren");
                    return;
                }
            }
        }
        if (mApplicationContext != null) {
            // For one fixed account email the siren is skipped, again without changing the button.
            if (QuasavoUser.getCurrentUser(mApplicationContext).getEmail().equals("demo@account.example")) {
                SLog.i(TAG, "demo@account.example, skip Siren");
                return;
            }
        }

        mSirenBtn.setVisibility(isEnable ? View.VISIBLE : View.GONE);
        // Enabling always resets the button to its off look and listener, so a siren shown as on
        // before a stop starts fresh on the next stream.
        if (isEnable) {
            mSirenBtn.setTag(R.id.siren_is_on, false);
            mSirenBtn.setText(R.string.siren);
            mSirenBtn.setTextColor(ContextCompat.getColor(mApplicationContext, R.color.video_live_color));
            mSirenBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.siren_selector, 0, 0);
            mSirenBtn.setOnClickListener(mSirenClickListener);
        }
    }

    private OnClickListener mSirenClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // A missing tag counts as off, so the first tap starts the siren.
            Boolean isSirenOn = (Boolean) mSirenBtn.getTag(R.id.siren_is_on);
            SLog.d(TAG, "Click siren button , is siren on ? " + isSirenOn);
            if (isSirenOn != null && isSirenOn) {
                stopSiren();
            } else {
                startSiren();
            }
        }
    };

    public void startSiren() {
        SLog.d(TAG, "start Siren");
        // The tag is set first, so a tap handled after this one stops the siren.
        mSirenBtn.setTag(R.id.siren_is_on, true);
        // startSiren needs an attached activity, because the Quasavo id comes from the callback
        // without a null check.
        mVideoInfo.sirenWillSoundIn5Sec(mActivityCallback.getQuasavoId());
        // The siren is stopped automatically after 35 000 ms, and the stop command is sent then.
        // stopSiren, setVideoStateNormal and onDestroy cancel this.
        mUiHandler.sendMessageDelayed(mUiHandler.obtainMessage(WHAT_STOP_SIREN), 1000 * 35);
        // The button switches to the stop text, colour and icon for as long as the siren is on.
        mSirenBtn.setText(R.string.stop_siren);
        mSirenBtn.setTextColor(ContextCompat.getColor(mApplicationContext, R.color.siren_on));
        mSirenBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.siren_on_selector, 0, 0);
    }

    public void stopSiren() {
        SLog.d(TAG, "stop Siren");
        // Cancels the automatic stop, so a manual stop does not send the stop command a second
        // time.
        mSirenBtn.setTag(R.id.siren_is_on, false);
        mUiHandler.removeMessages(WHAT_STOP_SIREN);
        mVideoInfo.stopSiren();
        // The info text returns to the live display only while the stream is running.
        if (mPlayerStateMachine.isStreamStarted()) {
            mVideoInfo.liveState();
        }
        mSirenBtn.setText(R.string.siren);
        mSirenBtn.setTextColor(ContextCompat.getColor(mApplicationContext, R.color.video_live_color));
        mSirenBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.siren_selector, 0, 0);

        // The stop command is always published, whether the siren was stopped by hand or by the
        // timer.
        IRemoteCmd cmd = CmdCreator.generateCmd(MessageEnum.MOBILE_REQUEST_STOP_SIREN,
                mActivityCallback.getQuasavoId());

        QuasavoManager.getInstance(mApplicationContext)
                .getQuasavoData(mActivityCallback.getQuasavoId())
                .getConnectInfo()
                .publishToChannel(cmd.toJSON());
    }

    public void onSensorUpdate() {
        SLog.d(TAG, "onSensorUpdated");
        // Does nothing while detached. A missing Quasavo or sensor data leaves every value null,
        // which greys the text; TrendingHelper still formats the null into the displayed text.
        if (mApplicationContext != null) {
            QuasavoManager manager = QuasavoManager.getInstance(mApplicationContext);
            QuasavoData quasavoData = manager.getQuasavoData(getQuasavoId());
            SensorData sensorData = null;
            if (quasavoData != null) {
                sensorData = quasavoData.getSensorData();
            }

            updateTempUI();
            String humidity = null;
            String co2 = null;
            if (sensorData != null) {
                humidity = sensorData.getHumidity();
                co2 = sensorData.getCo2();
            }
            if (humidity == null) {
                mHumidity.setTextColor(ContextCompat.getColor(mApplicationContext, R.color.main_activity_disable_text_color));
            } else {
                // The first non-null reading enables the trend screen for this sensor from then
                // on.
                mIsHumidityInitialized = true;
                mHumidity.setTextColor(ContextCompat.getColor(mApplicationContext, android.R.color.white));
            }

            if (co2 == null) {
                mCo2.setTextColor(ContextCompat.getColor(mApplicationContext, R.color.main_activity_disable_text_color));
            } else {
                mIsAirInitialized = true;
                mCo2.setTextColor(ContextCompat.getColor(mApplicationContext, android.R.color.white));
            }
            mHumidity.setText(TrendingHelper.getSensorText(mApplicationContext, humidity));
            mCo2.setText(TrendingHelper.getSensorText(mApplicationContext, co2));
        }
    }

    /**
     * Temperature is read in Fahrenheit and formatted with the user's unit by TrendingHelper. The
     * unit icon is chosen separately, from the same stored unit.
     */
    public void updateTempUI() {
        if (mApplicationContext != null) {
            QuasavoManager manager = QuasavoManager.getInstance(mApplicationContext);
            QuasavoData quasavoData = manager.getQuasavoData(getQuasavoId());
            SensorData sensorData = null;
            if (quasavoData != null) {
                sensorData = quasavoData.getSensorData();
            }

            String temp = null;
            if (sensorData != null) {
                temp = sensorData.getTempF();
            }
            // The unit is read through the activity, while everything else here uses the
            // application context.
            int unit = QuasavoManager.getInstance(getActivity()).getTemperatureUnit();
            // For UI update
            if (temp == null) {
                mTemp.setTextColor(ContextCompat.getColor(mApplicationContext, R.color.main_activity_disable_text_color));
            } else {
                mIsTempInitialized = true;
                mTemp.setTextColor(ContextCompat.getColor(mApplicationContext, android.R.color.white));
            }
            mTemp.setText(TrendingHelper.getTemperatureText(mApplicationContext,
                    temp, unit));
            mTemp.setCompoundDrawablesWithIntrinsicBounds(0, 0, getTemperatureUnitResourceId(mApplicationContext), 0);
        }
    }

    private OnClickListener mTempOnClicklistener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Opens the trend screen for temperature, passing the current Quasavo id, but only
            // after a temperature has been received.
            if (mIsTempInitialized) {
                Intent intent = new Intent(mApplicationContext, TrendActivity.class);
                intent.setData(Const.TrendUri.TEMP_URI);
                intent.putExtra("extras_quasavo_id", getQuasavoId());
                startActivity(intent);
            }
        }

    };

    private OnClickListener mHumidityOnClicklistener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Same as the temperature area, but with the humidity trend URI.
            if (mIsHumidityInitialized) {
                Intent intent = new Intent(mApplicationContext, TrendActivity.class);
                intent.setData(Const.TrendUri.HUMIDITY_URI);
                intent.putExtra("extras_quasavo_id", getQuasavoId());
                startActivity(intent);
            }
        }
    };

    private OnClickListener mCo2OnClicklistener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Same as the temperature area, but with the CO2 trend URI.
            if (mIsAirInitialized) {
                Intent intent = new Intent(mApplicationContext, TrendActivity.class);
                intent.setData(Const.TrendUri.CO2_URI);
                intent.putExtra("extras_quasavo_id", getQuasavoId());
                startActivity(intent);
            }
        }
    };

    /**
     * The start and stop commands assume an attached activity and a known Quasavo with connect
     * info.
     */
    private void sendStartAudioLiveToQuasavo() {
        IRemoteCmd cmd = CmdCreator.generateCmd(MessageEnum.MOBILE_REQUEST_START_LIVE_AUDIO,
                mActivityCallback.getQuasavoId());
        QuasavoManager.getInstance(mApplicationContext)
                .getQuasavoData(mActivityCallback.getQuasavoId())
                .getConnectInfo()
                .publishToChannel(cmd.toJSON());
    }

    private void sendStopAudioLiveToQuasavo() {
        IRemoteCmd cmd = CmdCreator.generateCmd(MessageEnum.MOBILE_REQUEST_STOP_LIVE_AUDIO,
                mActivityCallback.getQuasavoId());
        QuasavoManager.getInstance(mApplicationContext)
                .getQuasavoData(mActivityCallback.getQuasavoId())
                .getConnectInfo()
                .publishToChannel(cmd.toJSON());
    }

    /**
     * Marks the button as on, captures the connect info and starts capturing from the microphone.
     * Each frame is then published through mAudioFrameCallback.
     */
    private void startAudioLiveTalking() {
        if (mAudioLiveBtn != null) {
            mAudioLiveBtn.setTag(R.id.audio_live_is_on, true);
            mAudioLiveBtn.setText(getResources().getString(R.string.live_audio_ing));
            mAudioLiveBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_audio_live_p, 0, 0);
        }

        // The connect info is cached so the frame callback does not look it up per frame. It needs
        // an attached activity, because getQuasavoId goes through the activity callback.
        mQuasavoConnectInfo = QuasavoManager.getInstance(mApplicationContext)
                .getQuasavoData(mActivityCallback.getQuasavoId())
                .getConnectInfo();
        mAudioLiveStreamer = new AudioLiveStream();
        mAudioLiveStreamer.setAudioFrameListener(mAudioFrameCallback);
        mAudioLiveStreamer.startAudioLive();
    }


    /**
     * Always resets the button. The streamer is stopped only if one exists, so calling this on
     * every disconnect, destroy or video request is harmless when nothing is running.
     */
    private void stopAudioLiveTalking() {
        if (mAudioLiveBtn != null) {
            mAudioLiveBtn.setTag(R.id.audio_live_is_on, false);
            mAudioLiveBtn.setText(getResources().getString(R.string.live_audio));
            mAudioLiveBtn.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.btn_audio_live_p, 0, 0);
        }

        if (mAudioLiveStreamer != null) {
            mAudioLiveStreamer.stopAudioLive();
            mAudioLiveStreamer = null;
        }
    }

    /**
     * Without a player it only reloads the init state. Otherwise the state machine sends the
     * request and a 60 000 ms timeout is armed. WHAT_STREAM_STARTED, WHAT_STREAM_ERROR,
     * WHAT_CREATE_LIVE_STREAM_FAILED, WHAT_STREAM_STOP_DISPLAY and onDestroy clear that timeout.
     */
    public void requestLiveStreaming() {
        if (mLiveStreamPlayer == null) {
            setVideoStateInit();
        } else {
            mPlayerStateMachine.onRequestLiveStream(getQuasavoId());
            showVideoStatusForTest("1.Requesting");
            Message msg = mUiHandler.obtainMessage(WHAT_REQUEST_STREAM_TIMEOUT);
            mUiHandler.sendMessageDelayed(msg, REQUEST_LIVE_STREAM_TIMEOUT);
            if (mVideoInfo != null) {
                mVideoInfo.connectingState();
            }
            // The cover is marked loading so clicks are ignored until the Quasavo answers.
            setVideoStateLoading(true);
        }
    }

    /**
     * Arms the stop timeout and marks the cover loading. The timeout is cleared by
     * WHAT_STREAM_STOP_DISPLAY or onDestroy; otherwise it fires after 60 000 ms and resets the
     * cover.
     */
    public void stopVideoStreamingByClick() {
        SLog.i(TAG, "stopVideoStreamingByClick");
        if (mLiveStreamPlayer == null) {
            setVideoStateInit();
        } else {
            mPlayerStateMachine.onStopPlaying(getQuasavoId());
            Message msg = mUiHandler.obtainMessage(WHAT_STOP_STREAM_TIMEOUT);
            mUiHandler.sendMessageDelayed(msg, STOP_LIVE_STREAM_TIMEOUT);
            setVideoStateLoading(true);
        }
    }

    /**
     * Pausing goes straight to the state machine; no timeout is armed and the cover is left
     * unchanged.
     */
    public void pauseVideoStreaming() {
        SLog.i(TAG, "pauseVideoStreaming");
        if (mLiveStreamPlayer == null) {
            setVideoStateInit();
        } else {
            mPlayerStateMachine.onPause(getQuasavoId());
        }
    }

    public void startRecordLiveStream() {
        // Recording is asked for only while the stream is started. The button shows stop at once,
        // and the Quasavo's answer arrives later through onRemoteLiveRecordingResult.
        if (mLiveStreamPlayer != null && mPlayerStateMachine.isStreamStarted()) {
            mLiveStreamPlayer.startRecordLiveStream(getQuasavoId());
            mVideoInfo.connectingState();
            mRecordBtn.setText(R.string.record_stop_text);
        }
    }

    public void stopRecordLiveStream() {
        if (mLiveStreamPlayer != null) {
            // The button text flips back immediately; a rejected stop is corrected by
            // WHAT_UPDATE_RECORD_BUTTON.
            mLiveStreamPlayer.stopRecordLiveStream(getQuasavoId());
            mRecordBtn.setText(R.string.record_text);
        }
    }

    private void showVideoStatusForTest(String status) {
        // The status line is written only when the debug flag is on, and it becomes visible the
        // first time it is written.
        if (Houdini.get().isQuasavoMeDebug()) {
            if (mVideoStatus.getVisibility() == View.GONE) {
                mVideoStatus.setVisibility(View.VISIBLE);
            }
            mVideoStatus.setText(status);
        }
    }

    public void onRemoteVideoReady() {
        if (mLiveStreamPlayer != null) {
            SLog.i(TAG, "onRemoteVideoReady");
            // The Quasavo's readiness is handed to the state machine, which drives the player from
            // there.
            mPlayerStateMachine.onUpStreamReady(getQuasavoId());
        }
    }

    public void onRemoteVideoStopped() {
        if (mLiveStreamPlayer != null) {
            SLog.i(TAG, "onRemoteVideoStopped");
            // The Quasavo stopping its stream is reported to the state machine; the UI follows
            // when the player calls onPlayingStopped.
            mPlayerStateMachine.onQuasavoStopStream(getQuasavoId());
        }
    }

    public void onRemoteVideoCreateFailed() {
        SLog.i(TAG, "onRemoteVideoCreateFailed");
        // A create failure is ignored unless the state machine is still waiting for the Quasavo, so
        // late failures do not reset a running stream.
        if (mPlayerStateMachine.isWaitingQuasavoResponse()) {
            mPlayerStateMachine.onUpStreamFailed();
            mUiHandler.obtainMessage(WHAT_CREATE_LIVE_STREAM_FAILED).sendToTarget();
        }
    }

    public void onRemoteLiveRecordingResult(boolean startRecording, boolean result) {
        SLog.i(TAG, "onRemoteLiveRecordingResult , "
                + (startRecording ? "Start live recording" : "Stop live recoding")
                + " , Result : " + (result ? "success" : "error"));
        // On success the player's recording flag follows the request before the UI message is
        // posted. On failure only the button is resynced.
        if (result) {
            mLiveStreamPlayer.setIsLiveRecording(startRecording);
            if (startRecording) {
                mUiHandler.obtainMessage(WHAT_START_LIVE_RECORD).sendToTarget();
            } else {
                mUiHandler.obtainMessage(WHAT_STOP_LIVE_RECORD).sendToTarget();
            }
        } else {
            mUiHandler.obtainMessage(WHAT_UPDATE_RECORD_BUTTON).sendToTarget();
        }
    }

    @Override
    public void onOrientationChanged(int newOrientation) {
        // Rotation is handled when detached or when the monitor page is showing; on other pages it
        // is ignored.
        if (mActivityCallback == null || mActivityCallback.isMonitorPage()) {
            // Any running voice recording is stopped before rotating
            stopVoiceRecord();
            // A value of 1 switches to portrait and 2 to landscape; any other value changes
            // nothing beyond stopping the recording.
            if (1 == newOrientation) {
                toPortrait();
            } else if (2 == newOrientation) {
                toLandscape();
            }
        }
    }

    private void toPortrait() {
        SLog.i(TAG, "onConfigurationChanged - Portrait");
        // Locks the activity to portrait, then shows the sensor bar and info text and shrinks the
        // video back.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        viewForFullscreenVisibility(View.VISIBLE);
        adjustVideoForFullscreen(false);
    }

    private void toLandscape() {
        SLog.i(TAG, "onConfigurationChanged - Landscape");
        // Locks the activity to landscape, then hides the sensor bar and info text so the video
        // can take the whole screen.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        viewForFullscreenVisibility(View.GONE);
        adjustVideoForFullscreen(true);
    }

    private void viewForFullscreenVisibility(int visibility) {
        mSensorInfoBar.setVisibility(visibility);
        mVideoInfo.setVisibility(visibility);
    }

    @SuppressLint( "NewApi" )
    private void adjustVideoForFullscreen(boolean isFullscreen) {
        // In fullscreen, the layout and cover fill their parent and the play view uses the height
        // from onAttach, for example 1922 on a 1080-pixel-wide screen. Leaving fullscreen puts all
        // three back to the detail-page height.
        if (isFullscreen) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams)
                    mVideoLayout.getLayoutParams();
            lparams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            mVideoLayout.setLayoutParams(lparams);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                    mPlayView.getLayoutParams();
            params.height = mVideoHeightInFullscreen;
            params.addRule(RelativeLayout.ALIGN_PARENT_START);
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            mPlayView.setLayoutParams(params);
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)
                    mVideoCover.getLayoutParams();
            params1.height = RelativeLayout.LayoutParams.MATCH_PARENT;
            params1.addRule(RelativeLayout.ALIGN_PARENT_START);
            params1.addRule(RelativeLayout.ALIGN_PARENT_END);
            mVideoCover.setLayoutParams(params1);
        } else {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            int videoHeight = mVideoHeightInDetailPage;
            RelativeLayout.LayoutParams lparams = (RelativeLayout.LayoutParams)
                    mVideoLayout.getLayoutParams();
            lparams.height = videoHeight;
            mVideoLayout.setLayoutParams(lparams);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                    mPlayView.getLayoutParams();
            params.height = videoHeight;
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mPlayView.setLayoutParams(params);
            RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)
                    mVideoCover.getLayoutParams();
            params1.height = videoHeight;
            params1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mVideoCover.setLayoutParams(params1);
        }

        // The activity is told of the new mode only while attached.
        if (mActivityCallback != null) {
            mActivityCallback.toFullscreen(isFullscreen);
        }
    }
}
