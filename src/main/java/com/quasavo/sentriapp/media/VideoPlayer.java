/*
 * Plays a recorded media item in an Android VideoView. playVideo starts PlayVideoTask, which
 * chooses the URL source by media type. A video item gets a stream URI from the media REST API.
 * Any other type gets a presigned S3 URL for the item's bucket path, served as audio/mp4.
 * onPostExecute passes a non-null URL to playVideoStream, and the view's prepared, completion and
 * error events go to VideoStatusListener. pause and resume share mCurrentPosition, so resume seeks
 * back to where pause stopped.
 */
package com.quasavo.sentriapp.media;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.widget.VideoView;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.quasavo.lib.content.MediaItem;
import com.quasavo.lib.content.MediaType;
import com.quasavo.lib.content.PlayVideoBodyClass;
import com.quasavo.lib.restapi.ResponseObject;
import com.quasavo.lib.restapi.RestApi;
import com.quasavo.lib.restapi.result.media.VideoPlayResult;
import com.quasavo.lib.util.CommonUtil;
import com.quasavo.lib.util.Houdini;
import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.data.QuasavoUser;
import com.quasavo.sentriapp.util.Const;

import java.net.URL;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import retrofit.RetrofitError;

public class VideoPlayer {

    private final static String TAG = VideoPlayer.class.getSimpleName();

    private VideoView mVideoView;
    private VideoStatusListener mStatusListener = null;
    /**
     * Position in milliseconds, saved by pause and passed to seekTo by resume. It starts at 0.
     */
    private int mCurrentPosition = 0;
    private Context mAppContext = null;

    public VideoPlayer(Context context){
        mAppContext = context;
    }

    public void initVideo(VideoView playView) {
        SLog.i(TAG, "initVideo");
        mVideoView = playView;
    }

    /**
     * The position is read before pausing. With no view set, nothing happens and the listener is
     * not told.
     */
    public void pause(){
        if(mVideoView != null)
        {
            mCurrentPosition = mVideoView.getCurrentPosition();
            mVideoView.pause();
            if(mStatusListener != null) {
                mStatusListener.onPlayPause(getPassTime());
            }
        }
    }

    /**
     * Only seeks; it does not call start on the view. The listener hears onPlayResume even when no
     * view is set.
     */
    public void resume(){
        if(mVideoView != null){
            mVideoView.seekTo(mCurrentPosition);
        }

        if(mStatusListener != null){
            mStatusListener.onPlayResume();
        }
    }

    public void startPlaying() {
        if(mStatusListener != null) {
            mStatusListener.onFirstDisplay();
        }
    }

    public void playVideo(Context context, String quasavoId, MediaItem mediaItem) {
        SLog.i(TAG, "playVideo");
        PlayVideoTask task = new PlayVideoTask(context, quasavoId, mediaItem);
        task.execute();
    }

    /**
     * Stops playback but keeps the view. stop() instead only drops the reference without stopping
     * playback.
     */
    public void stopVideo() {
        SLog.i(TAG, "stopVideo");
        if (mVideoView != null) {
            mVideoView.stopPlayback();
        }
    }

    public void stop() {
        SLog.i(TAG, "stop");
        if (mVideoView != null) {
            mVideoView = null;
        }
    }

    /**
     * The String result is the URL to play. Null means none was obtained, and playback is skipped.
     */
    private class PlayVideoTask extends AsyncTask<Void, Void, String>{
        private String mQuasavoId = null;
        private String mVideoId = null;
        private Context mContext = null;
        private MediaType mMediaType = MediaType.VIDEO;

        public PlayVideoTask(Context context, String quasavoId, MediaItem mediaItem){
            mContext = context;
            mQuasavoId = quasavoId;
            // The bucket path serves as the video id in the API body and as the S3 object key in
            // getAudioUrl.
            mVideoId = mediaItem.getBucket_path();
            mMediaType = mediaItem.getType();
        }

        /**
         * Signs a URL for the object with the response Content-Type overridden to audio/mp4, so
         * the media player receives that type from S3.
         */
        private String getAudioUrl(){
            String accessKey = Houdini.get().getAwsSnapshotDLAccessKey();
            String secretKey = Houdini.get().getAwsSnapshotDLSecretKey();

            AWSCredentials credentials = new BasicAWSCredentials(accessKey, secretKey);
            TransferManager transferManager = new TransferManager(credentials);

            Region.getRegion(Regions.fromName("us-west-2"));

            ResponseHeaderOverrides responseHeaderOverrides = new ResponseHeaderOverrides();
            responseHeaderOverrides.setContentType("audio/mp4");

            GeneratePresignedUrlRequest request = new GeneratePresignedUrlRequest(
                    Const.BUCKET_ID_SNAPSHOT_STAGE, mVideoId);
            // The URL expires one hour after it is generated.
            request.setExpiration(new Date(System.currentTimeMillis() + CommonUtil.MILLIS_SECOND_OF_HOUR));
            request.setResponseHeaders(responseHeaderOverrides);

            URL url = transferManager.getAmazonS3Client().generatePresignedUrl(request);

            return url.toString();
        }

        /**
         * Returns null on any failure. onApiServerError is called here from doInBackground, so it
         * runs on the AsyncTask worker thread, not the UI thread.
         */
        private String getVideoUrl(){
            String mUrl = null;
            String userToken = QuasavoUser.getCurrentUser(mContext).getUserToken();
            try {
                PlayVideoBodyClass body = new PlayVideoBodyClass();
                body.setQuasavo_id(mQuasavoId);
                body.setVideo_id(mVideoId);
                ResponseObject<VideoPlayResult> ro = RestApi.mediaApi().playVideo(userToken, body);
                if (ro != null && ro.getResult_code() == 0) {
                    mUrl = ro.getResult_data().getStream_uri();
                } else {
                    SLog.e(TAG, "Failed to play video !!!  , quasavo id : " + mQuasavoId);

                    if (mStatusListener != null) {
                        mStatusListener.onApiServerError();
                    }
                }
            } catch (RetrofitError e) {
                if (mStatusListener != null) {
                    mStatusListener.onApiServerError();
                }
                SLog.w(TAG, "error on play video", e.fillInStackTrace());
            }

            return mUrl;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if(result != null) {
                playVideoStream(result);
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            // Types are compared by their getType() values. Every type other than VIDEO, not only
            // audio, takes the S3 path.
            return mMediaType.getType() == MediaType.VIDEO.getType() ? getVideoUrl()
                                                                     : getAudioUrl() ;
        }
    }

    /**
     * onPlayStarted fires as soon as start() is called. onFirstDisplay comes later from
     * onPrepared, once the view has prepared the stream.
     */
    private void playVideoStream(String streamuri) {

        SLog.i(TAG, "Play Video URL : " + streamuri);

        if (mVideoView != null) {

            mVideoView.setVideoURI(Uri.parse(streamuri));
            mVideoView.start();

            if(mStatusListener != null) {
                mStatusListener.onPlayStarted();
            }

            mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaplayer) {
                    SLog.i(TAG, "onPrepared");

                    if(mStatusListener != null) {
                        mStatusListener.onFirstDisplay();
                    }
                }
            });

            mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp){

                    SLog.i(TAG, "onCompletion");

                    if(mStatusListener != null){
                        mStatusListener.onPlayStopped(getPassTime());
                    }
                }
            });

            mVideoView.setOnInfoListener(new MediaPlayer.OnInfoListener(){
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra){

                    SLog.i(TAG, "onInfo , " + what + "  " + extra);

                    // Returning false marks the info event as not handled.
                    return false;
                }
            });

            mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    SLog.i(TAG, "onError , " + what + "  " + extra);
                    if(mStatusListener != null){
                        mStatusListener.onApiServerError();
                    }
                    // Returning false leaves the error unhandled, so VideoView goes on with its
                    // own default error handling after the listener is told.
                    return false;
                }

            });
        }
    }

    /**
     * Formats the current position as minutes and seconds, or returns an empty string when no view
     * is set. For 125000 ms, toMinutes gives 2 and seconds are 125 − 120 = 5, giving "02:05".
     * Minutes are not capped at 59, so 3725000 ms gives "62:05".
     */
    private String getPassTime(){
        String passTime = "";
        if(mVideoView != null) {
            SLog.i(TAG, "Current position : " + mVideoView.getCurrentPosition());
            long millis = mVideoView.getCurrentPosition();

            passTime = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millis),
                    TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
        }
        return passTime;
    }

    public void setVideoStatusListener(VideoStatusListener listener) {
        mStatusListener = listener;
    }

    public interface VideoStatusListener {
        void onFirstDisplay();
        void onPlayStarted();
        void onPlayStopped(String passTime);
        void onPlayPause(String passTime);
        void onPlayResume();
        void onApiServerError();
    }
}
