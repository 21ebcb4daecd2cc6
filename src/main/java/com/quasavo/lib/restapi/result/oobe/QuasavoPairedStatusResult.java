/*
 * Holds a single paired flag, which reads false when never set because a primitive boolean cannot
 * be null.
 */
package com.quasavo.lib.restapi.result.oobe;

/**
 * http/json
 * <p>
 * {
 * "paired": true
 * }
 */
public class QuasavoPairedStatusResult {
    private boolean paired;

    public boolean isPaired() {
        return paired;
    }

    @Override
    public String toString() {
        return "QuasavoPairedStatusResult{" +
                "paired=" + paired +
                '}';
    }
}
