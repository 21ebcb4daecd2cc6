/*
 * Drives a live stream for one Quasavo shown in a DownStream view. Live-stream and recording
 * requests are published as JSON commands on that Quasavo's connection channel. joinStream asks
 * the media API for a stream URI and hands it to the view, whose playback events reach the caller
 * through VideoStatusListener. Stopping first requests a snapshot and ends any recording this
 * object knows of, then stops the view on a background task. initVideo must run first, because the
 * methods that need the view or the context skip their work while mPlayView or mContext is null;
 * snapshots are written on a worker thread and their time is stored in shared preferences.
 */
package com.quasavo.sentriapp.media;

import android.content.Context;

import com.quasavo.lib.content.JoinStreamBodyClass;
import com.quasavo.lib.content.MessageEnum;
import com.quasavo.lib.remoteCmds.CmdCreator;
import com.quasavo.lib.remoteCmds.IRemoteCmd;
import com.quasavo.lib.restapi.ResponseObject;
import com.quasavo.lib.restapi.RestApi;
import com.quasavo.lib.restapi.result.media.JoinResult;
import com.quasavo.lib.util.BackgroundTask;
import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.ctrl.QuasavoManager;
import com.quasavo.sentriapp.data.QuasavoUser;
import com.quasavo.sentriapp.util.MobileDataCollector;
import com.quasavo.sentriapp.util.NonUiHandler;
import com.quasavo.sentriapp.util.QuasavoAppSharedPrefs;
import com.quasavo.sentriapp.util.Util;
import com.quasavo.videostream.common.DownStream;
import com.quasavo.videostream.common.DownStreamCallback;
import com.quasavo.videostream.common.SnapshotCallback;
import com.quasavo.videostream.common.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import retrofit.RetrofitError;

/**
 * Controls one live stream shown in a DownStream view. Remote commands go to the Quasavo's
 * connection channel, while joining and stopping playback run as BackgroundTasks. Most entry
 * points do nothing once mContext is null.
 */
public class LiveStreamPlayer {

    private final static String TAG = LiveStreamPlayer.class.getSimpleName();

    /**
     * Set by initVideo and cleared by stop(). After stop(), snapshots, playback and
     * StopPlayingTask all skip the view.
     */
    private DownStream mPlayView = null;
    /**
     * Null until initVideo is called, or if it is called with null. The methods that need it
     * return early while it is null.
     */
    private Context mContext = null;
    private VideoStatusListener mStatusListener = null;
    /**
     * Only this object's own record of recording state. startRecordLiveStream does not set it, so
     * callers set it through setIsLiveRecording. stopLiveRecordIfNeeded reads it and clears it.
     */
    private boolean mIsLiveStreamRecording = false;

    public LiveStreamPlayer(){
    }

    public void initVideo(Context context, DownStream playView) {
        SLog.i(TAG, "initVideo");
        mContext = context;
        mPlayView = playView;
    }

    /**
     * Only publishes the request. Playback comes through joinStream. A null quasavoId sends
     * nothing.
     */
    public void requestLiveStream(String quasavoId) {

        if (mContext == null) {
            SLog.d(TAG, "Activity is destroyed, do nothing");
            return;
        }

        if (quasavoId != null) {
            SLog.d(TAG, "Send request Quasavo live stream Command");
            IRemoteCmd cmd = CmdCreator.generateCmd(MessageEnum.MOBILE_REQUEST_LIVE_STREAMING, quasavoId);
            // The command is serialized to JSON and published on the channel of this Quasavo's
            // connect info.
            QuasavoManager.getInstance(mContext).getQuasavoData(quasavoId).getConnectInfo().publishToChannel(cmd.toJSON());
        }
    }

    /**
     * The snapshot is requested while the view still holds frames, and recording is stopped before
     * playback ends. Both steps run before the mContext check. Without a context the snapshot is
     * still taken, but SaveSnapshotRunnable then skips saving it, and no stop command is sent.
     */
    public void stopPlayLiveStream(String quasavoId) {

        takeSnapshot(quasavoId);

        stopLiveRecordIfNeeded(quasavoId);

        SLog.d(TAG, "Stop Live Streaming");
        if (mContext == null) {
            SLog.d(TAG, "Activity is destroyed, do nothing");
            return;
        }

        StopPlayingTask task = new StopPlayingTask(mContext);
        task.execute();
    }

    /**
     * The flag is cleared even when stopRecordLiveStream sent nothing because mContext or
     * quasavoId was null.
     */
    public void stopLiveRecordIfNeeded(String quasavoId) {
        if(mIsLiveStreamRecording) {
            stopRecordLiveStream(quasavoId);
            setIsLiveRecording(false);
        }
    }

    public void startRecordLiveStream(String quasavoId) {
        if (mContext == null) {
            SLog.d(TAG, "Activity is destroyed, do nothing");
            return;
        }

        if (quasavoId != null) {
            SLog.i(TAG, "Start RecordLiveStream");
            IRemoteCmd cmd = CmdCreator.generateCmd(MessageEnum.MOBILE_REQUEST_START_LIVE_RECORDING, quasavoId);
            QuasavoManager.getInstance(mContext).getQuasavoData(quasavoId).getConnectInfo().publishToChannel(cmd.toJSON());
        }
    }

    public void stopRecordLiveStream(String quasavoId) {

        if (mContext == null) {
            SLog.d(TAG, "Activity is destroyed, do nothing");
            return;
        }

        if (quasavoId != null) {
            SLog.i(TAG, "stop RecordLiveStream");
            IRemoteCmd cmd = CmdCreator.generateCmd(MessageEnum.MOBILE_REQUEST_STOP_LIVE_RECORDING, quasavoId);
            QuasavoManager.getInstance(mContext).getQuasavoData(quasavoId).getConnectInfo().publishToChannel(cmd.toJSON());
        }
    }

    /**
     * The snapshot size is set and the callback is attached before snapshot() is called, so the
     * captured frame has a receiver. The bytes arrive in onSnapshoted and are written on the
     * NonUiHandler worker, not inside the callback.
     */
    public void takeSnapshot(final String quasavoId) {
        if (mPlayView != null) {
            SLog.d(TAG, "takeSnapshot");

            mPlayView.configure("SNAP_SHOT_WIDTH", 640);
            mPlayView.configure("SNAP_SHOT_HEIGHT", 360);
            mPlayView.setCallback(new SnapshotCallback() {
                @Override
                public void onSnapshoted(byte[] data, int w, int h) {
                    SLog.d(TAG, "onSnapshoted , w:" + w + "  h:" + h);

                    // Without data or an id there is no file to write. Both the write and the
                    // snapshot-time update are skipped.
                    if (data == null || data.length <= 0 || quasavoId == null) {
                        SLog.d(TAG, "onSnapshoted data is NULL or length=0 or quasavo id is null");
                        return;
                    }

                    NonUiHandler.getWorker().post(new SaveSnapshotRunnable(data, quasavoId));
                }
            });

            mPlayView.snapshot();
        }
    }

    /**
     * A null quasavoId skips everything, including the listener notification. Otherwise the
     * listener hears onStreamReadytoJoin before the join request starts.
     */
    public void joinStream(String quasavoId) {

        if (quasavoId != null) {
            if (mContext == null) {
                SLog.d(TAG, "Activity is destroyed, do nothing");
                return;
            }
            SLog.i(TAG, "joinStream");

            if (mStatusListener != null) {
                mStatusListener.onStreamReadytoJoin();
            }

            JoinVideoStreamTask task = new JoinVideoStreamTask(mContext, quasavoId);
            task.execute();
        }
    }

    /**
     * Releases the view and drops the reference. mContext and the listener are kept.
     */
    public void stop() {
        if (mPlayView != null) {
            mPlayView.release();
            mPlayView = null;
        }
    }

    public boolean isLiveRecording() {
        return mIsLiveStreamRecording;
    }

    public void setIsLiveRecording(boolean isRecording) {
        mIsLiveStreamRecording = isRecording;
    }

    /**
     * Called from JoinVideoStreamTask.doInBackground. mPlayView is copied to a local first, so a
     * stop() that clears the field between the check and the calls cannot make them run on null.
     * The callback is attached before configuration and startPlaying, so playback events reach
     * PlayStreamCallback.
     */
    private void playJoinedStream(Context context, String quasavoId, String streamuri) {

        SLog.i(TAG, "Join stream URL : " + streamuri);

        DownStream playView = mPlayView;
        if (playView == null) {
            SLog.d(TAG, "mPlayView==null");
            return;
        }
        SLog.i(TAG, "Start playing  : " + streamuri);

        playView.setCallback(new PlayStreamCallback());
        playView.configure("BUFFER_SIZE", 1000);
        playView.configure("RTSP", streamuri);
        playView.startPlaying();
    }

    public void setPlayingStopUI(int rc) {
        if (mStatusListener != null) {
            mStatusListener.onPlayingStopped(rc);
        }
    }

    public void showErrorMessage() {
        if (mStatusListener != null) {
            mStatusListener.showErrorMessage();
        }
    }

    public void setVideoStatusListener(VideoStatusListener listener) {
        mStatusListener = listener;
    }

    public interface VideoStatusListener {
        void onFirstDisplay();
        void showErrorMessage();
        void onErrorDisplay();
        void onPlayFailed();
        void onPlayingStarted();
        void onPlayingStopped(int rc);
        void onStreamReadytoJoin();
    }

    /**
     * Maps DownStream playback events onto VideoStatusListener and records usage in
     * MobileDataCollector. The first displayed frame logs a successful play and starts the
     * live-video timer. onPlayingStopped finishes that timer with the stop reason converted to
     * text.
     */
    private class PlayStreamCallback extends DownStreamCallback {

        @Override
        public void onFirstDisplayed() {
            if (mContext == null) {
                SLog.d(TAG, "Activity is destroyed, do nothing");
                return;
            }

            SLog.d(TAG, "PlayStreamCallback -> onFirstDisplayed()");

            if (mStatusListener != null) {
                mStatusListener.onFirstDisplay();
            }

            MobileDataCollector.getInstance(mContext).updateSingleEvent("Mobile.Success.PLAY_LIVE_VIDEO");
            MobileDataCollector.getInstance(mContext).startTimeEvent("Mobile.Time.LIVE_VIDEO");
        }

        /**
         * It only notifies the listener, so unlike the other two events it does not check
         * mContext.
         */
        @Override
        public void onPlayingStarted() {
            SLog.d(TAG, "PlayStreamCallback -> onPlayingStarted()");
            if (mStatusListener != null) {
                mStatusListener.onPlayingStarted();
            }
        }

        @Override
        public void onPlayingStopped(int rc) {
            if (mContext == null) {
                SLog.d(TAG, "Activity is destroyed, do nothing");
                return;
            }

            SLog.d(TAG, "PlayStreamCallback -> onStopped() , reason: " + Utils.ReasonToString(rc));
            setPlayingStopUI(rc);

            MobileDataCollector.getInstance(mContext).finishLiveStreamEvent(Utils.ReasonToString(rc));
        }
    }

    /**
     * Asks the media API to join the stream for one Quasavo, then plays the returned stream URI.
     */
    private class JoinVideoStreamTask extends BackgroundTask {
        /**
         * Shadows the outer mContext. doInBackground reads its context through getContext()
         * instead.
         */
        private Context mContext = null;
        private String mQuasavoId = null;

        public JoinVideoStreamTask(Context context, String quasavoId) {
            super(context);
            mContext = context;
            mQuasavoId = quasavoId;
        }

        @Override
        protected Void doInBackground(Void... params) {
            Void o = null;
            Context context =getContext();
            // The token is fetched before the try, so only a RetrofitError from the API call is
            // caught below.
            String userToken = QuasavoUser.getCurrentUser(context).getUserToken();

            try {
                SLog.i(TAG, "quasavoId:" + mQuasavoId);

                JoinStreamBodyClass body = new JoinStreamBodyClass();
                body.setQuasavo_id(mQuasavoId);
                ResponseObject<JoinResult> ro = RestApi.mediaApi().joinStream(userToken, body);

                // Result code 0 is the success case. A null response, any other code, or a
                // RetrofitError all lead to onErrorDisplay instead of playback.
                if (ro != null && ro.getResult_code() == 0) {
                    playJoinedStream(context, mQuasavoId, ro.getResult_data().getStream_uri());
                    SLog.i(TAG, "Join stream success.");
                } else {
                    SLog.e(TAG, "Failed to join stream !!!  , quasavo id : " + mQuasavoId);

                    if (mStatusListener != null) {
                        mStatusListener.onErrorDisplay();
                    }
                }
            } catch (RetrofitError e) {
                SLog.w(TAG, "error on join stream", e.fillInStackTrace());

                if (mStatusListener != null) {
                    mStatusListener.onErrorDisplay();
                }
            }
            return o;
        }

    }

    /**
     * Stops the view through a local copy of mPlayView. The view is not released; stop() does
     * that.
     */
    private class StopPlayingTask extends BackgroundTask {

        public StopPlayingTask(Context context) {
            super(context);
        }

        @Override
        protected Void doInBackground(Void... params) {

            DownStream playView = mPlayView;
            if (playView != null) {
                playView.stopPlaying();
            }

            return super.doInBackground(params);
        }
    }

    /**
     * Writes the latest snapshot bytes to this Quasavo's snapshot path, then records the current
     * time for that Quasavo.
     */
    private class SaveSnapshotRunnable implements Runnable {

        /**
         * Held by reference from the SnapshotCallback until the worker runs.
         */
        private byte[] mData;
        private String mQuasavoId;

        public SaveSnapshotRunnable(byte[] data, String quasavoId){
            mData = data;
            mQuasavoId = quasavoId;
        }

        /**
         * Any existing file is deleted, then the whole array is written. Write errors are only
         * printed, and the snapshot time is still stored afterwards.
         */
        @Override
        public void run(){

            if(mContext == null) {
                SLog.d(TAG, "Activity is destroyed, do nothing");
                return;
            }

            SLog.d(TAG, "SaveSnapshotRunnable run() , quasavo id : " + mQuasavoId);
            try {
                File snapshotFile = new File(Util.getLiveStreamSnapshotPath(mContext, mQuasavoId));
                if(snapshotFile.exists()) {
                    snapshotFile.delete();
                }
                // close() in the finally block runs even if write throws. The IOException then
                // reaches the outer catch.
                FileOutputStream out = new FileOutputStream(snapshotFile);
                try {
                    out.write(mData);
                } finally {
                    out.close();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // update snapshot time
            QuasavoAppSharedPrefs sharedPrefs = QuasavoAppSharedPrefs.getInstance(mContext);
            sharedPrefs.putSnapshotTime(System.currentTimeMillis(), mQuasavoId);
        }
    }
}
