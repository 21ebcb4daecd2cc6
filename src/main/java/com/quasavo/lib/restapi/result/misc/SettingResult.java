/*
 * Holds an optional bitrate as a boxed Integer that may be null.
 */
package com.quasavo.lib.restapi.result.misc;

import java.util.Locale;

public class SettingResult {
    private Integer bitrate;

    public Integer getBitrate() {
        return bitrate;
    }

    @Override
    public String toString() {
        // A null bitrate prints as 0, so the text alone cannot tell unset from zero; a bitrate of
        // 1200 prints as bitrate : 1200.
        String bitrateString = bitrate == null ? "0" : "" + bitrate;
        return String.format(Locale.TAIWAN, "SettingResult { bitrate : %s}",
                bitrateString);
    }
}
