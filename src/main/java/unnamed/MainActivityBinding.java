/*
 * Looks up the main layout's views once and keeps them in final fields, so screen code uses fields
 * instead of repeated lookups. The outer constructor hands the player subtree to the nested
 * binding, which collects the small player's views the same way. Instances come only from inflate.
 */
package unnamed;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.beldedex.radio.R;
import com.beldedex.radio.ypylibs.view.YPYViewPager;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;

/**
 * View binding of main_activity.xml, written by hand: one field per view the multi-radio screen uses.
 */
public class MainActivityBinding implements ViewBinding {
    private final View rootView;
    public final View layoutBackground;
    public final AppBarLayout appBar;
    public final TabLayout tabLayout;
    public final YPYViewPager viewPager;
    public final FrameLayout layoutContainer;
    public final PlayerBinding layoutPlayer;

    /**
     * Any id missing from the layout leaves its field null, since findViewById returns null rather
     * than throwing.
     */
    private MainActivityBinding(View root) {
        rootView = root;
        layoutBackground = root.findViewById(R.id.layout_background);
        appBar = root.findViewById(R.id.app_bar);
        tabLayout = root.findViewById(R.id.tab_layout);
        viewPager = root.findViewById(R.id.view_pager);
        layoutContainer = root.findViewById(R.id.container);
        // The generic findViewById takes its type from the constructor parameter, so layout_player
        // must be a RelativeLayout or a ClassCastException is thrown here.
        layoutPlayer = new PlayerBinding(root.findViewById(R.id.layout_player));
    }

    public static MainActivityBinding inflate(LayoutInflater inflater) {
        // With no parent, the root's own layout_ attributes are not turned into layout params, and
        // the returned root is not attached to anything.
        return new MainActivityBinding(inflater.inflate(R.layout.main_activity, null, false));
    }

    @Override
    public View getRoot() {
        return rootView;
    }

    /** The bottom-sheet player: the small player and the frame of the full player. */
    public static class PlayerBinding implements ViewBinding {
        private final RelativeLayout rootView;
        public final View layoutSmallPlayer;
        public final View layoutDragDrop;
        public final ImageView imgSong;
        public final TextView tvTitle;
        public final TextView tvSubtitle;
        public final ImageButton btnSmallPrev;
        public final ImageButton btnSmallPlay;
        public final ImageButton btnSmallNext;
        public final ProgressBar progressLoading;

        /**
         * Package-private, so only the outer binding creates it, from the view it has already
         * found.
         */
        PlayerBinding(RelativeLayout root) {
            rootView = root;
            layoutSmallPlayer = root.findViewById(R.id.layout_small_player);
            layoutDragDrop = root.findViewById(R.id.layout_drag_drop);
            imgSong = root.findViewById(R.id.img_song);
            tvTitle = root.findViewById(R.id.tv_title);
            tvSubtitle = root.findViewById(R.id.tv_subtitle);
            btnSmallPrev = root.findViewById(R.id.btn_small_prev);
            btnSmallPlay = root.findViewById(R.id.btn_small_play);
            btnSmallNext = root.findViewById(R.id.btn_small_next);
            progressLoading = root.findViewById(R.id.progress_loading);
        }

        @Override
        public RelativeLayout getRoot() {
            return rootView;
        }
    }
}
