/*
 * Holds payment request parameters (email, token and plan) assembled with a chained builder.
 * build() copies the builder's current values into a new PaymentKeyMap, and any value not set
 * stays null.
 */
package com.quasavo.lib.restapi;

public class PaymentKeyMap {
    private String email =null;
    private String stripe_token = null;
    private String plan =null;

    public PaymentKeyMap (PaymentKeyMapMapBuilder builder){
        this.email = builder.email;
        this.stripe_token = builder.stripe_token;
        this.plan = builder.plan;
    }


    public static class PaymentKeyMapMapBuilder {
        private String email =null;
        private String stripe_token = null;
        private String plan =null;

        public PaymentKeyMapMapBuilder setEmail(String email){
            this.email = email;
            return this;
        }
        public PaymentKeyMapMapBuilder setStripe_token(String stripe_token){
            this.stripe_token = stripe_token;
            return this;
        }
        public PaymentKeyMapMapBuilder setPlan(String plan){
            this.plan = plan;
            return this;
        }

        /**
         * The builder can be reused: calling build() again after more setter calls gives a
         * separate object and leaves earlier ones unchanged.
         */
        public PaymentKeyMap build() {
            PaymentKeyMap request = new PaymentKeyMap(this);
            return request;
        }
    }

}
