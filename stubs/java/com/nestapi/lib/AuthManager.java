/*
 * Stand-in for the Nest SDK's com.nestapi.lib.AuthManager (the SDK is not served), with the
 * stand-in sign-in service behind it: launchAuthFlow opens AuthActivity, which signs the client in
 * and returns an access token in the result Intent. Tokens come from the Nest service's token
 * endpoint, POST https://api.home.nest.com/oauth2/access_token (the cloud stand-in, which also
 * revokes them); NestAPI.authenticate accepts a token while that service knows it. No real
 * secret: any client id is accepted, the client secret is not checked. Called members only.
 */
package com.nestapi.lib;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.nestapi.lib.API.AccessToken;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class AuthManager {
    static final String EXTRA_CLIENT_ID = "client_id";
    static final String EXTRA_CLIENT_SECRET = "client_secret";
    static final String EXTRA_REDIRECT_URL = "redirect_url";
    static final String EXTRA_ACCESS_TOKEN = "access_token";
    static final String EXTRA_EXPIRES_IN = "expires_in";

    private static final String SERVICE = "https://api.home.nest.com";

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

    /** The service's token endpoint: a new token for a signed-in client, or null. */
    static AccessToken issueToken(String clientId, String clientSecret) {
        try {
            JSONObject answer = new JSONObject(request("POST", "/oauth2/access_token?grant_type=authorization_code"
                    + "&client_id=" + URLEncoder.encode(String.valueOf(clientId), "UTF-8")
                    + "&client_secret=" + URLEncoder.encode(String.valueOf(clientSecret), "UTF-8")));
            // the service gives the lifetime in seconds; AccessToken holds milliseconds
            return new AccessToken.Builder().setToken(answer.getString("access_token"))
                    .setExpiresIn(answer.getLong("expires_in") * 1000).build();
        } catch (Exception e) {
            android.util.Log.w("AuthManager", "no token from " + SERVICE + ": " + e);
            return null;
        }
    }

    /** Whether the service knows this token: issued and not revoked (NestAPI.authenticate asks). */
    public static boolean isTokenIssued(String token) {
        try {
            return !TextUtils.isEmpty(token)
                    && request("GET", "/oauth2/access_tokens/" + URLEncoder.encode(token, "UTF-8")) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /** The answer's body, or null for an error answer. */
    private static String request(String method, String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVICE + path).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        try {
            if (c.getResponseCode() >= 400) {
                return null;
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[1024];
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } finally {
            c.disconnect();
        }
    }
}
