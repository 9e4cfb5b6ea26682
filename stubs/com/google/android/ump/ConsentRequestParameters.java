package com.google.android.ump;

/**
 * Stand-in for the User Messaging Platform's ConsentRequestParameters: this device has no ad
 * service, so the parameters are only built and passed on.
 */
public class ConsentRequestParameters {

    private ConsentRequestParameters() {
    }

    public static class Builder {
        public Builder setTagForUnderAgeOfConsent(boolean underAgeOfConsent) {
            return this;
        }

        public Builder setAdMobAppId(String appId) {
            return this;
        }

        public ConsentRequestParameters build() {
            return new ConsentRequestParameters();
        }
    }
}
