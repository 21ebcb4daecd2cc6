/*
 * Uploads an audio file to an S3 bucket, or plays it back by streaming it from a presigned URL.
 * Each start method first prepares the shared TransferManager and sets mUpload, then runs an
 * AsyncTask whose background step calls uploadToS3 or downloadFromS3 according to that flag. The
 * integer result goes back to the caller's Handler in onPostExecute, as arg1 of a message whose
 * obj is the file name. Both paths share the result codes: 0 success, 2 service error, 3 client
 * error, Integer.MAX_VALUE anything else.
 */
package com.quasavo.sentriapp.ctrl;

import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.mobileconnectors.s3.transfermanager.TransferManager;
import com.amazonaws.mobileconnectors.s3.transfermanager.Upload;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.quasavo.lib.util.CommonUtil;
import com.quasavo.lib.util.Houdini;
import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.util.Const;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Date;

// Use Amazon S3 API to upload a record file to the server or play it back from there.
public class VoiceRecordS3Operator {

    private static final String TAG = VoiceRecordS3Operator.class.getSimpleName();

    private TransferManager mTxManager = null;
    private File mOperateFile = null;
    private Handler mHandler = null;
    /**
     * Read by the background task to choose the transfer direction; each start method sets it,
     * through its init method, before executing the task.
     */
    private Boolean mUpload = false;
    private String mBucketName = null;

    public VoiceRecordS3Operator(String filePath, String fileName, Handler h) {

        mBucketName = Const.BUCKET_ID_SNAPSHOT_STAGE;

        // Uploads and playback both use one bucket, and the object key is the file name alone,
        // without filePath.
        mOperateFile = new File(filePath, fileName);
        mHandler = h;
    }

    public void startS3Upload() {
        initS3Uploader();

        new AsyncS3OperatorTask(this).execute();
    }

    public void startS3Download() {
        initS3Downloader();

        new AsyncS3OperatorTask(this).execute();
    }

    public Handler getHandler() {
        return mHandler;
    }

    private void initS3Uploader() {
        mUpload = true;

        // The manager is built only once per instance, so whichever init method runs first fixes
        // the credential pair for later uploads and downloads alike.
        if (mTxManager == null) {
            String accessKey = Houdini.get().getAwsSnapshotULAccessKey();
            String secretKey = Houdini.get().getAwsSnapshotULSecretKey();

            SLog.d(TAG, "accessKey " + accessKey);

            AWSCredentials credential = new BasicAWSCredentials(accessKey, secretKey);
            mTxManager = new TransferManager(credential);
            Region.getRegion(Regions.fromName("us-west-2"));
        }
    }

    private void initS3Downloader() {
        mUpload = false;

        if (mTxManager == null) {
            String accessKey = Houdini.get().getAwsSnapshotDLAccessKey();
            String secretKey = Houdini.get().getAwsSnapshotDLSecretKey();

            SLog.d(TAG, "accessKey " + accessKey);

            AWSCredentials credential = new BasicAWSCredentials(accessKey, secretKey);
            mTxManager = new TransferManager(credential);
            Region.getRegion(Regions.fromName("us-west-2"));
        }
    }

    public int uploadToS3() {
        Upload upload = mTxManager.upload(mBucketName, mOperateFile.getName(), mOperateFile);
        // Starts at 1 because the InterruptedException catch sets nothing, so an interrupted wait
        // returns 1.
        int ret = 1;

        try {
            // Blocks this background thread until S3 finishes or fails the transfer.
            upload.waitForUploadResult();
            ret = 0;
        } catch (InterruptedException e) {
        } catch (AmazonServiceException e) {
            ret = 2;
        } catch (AmazonClientException e) {
            ret = 3;
        } catch (Throwable t) {
            ret = Integer.MAX_VALUE;
        }

        return ret;
    }

    public int downloadFromS3() {
        int ret = 0;
        ResponseHeaderOverrides override = new ResponseHeaderOverrides();
        // Overrides the response content type so the player receives the object as MP4 audio.
        override.setContentType("audio/mp4");

        GeneratePresignedUrlRequest urlRequest =
                new GeneratePresignedUrlRequest(mBucketName, mOperateFile.getName());
        // The link stays valid for CommonUtil.MILLIS_SECOND_OF_HOUR milliseconds from now.
        urlRequest.setExpiration(new Date(System.currentTimeMillis() + CommonUtil.MILLIS_SECOND_OF_HOUR));
        urlRequest.setResponseHeaders(override);

        // This call is outside the try, so an exception here is not turned into a return code.
        URL url = mTxManager.getAmazonS3Client().generatePresignedUrl(urlRequest);

        try {

            MediaPlayer player = new MediaPlayer();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Releases the player once playback ends, since nothing else keeps a reference
                    // to it.
                    mp.release();
                }
            });
            try {
                player.setDataSource(url.toString());
                // prepare() is synchronous, so buffering from the URL happens on the background
                // thread.
                player.prepare();
            } catch (IOException e) {
                e.printStackTrace();
                player.release();
            }

            player.start();
            ret = 0;
        } catch (AmazonServiceException e) {
            ret = 2;
        } catch (AmazonClientException e) {
            ret = 3;
        } catch (Throwable t) {
            ret = Integer.MAX_VALUE;
        }

        return ret;
    }

    private class AsyncS3OperatorTask extends AsyncTask {

        VoiceRecordS3Operator mOperator = null;

        public AsyncS3OperatorTask(VoiceRecordS3Operator op) {
            super();

            mOperator = op;
        }

        @Override
        protected Object doInBackground(Object[] params) {

            int ret;
            if (mUpload) {
                ret = mOperator.uploadToS3();
            } else {
                ret = mOperator.downloadFromS3();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Object pInt) {
            // Runs on the UI thread after doInBackground; with no Handler the result is dropped.
            if (mOperator.getHandler() != null) {
                Message msg = new Message();

                String filename = mOperateFile.getName();
                // Uploads and playbacks both report with VOICE_UPLOAD_DONE, so receivers tell the
                // outcome by arg1.
                msg.what = Const.VOICE_UPLOAD_DONE;
                msg.obj = filename;
                msg.arg1 = (Integer) pInt;

                mOperator.getHandler().sendMessage(msg);
            }
        }
    }
}
