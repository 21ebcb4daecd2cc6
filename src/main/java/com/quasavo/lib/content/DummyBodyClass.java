/*
 * Carries one debug message string, which is null until set.
 */
package com.quasavo.lib.content;

public class DummyBodyClass {
    private String debugMsg;

    public String getDebugMsg() {
        return debugMsg;
    }

    public void setDebugMsg(String debugMsg) {
        this.debugMsg = debugMsg;
    }
}
