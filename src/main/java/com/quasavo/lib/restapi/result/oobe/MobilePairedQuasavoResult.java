/*
 * Carries two key strings plus the list of paired devices, each described by a QuasavoInfoResult.
 */
package com.quasavo.lib.restapi.result.oobe;

import java.util.List;

public class MobilePairedQuasavoResult {
    private String AWS_SECRET_KEY;
    private String AWS_ACCESS_KEY;
    private List<QuasavoInfoResult> pairs;

    public String getAWS_SECRET_KEY() {
        return AWS_SECRET_KEY;
    }

    public String getAWS_ACCESS_KEY() {
        return AWS_ACCESS_KEY;
    }

    public List<QuasavoInfoResult> getPairs() {
        return pairs;
    }

    /**
     * Only the pairs list is printed, each entry through QuasavoInfoResult.toString; the two key
     * strings are left out of the text.
     */
    @Override
    public String toString() {
        return "MobilePairedQuasavoResult{" +
                ", pairs=" + pairs +
                '}';
    }
}
