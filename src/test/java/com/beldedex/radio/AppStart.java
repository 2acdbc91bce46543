/*
 * Starts the app inside Robolectric the way a launcher would, then drives it and records what it
 * shows. It picks the launcher activity whose class name contains the "app" property and restores
 * kept files into the sandbox. It then builds the activity and lets Host run the looper and
 * services for the set time. Next it replays the comma-separated steps, finding views by text
 * through find and checking for dialogs with shownDialog. At the end it draws the decor view to a
 * PNG, saves the files back and prints the visible texts with printTexts.
 */
package com.beldedex.radio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The start under Robolectric, the host here (not a test: surefire runs it only when named):
 * mvn -B -ntp test -Dtest=AppStart -Dapp=multi|single [-Dseconds=8] [-Dsteps=step,step...]
 * launches the app's activity through its launcher intent, lets it run, writes target/start-APP.png
 * and prints the texts visible on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // The property is compared against lower-cased class names, so it must be given in lower
        // case to match.
        String app = System.getProperty("app", "multi");
        Host.allowStreams();
        Host host = new Host();
        // If several launcher activities match, the last one found wins.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.beldedex.radio");
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            if (info.activityInfo.name.toLowerCase().contains(app)) {
                launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        // A device keeps the app's files between starts; the sandbox does not, so the host keeps them in target/.
        File kept = new File("target/start-files");
        // The files are restored before the activity is built, so it sees them when it is created.
        copyFiles(kept, RuntimeEnvironment.getApplication().getFilesDir());
        Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // The system gives the shown window focus; Robolectric's setup() does not.
        Activity activity = Robolectric.buildActivity(cls, launcher).setup().windowFocusChanged(true).get();
        // With the default of 8 the wait is 8000 ms, used once at start and again after every
        // step.
        long ms = Long.getLong("seconds", 8) * 1000;
        // The condition never holds, so the full time passes: each 50 ms round runs Host.idle,
        // advances the looper clock and sleeps for real.
        host.waitFor(ms, () -> false);
        View root = activity.getWindow().getDecorView();
        // Steps a person would take: a view's text or description to click, "back", "menu:<item id>"
        // or "search:<query>".
        for (String step : System.getProperty("steps", "").split(",")) {
            // With no steps, the split yields one empty string: nothing is clicked, but the wait
            // and the "After " line still happen once.
            if (step.equals("back")) {
                activity.onBackPressed();
            } else if (step.startsWith("menu:")) {
                // The item is looked up by its resource id name, as in "menu:action_share".
                shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(step.substring(5), "id", activity.getPackageName()));
            } else if (step.startsWith("search:")) {
                ((XRadioFragmentActivity<?>) activity).searchView.setQuery(step.substring(7), true);
            } else if (!step.isEmpty()) {
                // A shown dialog is on top of the screen.
                View dialog = shownDialog();
                View view = find(dialog != null ? dialog : root, step);
                // A list row needs performItemClick so that the list's item listener receives the
                // position; performClick on the row would bypass it.
                if (view.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) view.getParent();
                    list.performItemClick(view, list.getPositionForView(view), 0);
                } else {
                    view.performClick();
                }
            }
            host.waitFor(ms, () -> false);
            // Only the next started activity is reported, one per step.
            Intent started = shadowOf(activity).getNextStartedActivity();
            System.out.println("After " + step + (started != null ? ": started " + started + " " + started.getExtras() : ""));
            if (shownDialog() != null) {
                printTexts(shownDialog());
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start-" + app + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Copying back lets the next run start with the files this run wrote.
        copyFiles(RuntimeEnvironment.getApplication().getFilesDir(), kept);
        System.out.println("Visible texts of " + cls.getSimpleName() + ":");
        printTexts(root);
    }

    private static void copyFiles(File from, File to) throws Exception {
        to.mkdirs();
        // A missing source folder copies nothing; existing files in the target are overwritten.
        for (File file : from.exists() ? from.listFiles() : new File[0]) {
            Files.copy(file.toPath(), new File(to, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static View shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the most recent dialog is considered, and only while it is still showing.
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
    }

    private static View find(View view, String text) {
        // A visible view matches when its content description or, for a TextView, its text equals
        // the step exactly.
        if (view.isShown() && (text.equals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && text.equals(((TextView) view).getText().toString()))) {
            // A row's text stands for its row: the nearest clickable view is clicked.
            while (!view.isClickable() && view.getParent() instanceof View && !(view.getParent() instanceof AdapterView)) {
                // The climb stops below an AdapterView, so a list row is returned and can be
                // clicked as an item.
                view = (View) view.getParent();
            }
            return view;
        }
        // Depth-first in child order; the first match wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void printTexts(View view) {
        // A hidden view hides its whole subtree, so none of its texts are printed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
