/*
 * Holds the current plan name and whether the user has paid.
 */
package com.quasavo.lib.restapi.result.oobe;

public class QuasavoPlanResult {

    private String current_plan;
    /**
     * A boxed Boolean, so it has three states: true, false, and null when absent, which toString
     * prints as null.
     */
    private Boolean paied_user;

    public String getCurrent_plan() {
        return current_plan;
    }

    public Boolean getPaied_user() {
        return paied_user;
    }

    @Override
    public String toString() {
        return "QuasavoPlanResult{" +
                "current_plan='" + current_plan + '\'' +
                ", paied_user=" + paied_user +
                '}';
    }

}
