/*
 * Sorts an integer CO2 reading into one of three levels, each with a MessageEnum and inclusive
 * lower and upper bounds. whatLevel scans the constants for the range that holds the value.
 * isNormal, isPoor and isVeryPoor each test one band directly against the constants' bounds.
 */
package com.quasavo.lib.content;

public enum Co2LevelEnum {
    // {{ very poor
    CO2_VERY_POOR(MessageEnum.INTERNAL_LEVEL_CO2_VERY_POOR, 2000, Integer.MAX_VALUE),
    // }}
    // {{ poor
    CO2_POOR(MessageEnum.INTERNAL_LEVEL_CO2_POOR, 1000, 1999),
    // }}
    // {{ normal
    CO2_NORMAL(MessageEnum.INTERNAL_LEVEL_CO2_NORMAL, Integer.MIN_VALUE, 999),
    // }}
    ;

    private MessageEnum messageEnum;
    private int upperBound;
    private int lowerBound;

    /**
     * Arguments come as lower then upper, the reverse of the field order.
     */
    Co2LevelEnum(MessageEnum msgEnum, int lower, int upper) {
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
     * Matches when lower <= value <= upper, so both bounds are
     * inclusive. For example, 1500 gives CO2_POOR. Returns null when no range matches.
     */
    public static Co2LevelEnum whatLevel(int value) {
        // The ranges run from Integer.MIN_VALUE to 999, 1000 to 1999 and 2000 to
        // Integer.MAX_VALUE. They touch without overlapping, so every int matches exactly one
        // constant and the scan order cannot change the result.
        Co2LevelEnum[] cles = Co2LevelEnum.values();
        for (Co2LevelEnum cle : cles) {
            if ((cle.getUpperBound() >= value) && (value >= cle.getLowerBound())) {
                return cle;
            }
        }

        return null;
    }

    public static boolean isNormal(int value) {
        // There is no lower check, so negative readings also count as normal; 999 is normal and
        // 1000 is not.
        if (value <= CO2_NORMAL.getUpperBound()) {
            return true;
        }

        return false;
    }

    public static boolean isPoor(int value) {
        if (value >= CO2_POOR.getLowerBound() && value <= CO2_POOR.getUpperBound()) {
            return true;
        }

        return false;
    }

    public static boolean isVeryPoor(int value) {
        if (value >= CO2_VERY_POOR.getLowerBound()) {
            return true;
        }

        return false;
    }
}
