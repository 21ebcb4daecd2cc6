/*
 * Shows a status line over a video: live, connecting, snapshot time, recording time and siren
 * countdown. Two java.util.Timers tick every second on background threads. Their tasks only bump
 * counters and send messages to the handler, which updates the TextView on the thread that created
 * the handler. Starting the siren also queues a delayed message that sends a start-siren command
 * through the device's connection 5 s later, and stopSiren cancels both. cleanRecordTimer and
 * cleanSirenTimer cancel their timer and reset its counter.
 */
package com.quasavo.sentriapp.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.lib.content.MessageEnum;
import com.quasavo.lib.remoteCmds.CmdCreator;
import com.quasavo.lib.remoteCmds.IRemoteCmd;
import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.ctrl.QuasavoManager;

import java.util.Timer;
import java.util.TimerTask;

public class VideoInfoTextView extends LinearLayout {

    private final static String TAG = VideoInfoTextView.class.getSimpleName();

    private Context mContext;
    private TextView mInfoText;

    /**
     * These are the handler's message codes, one per screen update plus the delayed siren command.
     */
    final public int WHAT_RECORDING_VIDEO = 0;
    final public int WHAT_SIREN_WILL_SOUND_IN5SEC = 1;
    final public int WHAT_SIREN_ON = 2;
    final public int WHAT_SIREN_ON_QUASAVO = 3;

    /**
     * tsec counts seconds since recording started. The timer thread increments it, and
     * updateRecordingInfo splits it into csec and cmin.
     */
    private int tsec = 0;
    private int csec = 0;
    private int cmin = 0;

    /**
     * Tick thresholds for the siren task: ticks 0–4 post the countdown, 5–34 post siren-on, and
     * later ticks post nothing while the timer keeps running.
     */
    private final int mSirenCountTimesUp = 35;
    private final int mSirenCountMax = 5;
    /**
     * Volatile because the timer thread writes it while sirenCountDown and sirenOn read it on the
     * handler thread.
     */
    private volatile int mSirenCount = 0;

    private Timer mTimer = null;
    private TimerTask mTask = null;

    private Timer mSirenTimer = null;
    private TimerTask mSirenTask = null;

    private StringBuffer mStringBuffer = null;

    public VideoInfoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {
            init(context);
        }
    }

    private void init(Context context) {
        mContext = context;

        LayoutInflater.from(context).inflate(R.layout.layout_live_video_info, this);

        mInfoText = (TextView) findViewById(R.id.info_text);
    }

    /**
     * Stops the recording clock and resets tsec, but leaves any running siren timer alone.
     */
    public void liveState() {

        if( mInfoText!=null && mContext!=null ) {

            cleanRecordTimer();

            mInfoText.setText(R.string.live_text);
            mInfoText.setTextColor(mContext.getResources().getColor(R.color.video_live_color));
            SLog.d(TAG, "live state");
        }
    }

    public void snapshotState(String timestamp) {

        if( mInfoText!=null && mContext!=null && timestamp!=null ) {

            cleanRecordTimer();
            cleanSirenTimer();

            String timeString = null;
            mInfoText.setText(timeString);
            mInfoText.setTextColor(mContext.getResources().getColor(R.color.snapshot_time_color));
            SLog.d(TAG, "snapshot state : " + timeString);

        }

    }

    /**
     * Clears only the text; any running timers keep posting and will overwrite it.
     */
    public void disableState() {

        if( mInfoText!=null ) {
            mInfoText.setText("");
        }

    }

    public void connectingState() {

        if( mInfoText!=null && mContext!=null ) {
            mInfoText.setText(R.string.connecting_state_text);
            mInfoText.setTextColor(mContext.getResources().getColor(R.color.video_live_color));
            SLog.d(TAG, "connecting state");
        }

    }


    /**
     * The first tick runs immediately and increments tsec before posting, so the display starts at
     * 00:01 after a cleanRecordTimer.
     */
    public void recordingState() {

        if( mInfoText!=null ) {
            if(mTimer==null) {
                mTimer = new Timer();
            }
            mTimer.schedule(newTask(), 0, 1000);
            SLog.d(TAG, "recording state");
        }

    }

    public void stopSiren() {
        SLog.d(TAG, "stop siren");

        cleanSirenTimer();

        // Dropping the pending message cancels the start-siren command if stopSiren is called
        // within 5 s of sirenWillSoundIn5Sec.
        handler.removeMessages(WHAT_SIREN_ON_QUASAVO);

    }

    public void sirenWillSoundIn5Sec(String quasavoId) {

        if( mInfoText!=null && mContext!=null ) {

            if(mSirenTimer==null) {
                mSirenTimer = new Timer();
            }
            // Resets the count so the countdown always restarts from 5.
            mSirenCount = 0;
            mSirenTimer.schedule(newSirenTask(), 0, 1000);

            // The device id rides in msg.obj and is read back when the command is sent.
            handler.sendMessageDelayed( handler.obtainMessage(WHAT_SIREN_ON_QUASAVO, quasavoId), 5000 );
            SLog.d(TAG, "siren sound in 5sec state");

        }
    }

    public void sirenCountDown() {

        if( mInfoText!=null && mContext!=null ) {

            mInfoText.setTextColor(mContext.getResources().getColor(R.color.siren_on));
            // The task bumps the count just before posting, so the first tick normally shows 6 - 1
            // = 5.
            mInfoText.setText(String.format(mContext.getResources().getString(R.string.siren_will_sound_in_secs), 6-mSirenCount));

            SLog.d(TAG, "siren count down state");
        }

    }

    public void sirenOn() {

        if( mInfoText!=null && mContext!=null ) {

            mInfoText.setTextColor(mContext.getResources().getColor(R.color.siren_on));
            // The task bumps the count before posting, so its first siren-on post (count 5) shows
            // 31 − 1 = 30. The last post (count 34) shows 31 − 30 = 1.
            mInfoText.setText(String.format(mContext.getResources().getString(R.string.siren_on), 31 - (mSirenCount - 5)));

            SLog.d(TAG, "siren count down state");

        }

    }

    public void cleanRecordTimer() {

        if(mTimer!=null) {
            // A cancelled Timer cannot schedule again, so it is dropped, and recordingState builds
            // a new one.
            mTimer.cancel();
            mTimer = null;
        }

        if (mTask!=null) {
            mTask.cancel();
            mTask=null;
        }

        tsec = 0;

    }

    public void cleanSirenTimer() {

        if(mSirenTimer!=null) {
            mSirenTimer.cancel();
            mSirenTimer = null;
        }

        if (mSirenTask!=null) {
            mSirenTask.cancel();
            mSirenTask=null;
        }

        mSirenCount = 0;

    }


    /**
     * The no-argument Handler binds to the Looper of the thread that builds this view, so
     * handleMessage runs there.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case WHAT_RECORDING_VIDEO :

                    updateRecordingInfo();

                    break;

                case WHAT_SIREN_WILL_SOUND_IN5SEC :

                    sirenCountDown();

                    break;

                case WHAT_SIREN_ON :

                    sirenOn();

                    break;

                case WHAT_SIREN_ON_QUASAVO :
                {

                    final String quasavoId = (String) msg.obj;

                    IRemoteCmd startSiren = CmdCreator.generateCmd(MessageEnum.MOBILE_REQUEST_START_SIREN, quasavoId);

                    // Looks up the device by id and publishes the start-siren command as JSON on
                    // its connection channel.
                    QuasavoManager.getInstance(mContext).getQuasavoData(quasavoId).getConnectInfo().publishToChannel(startSiren.toJSON());

                }

                break;
            }
        }
    };


    /**
     * Formats tsec as "mm:ss" after the recording label: 75 gives "01:15" and 605 gives "10:05".
     * Minutes are not capped.
     */
    private void updateRecordingInfo() {

        if( mContext!=null && mInfoText!=null ) {

            csec = tsec % 60;
            cmin = tsec / 60;

            if (mStringBuffer == null) {
                mStringBuffer = new StringBuffer();
            }

            mStringBuffer.setLength(0);

            mStringBuffer.append(mContext.getString(R.string.recording_text));
            mStringBuffer.append(" ");

            if (cmin < 10) {
                mStringBuffer.append("0");
                mStringBuffer.append(cmin);
            } else {
                mStringBuffer.append(cmin);
            }

            if (csec < 10) {
                mStringBuffer.append(":0");
                mStringBuffer.append(csec);
            } else {
                mStringBuffer.append(":");
                mStringBuffer.append(csec);
            }

            mInfoText.setText(mStringBuffer.toString());
        }

    }

    /**
     * Returns the cached task until cleanRecordTimer nulls it, after which a fresh task is built.
     */
    private TimerTask newTask()
    {
        if( mTask==null ) {
            mTask = new TimerTask() {
                public void run() {
                    tsec++;
                    handler.obtainMessage(WHAT_RECORDING_VIDEO).sendToTarget();
                }
            };
        }

        return mTask;
    }

    private TimerTask newSirenTask()
    {
        if( mSirenTask==null ) {
            mSirenTask = new TimerTask() {
                public void run() {
                    SLog.d(TAG, "Siren task , mSirenCount = " + mSirenCount);
                    // Post-increment means count is the value before the bump: the first tick sees
                    // 0 and posts a countdown, while mSirenCount becomes 1 and the text shows 5.
                    int count = mSirenCount++;
                    if(count<mSirenCountMax) {
                        handler.obtainMessage(WHAT_SIREN_WILL_SOUND_IN5SEC).sendToTarget();
                    }
                    else if(count<mSirenCountTimesUp) {
                        handler.obtainMessage(WHAT_SIREN_ON).sendToTarget();
                    }
                }
            };
        }

        return mSirenTask;
    }
}
