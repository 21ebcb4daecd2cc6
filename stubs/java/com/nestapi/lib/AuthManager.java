/*
 * Stand-in for the Nest SDK's com.nestapi.lib.AuthManager (the SDK is not served), with the
 * stand-in sign-in service behind it: launchAuthFlow opens AuthActivity, which signs the client in
 * and returns an access token in the result Intent. Tokens are issued here and kept in memory for
 * the process; NestAPI.authenticate accepts only those. No real secret: any client id is accepted,
 * the client secret is not checked. Called members only.
 */
package com.nestapi.lib;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.nestapi.lib.API.AccessToken;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class AuthManager {
    static final String EXTRA_CLIENT_ID = "client_id";
    static final String EXTRA_CLIENT_SECRET = "client_secret";
    static final String EXTRA_REDIRECT_URL = "redirect_url";
    static final String EXTRA_ACCESS_TOKEN = "access_token";
    static final String EXTRA_EXPIRES_IN = "expires_in";

    /** Lifetime of an issued token, in milliseconds (ten years). */
    private static final long TOKEN_LIFETIME = TimeUnit.DAYS.toMillis(3650);

    private static final Set<String> sIssuedTokens = new HashSet<>();

    public static void launchAuthFlow(Activity activity, int requestCode, ClientMetadata metadata) {
        Intent intent = new Intent(activity, AuthActivity.class);
        intent.putExtra(EXTRA_CLIENT_ID, metadata.mClientID);
        intent.putExtra(EXTRA_CLIENT_SECRET, metadata.mClientSecret);
        intent.putExtra(EXTRA_REDIRECT_URL, metadata.mRedirectURL);
        activity.startActivityForResult(intent, requestCode);
    }

    public static boolean hasAccessToken(Intent data) {
        return data != null && !TextUtils.isEmpty(data.getStringExtra(EXTRA_ACCESS_TOKEN));
    }

    public static AccessToken getAccessToken(Intent data) {
        if (!hasAccessToken(data)) {
            return null;
        }
        return new AccessToken.Builder().setToken(data.getStringExtra(EXTRA_ACCESS_TOKEN))
                .setExpiresIn(data.getLongExtra(EXTRA_EXPIRES_IN, 0)).build();
    }

    /** The service's token endpoint: a new token for a signed-in client. */
    static synchronized AccessToken issueToken() {
        String token = "c." + UUID.randomUUID();
        sIssuedTokens.add(token);
        return new AccessToken.Builder().setToken(token).setExpiresIn(TOKEN_LIFETIME).build();
    }

    /** Whether the service issued this token (NestAPI.authenticate asks). */
    public static synchronized boolean isTokenIssued(String token) {
        return token != null && sIssuedTokens.contains(token);
    }
}
