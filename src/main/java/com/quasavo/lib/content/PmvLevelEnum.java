/*
 * Maps an integer reading to one of three PMV bands, each tied to a MessageEnum, by testing lower
 * < value <= upper for each constant in declaration order.
 */
package com.quasavo.lib.content;

public enum PmvLevelEnum {
    P_ABOVE_085(MessageEnum.INTERNAL_PMV_ABOVE_085, 0.85, (double) Integer.MAX_VALUE),//pth
    P_MINUS085_085(MessageEnum.INTERNAL_PMV_MINUS085_085, -0.85, 0.85),//n zone
    P_BELOW_MINUS085(MessageEnum.INTERNAL_PMV_BELOW_MINUS085, (double) Integer.MIN_VALUE, -0.85);//ptl

    private MessageEnum messageEnum;
    private double upperBound;
    private double lowerBound;

    PmvLevelEnum(MessageEnum messageEnum, double lowerbound, double upperBound) {
        this.messageEnum = messageEnum;
        this.upperBound = upperBound;
        this.lowerBound = lowerbound;
    }

    public double getLowerBound() {
        return lowerBound;
    }

    public MessageEnum getMessageEnum() {
        return messageEnum;
    }

    public double getUpperBound() {
        return upperBound;
    }

    /**
     * Bounds are lower-exclusive and upper-inclusive, so 1 gives P_ABOVE_085, 0 gives
     * P_MINUS085_085 and -1 gives P_BELOW_MINUS085. Integer.MIN_VALUE fails every test because it
     * equals the lowest bound, so null comes back for it.
     */
    public static PmvLevelEnum whatLevel(int value) {
        for (PmvLevelEnum ple : PmvLevelEnum.values()) {
            if (value <= ple.getUpperBound() && value > ple.getLowerBound()) {
                return ple;
            }
        }
        return null;
    }
}
