/*
 * Fetches a JSON descriptor from S3 through a presigned GET URL on an AsyncTask and hands the
 * parsed object to a subclass's triggerFromJson on the main thread. Subclasses decide what the
 * JSON means and how downloads happen. Results and errors reach the caller only through
 * OnActionCompleteListener, which must be set before a check starts, since callbacks dereference
 * it without a null check. versionTask blocks overlapping checks: it is set when a fetch starts
 * and cleared at the end of onPostExecute.
 */
package com.quasavo.lib.appupdate;

import android.content.Context;
import android.os.AsyncTask;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.quasavo.lib.util.CommonUtil;
import com.quasavo.lib.util.SLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseUpdateChecker {
	private static final String TAG = BaseUpdateChecker.class.getSimpleName();

	/**
	 * In the shown subclasses, appUpdateStatus's first argument is true when the installed version
	 * is at least the latest, and fotaUpdateStatus is true when this device's fingerprint appears
	 * as a base version.
	 */
	public interface OnActionCompleteListener {
		/** Called when the APK download has finished */
		public void apkDownloadComplete(String filePath, boolean forceUpdate);
		public void appUpdateStatus(boolean newestVersionInstalled, int latestVersionNumber, String path);
		public void fotaUpdateStatus(boolean updateAvailable);
		/** Called when an action has been interrupted, like a download */
		public void actionInterrupted(String text);
	}

	protected static final int MILLISECONDS_IN_MINUTE = 1000 * 60;
	protected static final int CHECKING_INTERVAL = 60; 
	/**
	 * Bucket used both for descriptor fetches and for APK downloads.
	 */
	protected static final String AWS_S3_BUCKET = "quasavo-installer"; 

	/**
	 * Non-null while a fetch is running; a second check during that time is dropped rather than
	 * queued.
	 */
	private GetVersionJsonTask versionTask;
	protected String mAwsAccessKey;
	protected String mAwsSecretKey;
	protected final Context mContext;
	protected OnActionCompleteListener mOnActionCompleteListener;

	public BaseUpdateChecker(Context ctx, String awsAccessKey, String awsSecretKey) {
		mContext = ctx;
		mAwsAccessKey = awsAccessKey;
		mAwsSecretKey = awsSecretKey;
	}

	protected abstract void triggerFromJson(JSONObject jsonObject)
			throws JSONException;

	public abstract void doDownload(String path);

	/**
	 * Sets the listener that receives update check and download results.
	 * 
	 * @param onActionCompleteListener
	 */
	public void setOnActionCompleteListener(OnActionCompleteListener onActionCompleteListener) {
		mOnActionCompleteListener = onActionCompleteListener;
	}

	/**
	 * Checks for updates on S3. Ignored while a check is already running.
	 * 
	 * @param szVersionListUrl
	 *            the JSON version number list url.
	 */
	public void checkForUpdates(String szVersionListUrl) {
		// The base version only forwards, while AppUpdateChecker overrides it to delete an old APK
		// first.
		forceCheckForUpdates(szVersionListUrl);
	}

	/**
	 * Checks for updates on S3. Ignored while a check is already running.
	 * 
	 * @param szVersionListUrl
	 *            the JSON version number list url.
	 */
	public void forceCheckForUpdates(String szVersionListUrl) {
		AmazonS3Client s3Client = new AmazonS3Client(new BasicAWSCredentials(mAwsAccessKey, mAwsSecretKey));
		// Presigned URL expires after 1 hour
		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
		override.setContentType("application/json");
		// The key repeats the name as folder and file, e.g. "player" becomes "player/player.json".
		GeneratePresignedUrlRequest generatePresignedUrlRequest = new GeneratePresignedUrlRequest(AWS_S3_BUCKET, szVersionListUrl + "/" + szVersionListUrl + ".json");
		generatePresignedUrlRequest.setExpiration(new Date(System.currentTimeMillis() + CommonUtil.MILLIS_SECOND_OF_HOUR));
		generatePresignedUrlRequest.setResponseHeaders(override);
		URL url = s3Client.generatePresignedUrl(generatePresignedUrlRequest);
		SLog.d(TAG, "checking for updates from " + url.toString());
		// The presigned URL is built even when the call is then ignored.
		if (versionTask == null) {
			versionTask = new GetVersionJsonTask();
			versionTask.execute(url.toString());
		} else {
			SLog.w(TAG, "checkForUpdates() called while already checking for updates. Ignoring...");			
		}
	}
	
	/**
	 * Downloads and parses the version JSON file.
	 *
	 */
	private class GetVersionJsonTask extends AsyncTask<String, Integer, JSONObject> {

		/**
		 * Written in doInBackground on failure and read in onPostExecute.
		 */
		private String errorMsg = null;

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected JSONObject doInBackground(String... params) {
			DefaultHttpClient httpclient = new DefaultHttpClient();
			JSONObject json = null;
			try {
				String url = params[0];
				HttpGet jsonGet = new HttpGet(url);
				HttpResponse response = httpclient.execute(jsonGet);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				if (statusCode == HttpStatus.SC_NOT_FOUND) {
					throw new VersionCheckException(url + " " + statusLine.getReasonPhrase());
				} else if (statusCode == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream in = entity.getContent();
					// The body is read line by line with line breaks dropped, then parsed; a parse
					// failure is caught below like any other error.
					json = new JSONObject(getStringFromInputStream(in));
					SLog.d(TAG, " server response = "+ json.toString());
					entity.consumeContent();
					SLog.d(TAG, " after consume content");
				} else {
					// An HTML body, or any body over 40 bytes, is reported as unexpected HTML

					HttpEntity entity = response.getEntity();
					String contentType = entity.getContentType().getValue();
					if (contentType.equals("text/html") || entity.getContentLength() > 40) {
						throw new VersionCheckException("Got a HTML instead of expected JSON.");
					} else {
						throw new VersionCheckException("HTTP "	+ response.getStatusLine().getStatusCode() + " "
								+ response.getStatusLine().getReasonPhrase());
					}
				}

			} catch (Exception e) {
				SLog.d(TAG, "GetVersionJson exception");
				// Every failure, network, HTTP or parsing, becomes "ClassName: message", e.g.
				// "VersionCheckException: HTTP 403 Forbidden".
				errorMsg = e.getClass().getSimpleName() + ": " + e.getLocalizedMessage();
			} finally {
				// Shuts the connection manager down on both the success and failure paths.
				if (httpclient != null) {
					httpclient.getConnectionManager().shutdown();
				}
			}

			return json;
		}

		@Override
		protected void onPostExecute(final JSONObject json) {
			// A failed fetch reports errorMsg; a parsed object goes to the subclass.
			if (json == null) {
				if (errorMsg != null) {
					mOnActionCompleteListener.actionInterrupted(errorMsg);
				}
			} else {
				try {
					// Runs on the main thread, and a JSONException from a badly shaped descriptor
					// is reported as an interruption.
					triggerFromJson(json);
				} catch (JSONException e) {
					SLog.e(TAG, "Error in JSON version file.", e);
					mOnActionCompleteListener.actionInterrupted(e.toString());
				}
			}
			// Cleared only after the callbacks return, so a new check started from inside a
			// callback is still ignored.
			versionTask = null;
		}

	}

	/**
	 * Joins all lines without separators; the reader, and with it the stream, is closed, and a
	 * close failure is only printed.
	 */
	private static String getStringFromInputStream(InputStream is) throws IOException {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();
		try {
			br = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return sb.toString();
	}
	
	
	/**
	 * Carries HTTP failure descriptions into the catch block, which turns them into errorMsg.
	 */
	private class VersionCheckException extends Exception {
		private static final long serialVersionUID = 397593559982487816L;

		public VersionCheckException(String msg) {
			super(msg);
		}
	}

}
