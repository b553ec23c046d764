// Stand-in for the SumUp reader SDK (com.sumup.merchant.reader), which no registry serves.
package com.sumup.merchant.reader.api;

public class SumUpLogin {
    /**
     * Passed to login but never checked, unlike SumUp, which rejects a mismatched affiliate key.
     */
    final String affiliateKey;
    final String accessToken;

    private SumUpLogin(Builder builder) {
        affiliateKey = builder.affiliateKey;
        accessToken = builder.accessToken;
    }

    public static Builder builder(String affiliateKey) {
        return new Builder(affiliateKey);
    }

    public static class Builder {
        private final String affiliateKey;
        private String accessToken;

        Builder(String affiliateKey) {
            this.affiliateKey = affiliateKey;
        }

        public Builder accessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public SumUpLogin build() {
            return new SumUpLogin(this);
        }
    }
}
