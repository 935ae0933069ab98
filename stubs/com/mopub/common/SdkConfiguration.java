// Stand-in for the MoPub ads SDK's start-up settings: with no ad network here, none of them is used.
package com.mopub.common;

public class SdkConfiguration {

    public static class Builder {
        public Builder(String adUnitId) {
        }

        public Builder withLegitimateInterestAllowed(boolean allowed) {
            return this;
        }

        public SdkConfiguration build() {
            // Both settings are dropped here, unlike MoPub, which keeps them.
            return new SdkConfiguration();
        }
    }
}
