/*
 * Stand-in for the Nest SDK's com.nestapi.lib.ClientMetadata (the SDK is not served): the OAuth
 * client that AuthManager.launchAuthFlow signs in for. Called members only.
 */
package com.nestapi.lib;

public class ClientMetadata {
    final String mClientID;
    final String mClientSecret;
    final String mRedirectURL;

    private ClientMetadata(String clientID, String clientSecret, String redirectURL) {
        mClientID = clientID;
        mClientSecret = clientSecret;
        mRedirectURL = redirectURL;
    }

    public static class Builder {
        private String mClientID;
        private String mClientSecret;
        private String mRedirectURL;

        public Builder setClientID(String clientID) {
            mClientID = clientID;
            return this;
        }

        public Builder setClientSecret(String clientSecret) {
            mClientSecret = clientSecret;
            return this;
        }

        public Builder setRedirectURL(String redirectURL) {
            mRedirectURL = redirectURL;
            return this;
        }

        public ClientMetadata build() {
            return new ClientMetadata(mClientID, mClientSecret, mRedirectURL);
        }
    }
}
