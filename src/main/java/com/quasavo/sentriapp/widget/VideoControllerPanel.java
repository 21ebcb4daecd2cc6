/*
 * Draws a playback control overlay for a VideoView, with play/pause, a 30-second rewind, a
 * fullscreen request, a seek bar, and elapsed and remaining time. The host calls setVideoView to
 * bind the video and listener, then onMediaPlayerPrepared(true), which enables play/pause clicks
 * and the periodic text and seek refresh. show() makes the panel visible and starts the updateView
 * runnable. That runnable refreshes the controls every second and reports once when playback
 * passes 10 s. A hideView runnable posted at least 5 s later hides the panel, and hide() stops the
 * refresh chain. The fullscreen state lives as a tag on the button: clicks ask the listener for
 * the opposite state, and setFullscreenBtn writes the new state back.
 */
package com.quasavo.sentriapp.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.util.MobileDataCollector;

import java.util.concurrent.TimeUnit;

public class VideoControllerPanel extends FrameLayout {

    private static final String TAG = VideoControllerPanel.class.getSimpleName();

    private Context mContext;

    private ImageView mPlayResumeBtn;
    private ImageView mRewindBtn;
    private ImageView mFullscreenBtn;
    private SeekBar mSeekBar;
    private TextView mPassTime;
    private TextView mRemainingTime;

    private VideoView mVideoView;
    /**
     * Gates play/pause clicks and the time and seek refresh in update(); only
     * onMediaPlayerPrepared changes it.
     */
    private boolean isPrepared = false;
    /**
     * Set once onOver10sec has fired and never cleared here, so the notice fires at most once per
     * panel instance.
     */
    private boolean isNoticeOver10sec = false;

    /**
     * The default auto-hide delay, and also the minimum delay that show(long) accepts.
     */
    private long HIDE_VIEW_POST_DELAYED = 5 * 1000; // 5seconds
    private OnControlChangeListener mOnControlChangeListener = null;

    public interface OnControlChangeListener {
        void onClickPlay();
        void onClickPause(String passTimeString);
        void onFullscreen(boolean isFullscreen);
        void onOver10sec();
    }

    private OnClickListener mPlayPauseClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // Clicks before the media player is prepared are ignored entirely.
            if( isPrepared ) {

                if( mVideoView!=null && mVideoView.isPlaying() ) {
                    mVideoView.pause();
                    if(mOnControlChangeListener!=null)
                        mOnControlChangeListener.onClickPause(getPassTime());

                }
                else {
                    mVideoView.start();
                    if (mOnControlChangeListener != null)
                        mOnControlChangeListener.onClickPlay();
                }

                // The icon is picked from the state the VideoView reports after start or pause,
                // not from the branch taken.
                mPlayResumeBtn.setImageResource( (mVideoView!=null && mVideoView.isPlaying())?
                        R.drawable.btn_video_pause_selector:
                        R.drawable.btn_video_play_selector );
            }
        }
    };

    private OnClickListener mRewindClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // Steps back 30,000 ms and clamps at the start: from 45,000 it seeks to 15,000, and
            // from 20,000 it seeks to 0.
            int seekTime = mVideoView.getCurrentPosition() - 30 * 1000;
            if(seekTime < 0)
                seekTime = 0;

            SLog.i(TAG, "mRewindClickListener , current:" + mVideoView.getCurrentPosition() + "seek to : " + seekTime);
            mVideoView.seekTo( seekTime );

            MobileDataCollector.getInstance(mContext).updateSingleEvent("Mobile.Click.AlertDetail.CLICK_BACKWARD");
        }
    };

    private OnClickListener mFullscreenClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            // The tag holds the current state, starting false in init and updated by
            // setFullscreenBtn. The panel only requests the opposite state here and leaves the
            // icon for the host to change.
            boolean isFullscreen = (boolean) v.getTag(R.id.video_is_fullscreen);
            SLog.i(TAG, "FullscreenBtn onClick , isFullscreen ? " + isFullscreen);

            if( mOnControlChangeListener!=null )
                mOnControlChangeListener.onFullscreen(!isFullscreen);

        }
    };

    private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags during playback seek. The setProgress calls from update() arrive
            // with fromUser false, so the refresh cannot trigger a seek.
            if( fromUser && mVideoView!=null && mVideoView.isPlaying() ) {
                SLog.i(TAG, "onProgressChanged : " + progress);

                // Treats progress as a percentage of the duration: for 120,000 ms and progress 25,
                // it computes 1,200 × 25 and seeks to 30,000 ms.
                double maxDuration = 0.01 * mVideoView.getDuration();
                int seekTo  = (int) (maxDuration * progress);
                SLog.i(TAG, "Seek to : " + seekTo);
                mVideoView.seekTo(seekTo);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            SLog.d(TAG, "onStartTrackingTouch");

            // Keep the view from hiding while the user drags.
            removeCallbacks(hideView);
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            SLog.d(TAG, "onStopTrackingTouch");

            // Restarts the auto-hide countdown once the drag ends, because the drag start
            // cancelled it.
            postDelayed(hideView, HIDE_VIEW_POST_DELAYED);
        }
    };

    /**
     * Reposts itself every second until hide() removes it, so refreshes run only while the panel
     * is shown.
     */
    private Runnable updateView = new Runnable() {
        @Override
        public void run() {
            SLog.i(TAG, "Update runnable");

            update();
            checkVideoPassLength();

            // Update pass time per seconds.
            postDelayed(updateView, 1000);
        }
    };

    private Runnable hideView = new Runnable() {
        @Override
        public void run() {
            SLog.i(TAG, "Hide runnable");

            hide();
        }
    };

    public VideoControllerPanel(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Skips inflation and view lookup in the layout editor preview.
        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context context) {
        mContext = context;

        LayoutInflater.from(mContext).inflate(R.layout.layout_media_control_pannel, this);

        mPassTime = (TextView) findViewById(R.id.pass_time);
        mRemainingTime = (TextView) findViewById(R.id.remaining_time);

        mSeekBar = (SeekBar) findViewById(R.id.seekbar);
        mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);

        mPlayResumeBtn = (ImageView) findViewById(R.id.pause_resume_button);
        mPlayResumeBtn.setOnClickListener(mPlayPauseClickListener);
        enhanceTouchArea(mPlayResumeBtn);

        mRewindBtn = (ImageView) findViewById(R.id.rewind_button);
        mRewindBtn.setOnClickListener(mRewindClickListener);
        enhanceTouchArea(mRewindBtn);

        mFullscreenBtn = (ImageView) findViewById(R.id.fullscreen_button);
        // The panel starts in the non-fullscreen state, so the first click requests fullscreen.
        mFullscreenBtn.setTag(R.id.video_is_fullscreen, false);
        mFullscreenBtn.setOnClickListener(mFullscreenClickListener);
        enhanceTouchArea(mFullscreenBtn);

        // Starts hidden, so the host has to call show() to display it and start refreshing.
        hide();
    }

    /**
     * Posts to the parent so the hit rect is read after layout. The touch delegate then makes the
     * button respond 15 pixels beyond each edge.
     */
    private void enhanceTouchArea(final ImageView view)
    {
        final View parent = (View) view.getParent();
        if (parent != null) {
            parent.post( new Runnable()
            {
                @Override
                public void run()
                {
                    final Rect r = new Rect();
                    view.getHitRect(r);
                    r.top -= 15;
                    r.bottom += 15;
                    r.left -= 15;
                    r.right += 15;
                    parent.setTouchDelegate( new TouchDelegate( r , view));
                }
            });
        }
    }

    /**
     * Refreshes the icon, times and seek bar immediately, whether or not the media player is
     * prepared yet.
     */
    public void setVideoView( VideoView videoView, OnControlChangeListener listener ) {
        mOnControlChangeListener = listener;
        mVideoView = videoView;
        mPlayResumeBtn.setImageResource( (mVideoView!=null && mVideoView.isPlaying())?
                R.drawable.btn_video_pause_selector:
                R.drawable.btn_video_play_selector );
        mPassTime.setText(getPassTime());
        mRemainingTime.setText(getRemainingTime());
        mSeekBar.setProgress(getVideoProgress());
        mSeekBar.setSecondaryProgress(getSecondaryProgress());
    }

    /**
     * The icon and enabled state are always refreshed, but the time text and seek bar change only
     * after prepare.
     */
    public void update() {
        mPlayResumeBtn.setImageResource( (mVideoView!=null && mVideoView.isPlaying())?
                R.drawable.btn_video_pause_selector:
                R.drawable.btn_video_play_selector );
        mPlayResumeBtn.setEnabled(isPrepared);
        if( isPrepared ) {
            mPassTime.setText(getPassTime());
            mRemainingTime.setText(getRemainingTime());
            mSeekBar.setProgress(getVideoProgress());
            mSeekBar.setSecondaryProgress(getSecondaryProgress());
        }
    }

    /**
     * The rewind button is shown only in fullscreen. The stored tag makes the next fullscreen
     * click request the opposite state.
     */
    public void setFullscreenBtn(boolean isFullscreen){

        SLog.i(TAG, "setFullscreenBtn ,  isFullscreen ? " + isFullscreen);

        if(mFullscreenBtn!=null) {
            mFullscreenBtn.setImageResource(isFullscreen ?
                    R.drawable.btn_video_exit_fullscreen_selector :
                    R.drawable.btn_video_fullscreen_selector);
            mFullscreenBtn.setTag(R.id.video_is_fullscreen, isFullscreen);
        }

        if(mRewindBtn!=null) {
            mRewindBtn.setVisibility(isFullscreen? View.VISIBLE: View.GONE);
        }
    }

    /**
     * Formats the position as mm:ss: 125,000 ms gives 2 minutes and 125 − 120 = 5 seconds, so
     * "02:05". Minutes do not wrap at 60, and the result is an empty string when no VideoView is
     * bound.
     */
    private String getPassTime() {

        String videoDuration = "";

        if( mVideoView!=null ) {

            SLog.i(TAG, "Current position : " + mVideoView.getCurrentPosition());

            long milliseconds = mVideoView.getCurrentPosition();

            videoDuration = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(milliseconds),
                    TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds))
            );
        }

        return videoDuration;
    }

    /**
     * Shows the time left with a leading minus: a duration of 90,000 ms at position 30,000 gives
     * "-01:00". It returns null when no VideoView is bound.
     */
    private String getRemainingTime() {
        String remainingTime = null;

        if( mVideoView!=null ) {
            SLog.i(TAG, "RemainingTime : " + (mVideoView.getDuration() - mVideoView.getCurrentPosition()));

            long milliseconds = mVideoView.getDuration() - mVideoView.getCurrentPosition();

            remainingTime = "-"+String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(milliseconds),
                    TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds))
            );
        }

        return remainingTime;
    }

    /**
     * Returns the position as a whole percentage of the duration, truncated: 30,000 / 120,000
     * gives 25.
     */
    private int getVideoProgress(){

        int progress;

        if( mVideoView == null ) {
            progress = 0;
        }
        else {
            progress = (int)(100*((float)mVideoView.getCurrentPosition()/(float)mVideoView.getDuration()));

            SLog.i(TAG, "Primary progress : " + (float) mVideoView.getCurrentPosition() +
                    " / " + (float) mVideoView.getDuration() + " = " + String.valueOf(progress));
        }

        return progress;
    }

    /**
     * Takes the buffered percentage straight from the VideoView, so it shares the 0–100 scale of
     * the primary progress.
     */
    private int getSecondaryProgress(){

        int secondProgress;

        if( mVideoView==null ) {
            secondProgress = 0;
        }
        else {
            secondProgress = mVideoView.getBufferPercentage();
            SLog.i(TAG, "Buffer Percentage : " + secondProgress);
        }

        return secondProgress;
    }

    public boolean isShowing() {
        return (getVisibility()==View.VISIBLE);
    }

    public void show() {
        show(HIDE_VIEW_POST_DELAYED);
    }

    /**
     * Raises any delay below 5 s to 5 s, so show(2000) hides after 5,000 ms and show(8000) after
     * 8,000 ms. The refresh is posted with no delay so the texts update at once. The earlier hide
     * is removed first so it cannot cut the new display short.
     */
    public void show(long delayed) {

        delayed = delayed<HIDE_VIEW_POST_DELAYED?HIDE_VIEW_POST_DELAYED:delayed;

        setVisibility(View.VISIBLE);
        postDelayed(updateView, 0);

        removeCallbacks(hideView);
        postDelayed(hideView, delayed);
    }

    /**
     * Only stops the refresh chain. A pending hideView may still run later, but it just hides the
     * panel again.
     */
    public void hide() {
        setVisibility(View.GONE);

        removeCallbacks(updateView);
    }

    /**
     * Fires when the position is strictly over 10 s: 10,500 ms gives 10.5 and fires, while exactly
     * 10,000 does not. Without a bound VideoView and listener, the check is skipped.
     */
    private void checkVideoPassLength() {

        if( mVideoView!=null && mOnControlChangeListener !=null ) {

            if( !isNoticeOver10sec ) {
                long milliseconds = mVideoView.getCurrentPosition();
                if ((double)milliseconds * 0.001 > 10.0) {
                    mOnControlChangeListener.onOver10sec();
                    isNoticeOver10sec = true;
                }
            }
        }
    }

    /**
     * Stores the flag and refreshes the icon. The button's enabled state follows on the next
     * update().
     */
    public void onMediaPlayerPrepared(boolean isOnPrepared) {

        this.isPrepared = isOnPrepared;

        mPlayResumeBtn.setImageResource((mVideoView != null && mVideoView.isPlaying()) ?
                R.drawable.btn_video_pause_selector :
                R.drawable.btn_video_play_selector);
    }
}
