/*
 * Media kinds with explicit numeric codes that differ from their ordinals. from(int) scans for a
 * matching code, so 1 gives VIDEO and an unlisted 5 gives UNKNOWN.
 */
package com.quasavo.lib.content;

public enum MediaType {
    // 圖片
    SNAPSHOT(0),
    // 影片
    VIDEO(1),
    // 音檔
    AUDIO(2),
    // 未知
    UNKNOWN(100)
    ;

    private final int mType;
    MediaType(int type) {
        mType = type;
    }

    public int getType() {
        return mType;
    }

    public static MediaType from(int type) {
        MediaType[] types = MediaType.values();
        for (MediaType mediaType: types) {
            if (mediaType.getType() == type) {
                return mediaType;
            }
        }

        return UNKNOWN;
    }
}
