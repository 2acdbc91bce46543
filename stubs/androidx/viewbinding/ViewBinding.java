// Stand-in for the AndroidX view-binding runtime, not served by the registries here.
package androidx.viewbinding;

import android.view.View;

public interface ViewBinding {
    View getRoot();
}
