// Stand-in for the ad-consent SDK, not served by the registries here.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {
    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("ad_consent", Context.MODE_PRIVATE);
    }

    // The state lives in SharedPreferences, so a fresh wrapper per call never holds a stale context.
    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    // No location service to ask, so the location is "unknown", which counts as in the EEA.
    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString("consent_status", status.name()).apply();
    }
}
