/*
 * Decides whether a firmware update exists for this device by looking up Build.FINGERPRINT among
 * the base versions listed in a descriptor, reporting only a boolean through fotaUpdateStatus.
 * doDownload does nothing.
 */
package com.quasavo.lib.appupdate;

import android.content.Context;
import android.os.Build;

import com.quasavo.lib.util.SLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FotaUpdateChecker extends BaseUpdateChecker {

    
    private static final String JSON_TAG_FOTA_LIST = "fota";
    private static final String JSON_TAG_BASE_VERSION = "base_version";
    private static final String JSON_TAG_TARGET_VERSION = "target_version"; 
    private static final String TAG = FotaUpdateChecker.class.getSimpleName();


    private String mFingerPrint;
    
    public FotaUpdateChecker(Context ctx, String s3AccessKey, String s3SecertKey) {
	super(ctx, s3AccessKey, s3SecertKey );	
	// The fingerprint is captured once at construction and compared against each descriptor.
	mFingerPrint = Build.FINGERPRINT;
	SLog.d(TAG, "fingerPrint = "+mFingerPrint);
    }
  

    @Override
    protected void triggerFromJson(JSONObject jsonObject) throws JSONException {
	SLog.d(TAG, "triggerFromJson + ");
	// Maps each base_version to its target_version; a repeated base version keeps the last entry.
	// A missing "fota" array or missing key throws JSONException, which the base task reports.
	Map<String,String> fotaMap = new HashMap<String,String>();
	JSONArray fotaList = jsonObject.getJSONArray(JSON_TAG_FOTA_LIST);
	for(int i=0;i<fotaList.length();i++) {
	    JSONObject jObj = fotaList.getJSONObject(i);
	    String baseVerion = jObj.getString(JSON_TAG_BASE_VERSION);
	    String newVersion = jObj.getString(JSON_TAG_TARGET_VERSION);
	    fotaMap.put(baseVerion,newVersion);
	}

	// Needs an exact string match with the fingerprint; only whether a target exists is reported,
	// not the target itself.
	String targetVersion = fotaMap.get(mFingerPrint);
	if(null != targetVersion) {
	    mOnActionCompleteListener.fotaUpdateStatus(true);
	}else{
	    mOnActionCompleteListener.fotaUpdateStatus(false);
	}

	SLog.d(TAG, "triggerFromJson - ");
    }

    @Override
    public void doDownload(String path) { 

    }   
}
