/*
 * Stand-in for the Nest SDK's sign-in screen (the SDK is not served): the stand-in sign-in service
 * approves the request at once, with no page, and returns an issued token to the caller of
 * AuthManager.launchAuthFlow. A request without a redirect URL is refused (RESULT_CANCELED).
 */
package com.nestapi.lib;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.nestapi.lib.API.AccessToken;

public class AuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (TextUtils.isEmpty(getIntent().getStringExtra(AuthManager.EXTRA_REDIRECT_URL))) {
            setResult(RESULT_CANCELED);
        } else {
            AccessToken token = AuthManager.issueToken();
            Intent data = new Intent();
            data.putExtra(AuthManager.EXTRA_ACCESS_TOKEN, token.getToken());
            data.putExtra(AuthManager.EXTRA_EXPIRES_IN, token.getExpiresIn());
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
