/*
 * Stand-in for the Nest SDK's com.nestapi.lib.API.AccessToken (the SDK is not served): the token
 * that the stand-in sign-in service (AuthManager, AuthActivity) issues. Called members only.
 */
package com.nestapi.lib.API;

public class AccessToken {
    private final String mToken;
    private final long mExpiresIn;

    private AccessToken(String token, long expiresIn) {
        mToken = token;
        mExpiresIn = expiresIn;
    }

    public String getToken() {
        return mToken;
    }

    public long getExpiresIn() {
        return mExpiresIn;
    }

    public static class Builder {
        private String mToken;
        private long mExpiresIn;

        public Builder setToken(String token) {
            mToken = token;
            return this;
        }

        public Builder setExpiresIn(long expiresIn) {
            mExpiresIn = expiresIn;
            return this;
        }

        public AccessToken build() {
            return new AccessToken(mToken, mExpiresIn);
        }
    }
}
