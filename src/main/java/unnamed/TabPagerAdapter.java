package unnamed;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

/**
 * Pager adapter over the screen's own tab fragments.
 */
public class TabPagerAdapter extends FragmentPagerAdapter {
    private final ArrayList<Fragment> fragments;

    public TabPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragments, ViewPager viewPager) {
        // Only the shown tab is resumed; the others stop at STARTED.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.fragments = fragments;
        // After a recreation the manager restores the old tabs under the pager's tags, and the
        // pager would show them instead of the new instances the screen keeps. Drop them.
        String prefix = "android:switcher:" + viewPager.getId() + ":";
        FragmentTransaction transaction = fm.beginTransaction();
        for (Fragment f : fm.getFragments()) {
            if (f.getTag() != null && f.getTag().startsWith(prefix)) {
                transaction.remove(f);
            }
        }
        // Runs synchronously so the removals finish before the pager asks for items. Allowing
        // state loss lets it run after state was saved.
        transaction.commitNowAllowingStateLoss();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Positions index the caller's list, which is shared, not copied. Changing that list needs
        // notifyDataSetChanged.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
