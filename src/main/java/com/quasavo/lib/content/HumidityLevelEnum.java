/*
 * Maps a humidity percentage to one of three bands, each with a MessageEnum and bounds. whatLevel
 * picks the band, and isAbnormalLevel tests whether a value lies outside the 40 to 60 range.
 */
package com.quasavo.lib.content;

public enum HumidityLevelEnum {
    // {{ 60% - 100%
    L_60_100(MessageEnum.INTERNAL_LEVEL_HUMIDITY_60_100, 60, 100),
    // }}
    // {{ 40% - 60%
    L_40_60(MessageEnum.INTERNAL_LEVEL_HUMIDITY_40_60, 40, 60),
    // }}
    // {{ 0% - 40%
    L_0_40(MessageEnum.INTERNAL_LEVEL_HUMIDITY_0_40, 0, 40),
    // }}
    ;

    private MessageEnum messageEnum;
    private int upperBound;
    private int lowerBound;

    HumidityLevelEnum(MessageEnum msgEnum, int lower, int upper) {
        this.messageEnum = msgEnum;
        this.upperBound = upper;
        this.lowerBound = lower;
    }

    public int getLowerBound() {
        return lowerBound;
    }

    public MessageEnum getMessageEnum() {
        return messageEnum;
    }

    public int getUpperBound() {
        return upperBound;
    }

    /**
     * The lower bound is exclusive and the upper inclusive. For example, 60 gives L_40_60 and 61
     * gives L_60_100. Values above 100 fall back to L_60_100 and 0 or below to L_0_40.
     */
    public static HumidityLevelEnum whatLevel(int value) {
        HumidityLevelEnum retLevel = null;

        // The bands are (60,100], (40,60] and (0,40] and do not overlap. At most one matches, even
        // though the loop keeps the last match instead of stopping at the first.
        for (HumidityLevelEnum level: HumidityLevelEnum.values()) {
            if ( (level.getUpperBound() >= value) && (value > level.getLowerBound()) ) {
                retLevel = level;
            }
        }
        if (retLevel == null) {
            if (value > HumidityLevelEnum.L_60_100.getUpperBound()) {
                retLevel = L_60_100;
            }
            else if (value <= 0) {
                retLevel = L_0_40;
            }
        }
        return retLevel;
    }

    public static boolean isAbnormalLevel(int value) {
        // Treats both of L_40_60's bounds as inclusive, so 40 and 60 are normal while 39 and 61
        // are abnormal. 40 classifies as L_0_40 in whatLevel yet is not abnormal here.
        return value > L_40_60.getUpperBound() || value < L_40_60.getLowerBound();
    }
}
