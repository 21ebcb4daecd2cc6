/*
 * Shows the details of one alert event and plays its recorded clip. onCreate parses the event from
 * JSON in the launching intent, and initUI fills in the time, the description and the snapshot
 * cover. initUI then auto-clicks the cover, which lazily builds VideoPlayer, VideoControllerPanel
 * and PlayerStateMachine. Player and panel callbacks post message codes to mUiHandler, which
 * switches the cover image between play, loading, resumed and playing states. Device rotation and
 * the panel's fullscreen button both go through toLandscape/toPortrait. The buttons either return
 * a result code to the caller or report a false alarm to the server, and analytics go to
 * MobileDataCollector.
 */
package com.quasavo.sentriapp.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.quasavo.lib.content.EventInfo;
import com.quasavo.lib.content.FalseAlarmBodyClass;
import com.quasavo.lib.content.MediaItem;
import com.quasavo.lib.content.MediaType;
import com.quasavo.lib.content.MediaValues;
import com.quasavo.lib.content.MessageBuilder;
import com.quasavo.lib.restapi.ResponseObject;
import com.quasavo.lib.restapi.RestApi;
import com.quasavo.lib.util.CommonUtil;
import com.quasavo.lib.util.SLog;
import com.quasavo.lib.widget.CustomDialog;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.ctrl.state.video.PlayerStateMachine;
import com.quasavo.sentriapp.data.QuasavoUser;
import com.quasavo.sentriapp.media.VideoPlayer;
import com.quasavo.sentriapp.util.AppRater;
import com.quasavo.sentriapp.util.Const;
import com.quasavo.sentriapp.util.MobileDataCollector;
import com.quasavo.sentriapp.util.OrientationManager;
import com.quasavo.sentriapp.util.images.ImageLoader;
import com.quasavo.sentriapp.widget.VideoControllerPanel;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * onClick serves the title, the four action buttons and the info icon. onOrientationChanged is
 * called by the OrientationManager that onCreate enables.
 */
public class AlertDetailActivity extends Activity implements View.OnClickListener,
        OrientationManager.OrientationChangeListener {
    private static final String TAG = AlertDetailActivity.class.getSimpleName();

    private View                mActionBar;
    private View                mControlBtnLayout;
    private View                mSeperatorLine;
    private View                mEventInfoLayout;

    private TextView            mEventTime;
    private TextView            mEventDescription;
    private TextView            mBtnCheckNow;
    private TextView            mBtnEmergencyCall;
    private TextView            mBtnFalseAlarm;
    private TextView            mBtnDeviceCtrl;
    private ImageView           mAlertInfo;

    private RelativeLayout      mVideoLayout;

    private VideoView           mVideoView;

    private ImageView           mScreenShot;

    /**
     * Built from the intent's JSON in onCreate. The code below checks it for null before every
     * use.
     */
    private EventInfo           mEventInfo;
    /**
     * The event's row in the caller's list, or -1 when the extra is absent. The false-alarm
     * success path sends it back in the result.
     */
    private int                 mPositionOfList;

    /**
     * Message codes for mUiHandler. They are final ints with literal initializers, so they are
     * constant expressions and can serve as switch case labels even though they are instance
     * fields.
     */
    private final int           WHAT_STREAM_FIRST_DISPLAY = 1;
    private final int           WHAT_STREAM_STOP_DISPLAY  = 2;
    private final int           WHAT_STREAM_ERROR         = 3;
    private final int           WHAT_VIDEO_RESUME         = 4;

    /**
     * Passed with the video MediaItem to PlayerStateMachine.onPlayVideo to locate the clip.
     */
    private String              mQuasavoId                 = null;
    /**
     * These three stay null until the cover is first clicked, which is why onPause, onResume and
     * onDestroy null-check them.
     */
    private VideoControllerPanel mVideoControlPannel      = null;
    private VideoPlayer         mVideoPlayer              = null;
    private PlayerStateMachine  mPlayerStateMachine       = null;
    private OrientationManager  mOrientationManager       = null;
    /**
     * Both heights are computed once in onCreate from the screen width at that moment and reused
     * on every orientation switch.
     */
    private int                 mVideoHeightInFullscreen  = 0;
    private int                 mVideoHeightInDetailPage  = 0;
    private boolean             mIsUserWatchVideoOver10s  = false; // whether the user has watched the video over 10s

    /**
     * Reads three extras, parses the event, precomputes the video heights, starts orientation
     * tracking, then builds the UI, which may start playback straight away.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.alert_detail_activity);
        // getExtras() is dereferenced directly, so the activity must be started with an extras
        // bundle.
        String jsonStr = this.getIntent().getExtras().getString("extras_event_info");
        JSONObject json = null;
        try {
            // On a JSONException the trace is printed and json stays null; that null is passed to
            // fromJSON unchanged.
            json = new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        mEventInfo = new EventInfo.EventInfoBuilder().fromJSON(json);
        mPositionOfList = this.getIntent().getIntExtra("extras_event_info_position", -1);
        mQuasavoId = this.getIntent().getStringExtra("extras_quasavo_id");

        DisplayMetrics metrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // A 1.78 ratio, about 16:9. Example: 1080 px wide gives 1080 * 1.78 = 1922.4, which the
        // int cast truncates to 1922.
        mVideoHeightInFullscreen = (int) (metrics.widthPixels * 1.78);
        // Example: 1080 px wide gives 1080 * 0.56 = 604.8, truncated to 604, a 16:9 box in
        // portrait.
        mVideoHeightInDetailPage = (int) (metrics.widthPixels * 0.56);

        mOrientationManager = new OrientationManager(this);
        mOrientationManager.setOrientationChangedListener(this);
        // After enable, rotations arrive in onOrientationChanged, which calls toPortrait or
        // toLandscape.
        mOrientationManager.enable();

        initUI();
        super.onCreate(savedInstanceState);
    }

    /**
     * Binds views and listeners, writes the event time and description, and sets up the cover from
     * the media items. It then sizes the video area for the current orientation.
     */
    private void initUI() {
        setTitle();

        // init views
        mVideoLayout = (RelativeLayout) findViewById(R.id.video_layout);

        mActionBar = findViewById(R.id.action_bar);
        mControlBtnLayout = findViewById(R.id.control_btn_layout);
        mSeperatorLine = findViewById(R.id.seperator_line);
        mEventInfoLayout = findViewById(R.id.event_descrip_layout);

        mVideoView = (VideoView) findViewById(R.id.video_view);
        mEventTime = (TextView) findViewById(R.id.event_time);
        mEventDescription = (TextView) findViewById(R.id.event_descrip);
        mScreenShot = (ImageView) findViewById(R.id.media_cover_image);

        mBtnCheckNow = (TextView) findViewById(R.id.event_btn_check_now);
        mBtnCheckNow.setOnClickListener(this);
        mBtnEmergencyCall = (TextView) findViewById(R.id.event_btn_emergency_call);
        mBtnEmergencyCall.setOnClickListener(this);
        mBtnFalseAlarm = (TextView) findViewById(R.id.event_btn_false_alarm);
        // When the event is already a false alarm no listener is attached, so the button never
        // reaches onClick. The isEnabled check in onClick covers the button being disabled later,
        // after a successful report.
        if (mEventInfo != null && mEventInfo.isFalseAlarm()) {
            // Disable for false alarm message
            mBtnFalseAlarm.setEnabled(false);
        } else {
            mBtnFalseAlarm.setOnClickListener(this);
        }
        mBtnDeviceCtrl = (TextView) findViewById(R.id.event_btn_device_control);
        mBtnDeviceCtrl.setOnClickListener(this);

        mAlertInfo = (ImageView) findViewById(R.id.alert_info_image);
        mAlertInfo.setOnClickListener(this);

        if (mEventInfo != null) {

            String timeFormat;
            // The pattern follows the device's 12/24-hour setting, so the same reported time shows
            // as, for example, 14:05 or 2:05 PM depending on that setting.
            if (CommonUtil.is24HourFormat(this)) {
                timeFormat = this.getResources().getString(R.string.alert_time_format_time_pattern_24);
            } else {
                timeFormat = this.getResources().getString(R.string.alert_time_format_time_pattern_12);
            }
            String reportTime = CommonUtil.formatTime(timeFormat, mEventInfo.getReportedTime());
            mEventTime.setText(reportTime);

            String msg = MessageBuilder.buildTitle(this, mEventInfo.getMessageId(), mEventInfo.getMessageValues());
            mEventDescription.setText(msg);

            MediaValues mediaValues = mEventInfo.getMediaValues();
            if (mediaValues != null && mediaValues.size() > 0) {
                // Items are handled in list order. A later video item overwrites the video tag and
                // triggers another click, and a snapshot item loads the cover background.
                for (MediaItem item : mediaValues) {
                    SLog.i(TAG, "Media type: " + item.getType().toString() + "   bucket id:" + item.getBucket_id()
                            + "  bucket path:" + item.getBucket_path());
                    if (item.getType().getType() == MediaType.VIDEO.getType()
                            || item.getType().getType() == MediaType.AUDIO.getType()
                            && item.getBucket_path().length() > 0) {
                        mScreenShot.setImageResource(R.drawable.btn_play_video_selector);
                        // playVideo reads the item back under this same tag key.
                        mScreenShot.setTag(R.id.media_value_type_video, item);
                        mScreenShot.setOnClickListener(mSnapshotClickListener);
                        // performClick runs mSnapshotClickListener synchronously, so playback
                        // begins as soon as the page opens, without a user tap.
                        mScreenShot.performClick();
                    }
                    // The snapshot is kept under its own tag key so that setVideoStateNormal and
                    // setVideoStateResume can reload the cover later.
                    if (item.getType().getType() == MediaType.SNAPSHOT.getType()
                            && item.getBucket_path().length() > 0) {
                        mScreenShot.setTag(R.id.media_value_type_snapshot, item);
                        // The snapshot goes in as the background, leaving the foreground drawable
                        // free for the play or loading icon.
                        ImageLoader.getInstance(this).setBackgroundImage(item.getBucket_path(), item.getBucket_id(),
                                item.getBucket_path(), mScreenShot);
                    }
                }

            }
            // set specific data
            checkSpecificData(mEventInfo);
        }
        // If the activity is created in landscape, the video area is sized for fullscreen
        // immediately.
        boolean isOrientationLandscape = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        adjustVideoForFullscreen(isOrientationLandscape);
    }

    /**
     * On first use this creates the player, binds the panel and creates the state machine. A tap
     * while playing only reveals the panel, a tap while stopped starts playback, and any other
     * state ignores the tap.
     */
    private View.OnClickListener mSnapshotClickListener = new View.OnClickListener() {
                                                       
        @Override
        public void onClick(View v) {
            SLog.i(TAG, "mScreenShot , onClick");
            // The application context is used here, so the player holds no reference to this
            // activity.
            if (mVideoPlayer == null) {
                mVideoPlayer = new VideoPlayer(getApplicationContext());
                mVideoPlayer.initVideo(mVideoView);
                mVideoPlayer.setVideoStatusListener(mVideoListener);
            }

            if (mVideoControlPannel == null) {
                mVideoControlPannel = (VideoControllerPanel) findViewById(R.id.video_control_pannel);
                mVideoControlPannel.setVideoView(mVideoView, mVideoPanelListener);
            }

            if (mPlayerStateMachine == null) {
                mPlayerStateMachine = new PlayerStateMachine(mVideoPlayer);
            }

            // While a load is in progress neither check is true, so repeated taps cannot start a
            // second request.
            if (mPlayerStateMachine.isVideoPlaying()) {
                if (mVideoControlPannel != null && !mVideoControlPannel.isShowing()) {
                    mVideoControlPannel.show();
                }
            } else if(mPlayerStateMachine.isVideoStopped()){
                playVideo();
            }
        }
    };

    /**
     * Requires mPlayerStateMachine to exist and the video tag to be set. Its one caller guarantees
     * both before calling.
     */
    private void playVideo() {
        // The loading spinner stays as the cover's foreground until a first-display, stop or error
        // message replaces it.
        setVideoStateLoading();
        // start play
        MediaItem item = (MediaItem) mScreenShot.getTag(R.id.media_value_type_video);
        mPlayerStateMachine.onPlayVideo(this, mQuasavoId, item);
    }

    /**
     * Each callback updates the state machine or analytics directly, but view changes are posted
     * to mUiHandler. Timed analytics start on first display and finish on stop or pause, with the
     * reported video time.
     */
    private VideoPlayer.VideoStatusListener mVideoListener = new VideoPlayer.VideoStatusListener() {

                                                   @Override
                                                   public void onPlayStarted() {
                                                       SLog.i(TAG, "Player , onPlayStarted");
                                                       mPlayerStateMachine.onPlayingStarted();
                                                   }

                                                   @Override
                                                   public void onPlayStopped(String videoTime) {
                                                       SLog.i(TAG, "Player , onPlayingStopped");
                                                       mPlayerStateMachine.onPlayingStopped();
                                                       // mUiHandler was created on the thread that
                                                       // constructed the activity, so the cover update runs
                                                       // there.
                                                       mUiHandler.sendEmptyMessage(WHAT_STREAM_STOP_DISPLAY);

                                                       MobileDataCollector.getInstance(getApplicationContext())
                                                               .finishTimeEvent("Mobile.Time.ALERT_VIDEO", "video_time",
                                                                       videoTime);
                                                   }

                                                   @Override
                                                   public void onFirstDisplay() {
                                                       SLog.i(TAG, "Player , onFirstDisplay");
                                                       // Starts the timed event that onPlayStopped,
                                                       // onPlayPause or onClickPause later finishes.
                                                       mUiHandler.sendEmptyMessage(WHAT_STREAM_FIRST_DISPLAY);

                                                       MobileDataCollector.getInstance(getApplicationContext())
                                                               .startTimeEvent("Mobile.Time.ALERT_VIDEO");
                                                       MobileDataCollector.getInstance(getApplicationContext())
                                                               .updateSingleEvent("Mobile.Success.PLAY_VIDEO_EVENT");
                                                   }

                                                   @Override
                                                   public void onPlayResume() {
                                                       SLog.i(TAG, "Player , onPlayResume");
                                                       // The resume message is sent only when the state
                                                       // machine reports playing, so a resume while stopped
                                                       // leaves the cover alone.
                                                       if (mPlayerStateMachine.isVideoPlaying()) {
                                                           mUiHandler.sendEmptyMessage(WHAT_VIDEO_RESUME);
                                                       }
                                                   }

                                                   @Override
                                                   public void onApiServerError() {
                                                       SLog.i(TAG, "Player , onErrorDisplay");
                                                       // The state machine learns of the failure first; the
                                                       // handler then restores the cover and shows the
                                                       // error toast.
                                                       mPlayerStateMachine.onPlayVideoFailed();
                                                       mUiHandler.sendEmptyMessage(WHAT_STREAM_ERROR);

                                                       MobileDataCollector.getInstance(getApplicationContext())
                                                               .updateSingleEvent("Mobile.Fail.PLAY_VIDEO_EVENT");
                                                   }

                                                   @Override
                                                   public void onPlayPause(String videoTime) {
                                                       SLog.i(TAG, "Player , onPlayPause");

                                                       MobileDataCollector.getInstance(getApplicationContext())
                                                               .finishTimeEvent("Mobile.Time.ALERT_VIDEO", "video_time",
                                                                       videoTime);
                                                   }
                                               };

    /**
     * The panel's fullscreen toggle uses the same toLandscape/toPortrait paths as device rotation,
     * so both end in the same layout.
     */
    private VideoControllerPanel.OnControlChangeListener mVideoPanelListener = new VideoControllerPanel.OnControlChangeListener() {

                                                            @Override
                                                            public void onFullscreen(boolean isFullscreen) {
                                                                SLog.i(TAG, "onFullscreen ? " + isFullscreen);
                                                                if (isFullscreen) {
                                                                    toLandscape();
                                                                } else {
                                                                    toPortrait();
                                                                }
                                                            }

                                                            @Override
                                                            public void onClickPlay() {
                                                                // Reuses the first-display message, so a manual play
                                                                // after a pause also clears the cover and shows the
                                                                // panel again.
                                                                mUiHandler.sendEmptyMessage(WHAT_STREAM_FIRST_DISPLAY);

                                                                MobileDataCollector.getInstance(getApplicationContext())
                                                                        .startTimeEvent("Mobile.Time.ALERT_VIDEO");
                                                                MobileDataCollector.getInstance(getApplicationContext())
                                                                        .updateSingleEvent("Mobile.Success.PLAY_VIDEO_EVENT");
                                                            }

                                                            @Override
                                                            public void onClickPause(String videoTime) {
                                                                MobileDataCollector.getInstance(getApplicationContext())
                                                                        .finishTimeEvent("Mobile.Time.ALERT_VIDEO",
                                                                                "video_time", videoTime);
                                                            }

                                                            @Override
                                                            public void onOver10sec() {
                                                                // The flag is set once and never cleared. finish()
                                                                // reads it to decide whether to show the rating
                                                                // prompt.
                                                                mIsUserWatchVideoOver10s = true;
                                                            }
                                                        };

    /**
     * In fullscreen these four views are hidden so that the video area alone fills the screen.
     */
    private void viewForFullscreenVisibility(int visibility) {
        mActionBar.setVisibility(visibility);
        mControlBtnLayout.setVisibility(visibility);
        mSeperatorLine.setVisibility(visibility);
        mEventInfoLayout.setVisibility(visibility);
    }

    /**
     * Landscape hides the status bar and lets the container and cover fill the parent, with the
     * video at its fullscreen height. Portrait gives the container, video and cover one shared
     * detail height so they overlap exactly.
     */
    private void adjustVideoForFullscreen(boolean isFullscreen) {
        if (isFullscreen) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            // The cast needs video_layout's parent to be a LinearLayout; any other parent throws
            // ClassCastException here.
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mVideoLayout.getLayoutParams();
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            mVideoLayout.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
            params.height = mVideoHeightInFullscreen;
            // The start/end rules stretch the video across the width, while the height comes from
            // mVideoHeightInFullscreen.
            params.addRule(RelativeLayout.ALIGN_PARENT_START);
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            mVideoView.setLayoutParams(params);

            RelativeLayout.LayoutParams shotParams = (RelativeLayout.LayoutParams) mScreenShot.getLayoutParams();
            shotParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            shotParams.addRule(RelativeLayout.ALIGN_PARENT_START);
            shotParams.addRule(RelativeLayout.ALIGN_PARENT_END);
            mScreenShot.setLayoutParams(shotParams);

        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            // The same value is applied to the container, the video view and the cover below, so
            // the cover sits exactly over the video.
            int videoHeight = mVideoHeightInDetailPage; // 9:16
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mVideoLayout.getLayoutParams();
            layoutParams.height = videoHeight;
            mVideoLayout.setLayoutParams(layoutParams);

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mVideoView.getLayoutParams();
            params.height = videoHeight;
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mVideoView.setLayoutParams(params);

            RelativeLayout.LayoutParams shotParams = (RelativeLayout.LayoutParams) mScreenShot.getLayoutParams();
            shotParams.height = videoHeight;
            shotParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            mScreenShot.setLayoutParams(shotParams);

        }
    }

    /**
     * The subtitle doubles as a back control: a click on it reaches onClick and finishes the
     * activity.
     */
    private void setTitle() {
        TextView title = (TextView) findViewById(R.id.sub_title);
        title.setText(this.getResources().getString(R.string.sub_title_alert_detail));
        title.setOnClickListener(this);
    }

    private void checkSpecificData(EventInfo info) {

    }

    /**
     * Stopping the player ends playback with the page, and clearing the listener stops the manager
     * from calling into a destroyed activity.
     */
    @Override
    protected void onDestroy() {
        if (mVideoPlayer != null) {
            mVideoPlayer.stop();
            mVideoPlayer = null;
        }
        if (mOrientationManager != null) {
            mOrientationManager.setOrientationChangedListener(null);
            mOrientationManager = null;
        }
        super.onDestroy();
    }

    /**
     * The state machine is paused and the panel is told the player is unprepared. The next
     * first-display message marks it prepared again.
     */
    @Override
    protected void onPause() {
        if (mPlayerStateMachine != null) {
            mPlayerStateMachine.onPause();
        }
        if(mVideoControlPannel != null){
            mVideoControlPannel.hide();
            mVideoControlPannel.onMediaPlayerPrepared(false);
        }
        super.onPause();
    }

    /**
     * The player exists only after the cover has been clicked once, so this resume applies only
     * then. The entry event is logged on every resume, including the first.
     */
    @Override
    protected void onResume() {
        if (mVideoPlayer != null) {
            mVideoPlayer.resume();
        }
        super.onResume();
        MobileDataCollector.getInstance(this).updateSingleEvent("Mobile.Enter.ALERT_DETAIL");
    }

    /**
     * Maps each message code to a cover state and panel visibility, always on the handler's
     * thread.
     */
    private Handler mUiHandler = new Handler() {
                                   @Override
                                   public void handleMessage(Message msg) {
                                       switch (msg.what) {
                                       case WHAT_VIDEO_RESUME:
                                           SLog.d(TAG, "Message : WHAT_VIDEO_RESUME");
                                           setVideoStateResume();
                                           break;
                                       case WHAT_STREAM_FIRST_DISPLAY:
                                           SLog.d(TAG, "Message : WHAT_STREAM_FIRST_DISPLAY");
                                           // If the VideoView is already playing, the cover is
                                           // cleared entirely. Otherwise only its icon is removed
                                           // and the snapshot is kept, or restored if missing.
                                           if (mVideoView != null && mVideoView.isPlaying()) {
                                               setVideoStatePlaying();
                                           } else {
                                               setVideoStateResume();
                                           }
                                           if (mVideoControlPannel != null) {
                                               mVideoControlPannel.show();
                                               mVideoControlPannel.onMediaPlayerPrepared(true);
                                           }
                                           break;
                                       case WHAT_STREAM_STOP_DISPLAY:
                                           SLog.d(TAG, "Message : WHAT_STREAM_STOP_DISPLAY");
                                           setVideoStateNormal(); // reset cover image first
                                           if (mVideoControlPannel != null) {
                                               mVideoControlPannel.hide();
                                           }
                                           break;
                                       case WHAT_STREAM_ERROR:
                                           SLog.d(TAG, "Message : WHAT_STREAM_ERROR");
                                           // The cover returns to the play icon over the snapshot,
                                           // so a tap while stopped can retry.
                                           setVideoStateNormal();
                                           showVideoError(R.string.video_play_error);
                                           break;
                                       }
                                   }
                               };

    private void showVideoError(int messageResId) {
        // The toast is skipped once the activity is finishing.
        if (!this.isFinishing()) {
            Toast.makeText(this, messageResId, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        // Branches on the view id. Every path that leaves the page goes through finish(), which
        // may show the rating prompt.
        int id = v.getId();
        if (id == R.id.sub_title) {
            finish();

        } else if (id == R.id.event_btn_check_now) {
            MobileDataCollector.getInstance(getApplicationContext())
                    .updateSingleEvent("Mobile.Click.AlertDetail.CHECK_NOW");
            // Returns the launching intent as result data, with a code that tells the caller which
            // screen to show next.
            setResult(Const.RESULT_BACK_TO_MONITOR, this.getIntent());
            finish();

        } else if (id == R.id.event_btn_emergency_call) {
            MobileDataCollector.getInstance(getApplicationContext())
                    .updateSingleEvent("Mobile.Click.AlertDetail.EMERGENCY_CALL");
            // ACTION_DIAL with no data opens the dialer with an empty number; the user still has
            // to place the call.
            Intent callIntent = new Intent(Intent.ACTION_DIAL);
            this.startActivity(callIntent);

        } else if (id == R.id.event_btn_false_alarm) {
            // Once a successful report has disabled the button, further clicks are ignored here.
            if (v.isEnabled()) {
                MobileDataCollector.getInstance(getApplicationContext())
                        .updateSingleEvent("Mobile.Click.AlertDetail.FALSE_ALARM");
                showFalseAlarmDialog(v);
            }
        } else if (id == R.id.event_btn_device_control) {
            MobileDataCollector.getInstance(getApplicationContext())
                    .updateSingleEvent("Mobile.Click.AlertDetail.DEVICE_CONTROL");
            setResult(Const.RESULT_BACK_TO_DEVICES, this.getIntent());
            finish();
        } else if (id == R.id.alert_info_image && mEventInfo != null) {
            showAlertInfoDialog(MessageBuilder.buildDetail(this, mEventInfo.getMessageId(),
                    mEventInfo.getMessageValues()));
        }
    }

    /**
     * Every finish path, including the title and the result buttons, shows the rating prompt once
     * the user has watched more than 10 seconds of the clip.
     */
    @Override
    public void finish() {
        if(mIsUserWatchVideoOver10s){
            new AppRater(this).show();
        }
        super.finish();
    }

    /**
     * Sets the play icon as the foreground and always reloads the snapshot as the background, even
     * if one is already set.
     */
    private void setVideoStateNormal() {
        mScreenShot.setImageResource(R.drawable.btn_play_video_selector);
        MediaItem item = (MediaItem) mScreenShot.getTag(R.id.media_value_type_snapshot);
        if (item != null) {
            SLog.i(TAG, "Media type: " + item.getType().toString() + "   bucket id:" + item.getBucket_id()
                    + "  bucket path:" + item.getBucket_path());
            ImageLoader.getInstance(this).setBackgroundImage(item.getBucket_path(), item.getBucket_id(),
                    item.getBucket_path(), mScreenShot);
        }
    }

    /*
     * Clears the foreground image; the snapshot background is reloaded only when it is missing.
     */
    private void setVideoStateResume() {
        mScreenShot.setImageDrawable(null);
        if(mScreenShot.getBackground()==null){
            MediaItem item = (MediaItem) mScreenShot.getTag(R.id.media_value_type_snapshot);
            if (item != null) {
                SLog.i(TAG, "Media type: " + item.getType().toString() + "   bucket id:" + item.getBucket_id()
                        + "  bucket path:" + item.getBucket_path());
                ImageLoader.getInstance(this).setBackgroundImage(item.getBucket_path(), item.getBucket_id(),
                        item.getBucket_path(), mScreenShot);
            }
        }
    }

    /**
     * Only the foreground changes, so the snapshot stays visible behind the spinner.
     */
    private void setVideoStateLoading() {
        mScreenShot.setImageResource(R.drawable.list_pull_down_loading);
    }

    /**
     * Both layers are cleared, so the cover view has nothing left to draw over the video.
     */
    private void setVideoStatePlaying() {
        mScreenShot.setImageDrawable(null);
        mScreenShot.setBackground(null);
    }

    /**
     * Shows the event's detail text with a single OK action that dismisses the dialog.
     */
    private void showAlertInfoDialog(String message) {
        // A dialog needs a live activity window, so nothing is shown once the activity is
        // finishing.
        if (!this.isFinishing()) {
            CustomDialog builder = new CustomDialog(this);
            // The dialog is created before the builder is configured so that the final reference
            // exists for the button listener to dismiss.
            final AlertDialog dialog = builder.create();
            builder.setCustomTitle(this.getResources().getString(R.string.smart_tip));
            View view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_message, null);
            TextView messageView = (TextView) view.findViewById(R.id.message_text);
            messageView.setText(message);
            builder.addContentView(view);
            builder.setLeftBtnText(this.getResources().getString(R.string.btn_ok));
            builder.getLeftBtn().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            builder.setBottomButtonVisibility(View.VISIBLE, View.GONE);
            dialog.show();
        }
    }

    /**
     * Asks for confirmation. Cancel only dismisses; Mark sends the report asynchronously and
     * closes the dialog without waiting for the reply.
     */
    private void showFalseAlarmDialog(final View button) {
        if (!this.isFinishing()) {
            CustomDialog builder = new CustomDialog(this);
            final AlertDialog dialog = builder.create();
            builder.setCustomTitle(this.getResources().getString(R.string.dialog_title_false_alarm));
            View view = LayoutInflater.from(this).inflate(R.layout.layout_dialog_message, null);
            ((TextView) view.findViewById(R.id.message_text)).setText(R.string.set_false_alarm_message);
            builder.addContentView(view);
            builder.setLeftBtnText(this.getResources().getString(R.string.btn_cancel));
            builder.getLeftBtn().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });

            builder.setRightBtnText(this.getResources().getString(R.string.btn_mark));
            builder.getRightBtn().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // upload to server
                    String userToken = QuasavoUser.getCurrentUser(AlertDetailActivity.this).getUserToken();
                    // The body carries the event's raw data id, when there is an event, and the
                    // device's current time in epoch milliseconds.
                    FalseAlarmBodyClass body = new FalseAlarmBodyClass();
                    if (mEventInfo != null) {
                        body.setRaw_data_id(mEventInfo.getRawDataId());
                    }
                    body.setTimestamp(System.currentTimeMillis());
                    // Retrofit delivers success or failure later through this callback; the dialog
                    // is already gone by then.
                    RestApi.dataApi().reportFalseAlarmWithUserTokenAsync(userToken, body,
                            new retrofit.Callback<ResponseObject>() {

                                @Override
                                public void success(ResponseObject responseObject, Response response) {
                                    SLog.d(TAG, "Report False Alarm success");
                                    // The result is set only while the activity is still alive. It
                                    // carries the list position so the caller can mark that row as
                                    // a false alarm.
                                    if (!isFinishing()) {
                                        Intent data = AlertDetailActivity.this.getIntent();
                                        data.putExtra("extras_event_info_position", mPositionOfList);
                                        setResult(Const.RESULT_FALSE_ALARM, data);
                                        SLog.i(TAG, "Set alert list position:" + mPositionOfList + "  to false alarm");
                                    }
                                    MobileDataCollector.getInstance(getApplicationContext()).updateSingleEvent(
                                            "Mobile.Success.MARK_FALSE_ALARM");
                                    // Disabling the original button makes the isEnabled check in
                                    // onClick block a second report.
                                    button.setEnabled(false);
                                }

                                // On failure only analytics are recorded and the button stays
                                // enabled, so the user can try again.
                                @Override
                                public void failure(RetrofitError error) {
                                    SLog.d(TAG, "Report False Alarm failure");
                                    MobileDataCollector.getInstance(getApplicationContext()).updateSingleEvent(
                                            "Mobile.Fail.MARK_FALSE_ALARM");
                                }
                            });
                    // Dismissed right after the request is queued, before any response arrives.
                    dialog.dismiss();
                }

            });

            builder.setBottomButtonVisibility(View.VISIBLE, View.VISIBLE);
            dialog.show();
        }
    }

    /**
     * Only portrait and landscape values act; any other value is ignored.
     */
    @Override
    public void onOrientationChanged(int newOrientation) {
        if (Configuration.ORIENTATION_PORTRAIT == newOrientation) {
            toPortrait();
        } else if (Configuration.ORIENTATION_LANDSCAPE == newOrientation) {
            toLandscape();
        }
    }
    
    /**
     * Requesting landscape fixes the orientation until the next request, then hides the page
     * chrome, resizes the video and updates the panel's fullscreen button.
     */
    private void toLandscape(){
        SLog.i(TAG, "onConfigurationChanged - Landscape");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        viewForFullscreenVisibility(View.GONE);
        adjustVideoForFullscreen(true);
        if (mVideoControlPannel != null) {
            mVideoControlPannel.setFullscreenBtn(true);
        }
    }
    
    /**
     * The mirror of toLandscape: requests portrait, restores the page chrome and the detail-page
     * video height, and resets the panel button.
     */
    private void toPortrait(){
        SLog.i(TAG, "onConfigurationChanged - Portrait");
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        viewForFullscreenVisibility(View.VISIBLE);
        adjustVideoForFullscreen(false);
        if (mVideoControlPannel != null) {
            mVideoControlPannel.setFullscreenBtn(false);
        }
    }
}
