/*
 * Stand-in for the Nest SDK's sign-in screen (the SDK is not served): the stand-in sign-in service
 * approves the request at once, with no page, and returns the token that the service's token
 * endpoint issued to the caller of AuthManager.launchAuthFlow. A request without a redirect URL,
 * or one the token endpoint doesn't answer, is refused (RESULT_CANCELED).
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
        AccessToken token = TextUtils.isEmpty(getIntent().getStringExtra(AuthManager.EXTRA_REDIRECT_URL))
                ? null : AuthManager.issueToken(getIntent().getStringExtra(AuthManager.EXTRA_CLIENT_ID),
                        getIntent().getStringExtra(AuthManager.EXTRA_CLIENT_SECRET));
        if (token == null) {
            setResult(RESULT_CANCELED);
        } else {
            Intent data = new Intent();
            data.putExtra(AuthManager.EXTRA_ACCESS_TOKEN, token.getToken());
            data.putExtra(AuthManager.EXTRA_EXPIRES_IN, token.getExpiresIn());
            setResult(RESULT_OK, data);
        }
        finish();
    }
}
