/*
 * Checks an app's installed version code against a JSON descriptor stored on S3 and, when asked,
 * downloads the newer APK through the system DownloadManager. The constructor reads the installed
 * versionCode. checkForUpdates deletes any earlier APK named after the descriptor key, then starts
 * the base class's background fetch, whose JSON lands in triggerFromJson and is reported through
 * the listener. doDownload presigns the given S3 key, queues the download into the app's external
 * files directory and registers mBroadcast, which matches the completion broadcast by id.
 * doDownload relies on checkForUpdates having set mLocalApkName, and the download callback passes
 * on the mForceUpdate value parsed by triggerFromJson.
 */
package com.quasavo.lib.appupdate;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GeneratePresignedUrlRequest;
import com.amazonaws.services.s3.model.ResponseHeaderOverrides;
import com.quasavo.lib.util.CommonUtil;
import com.quasavo.lib.util.SLog;

import java.io.File;
import java.net.URL;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdateChecker extends BaseUpdateChecker {

	/**
	 * Version code of the package named in the constructor; stays 0 if that package is not
	 * installed, because the lookup failure is caught.
	 */
	protected int mCurrentAppVersion;

	/**
	 * Id returned by the last enqueue; the receiver ignores completion broadcasts whose id
	 * differs.
	 */
	private long mDownloadId = 0;
	/**
	 * Descriptor key plus ".apk", e.g. key "player" gives "player.apk"; used both for deleting the
	 * old file and as the download destination.
	 */
	private String mLocalApkName;
	/**
	 * force_update flag from the most recent descriptor, forwarded with the downloaded file path.
	 */
	private boolean mForceUpdate;
	private SharedPreferences mPrefs;

	private static final String TAG = AppUpdateChecker.class.getSimpleName();

	private static final String JSON_TAG_DOWNLOAD_URL = "download_url";
	private static final String JSON_TAG_FORCE_UPDATE = "force_update";
	private static final String JSON_TAG_VERSION_CODE = "version_code"; 
	private static final String JSON_TAG_INFO = "info";

	private JSONObject pkgInfo;
	
	/**
	 * Registered only by doDownload. On a matching broadcast it looks up that download's row: a
	 * successful status reports the local file path, and any other status turns COLUMN_REASON into
	 * text and reports actionInterrupted.
	 */
	private BroadcastReceiver mBroadcast=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SLog.d(TAG, "onReceive.");
			// Falls back to -1 when the broadcast carries no download id.
			long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				if (downloadId == mDownloadId) {
		    		    DownloadManager.Query query = new DownloadManager.Query();
		    		    query.setFilterById(downloadId);
		    		    DownloadManager mgr = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
		    		    Cursor c = mgr.query(query);
		    		    if (c.moveToFirst()) {
		    			int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);          
		    			int status = c.getInt(columnIndex);
		    			if(DownloadManager.STATUS_SUCCESSFUL == status) {
		    			    SLog.d(TAG, "Download complete.");
		    			    int filenameIndex = c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
	    				    String filePath = c.getString(filenameIndex);
	    				    SLog.d(TAG, "downloadComplete file path from db: " + filePath);
		    				mOnActionCompleteListener.apkDownloadComplete(filePath,mForceUpdate);    				
		    			} else {
		    				// Three reason codes get fixed text; any other code N yields "Download
		    				// Fail, reason id = N".
		    				int reasonId=c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
		    				String reasonStr = "";
		    				switch(reasonId){
		    				case DownloadManager.ERROR_INSUFFICIENT_SPACE:
		    					reasonStr = "insufficient space";
		    					break;
		    				case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
		    					reasonStr = "paused waiting for network";
		    					break;
		    				case DownloadManager.PAUSED_WAITING_TO_RETRY:
		    					reasonStr = "Paused waiting to retry";
		    					break;
		    				default:
		    					reasonStr = "Download Fail, reason id = " + reasonId; 
		    					break;
		    				}
		    				SLog.d(TAG, "DownloadManager fail, reasonId = "+reasonId +" reasonStr = "+reasonStr);
		    				mOnActionCompleteListener.actionInterrupted(reasonStr);
		    			}
		    			// Unregisters only on a final successful or failed status, so paused or
		    			// pending downloads keep the receiver registered.
		    			if(DownloadManager.STATUS_SUCCESSFUL==status||DownloadManager.STATUS_FAILED==status) {
		    				mContext.unregisterReceiver(mBroadcast);
		    			}
		    		    } else {
		    		    	// Also unregisters when DownloadManager has no row for this id.
		    		    	mContext.unregisterReceiver(mBroadcast);
		    		    }
		    		    c.close();	
			}
		}
    	};


	/**
	 * pkgName need not be this app's own package; the version code is read for whichever package
	 * is named.
	 */
	public AppUpdateChecker(Context ctx, String awsAccessKey, String awsSecretKey, String pkgName) {
		super(ctx, awsAccessKey, awsSecretKey);
		try {
			mCurrentAppVersion = mContext.getPackageManager()
					.getPackageInfo(pkgName, 0).versionCode;
			SLog.d(TAG, "pkgName = "+pkgName + "  currentAppVersion = " + mCurrentAppVersion);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Deletes a previously downloaded APK and checks for updates on S3.
	 * Ignored while a check is already running.
	 * 
	 * @param szVersionListUrl the JSON version number list url.
	 */
	@Override
	public void checkForUpdates(String szVersionListUrl) {

		// The descriptor key doubles as the APK file name, so the deleted file and the later
		// download destination match.
		mLocalApkName = szVersionListUrl+".apk";
		File file = new File(mContext.getExternalFilesDir(null), mLocalApkName);
		if(file.exists()) {
			SLog.d(TAG, "file exists, delete file");
			file.delete();
		} 		 
		forceCheckForUpdates(szVersionListUrl);
	}

	/**
	 * Expects an "info" object holding download_url, version_code and force_update; a missing key
	 * throws JSONException, which the base task reports through actionInterrupted. The first
	 * listener argument is true when the installed version is at least the latest. For example,
	 * installed 12 and latest 12 gives true, while installed 11 and latest 12 gives false, meaning
	 * an update is needed.
	 */
	@Override
	protected void triggerFromJson(JSONObject jsonObject) throws JSONException {
		SLog.d(TAG, "triggerFromJson + ");
		JSONObject jsonObj = jsonObject.getJSONObject(JSON_TAG_INFO);		
		String downloadPath = jsonObj.getString(JSON_TAG_DOWNLOAD_URL);
		int latestVersionNumber = jsonObj.getInt(JSON_TAG_VERSION_CODE);
		mForceUpdate = jsonObj.getBoolean(JSON_TAG_FORCE_UPDATE);
		 
		 
		if (mCurrentAppVersion > latestVersionNumber) {
			SLog.d(TAG, "We're newer than the latest published version ("	+ latestVersionNumber + "). Living in the future...");
			mOnActionCompleteListener.appUpdateStatus(true, latestVersionNumber, downloadPath);
		} else if (mCurrentAppVersion == latestVersionNumber) {
			SLog.d(TAG, "We're at the latest version ("	+ mCurrentAppVersion + ")");
			mOnActionCompleteListener.appUpdateStatus(true, latestVersionNumber, downloadPath);
		} else {
			SLog.d(TAG, "Need update!!");
			mOnActionCompleteListener.appUpdateStatus(false, latestVersionNumber, downloadPath);
			SLog.d(TAG, "triggerFromJson - ");
		}
	}

	@Override
	public void doDownload(String downloadFilePath) {		 
		// Builds a new S3 client from the stored keys for every download.
		AmazonS3Client s3Client = new AmazonS3Client(new BasicAWSCredentials(mAwsAccessKey, mAwsSecretKey));
		// Presigned URL expires after 1 hour
		ResponseHeaderOverrides override = new ResponseHeaderOverrides();
		// Has S3 serve the file with the APK content type instead of the stored object's type.
		override.setContentType("application/vnd.android.package-archive");
		GeneratePresignedUrlRequest generatePresignedUrlRequest = new GeneratePresignedUrlRequest(AWS_S3_BUCKET, downloadFilePath);
		generatePresignedUrlRequest.setExpiration(new Date(System.currentTimeMillis() + CommonUtil.MILLIS_SECOND_OF_HOUR)); 
		generatePresignedUrlRequest.setResponseHeaders(override);
		final URL url = s3Client.generatePresignedUrl(generatePresignedUrlRequest);
		SLog.d(TAG, "URL: " + url.toString());

		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url.toString()));
		request.setTitle("Title");
		request.setDescription("Description");
		// The media scan and visible notification are only requested on API level 11 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			request.allowScanningByMediaScanner();
			request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);		
		}
			request.setDestinationInExternalFilesDir(mContext, null, mLocalApkName); 
		final DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
		// The receiver is registered before the request is queued; the id from enqueue is what it
		// later compares against.
		mContext.registerReceiver(mBroadcast, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
		mDownloadId = manager.enqueue(request);
	}

}
