/*
 * Keeps the signed-in app user as a process-wide singleton built from a login result.
 * getCurrentUser returns the cached instance. When there is none, it rebuilds one from the login
 * string kept by AuthManager, or returns null if that string is empty or cannot be parsed.
 * createQuasavoUser replaces the singleton with a new instance. logOut clears the saved login
 * through AuthManager and drops the instance.
 */
package com.quasavo.sentriapp.data;

import android.content.Context;
import android.text.TextUtils;

import com.quasavo.lib.restapi.result.oobe.MobileLoginResult;
import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.ctrl.AuthManager;
import com.quasavo.sentriapp.util.Util;

import org.json.JSONObject;

/***
 * this class is to record the info of current QuasavoApp user
 * 
 */
public class QuasavoUser {
	private static final String TAG = QuasavoUser.class.getSimpleName();
	private static QuasavoUser sQuasavoUser = null;

	private String mIdentify = null;
	private String userToken = null;
	private String mEmail = null;
	private String mUserId = null;
	private String mNotificationId = null;
	private boolean mIsEmailVerified = false;
	private String mFirstName = null;
	private String mLastName = null;

	public static QuasavoUser getCurrentUser(Context context) {
		if(sQuasavoUser == null){
			// The restore goes through createQuasavoUser, so the rebuilt user is stored as the
			// singleton and later calls skip the parse.
			String savedQuasavoUser = AuthManager.getInstance().getQuasavoUser(context);
			if(!TextUtils.isEmpty(savedQuasavoUser)){
				// need to resume QuasavoUser
				SLog.d(TAG, "get current user is NULL , try to resume QuasavoUser");
				MobileLoginResult mobileLoginResult = Util.getMobileLoginResult(savedQuasavoUser);
				if(mobileLoginResult != null){
					SLog.d(TAG, "Resume QuasavoUser : "+ mobileLoginResult.toString());
					sQuasavoUser = QuasavoUser.createQuasavoUser(mobileLoginResult.getAccess_token(), mobileLoginResult.getEmail(),
							mobileLoginResult.getFirst_name(), mobileLoginResult.getLast_name(),
							mobileLoginResult.getUser_id(), mobileLoginResult.getNotification_id(), mobileLoginResult.getIdentify(),
							mobileLoginResult.getEmail_verified());
				}
			}
		}
		return sQuasavoUser;
	}

	public synchronized static QuasavoUser createQuasavoUser(String user_token, String email, String first_name,
														   String last_name, String user_id, String notification_id, 
														   String identify, boolean is_email_verified) {
		if(sQuasavoUser != null){
			sQuasavoUser = null;
		}
		// The new user is filled in on a local object and assigned to the singleton only after
		// every field is set. Instances already held by callers are not changed.
		QuasavoUser tmp = new QuasavoUser();
		tmp.setUserToken(user_token);
		tmp.setEmail(email);
		tmp.setFirstName(first_name);
		tmp.setLastName(last_name);
		tmp.setUserId(user_id);
		tmp.setNotificationId(notification_id);
		tmp.setEmailVerified(is_email_verified);
		tmp.setIdentify(identify);
		sQuasavoUser = tmp;
		return sQuasavoUser;
	}

	/***
	 * this function is to clean all info about current QuasavoUser
	 */
	public synchronized static void logOut(Context context) {
		AuthManager.getInstance().setQuasavoUser(context, null);
		sQuasavoUser = null;
	}

	public String getIdentify() {
		return mIdentify;
	}

	public void setIdentify(String mIdentify) {
		this.mIdentify = mIdentify;
	}
	
	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String mLastName) {
		this.mLastName = mLastName;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String mFirstName) {
		this.mFirstName = mFirstName;
	} 

	public void setUserToken(String userToken) {
		this.userToken = userToken;
	}

	public String getUserToken() {
		return this.userToken;
	}

	public void setEmail(String email) {
		this.mEmail = email;
	}

	public String getEmail() {
		return this.mEmail;
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String mUserId) {
		this.mUserId = mUserId;
	}

	public String getNotificationId() {
		return mNotificationId;
	}

	public void setNotificationId(String mNotificationId) {
		this.mNotificationId = mNotificationId;
	}

	public void setEmailVerified(boolean isEmailVerified) {
		this.mIsEmailVerified = isEmailVerified;
	}

	public boolean getEmailVerified() {
		return this.mIsEmailVerified;
	}

	/**
	 * The dollar-prefixed keys and the userid and notificationID spellings are set here. The user
	 * token, identify value and verified flag are not included. JSONObject.put with a null value
	 * removes the key, so unset fields are simply absent.
	 */
	public JSONObject toJsonObject() {
		JSONObject jsonObject = new JSONObject();

		try {
			jsonObject.put("$email", getEmail());
			jsonObject.put("$first_name", getFirstName());
			jsonObject.put("$last_name", getLastName());
			jsonObject.put("userid", getUserId());
			jsonObject.put("notificationID", getNotificationId());
		} catch (Exception e) {
			e.printStackTrace();
		}

		return jsonObject;
	}

}
