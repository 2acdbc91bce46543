/*
 * Static accessors over one private SharedPreferences file holding app flags, the chosen theme's
 * two colours and the sleep timer setting.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

public class AppSettings {
    private static SharedPreferences prefs(Context ctx) {
        // Each call fetches the same named file; Android caches the instance per name, so repeated
        // lookups stay cheap.
        return ctx.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    public static void setAppRunning(Context ctx, boolean running) {
        // apply updates memory at once and writes to disk in the background.
        prefs(ctx).edit().putBoolean("app_running", running).apply();
    }

    public static void setRated(Context ctx, boolean rated) {
        prefs(ctx).edit().putBoolean("rated", rated).apply();
    }

    // 0 means no theme has been picked.
    public static int getStartColor(Context ctx) { return prefs(ctx).getInt("start_color", 0); }

    public static int getEndColor(Context ctx) { return prefs(ctx).getInt("end_color", 0); }

    public static void setThemeColors(Context ctx, int start, int end) {
        // Both colours go in one edit, so readers never see a new start colour paired with an old
        // end colour.
        prefs(ctx).edit().putInt("start_color", start).putInt("end_color", end).apply();
    }

    public static int getSleepMode(Context ctx) { return prefs(ctx).getInt("sleep_mode", 0); }

    public static void setSleepMode(Context ctx, int minutes) {
        prefs(ctx).edit().putInt("sleep_mode", minutes).apply();
    }
}
