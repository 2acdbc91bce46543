// Stand-in for the interstitial-ad network SDK, not served by the registries here.
package com.ads;

import android.app.Activity;

import unnamed.ActionCallback;

public class AdManager {

    public AdManager(Activity activity) {
    }

    // No ad network: nothing is shown and the follow-up runs at once.
    public void showInterstitial(ActionCallback callback) {
        if (callback != null) {
            callback.onAction();
        }
    }
}
