/*
 * Holds two string lists, user ids and notification ids, and returns them as stored. Either list
 * reads null until filled, and toString prints both using the lists' own formatting.
 */
package com.quasavo.lib.restapi.result.oobe;

import java.util.List;

/**
 * http/json
 */
public class QuasavoPairedUsersResult {
    private List<String> user_ids;
    private List<String> notification_ids;

    public List<String> getUser_ids() {
        return user_ids;
    }

    public List<String> getNotification_ids() {
        return notification_ids;
    }

    @Override
    public String toString() {
        return "QuasavoPairedUsersResult{" +
                "user_ids=" + user_ids +
                ", notification_ids=" + notification_ids +
                '}';
    }
}
