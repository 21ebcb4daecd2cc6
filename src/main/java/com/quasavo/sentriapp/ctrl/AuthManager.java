/*
 * Handles login, sign-up and logout through the RestApi oobe endpoints and keeps the logged-in
 * user's login result encrypted in shared preferences. login sends the email and password, builds
 * the QuasavoUser from the result, and stores its JSON through setQuasavoUser. It then reports one
 * of the RESULT_ codes to the callback. signup reports success, or failure with a message for
 * display. hasAccessRight checks the current user and opens LoginActivity when there is no user or
 * the email is unverified. getQuasavoUser and setQuasavoUser are the decrypting and encrypting
 * pair around the stored string.
 */
package com.quasavo.sentriapp.ctrl;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessaging;
import com.quasavo.lib.restapi.OobeRequestKeyMap;
import com.quasavo.lib.restapi.ResponseObject;
import com.quasavo.lib.restapi.RestApi;
import com.quasavo.lib.restapi.result.oobe.MobileLoginResult;
import com.quasavo.lib.restapi.result.oobe.MobileSignupResult;
import com.quasavo.lib.smartdevices.utils.JsonHelper;
import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.R;
import com.quasavo.sentriapp.data.QuasavoUser;
import com.quasavo.sentriapp.ui.LoginActivity;
import com.quasavo.sentriapp.util.AppRater;
import com.quasavo.sentriapp.util.QuasavoAppSharedPrefs;
import com.quasavo.sentriapp.util.Util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedByteArray;

/**
 * AuthManager - handle the user sign in and sign out. Check the user access right, e.g.
 * has QuasavoUser account.
 * QuasavoUser Login info will be saved to the sharedpreference.
 *
 */
public class AuthManager {

  /**
   * login reports RESULT_LOGIN_SUCCESS, RESULT_EMAIL_NOT_VERIFIED or RESULT_USERNAME_PWS_INVALID
   * through this interface.
   */
  public static interface AuthCallback {
    public void onResponse(int resultCode);
  }

  /**
   * signup uses this interface. It passes a null text on success, and the server's result_message
   * or a localized failure string on failure.
   */
  public static interface AuthCallbackRlt {
    public void onResponse(int resultCode, String result);
  }

  public static int RESULT_LOGIN_SUCCESS = 0;
  public static int RESULT_EMAIL_NOT_VERIFIED = 1;
  public static int RESULT_USERNAME_PWS_INVALID = 2;
  public static int RESULT_SIGNUP_SUCCESS = 3;
  public static int RESULT_SIGNUP_FAILED = 4;
  public static int RESULT_USER_ALREADY_REGISTERED = 5;

  private static final String TAG = AuthManager.class.getSimpleName();

  private static AuthManager mAuthManager = null;

  private AuthManager() {

  }

  /**
   * Creation is lazy and synchronized, so concurrent first calls still share one instance.
   */
  public static synchronized AuthManager getInstance() {
    if (null == mAuthManager) {
      mAuthManager = new AuthManager();
    }
    return mAuthManager;
  }

  /**
   * This opens LoginActivity itself whenever it returns false. For an unverified user it also
   * passes the email as an extra so that screen can show it. A verified user returns true with no
   * side effect.
   */
  public boolean hasAccessRight(Context ctx) {
    boolean hasAccessRight = true;
    QuasavoUser user = QuasavoUser.getCurrentUser(ctx);
    if (user != null && user.getEmailVerified()) {
      SLog.i(TAG, "Has user account ? True");
    } else if (user != null && !user.getEmailVerified()) {
      SLog.i(TAG, "Has user account ? True , but email not verified");
      hasAccessRight = false;
      Intent i = new Intent(ctx, LoginActivity.class);
      i.putExtra("extras_email_not_verified_msg", user.getEmail());
      ctx.startActivity(i);
    } else {
      SLog.i(TAG, "Has user account ? False");
      hasAccessRight = false;
      Intent i = new Intent(ctx, LoginActivity.class);
      ctx.startActivity(i);
    }
    return hasAccessRight;
  }

  public void login(final Context ctx, String userName, String password, final AuthCallback callback) {
    OobeRequestKeyMap loginKeyMap =
        new OobeRequestKeyMap.OobeRequestKeyBuilder().setEmail(userName).setPassword(password).build();
    RestApi.oobe().login(loginKeyMap, new Callback<ResponseObject<MobileLoginResult>>() {
      @Override
      public void success(ResponseObject<MobileLoginResult> responseObject, Response response) {
        SLog.d(TAG, "Login success : " + responseObject.toString());
        MobileLoginResult result = responseObject.getResult_data();
        // When result_data is null, nothing is stored and the callback is never called.
        if (result != null) {
          QuasavoUser.createQuasavoUser(result.getAccess_token(), result.getEmail(), result.getFirst_name(),
              result.getLast_name(), result.getUser_id(), result.getNotification_id(), result.getIdentify(),
              result.getEmail_verified());
          // This JSON form of the login result is what setQuasavoUser encrypts and getQuasavoUser
          // later returns.
          String aStr = Util.toMobileLoginResultJSON(result);
          setQuasavoUser(ctx, aStr);
          SLog.i(TAG, "Set quasavo user");
          if (callback != null) {
            // An unverified user is still created and saved; only the reported code differs.
            if (result.getEmail_verified()) {
              callback.onResponse(RESULT_LOGIN_SUCCESS);
            } else {
              callback.onResponse(RESULT_EMAIL_NOT_VERIFIED);
            }

          }
        }
      }

      @Override
      public void failure(RetrofitError error) {
        SLog.d(TAG, "Login failure: " + error.getMessage());
        if (callback != null) {
          // Every Retrofit failure, including network errors, is reported as invalid credentials.
          callback.onResponse(RESULT_USERNAME_PWS_INVALID);
        }

      }
    });
  }

  /**
   * This is static and needs no instance. It returns false and does nothing when no user is logged
   * in. It unsubscribes from the topic built from the notification id, clears the user, and resets
   * the rating prompt. For notification id "abc" the topic is
   * "/topics/quasavoAndroidNotification-abc".
   */
  public static boolean logout(Context ctx) {
    boolean rst = false;
    QuasavoUser user = QuasavoUser.getCurrentUser(ctx);
    if (user != null) {
      SLog.d(TAG, "user : " + user.getUserId() + " logout");
      FirebaseMessaging.getInstance().unsubscribeFromTopic("/topics/quasavoAndroidNotification-" + user.getNotificationId());
      QuasavoUser.logOut(ctx);
      AppRater appRater = new AppRater(ctx);
      appRater.resetDefault();
      rst = true;
    }
    return rst;
  }

  public void signup(final Context ctx, String userName, String password, String fname,
      final AuthCallbackRlt callback) {
    OobeRequestKeyMap signupKeyMap =
        new OobeRequestKeyMap.OobeRequestKeyBuilder().setEmail(userName).setPassword(password).setFirstName(fname)
            .build();
    RestApi.oobe().signup(signupKeyMap, new Callback<ResponseObject<MobileSignupResult>>() {
      @Override
      public void success(ResponseObject<MobileSignupResult> responseObject, Response response) {
        int result = responseObject.getResult_code();
        SLog.d(TAG, "signup success , resultCode=" + result);
        // Only result_code 0 counts as success. A successful HTTP response with any other code
        // produces no callback.
        if (callback != null && result == 0) {
          callback.onResponse(RESULT_SIGNUP_SUCCESS, null);
        }
      }

      @Override
      public void failure(RetrofitError error) {
        SLog.d(TAG, "signup failure , error message : " + error.getMessage());

        // With no response or no body there is no server message, so the generic localized text is
        // reported.
        if (error.getResponse() == null || error.getResponse().getBody() == null) {
          if (callback != null) {
            callback.onResponse(RESULT_SIGNUP_FAILED, ctx.getResources().getString(R.string.sign_up_failed));
          }
        } else {
          // The error body is read as raw bytes and parsed for result_message. A body that is not
          // JSON or lacks that key reports the generic localized failure text.
          TypedByteArray typedByteArray = (TypedByteArray) error.getResponse().getBody();
          if (typedByteArray != null) {
            String bodyString = new String(((TypedByteArray) error.getResponse().getBody()).getBytes());
            JSONObject resultBody = JsonHelper.createJSON(bodyString);
            try {
              if (callback != null && resultBody != null) {
                callback.onResponse(RESULT_SIGNUP_FAILED, resultBody.getString("result_message"));
              } else if (callback != null) {
                callback.onResponse(RESULT_SIGNUP_FAILED, ctx.getResources().getString(R.string.sign_up_failed));
              }
            } catch (JSONException e) {
              e.printStackTrace();
              if (callback != null) {
                callback.onResponse(RESULT_SIGNUP_FAILED, ctx.getResources().getString(R.string.sign_up_failed));
              }
            }
          }
        }
      }
    });
  }

  /**
   * This returns null when nothing is stored or when decryption throws.
   */
  public String getQuasavoUser(Context ctx) {
    String aStr = null;

    final String encryptStr = QuasavoAppSharedPrefs.getInstance(ctx).getQuasavoUser();

    try {
      if (!TextUtils.isEmpty(encryptStr)) {
        aStr = Util.decrypt(encryptStr);
        SLog.i(TAG, "QuasavoUser decrypted");
      }
    } catch (GeneralSecurityException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }

    return aStr;
  }

  /**
   * A null or empty resultStr, or an encryption error, leaves encryptStr null, and that null is
   * written to the preferences.
   */
  public void setQuasavoUser(Context ctx, final String resultStr) {

    String encryptStr = null;
    if (!TextUtils.isEmpty(resultStr)) {
      try {
        encryptStr = Util.encrypt(resultStr);
        SLog.i(TAG, "QuasavoUser encrypted");
      } catch (GeneralSecurityException e) {
        e.printStackTrace();
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
    }

    QuasavoAppSharedPrefs.getInstance(ctx).setQuasavoUser(encryptStr);
  }
}
