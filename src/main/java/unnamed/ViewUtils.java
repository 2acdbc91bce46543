/*
 * Static helper that sets a view's elevation; it cannot be instantiated.
 */
package unnamed;

import android.view.View;

public final class ViewUtils {
    private ViewUtils() {
    }

    public static void setElevation(View v, float elevation) {
        v.setElevation(elevation);
    }
}
