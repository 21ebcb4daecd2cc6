/*
 * Read-only description of a stream to publish: application, host address, port, stream name, user
 * credentials and a nested bitrate setting. Only getters and toString are declared, so unfilled
 * fields read as null, or 0 for the port.
 */
package com.quasavo.lib.restapi.result.media;

import com.quasavo.lib.restapi.result.misc.SettingResult;

public class CreateResult {
    private String stream_application;
    private String stream_ip;
    private int stream_port;
    private String stream_name;
    private String stream_user;
    private String stream_password;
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

    public SettingResult getSetting() {
        return setting;
    }

    /**
     * The nested setting is printed through SettingResult.toString. A null setting shows as null,
     * while a filled setting with no bitrate shows bitrate : 0.
     */
    @Override
    public String toString() {
        return "CreateResult{" +
                "stream_application='" + stream_application + '\'' +
                ", stream_ip='" + stream_ip + '\'' +
                ", stream_port=" + stream_port +
                ", stream_name='" + stream_name + '\'' +
                ", stream_user='" + stream_user + '\'' +
                ", stream_password='" + stream_password + '\'' +
                ", setting=" + setting +
                "\'}";
    }
}
