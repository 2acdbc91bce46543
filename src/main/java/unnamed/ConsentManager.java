/*
 * Shows a two-choice dialog for ad personalisation and records the pick with the consent library.
 * One shared instance serves every caller.
 */
package unnamed;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.beldedex.radio.R;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

public class ConsentManager {
    private static final ConsentManager INSTANCE = new ConsentManager();

    public static ConsentManager getInstance() {
        return INSTANCE;
    }

    public void showConsentForm(Activity activity, ActionCallback callback) {
        String[] choices = {activity.getString(R.string.title_personalized_ads),
                activity.getString(R.string.title_non_personalized_ads)};
        new AlertDialog.Builder(activity)
                .setTitle(R.string.title_ad_settings)
                .setItems(choices, (dialog, which) -> {
                    // Item 0 is the personalised choice because of the order of choices;
                    // reordering the array would swap what gets stored.
                    ConsentInformation.getInstance(activity).setConsentStatus(
                            which == 0 ? ConsentStatus.PERSONALIZED : ConsentStatus.NON_PERSONALIZED);
                    // The callback runs only after a pick; dismissing the dialog without choosing
                    // never calls it.
                    if (callback != null) {
                        callback.onAction();
                    }
                })
                .show();
    }
}
