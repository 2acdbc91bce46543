/*
 * Runs the main screen of a radio player: a tabbed pager of station lists, a container for pushed
 * detail screens such as search and genre lists, and a bottom-sheet player that mirrors
 * RadioPlayerManager. Playback requests go out as action strings through startMusicService. The
 * player reports back through a package-scoped broadcast, which PlayerReceiver unpacks into
 * handlePlayerAction or updateCoverArt; those update both the small player bar and the
 * FragmentDragDrop full player. setUpUI builds the tabs and registers the receiver, but the bottom
 * sheet is created only on first window focus, so code touching bottomSheetBehavior needs that
 * step to have run first.
 */
package com.beldedex.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.behavior.model.FixAppBarLayoutBehavior;
import com.behavior.model.YPYBottomSheetBehavior;
import com.google.ads.consent.ConsentInformation;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.tabs.TabLayout;
import com.beldedex.radio.fragment.FragmentDetailList;
import com.beldedex.radio.fragment.FragmentDragDrop;
import com.beldedex.radio.fragment.FragmentFavorite;
import com.beldedex.radio.fragment.FragmentGenre;
import com.beldedex.radio.fragment.FragmentTheme;
import com.beldedex.radio.fragment.FragmentTopChart;
import com.beldedex.radio.model.ConfigureModel;
import com.beldedex.radio.model.GenreModel;
import com.beldedex.radio.model.RadioModel;
import com.beldedex.radio.model.UIConfigModel;
import com.beldedex.radio.ypylibs.fragment.YPYFragment;
import com.beldedex.radio.ypylibs.imageloader.GlideImageLoader;

import java.util.ArrayList;

import unnamed.ActionCallback;
import unnamed.ConsentManager;
import unnamed.MainActivityBinding;
import unnamed.NetworkUtils;
import unnamed.RadioPlayerManager;
import unnamed.SearchListener;
import unnamed.AppSettings;
import unnamed.ShareUtils;
import unnamed.StreamMetadata;
import unnamed.TabPagerAdapter;
import unnamed.ViewUtils;

public class XMultiRadioMainActivity extends XRadioFragmentActivity<MainActivityBinding> implements View.OnClickListener {
    /**
     * Tab fragments in tab order; the position of each entry must match its tab and pager page,
     * because tab clicks, back handling and the initial page index this list by position.
     */
    private final ArrayList<Fragment> fragmentList = new ArrayList<>();
    /**
     * Copied from the configure model in initConfig and null when there is none; passed to
     * getArtWork wherever artwork addresses are built.
     */
    public String urlEndPoint;
    public String apiKey;
    private ConfigureModel configModel;
    private UIConfigModel uiConfigModel;
    private FragmentTopChart topChartFragment;
    private FragmentFavorite favoriteFragment;
    private FragmentDragDrop dragDropFragment;
    /**
     * Assigned only in setupBottomSheet, which runs from restorePlayerState on first window focus.
     */
    private YPYBottomSheetBehavior<RelativeLayout> bottomSheetBehavior;
    /**
     * Initial pager page; setUpUI restores it from saved state under "view_pager_index" before
     * setupViewPager reads it.
     */
    private int viewPagerIndex = 0;
    /**
     * Pixel size of the big image, used both as the sheet peek height and as the bottom padding
     * that keeps list content clear of the collapsed player.
     */
    private int imageSize;
    /**
     * Non-null while registered, which makes registerPlayerReceiver a no-op on repeat calls;
     * onDestroy unregisters it and clears it.
     */
    private PlayerReceiver playerReceiver;
    /**
     * Ensures restorePlayerState runs once, on the first focus gain only.
     */
    private boolean windowFocusHandled;
    /**
     * Set by onNetworkLost while the player is active and cleared by onNetworkRestored, which then
     * resumes playback; requestPlay and onClick read it to decide how to react when offline.
     */
    public boolean connectionLost;
    /**
     * Counts showAdThen calls; its parity decides whether an interstitial is shown.
     */
    private int adCounter;

    // Swallows touches so they don't reach the views below.
    private static boolean consumeOverlayTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * Consumes every touch on the fake-touch view inside the player sheet, the same way
     * consumeOverlayTouch does for the overlay.
     */
    private static boolean consumeFakeTouch(View v, MotionEvent event) {
        return true;
    }

    /**
     * Acts only when the sheet is not already expanded, so the full player is not told twice.
     * After expanding, the sheet is made non-hideable so a downward swipe collapses it instead of
     * dismissing it.
     */
    private void expandPlayerSheet() {
        if (bottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            if (dragDropFragment != null) {
                dragDropFragment.onPlayerExpanded();
            }
            setSheetHideable(false);
        }
    }

    /**
     * Blank queries are ignored. If a search screen is already open, it reruns the search in
     * place. Otherwise any detail screens are cleared and a new search list is pushed.
     */
    private void performSearch(String query) {
        if (!TextUtils.isEmpty(query)) {
            hideKeyboard();
            FragmentDetailList fragment = (FragmentDetailList) getSupportFragmentManager().findFragmentByTag("TAG_FRAGMENT_DETAIL_SEARCH");
            if (fragment != null) {
                fragment.startSearch(query);
                return;
            }
            // More results are allowed only in online mode; without a configure model this is
            // false.
            boolean isOnlineApp = configModel != null && configModel.isOnlineApp();
            // Clearing the stack first makes the search screen the only detail screen, so back
            // from it returns straight to the tabs.
            popAllFragments();
            setActionBarTitle(R.string.title_search);
            setDetailMode(true);
            Bundle args = new Bundle();
            args.putInt("type", 8);
            args.putBoolean("allow_more", isOnlineApp);
            args.putString("search_data", query);
            args.putBoolean("read_cache", false);
            args.putBoolean("allow_refresh", false);
            args.putString("name_screen", getString(R.string.title_search));
            addFragment("TAG_FRAGMENT_DETAIL_SEARCH", R.id.container, FragmentDetailList.class.getName(), 0, args);
        }
    }

    /**
     * Refreshes the favorites tab wholesale and updates only the heart state of the given station
     * in the full player.
     */
    private void notifyFavoriteChanged(long radioId, boolean isFavorite) {
        if (favoriteFragment != null) {
            favoriteFragment.refreshData();
        }
        if (dragDropFragment != null) {
            dragDropFragment.updateFavorite(radioId, isFavorite);
        }
    }

    private void onPlayerClick(View view) {
        expandPlayerSheet();
    }

    private void onPlayRequested(RadioModel track, ArrayList<RadioModel> playlist) {
        setPlaylistAndPlay(track, playlist);
    }

    /**
     * Shows the station in the player bar and full player first, then plays it only when a
     * non-empty list is given; with a null or empty list the info is shown but nothing starts. The
     * player's playlist is replaced only when it differs from the given one, and the stored copy
     * is a shallow clone, so later edits to the caller's list do not change the playlist.
     */
    private void setPlaylistAndPlay(RadioModel model, ArrayList<RadioModel> listModel) {
        bindNowPlaying(model, true);
        String namePlaying = model != null ? model.getArtWork(urlEndPoint) : null;
        if (dragDropFragment != null) {
            dragDropFragment.updateImage(namePlaying);
        }
        if (listModel != null && listModel.size() > 0) {
            ArrayList<RadioModel> mList = RadioPlayerManager.getInstance().getPlaylist();
            if (mList == null || !dataManager.isListEqual(mList, listModel)) {
                ArrayList<RadioModel> tmpList = (ArrayList<RadioModel>) listModel.clone();
                RadioPlayerManager.getInstance().setPlaylist(tmpList);
            }
            playModel(model);
        }
    }

    /**
     * Reads both config models before the action bar and endpoint fields are set, since later
     * setup (tabs, background, artwork) reads these fields.
     */
    private void initConfig() {
        configModel = dataManager.getConfigureModel();
        uiConfigModel = dataManager.getUiConfigModel();
        setUpActionBar();
        setActionBarStyle(0);
        setActionBarTitle(R.string.title_home_screen);
        urlEndPoint = configModel != null ? configModel.getUrlEndPoint() : null;
        apiKey = configModel != null ? configModel.getApiKey() : null;
    }

    /**
     * Creates the sheet, then syncs it with whatever the player manager already holds, e.g. when
     * the screen is rebuilt while a station keeps playing. Loading, play state, station info and
     * the last known cover art are applied only when the player is active.
     */
    private void restorePlayerState() {
        setupBottomSheet();
        boolean playerVisible = isPlayerActive();
        setPlayerSheetVisible(playerVisible);
        if (playerVisible) {
            boolean isPlaying = RadioPlayerManager.getInstance().isPlaying();
            boolean isBuffering = RadioPlayerManager.getInstance().isLoading();
            setLoadingState(isBuffering);
            setPlayingState(isPlaying);
            refreshNowPlaying(true);
            StreamMetadata.Track mItem = RadioPlayerManager.getInstance().getCurrentMetadata();
            updateCoverArt(mItem != null ? mItem.coverArt : null);
        }
    }

    /**
     * With full-background mode 1, the containers and pager become transparent so the themed
     * background shows through, while the tab bar keeps a translucent overlay color; any other
     * value leaves the views unchanged.
     */
    private void applyFullBackground() {
        try {
            int fullBgMode = uiConfigModel != null ? uiConfigModel.getIsFullBg() : 0;
            if (fullBgMode == 1) {
                viewBinding.layoutContainer.setBackgroundColor(Color.TRANSPARENT);
                viewBinding.viewPager.setBackgroundColor(Color.TRANSPARENT);
                viewBinding.tabLayout.setBackgroundColor(getResources().getColor(R.color.tab_overlay_color));
                if (layoutContainer != null) {
                    layoutContainer.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        } catch (Exception e2) {
            e2.printStackTrace();
        }
    }

    /**
     * The peek height equals imageSize, so the collapsed sheet shows only the small player bar.
     * The sheet starts collapsed and is then hidden until something plays.
     */
    private void setupBottomSheet() {
        View imgFakeTouch = findViewById(R.id.img_fake_touch);
        imgFakeTouch.setOnTouchListener((v, event) -> consumeFakeTouch(v, event));
        imageSize = getResources().getDimensionPixelOffset(R.dimen.size_img_big);
        viewBinding.layoutPlayer.layoutSmallPlayer.setOnClickListener(this::onPlayerClick);
        bottomSheetBehavior = (YPYBottomSheetBehavior<RelativeLayout>) BottomSheetBehavior.from(viewBinding.layoutPlayer.getRoot());
        bottomSheetBehavior.setPeekHeight(imageSize);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        bottomSheetBehavior.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            // Slide state kept across callbacks: the previous offset, and whether this opening has
            // already collapsed the app bar.
            float oldOffset;
            boolean isOpenedSheet;

            @Override
            public void onSlide(View bottomSheet, float slideOffset) {
                try {
                    // Collapses the app bar once per opening, when the offset grows from an
                    // already positive value; isOpenedSheet is reset when the sheet collapses.
                    if (oldOffset > 0 && slideOffset > oldOffset && !isOpenedSheet) {
                        setAppBarExpanded(false);
                        isOpenedSheet = true;
                    }
                    oldOffset = slideOffset;
                    viewBinding.layoutPlayer.layoutSmallPlayer.setVisibility(View.VISIBLE);
                    viewBinding.layoutPlayer.layoutDragDrop.setVisibility(View.VISIBLE);
                    // Cross-fades the two player layouts: at slideOffset 0.25 the small bar has
                    // alpha 0.75 and the full player 0.25.
                    viewBinding.layoutPlayer.layoutSmallPlayer.setAlpha(1-slideOffset);
                    viewBinding.layoutPlayer.layoutDragDrop.setAlpha(slideOffset);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStateChanged(View view, int i) {
                try {
                    // Expanded shows only the full player and blocks hiding. Collapsed restores
                    // the app bar and small bar, and hides the sheet when no player is active,
                    // which completes a stop that arrived while the sheet was expanded.
                    if (i == BottomSheetBehavior.STATE_EXPANDED) {
                        setAppBarExpanded(false);
                        setPlayerControlsVisible(true);
                        setSheetHideable(false);
                    } else if (i == BottomSheetBehavior.STATE_COLLAPSED) {
                        isOpenedSheet = false;
                        setAppBarExpanded(true);
                        setSheetHideable(true);
                        setPlayerControlsVisible(false);
                        if (!isPlayerActive()) {
                            setPlayerSheetVisible(false);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        setPlayerSheetVisible(false);
    }

    /**
     * Adds tabs and fragments under the same conditions and in the same order, so tab positions
     * match list indices. Top chart and favorites are always present; discover needs uiGenre > 0
     * and themes needs uiThemes > 0. Without a UI config the defaults 5 and 3 give all four tabs.
     * With uiGenre 0 and uiThemes 2, the tabs are top chart 0, favorites 1, themes 2.
     */
    private void setupViewPager() {
        viewBinding.tabLayout.setTabTextColors(getResources().getColor(R.color.tab_text_normal_color), getResources().getColor(R.color.tab_text_focus_color));
        viewBinding.tabLayout.setTabMode(TabLayout.MODE_FIXED);
        viewBinding.tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        viewBinding.tabLayout.setTabRippleColor(null);
        ViewUtils.setElevation(viewBinding.tabLayout, 0);
        viewBinding.viewPager.setPagingEnabled(true);

        int uiGenre = uiConfigModel != null ? uiConfigModel.getUiGenre() : 5;
        int uiThemes = uiConfigModel != null ? uiConfigModel.getUiThemes() : 3;
        boolean isOnlineApp = configModel != null && configModel.isOnlineApp();
        viewBinding.tabLayout.addTab(viewBinding.tabLayout.newTab().setText(R.string.title_tab_top_chart));
        if (uiGenre > 0) {
            viewBinding.tabLayout.addTab(viewBinding.tabLayout.newTab().setText(R.string.title_tab_discover));
        }
        viewBinding.tabLayout.addTab(viewBinding.tabLayout.newTab().setText(R.string.title_tab_favorite));
        if (uiThemes > 0) {
            viewBinding.tabLayout.addTab(viewBinding.tabLayout.newTab().setText(R.string.title_tab_themes));
        }

        Bundle mBundle = new Bundle();
        mBundle.putInt("type", 2);
        mBundle.putBoolean("is_tab", true);
        mBundle.putBoolean("read_cache", true);
        mBundle.putBoolean("allow_more", isOnlineApp);
        mBundle.putBoolean("allow_refresh", isOnlineApp);
        mBundle.putBoolean("cache_when_no_data", true);
        topChartFragment = (FragmentTopChart) getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), FragmentTopChart.class.getName());
        topChartFragment.setArguments(mBundle);
        fragmentList.add(topChartFragment);
        if (uiGenre > 0) {
            mBundle = new Bundle();
            mBundle.putInt("type", 3);
            mBundle.putBoolean("is_tab", true);
            mBundle.putBoolean("read_cache", true);
            mBundle.putBoolean("allow_refresh", isOnlineApp);
            mBundle.putBoolean("cache_when_no_data", true);
            FragmentGenre fragmentGenre = (FragmentGenre) getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), FragmentGenre.class.getName());
            fragmentGenre.setArguments(mBundle);
            fragmentList.add(fragmentGenre);
        }
        mBundle = new Bundle();
        mBundle.putInt("type", 5);
        mBundle.putBoolean("is_tab", true);
        mBundle.putBoolean("offline_data", true);
        mBundle.putBoolean("allow_refresh", false);
        mBundle.putBoolean("allow_show_no_data", false);
        favoriteFragment = (FragmentFavorite) getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), FragmentFavorite.class.getName());
        favoriteFragment.setArguments(mBundle);
        fragmentList.add(favoriteFragment);
        if (uiThemes > 0) {
            mBundle = new Bundle();
            mBundle.putInt("type", 4);
            mBundle.putBoolean("is_tab", true);
            mBundle.putBoolean("allow_more", true);
            mBundle.putBoolean("read_cache", true);
            mBundle.putBoolean("cache_when_no_data", true);
            FragmentTheme fragmentTheme = (FragmentTheme) getSupportFragmentManager().getFragmentFactory().instantiate(getClassLoader(), FragmentTheme.class.getName());
            fragmentTheme.setArguments(mBundle);
            fragmentList.add(fragmentTheme);
        }
        ((YPYFragment) fragmentList.get(viewPagerIndex)).setFirstInTab(true);
        TabPagerAdapter viewPagerAdapter =
                new TabPagerAdapter(getSupportFragmentManager(), fragmentList, viewBinding.viewPager);
        viewBinding.viewPager.setAdapter(viewPagerAdapter);
        // A limit equal to the tab count keeps every tab fragment alive, so switching tabs does
        // not recreate them.
        viewBinding.viewPager.setOffscreenPageLimit(fragmentList.size());
        viewBinding.viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(viewBinding.tabLayout) {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
            }
        });
        viewBinding.tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Tab selection drives the pager and then asks the selected fragment to load, so a
                // tab loads its data when it is selected.
                hideKeyboard();
                int mIndex = tab.getPosition();
                setAppBarExpanded(true);
                viewBinding.viewPager.setCurrentItem(mIndex);
                ((YPYFragment) fragmentList.get(mIndex)).startLoadData();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        viewBinding.viewPager.setCurrentItem(viewPagerIndex);
    }

    /**
     * When collapsed, the full player becomes INVISIBLE rather than GONE, keeping its measured
     * layout for the slide fade-in.
     */
    private void setPlayerControlsVisible(boolean isExpand) {
        viewBinding.layoutPlayer.layoutSmallPlayer.setVisibility(!isExpand ? View.VISIBLE : View.GONE);
        viewBinding.layoutPlayer.layoutDragDrop.setVisibility(!isExpand ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * A hide request is ignored while the sheet is expanded, so an expanded player cannot vanish
     * under the user. Showing pads the pager and container by imageSize so the last rows are not
     * covered; hiding removes the padding and collapses the sheet.
     */
    private void setPlayerSheetVisible(boolean isVisibility) {
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED && !isVisibility) {
            return;
        }
        viewBinding.layoutPlayer.getRoot().setVisibility(isVisibility ? View.VISIBLE : View.GONE);
        viewBinding.viewPager.setPadding(0, 0, 0, isVisibility ? imageSize : 0);
        viewBinding.layoutContainer.setPadding(0, 0, 0, isVisibility ? imageSize : 0);
        if (!isVisibility) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }
    }

    /**
     * Does nothing for a null model. The subtitle falls back from stream metadata to tags to a
     * generic unknown label. The title is parsed as HTML. Artwork uses the default image when the
     * model has none. allowForce is passed to the full player's info update.
     */
    private void bindNowPlaying(RadioModel model, boolean allowForce) {
        if (model != null) {
            try {
                setPlayerSheetVisible(true);
                viewBinding.layoutPlayer.tvTitle.setText(Html.fromHtml(model.getName()));
                String desc = model.getMetaData();
                if (TextUtils.isEmpty(desc)) {
                    desc = model.getTags();
                    if (TextUtils.isEmpty(desc)) {
                        desc = getString(R.string.title_unknown);
                    }
                }
                viewBinding.layoutPlayer.tvSubtitle.setText(desc);
                viewBinding.layoutPlayer.tvSubtitle.setSelected(true);
                String namePlaying = model.getArtWork(urlEndPoint);
                if (!TextUtils.isEmpty(namePlaying)) {
                    GlideImageLoader.displayImage(this, viewBinding.layoutPlayer.imgSong, namePlaying, R.drawable.ic_rect_img_default);
                } else {
                    viewBinding.layoutPlayer.imgSong.setImageResource(R.drawable.ic_rect_img_default);
                }
                if (dragDropFragment != null) {
                    dragDropFragment.updateInfo(allowForce);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebinds the player views from the station the manager currently holds.
     */
    private void refreshNowPlaying(boolean forceRefresh) {
        bindNowPlaying(RadioPlayerManager.getInstance().getCurrentRadio(), forceRefresh);
    }

    /**
     * Returns true when it consumed the action by collapsing the sheet, so back presses close the
     * player before anything else.
     */
    public boolean collapseSheetIfExpanded() {
        if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            setSheetHideable(false);
            return true;
        }
        return false;
    }

    public void setSheetHideable(boolean hideable) {
        bottomSheetBehavior.setHideable(hideable);
    }

    /**
     * Back order: an expanded sheet collapses first, then the base class gets its turn, then any
     * detail screens are popped and the tab view returns; false lets the system handle back.
     */
    @Override
    public boolean handleBackAction() {
        if (collapseSheetIfExpanded()) {
            return true;
        }
        if (super.handleBackAction()) {
            return true;
        }
        if (popAllFragments()) {
            this.setDetailMode(false);
            return true;
        }
        return false;
    }

    @Override
    protected MainActivityBinding createViewBinding() {
        return MainActivityBinding.inflate(this.getLayoutInflater());
    }

    /**
     * Null genres are ignored. Pushes a genre list filtered by cat_id. It is added fresh when no
     * detail screen is showing, or stacked over the current one so back returns to it.
     */
    public void openGenre(GenreModel genre) {
        if (genre != null) {
            boolean isOnlineApp = configModel != null && configModel.isOnlineApp();
            setTitleText(genre.getName());
            setDetailMode(true);
            Bundle b = new Bundle();
            b.putInt("type", 7);
            b.putBoolean("allow_more", true);
            b.putBoolean("read_cache", false);
            b.putBoolean("allow_refresh", true);
            b.putString("name_screen", genre.getName());
            b.putBoolean("allow_refresh", isOnlineApp);
            b.putLong("cat_id", genre.getId());
            // An empty tag means no detail fragment is on top, so the tab view is what is visible.
            String currentTag = getCurrentFragmentTag();
            if (TextUtils.isEmpty(currentTag)) {
                addFragment("TAG_FRAGMENT_DETAIL_GENRE", R.id.container, FragmentDetailList.class.getName(), 0, b);
            } else {
                addFragmentOver("TAG_FRAGMENT_DETAIL_GENRE", R.id.container, FragmentDetailList.class.getName(), currentTag, b);
            }
        }
    }

    /**
     * Maps player broadcast actions, compared ignoring case, to UI updates. The first three checks
     * are independent; the rest form one chain. value carries the buffering amount for buffering
     * and the sleep time for sleep updates; it is otherwise unused here.
     */
    public void handlePlayerAction(String action, long value) {
        if (action.equalsIgnoreCase(".action.ACTION_LOADING")) {
            setLoadingState(true);
            refreshNowPlaying(true);
            if (dragDropFragment != null) {
                dragDropFragment.showLoading(true);
                dragDropFragment.updateInfo(false);
                RadioModel model = RadioPlayerManager.getInstance().getCurrentRadio();
                String namePlaying = model != null ? model.getArtWork(urlEndPoint) : null;
                dragDropFragment.updateImage(namePlaying);
            }
        }
        // Loading finished: restores the small player buttons and tells the full player.
        if (action.equalsIgnoreCase(".action.ACTION_DIMINISH_LOADING")) {
            setLoadingState(false);
            if (dragDropFragment != null) {
                dragDropFragment.showLoading(false);
                dragDropFragment.onLoadingDone();
            }
        }
        if (action.equalsIgnoreCase(".action.ACTION_RESET_INFO")) {
            if (dragDropFragment != null) {
                dragDropFragment.updateInfo(false);
                dragDropFragment.updateImage(null);
            }
        }
        if (action.equalsIgnoreCase(".action.ACTION_COMPLETE")) {
            setPlayingState(false);
            viewBinding.layoutPlayer.tvSubtitle.setText(R.string.info_radio_ended_title);
            if (dragDropFragment != null) {
                dragDropFragment.onPlaybackComplete();
                dragDropFragment.updateImage(null);
            }
        }
        // Lost connection gets the same ended state as completion, then the remaining actions are
        // tested in turn.
        if (action.equalsIgnoreCase(".action.ACTION_CONNECTION_LOST")) {
            setPlayingState(false);
            viewBinding.layoutPlayer.tvSubtitle.setText(R.string.info_radio_ended_title);
            if (dragDropFragment != null) {
                dragDropFragment.onPlaybackComplete();
                dragDropFragment.updateImage(null);
            }
        } else if (action.equalsIgnoreCase(".action.ACTION_BUFFERING")) {
            setLoadingState(true);
            if (dragDropFragment != null) {
                dragDropFragment.showLoading(false);
                dragDropFragment.updateBuffering(value);
            }
        } else if (action.equalsIgnoreCase(".action.ACTION_PAUSE")) {
            setPlayingState(false);
        } else if (action.equalsIgnoreCase(".action.ACTION_PLAY")) {
            setPlayingState(true);
        } else if (action.equalsIgnoreCase(".action.ACTION_STOP") || action.equalsIgnoreCase(".action.ACTION_ERROR")) {
            // Stop and error hide the player. If the sheet is expanded, the hide is skipped and
            // the following collapse lets the sheet callback hide it once no player is active.
            setPlayingState(false);
            setPlayerSheetVisible(false);
            if (dragDropFragment != null) {
                dragDropFragment.updateSleepTime(0);
                dragDropFragment.updatePlayState(false);
            }
            collapseSheetIfExpanded();
            if (action.equalsIgnoreCase(".action.ACTION_ERROR")) {
                // The error message depends on connectivity: a play error when online, otherwise a
                // prompt to connect.
                showToast(NetworkUtils.isOnline(this) ? R.string.info_play_error : R.string.info_connect_to_play);
            }
        } else if (action.equalsIgnoreCase(".action.ACTION_UPDATE_INFO")) {
            refreshNowPlaying(false);
        } else if (action.equalsIgnoreCase(".action.ACTION_UPDATE_SLEEP_MODE")) {
            if (dragDropFragment != null) {
                dragDropFragment.updateSleepTime(value);
            }
        }
    }

    /**
     * Prefers the broadcast cover art and falls back to the current station's artwork; with
     * neither, the default image is shown. The full player always gets the chosen address, even if
     * empty.
     */
    public void updateCoverArt(String value) {
        try {
            String namePlaying = !TextUtils.isEmpty(value) ? value : RadioPlayerManager.getInstance().getCurrentRadio().getArtWork(urlEndPoint);
            if (!TextUtils.isEmpty(namePlaying)) {
                GlideImageLoader.displayImage(this, viewBinding.layoutPlayer.imgSong, namePlaying, R.drawable.ic_rect_img_default);
            } else {
                viewBinding.layoutPlayer.imgSong.setImageResource(R.drawable.ic_rect_img_default);
            }
            if (dragDropFragment != null) {
                dragDropFragment.updateImage(namePlaying);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The action is prefixed with the package name and the receiver is not exported, so it accepts
     * only this app's player broadcasts; repeat calls do nothing while registered.
     */
    public void registerPlayerReceiver() {
        if (playerReceiver != null) {
            return;
        }
        playerReceiver = new PlayerReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(getPackageName() + ".action.ACTION_BROADCAST_PLAYER");
        ContextCompat.registerReceiver(this, playerReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Offers back to each tab fragment in tab order; the first that consumes it ends the search,
     * otherwise the base class decides.
     */
    @Override
    public boolean handleFragmentBack() {
        try {
            if (fragmentList != null && fragmentList.size() > 0) {
                for (Fragment f1 : fragmentList) {
                    if (f1 instanceof YPYFragment) {
                        if (((YPYFragment) f1).onBackAction()) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.handleFragmentBack();
    }

    public void setAppBarExpanded(boolean isExpanded) {
        viewBinding.appBar.setExpanded(isExpanded);
    }

    /**
     * Detail mode shows the fragment container and hides tabs and pager, with an up arrow and an
     * expanded app bar. Leaving it restores the home title.
     */
    public void setDetailMode(boolean isOn) {
        viewBinding.layoutContainer.setVisibility(isOn ? View.VISIBLE : View.GONE);
        viewBinding.tabLayout.setVisibility(isOn ? View.GONE : View.VISIBLE);
        viewBinding.viewPager.setVisibility(!isOn ? View.VISIBLE : View.GONE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(isOn);
            getSupportActionBar().setHomeButtonEnabled(isOn);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayUseLogoEnabled(false);
            if (isOn) {
                setAppBarExpanded(true);
                getSupportActionBar().setHomeAsUpIndicator(backIcon);
            } else {
                setActionBarTitle(R.string.title_home_screen);
            }
        }
    }

    /**
     * Buttons become INVISIBLE rather than GONE so the bar layout keeps its positions while the
     * spinner shows.
     */
    public void setLoadingState(boolean isLoading) {
        viewBinding.layoutPlayer.btnSmallPlay.setVisibility(!isLoading ? View.VISIBLE : View.INVISIBLE);
        viewBinding.layoutPlayer.btnSmallNext.setVisibility(!isLoading ? View.VISIBLE : View.INVISIBLE);
        viewBinding.layoutPlayer.btnSmallPrev.setVisibility(!isLoading ? View.VISIBLE : View.INVISIBLE);
        viewBinding.layoutPlayer.progressLoading.setVisibility(!isLoading ? View.GONE : View.VISIBLE);
    }

    // Shows an interstitial on every second request, otherwise runs the callback directly.
    public void showAdThen(final ActionCallback actionCallback) {
        // The first call leaves the counter at 1 and runs the callback directly; the second makes
        // it 2 and hands the callback to the interstitial. Without an ad manager the callback
        // always runs directly; on direct runs a null callback is skipped.
        adCounter++;
        if (adManager != null && adCounter % 2 == 0) {
            adManager.showInterstitial(actionCallback);
        } else if (actionCallback != null) {
            actionCallback.onAction();
        }
    }

    /**
     * Marks the app as not running, then either stops the playback service when a player is active
     * or releases the player manager.
     */
    @Override
    public void onDestroyData() {
        AppSettings.setAppRunning(this, false);
        cancelTimer();
        if (isPlayerActive()) {
            startMusicService(".action.ACTION_STOP");
        } else {
            RadioPlayerManager.getInstance().release();
        }
        super.onDestroyData();
    }

    /**
     * The base class is notified first, then the top chart list updates the favorite state of the
     * matching station.
     */
    @Override
    public void notifyDataChanged(int type, long radioId, boolean isFavorite) {
        super.notifyDataChanged(type, radioId, isFavorite);
        if (topChartFragment != null) {
            topChartFragment.updateFavoriteItem(radioId, isFavorite);
        }
        // The favorite views are refreshed on the UI thread because this may be called
        // from another thread.
        runOnUiThread(() -> notifyFavoriteChanged(radioId, isFavorite));
    }

    /**
     * The play icon is set first; the play action is sent only when the manager accepts the
     * station. On an exception, the service is told to stop.
     */
    public void playModel(RadioModel radio) {
        try {
            viewBinding.layoutPlayer.btnSmallPlay.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            if (RadioPlayerManager.getInstance().setCurrentRadio(radio)) {
                startMusicService(".action.ACTION_PLAY");
            }
        } catch (Exception e) {
            e.printStackTrace();
            viewBinding.layoutPlayer.btnSmallPlay.setImageResource(R.drawable.ic_play_arrow_white_36dp);
            startMusicService(".action.ACTION_STOP");
        }
    }

    /**
     * Offline requests always end with a toast; if connectionLost is not set and a stream is
     * prepared, playback is also stopped. Re-selecting the station already loaded does nothing.
     * Any other request passes through the ad gate before the playlist is set and played.
     */
    public void requestPlay(final RadioModel track, final ArrayList<RadioModel> playlist) {
        if (!NetworkUtils.isOnline(this)) {
            if (connectionLost) {
                showToast(R.string.info_connect_to_play);
                return;
            } else {
                if (RadioPlayerManager.getInstance().isPrepared()) {
                    startMusicService(".action.ACTION_STOP");
                }
                showToast(R.string.info_connect_to_play);
                return;
            }
        }
        RadioModel mRadioModel = RadioPlayerManager.getInstance().getCurrentRadio();
        if (mRadioModel != null && mRadioModel.equals(track)) {
            return;
        }
        showAdThen(() -> onPlayRequested(track, playlist));
    }

    /**
     * Order matters: the saved page index and config must be loaded before setupViewPager reads
     * them. When fragments were restored onto the stack, detail mode is re-entered and the top
     * fragment's screen name becomes the title.
     */
    @Override
    public void setUpUI() {
        super.setUpUI();
        AppSettings.setAppRunning(this, true);
        if (savedState != null) {
            viewPagerIndex = savedState.getInt("view_pager_index", 0);
        }
        cancelTimer();
        initConfig();
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) viewBinding.appBar.getLayoutParams();
        layoutParams.setBehavior(new FixAppBarLayoutBehavior());
        setHomeScreen(true);
        // The full player is a static fragment in the layout; it may be null, so every use checks
        // it.
        dragDropFragment = (FragmentDragDrop) getSupportFragmentManager().findFragmentById(R.id.fragment_drag_drop);
        View imgTouch = findViewById(R.id.img_touch);
        imgTouch.setOnTouchListener((v, event) -> consumeOverlayTouch(v, event));
        viewBinding.layoutPlayer.btnSmallPrev.setOnClickListener(this);
        viewBinding.layoutPlayer.btnSmallNext.setOnClickListener(this);
        viewBinding.layoutPlayer.btnSmallPlay.setOnClickListener(this);
        setupViewPager();
        setUpExtras();
        applyFullBackground();
        registerPlayerReceiver();
        if (fragmentStack != null && fragmentStack.size() > 0) {
            setDetailMode(true);
            YPYFragment fragment1 = (YPYFragment) fragmentStack.get(fragmentStack.size() - 1);
            if (!TextUtils.isEmpty(fragment1.getScreenName())) {
                setTitleText(fragment1.getScreenName());
            }
        }
    }

    /**
     * Right-aligns the player text and swaps in the previous/next icons for right-to-left layouts.
     */
    @Override
    public void applyRtlLayout() {
        super.applyRtlLayout();
        viewBinding.layoutPlayer.tvTitle.setGravity(Gravity.END);
        viewBinding.layoutPlayer.tvSubtitle.setGravity(Gravity.END);
        viewBinding.layoutPlayer.btnSmallPrev.setImageResource(R.drawable.ic_skip_previous_white_36dp);
        viewBinding.layoutPlayer.btnSmallNext.setImageResource(R.drawable.ic_skip_next_white_36dp);
    }

    /**
     * The flag is set only when a player is active, so onNetworkRestored resumes only sessions
     * this interrupted.
     */
    @Override
    public void onNetworkLost() {
        super.onNetworkLost();
        if (isPlayerActive()) {
            connectionLost = true;
            startMusicService(".action.ACTION_CONNECTION_LOST");
        }
    }

    /**
     * While connectionLost is set and the device is offline, clicks only show a toast; once online
     * again they go through even before the flag clears. Each small player button maps to one
     * service action.
     */
    @Override
    public void onClick(View v) {
        if (connectionLost) {
            if (!NetworkUtils.isOnline(this)) {
                showToast(R.string.info_connect_to_play);
                return;
            }
        }
        int id = v.getId();
        if (id == R.id.btn_small_next) {
            startMusicService(".action.ACTION_NEXT");
        } else if (id == R.id.btn_small_prev) {
            startMusicService(".action.ACTION_PREVIOUS");
        } else if (id == R.id.btn_small_play) {
            startMusicService(".action.ACTION_TOGGLE_PLAYBACK");
        }
    }

    /**
     * The ad-consent item is shown only when the request location is in the EEA or unknown. Search
     * submissions echo the query into the search view and run performSearch; blank submissions are
     * ignored.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_main, menu);
            MenuItem itemFacebook = menu.findItem(R.id.action_facebook);
            MenuItem itemInsta = menu.findItem(R.id.action_insta);
            MenuItem itemWebsite = menu.findItem(R.id.action_website);
            MenuItem itemTwitter = menu.findItem(R.id.action_twitter);
            String facebook = "";
            String instagram = "";
            String website = "";
            String twitter = "";
            itemFacebook.setVisible(!TextUtils.isEmpty(facebook));
            itemInsta.setVisible(!TextUtils.isEmpty(instagram));
            itemWebsite.setVisible(!TextUtils.isEmpty(website));
            itemTwitter.setVisible(!TextUtils.isEmpty(twitter));
            boolean isEU = ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown();
            menu.findItem(R.id.action_setting_ads).setVisible(isEU);
            initSearchView(menu, R.id.action_search, new SearchListener() {
                @Override
                public void onSubmit(String query) {
                    if (!TextUtils.isEmpty(query)) {
                        searchView.setQuery(query, false);
                        performSearch(query);
                    }
                }

                @Override
                public void onSearchOpened() {
                }

                @Override
                public void onTextChanged(String text) {
                }

                @Override
                public void onSearchClosed() {
                }
            });
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stops the playback service when a player is active, then unregisters the receiver and clears
     * the field so a later registration is possible.
     */
    @Override
    protected void onDestroy() {
        if (isPlayerActive()) {
            startMusicService(".action.ACTION_STOP");
        }
        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Volume keys adjust the full player's volume only while the sheet is expanded; otherwise they
     * fall through to the default handling. Media keys need a connection and an active player.
     * Pause toggles only while playing, play only when a stream is prepared but not playing.
     * Unhandled keys go to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                if (dragDropFragment != null) {
                    dragDropFragment.increaseVolume();
                }
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            if (bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                if (dragDropFragment != null) {
                    dragDropFragment.decreaseVolume();
                }
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_NEXT) {
            if (NetworkUtils.isOnline(this)) {
                if (isPlayerActive()) {
                    startMusicService(".action.ACTION_NEXT");
                    return true;
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PREVIOUS) {
            if (NetworkUtils.isOnline(this)) {
                if (isPlayerActive()) {
                    startMusicService(".action.ACTION_PREVIOUS");
                    return true;
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            if (NetworkUtils.isOnline(this)) {
                if (isPlayerActive()) {
                    if (RadioPlayerManager.getInstance().isPlaying()) {
                        startMusicService(".action.ACTION_TOGGLE_PLAYBACK");
                        return true;
                    }
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (NetworkUtils.isOnline(this)) {
                if (isPlayerActive()) {
                    if (RadioPlayerManager.getInstance().isPrepared() && !RadioPlayerManager.getInstance().isPlaying()) {
                        startMusicService(".action.ACTION_TOGGLE_PLAYBACK");
                        return true;
                    }
                }
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (NetworkUtils.isOnline(this)) {
                if (isPlayerActive()) {
                    startMusicService(".action.ACTION_TOGGLE_PLAYBACK");
                    return true;
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Each item triggers its own action, and the event is always passed to the base class as well.
     * Rate opens the store page for this package and records that the user rated. Share sends a
     * text message containing that page through a chooser.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        String urlDetail = "";
        if (id == R.id.action_sleep_mode) {
            showSleepModeDialog();
        } else if (id == R.id.action_rate_me) {
            ShareUtils.openUrl(this, String.format("https://play.google.com/store/apps/details?id=%1$s", getPackageName()));
            AppSettings.setRated(this, true);
        } else if (id == R.id.action_share) {
            String deepLink = String.format("https://play.google.com/store/apps/details?id=%1$s", getPackageName());
            String msg = String.format(getString(R.string.info_share_app), getString(R.string.app_name), deepLink);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/*");
            sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.title_menu_share)));
        } else if (id == R.id.action_contact_us) {
            String toMail = "";
            String topic = "";
            String msg = "";
            ShareUtils.sendEmail(this, toMail, topic, msg);
        } else if (id == R.id.action_facebook) {
            openWebPage(getString(R.string.title_facebook), "");
        } else if (id == R.id.action_twitter) {
            openWebPage(getString(R.string.title_twitter), "");
        } else if (id == R.id.action_website) {
            openWebPage(getString(R.string.title_website), "");
        } else if (id == R.id.action_insta) {
            openWebPage(getString(R.string.title_instagram), "");
        } else if (id == R.id.action_term_of_use) {
            urlDetail = "https://panel.example/app/term_of_use.php";
            openWebPage(getString(R.string.title_term_of_use), urlDetail);
        } else if (id == R.id.action_privacy_policy) {
            urlDetail = "https://panel.example/app/privacy_policy.php";
            openWebPage(getString(R.string.title_privacy_policy), urlDetail);
        } else if (id == R.id.action_setting_ads) {
            ConsentManager.getInstance().showConsentForm(this, null);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the current page under the key setUpUI reads back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (viewBinding.viewPager.getCurrentItem() >= 0) {
            outState.putInt("view_pager_index", viewBinding.viewPager.getCurrentItem());
        }
    }

    /**
     * The sheet is set up on the first focus gain, once the window is laid out; later focus
     * changes do nothing here.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        try {
            if (!windowFocusHandled) {
                windowFocusHandled = true;
                restorePlayerState();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes through a toggle only for sessions that onNetworkLost flagged, then clears the flag.
     */
    @Override
    public void onNetworkRestored() {
        super.onNetworkRestored();
        if (isPlayerActive()) {
            if (connectionLost) {
                connectionLost = false;
                startMusicService(".action.ACTION_TOGGLE_PLAYBACK");
            }
        }
    }

    /**
     * Updates the small play button icon and the full player's play state together.
     */
    public void setPlayingState(boolean isPlaying) {
        viewBinding.layoutPlayer.btnSmallPlay.setImageResource(isPlaying ? R.drawable.ic_pause_white_36dp : R.drawable.ic_play_arrow_white_36dp);
        if (dragDropFragment != null) {
            dragDropFragment.updatePlayState(isPlaying);
        }
    }

    /**
     * The gradient on the small player bar is applied only when at least one resolved color is
     * non-zero; otherwise the bar keeps its current background.
     */
    @Override
    public void applyTheme() {
        applyBackground(viewBinding.layoutBackground);
        if (viewBinding.layoutPlayer.layoutSmallPlayer != null) {
            int fromColor = AppSettings.getStartColor(this);
            int keyFrom = resolveColor(fromColor);
            int keyTo = resolveColor(AppSettings.getEndColor(this));
            if (keyFrom != 0 || keyTo != 0) {
                GradientDrawable gradientDrawable = createGradient(keyFrom, 0, keyTo);
                viewBinding.layoutPlayer.layoutSmallPlayer.setBackground(gradientDrawable);
            }
        }
        if (dragDropFragment != null) {
            dragDropFragment.updateTheme();
        }
    }

    /**
     * Re-checks the broadcast action, then reads the player action from KEY_ACTION. Cover art
     * arrives as a string value; all other actions carry a long value that defaults to -1 when
     * missing. Exceptions are logged so one bad broadcast does not crash the screen.
     */
    private class PlayerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                try {
                    String action = intent.getAction();
                    if (action != null && !TextUtils.isEmpty(action) && action.equals(getPackageName() + ".action.ACTION_BROADCAST_PLAYER")) {
                        String act = intent.getStringExtra("KEY_ACTION");
                        if (!TextUtils.isEmpty(act)) {
                            if (act.equalsIgnoreCase(".action.ACTION_UPDATE_COVER_ART")) {
                                String coverArt = intent.getStringExtra("value");
                                updateCoverArt(coverArt);
                            } else {
                                long value = intent.getLongExtra("value", -1);
                                handlePlayerAction(act, value);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
