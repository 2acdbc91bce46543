// Stand-in for the ad-consent SDK, not served by the registries here.
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN, NON_PERSONALIZED, PERSONALIZED
}
