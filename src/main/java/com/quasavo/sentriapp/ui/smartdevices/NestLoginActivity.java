/*
 * Signs in to Nest for the quasavo id passed as the "extras_quasavo_id" extra and reports the
 * outcome as the activity result. A token previously saved by NestHelper is tried first with
 * NestAPI.authenticate, whose listener callbacks set RESULT_OK or RESULT_CANCELED and then finish.
 * Without a saved token, the SDK auth flow is launched, and its reply arrives in onActivityResult.
 * There a new token is saved locally, given with its expiry to the controller, and passed to the
 * controller's Nest login handling before the activity finishes.
 */
package com.quasavo.sentriapp.ui.smartdevices;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.nestapi.lib.API.AccessToken;
import com.nestapi.lib.API.NestAPI;
import com.nestapi.lib.AuthManager;
import com.nestapi.lib.ClientMetadata;
import com.quasavo.lib.smartdevices.third_party.NestHelper;
import com.quasavo.lib.util.SLog;
import com.quasavo.sentriapp.ctrl.QuasavoController;
import com.quasavo.sentriapp.util.MobileDataCollector;

/**
 * Handles authentication with Nest via the Nest Android SDK (nestapi).
 * Retrieves the user's access token, stores it locally, and provides it to the
 * application.
 */
public class NestLoginActivity extends Activity implements NestAPI.AuthenticationListener {

    private static final String TAG = "NestLoginActivity";

    /**
     * onActivityResult accepts a reply only under this request code; any other code just finishes.
     */
    private static final int AUTH_TOKEN_REQUEST_CODE = 101;

    /**
     * Holds either the saved token or the one just returned by the auth flow.
     */
    private AccessToken mToken;
    private String mQuasavoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mQuasavoId = getIntent().getStringExtra("extras_quasavo_id");

        MobileDataCollector.getInstance(this).updateSingleEvent("Mobile.Enter.Device.NEST_LOGIN");

        // See if we have a saved auth token. If so, use that to authenticate
        // instead of re-signing into Nest
        mToken = NestHelper.loadAuthToken(this);
        if (mToken != null) {
            authenticate(mToken);
        } else {
            obtainAccessToken();
        }
    }

    private void authenticate(AccessToken token) {
        SLog.v(TAG, "Authenticating...");
        NestAPI.getInstance().authenticate(token, this);
    }

    // Begins the Nest authentication flow
    private void obtainAccessToken() {
        SLog.v(TAG, "starting auth flow...");
        ClientMetadata clientMetadata = new ClientMetadata.Builder()
                .setClientID(NestHelper.CLIENT_ID).setClientSecret(NestHelper.CLIENT_SECRET)
                .setRedirectURL("https://localhost/").build();

        // The flow's reply comes back to onActivityResult tagged with AUTH_TOKEN_REQUEST_CODE.
        AuthManager.launchAuthFlow(NestLoginActivity.this, AUTH_TOKEN_REQUEST_CODE, clientMetadata);
    }

    @Override
    public void onAuthenticationFailure(int cause) {
        // Any failure with the saved token ends the activity as cancelled and does not fall back
        // to obtainAccessToken.
        SLog.v(TAG, "Authentication failed with error: " + cause);
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onAuthenticationSuccess() {
        SLog.v(TAG, "Authentication succeeded.");
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        SLog.d(TAG, "requestCode=" + requestCode + " resultCode=" + resultCode + " data="
                + (data != null ? data.toString() : " is null") );
        // A cancelled flow or another request code finishes without setting a result, which
        // Android reports to the caller as RESULT_CANCELED.
        if (resultCode == Activity.RESULT_OK && requestCode == AUTH_TOKEN_REQUEST_CODE) {
            if (AuthManager.hasAccessToken(data)) {
                mToken = AuthManager.getAccessToken(data);
                // The token is stored locally and on the controller before the controller's Nest
                // login handling runs with it.
                NestHelper.saveAuthToken(this, mToken);
                QuasavoController quasavoCtrl = QuasavoController.getInstance(NestLoginActivity.this);
                // These guards give an empty token and an expiry of 0 when the SDK returns no
                // token object.
                String token = mToken != null ? mToken.getToken() : "";
                long expiresInMilliseconds = mToken != null ? mToken.getExpiresIn() : 0;
                quasavoCtrl.setNestAuthToken(mQuasavoId, token, expiresInMilliseconds);
                quasavoCtrl.handleLoginNestService(mToken);
                setResult(Activity.RESULT_OK);
            } else {
                // No result is set on this path, so the caller also sees RESULT_CANCELED after
                // finish.
                SLog.e(TAG, "Unable to resolve access token from payload.");
            }
            finish();
        } else {
            finish();
        }
    }
}
