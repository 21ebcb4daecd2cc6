package com.quasavo.lib.restapi.result.oobe;

/**
 * result_data of a phone login. The app stores this object as JSON (Util.toMobileLoginResultJSON)
 * and rebuilds the current user from it, so every field here survives a restart.
 */
public class MobileLoginResult {
    private String access_token;
    private String email;
    private String first_name;
    private String last_name;
    private String user_id;
    private String notification_id;
    private String identify;
    private boolean email_verified;

    public String getAccess_token() {
        return access_token;
    }

    public String getEmail() {
        return email;
    }

    public String getFirst_name() {
        return first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getNotification_id() {
        return notification_id;
    }

    public String getIdentify() {
        return identify;
    }

    public boolean getEmail_verified() {
        return email_verified;
    }

    /**
     * The access token is left out of this text, as the key fields are in
     * MobilePairedQuasavoResult.
     */
    @Override
    public String toString() {
        return "MobileLoginResult{" +
                "email='" + email + '\'' +
                ", first_name='" + first_name + '\'' +
                ", last_name='" + last_name + '\'' +
                ", user_id='" + user_id + '\'' +
                ", notification_id='" + notification_id + '\'' +
                ", email_verified=" + email_verified +
                '}';
    }
}
