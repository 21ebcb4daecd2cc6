/*
 * Holds one plan identifier string, null until filled.
 */
package com.quasavo.lib.restapi.result.oobe;

public class StripePlanResult {
    private String stripe_plan;

    public String getStripe_plan() {
        return stripe_plan;
    }
}
