package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class ShareUtils {

    public static void openUrl(Context ctx, String url) {
        start(ctx, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * The recipient goes into the mailto URI as given, without encoding; subject and body travel
     * as extras.
     */
    public static void sendEmail(Context ctx, String to, String subject, String body) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + to));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        start(ctx, intent);
    }

    /**
     * Only ActivityNotFoundException is swallowed; any other failure of startActivity reaches the
     * caller.
     */
    private static void start(Context ctx, Intent intent) {
        // Started from outside an activity, the new screen needs its own task.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No app on the device handles it: nothing to open.
        }
    }
}
