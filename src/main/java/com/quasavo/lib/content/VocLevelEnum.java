package com.quasavo.lib.content;

public enum VocLevelEnum {
    /**
     * Arguments run (message, lower, upper, notify), and each range is (lower, upper]. Only this
     * level has needNotification set.
     */
    LABOVE_500(MessageEnum.INTERNAL_LEVEL_VOC_ABOVE_500, 500, Integer.MAX_VALUE, true),//>500
    L_400_500(MessageEnum.INTERNAL_LEVEL_VOC_400_500, 400, 500, false),//(400,500]
    L_300_400(MessageEnum.INTERNAL_LEVEL_VOC_300_400, 300, 400, false),//(300,400]
    L_200_300(MessageEnum.INTERNAL_LEVEL_VOC_200_300, 200, 300, false),//(200,300]
    L_BELOW_200(MessageEnum.INTERNAL_LEVEL_VOC_BELOW_200, Integer.MIN_VALUE, 200, false);//<=200

    private MessageEnum messageEnum;
    private int upperBound;
    private int lowerBound;
    private boolean needNotification;//if this voc level need notification

    VocLevelEnum(MessageEnum messageEnum, int lowerbound, int upperBound, boolean needNotification) {
        this.messageEnum = messageEnum;
        this.upperBound = upperBound;
        this.lowerBound = lowerbound;
        this.needNotification = needNotification;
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

    public boolean isNeedNotification() {
        return needNotification;
    }

    /**
     * @param value value given
     *
     * @return returns which level does the value belongs to, VocLevelEnum or null
     */
    public static VocLevelEnum whatLevel(int value) {
        for (VocLevelEnum vle : VocLevelEnum.values()) {
            // Levels are tested in declaration order. Examples: 500 -> L_400_500, 501 ->
            // LABOVE_500, 200 -> L_BELOW_200, and Integer.MIN_VALUE matches nothing and returns
            // null.
            if (value > vle.getUpperBound() || value <= vle.getLowerBound()) {
                continue;
            }
            return vle;
        }
        return null;
    }

    /**
     * @param value Voc value
     *
     * @return if the value is below the 400-500 level
     */
    public static boolean isNormal(int value) {
        // 400 is normal here, matching whatLevel(400), which
        // returns L_300_400.
        return value <= L_400_500.getLowerBound();
    }

    public static boolean isPoor(int value) {
        // Covers (400, 500], so 401 and 500 are poor and 400 is not.
        return value > L_400_500.getLowerBound() && value <= LABOVE_500.getLowerBound();
    }

    /**
     * @param value Voc value
     *
     * @return if the value is at or above the above-500 level
     */
    public static boolean isVeryPoor(int value) {
        // 500 is not very poor here, matching whatLevel(500), which returns L_400_500.
        return value > LABOVE_500.getLowerBound();
    }

    public static boolean isAbnormal(int value) {
        // Worked: 401 and 600 return true, 400 returns false.
        return value > L_400_500.getLowerBound() || value > LABOVE_500.getLowerBound();
    }
}
