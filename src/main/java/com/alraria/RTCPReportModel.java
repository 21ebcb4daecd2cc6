package com.alraria;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One RTCP receiver report passed up by the uploader engine: a JSON array whose first object holds
 * the report of one stream. Times are in microseconds, the loss ratio in percent.
 */
public class RTCPReportModel extends JSONModel {
    static final String KEY_TYPE = "Type";
    static final String KEY_LAST_TIME_RECEIVED = "LastTimeReceived";
    static final String KEY_TOTAL_OCTET_COUNT = "TotalOctetCount";
    static final String KEY_PACKET_LOSS_RATIO = "PacketLossRatio";

    /**
     * Throws JSONException when the array holds no object.
     */
    public RTCPReportModel(JSONArray report) throws JSONException {
        super(report.getJSONObject(0));
    }

    /**
     * The type takes the uploader's frame type values, video being 0.
     */
    public boolean isVideo() {
        return getIntWithKey(KEY_TYPE) == RTSPUploaderEngine.JniFrameType.VIDEO.getValue();
    }

    public long lastTimeReceived() {
        return getLongWithKey(KEY_LAST_TIME_RECEIVED);
    }

    public long totalOctetCount() {
        return getLongWithKey(KEY_TOTAL_OCTET_COUNT);
    }

    public int packetLossRatio() {
        return getIntWithKey(KEY_PACKET_LOSS_RATIO);
    }
}
