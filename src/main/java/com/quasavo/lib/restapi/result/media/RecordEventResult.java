/*
 * Describes a stream to publish for a recorded event, with the same fields and getters as
 * CreateResult plus a VOD stream URI. No toString is declared, so printing an instance gives
 * Object's default text.
 */
package com.quasavo.lib.restapi.result.media;

import com.quasavo.lib.restapi.result.misc.SettingResult;

public class RecordEventResult {
    private String stream_application;
    private String stream_ip;
    private int stream_port;
    private String stream_name;
    private String stream_user;
    private String stream_password;
    /**
     * This is the one field CreateResult lacks; it reads null until filled.
     */
    private String vod_stream_uri;
    private SettingResult setting;

    public String getStream_application() {
        return stream_application;
    }

    public String getStream_ip() {
        return stream_ip;
    }

    public String getStream_name() {
        return stream_name;
    }

    public String getStream_password() {
        return stream_password;
    }

    public int getStream_port() {
        return stream_port;
    }

    public String getStream_user() {
        return stream_user;
    }

    public String getVod_stream_uri() {
        return vod_stream_uri;
    }

    public SettingResult getSetting() {
        return setting;
    }

}
