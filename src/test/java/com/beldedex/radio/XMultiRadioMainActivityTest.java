/*
 * UI tests of the multi-radio main activity under Robolectric. Each test resets the process state
 * through Host and builds a focused activity. Helpers select a tab and then fetch its fragment by
 * the pager's tag, click list rows, and read the detail screen from the top of fragmentStack. They
 * switch the network through the shadow ConnectivityManager. Each action is followed by
 * host.waitFor, so the looper runs and any intents sent to the music service are started as
 * Android would.
 */
package com.beldedex.radio;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import unnamed.MainActivityBinding;
import unnamed.RadioPlayerManager;

@RunWith(RobolectricTestRunner.class)
public class XMultiRadioMainActivityTest {
    /**
     * The Host keeps the music service controller between waits within one test.
     */
    private final Host host = new Host();
    private ActivityController<XMultiRadioMainActivity> controller;
    private XMultiRadioMainActivity activity;
    private MainActivityBinding binding;
    private NetworkInfo network;

    @Before
    public void setUp() throws Exception {
        // Resetting first keeps player and data singletons from a previous test out of this one.
        Host.reset();
        start();
    }

    private void start() {
        controller = Robolectric.buildActivity(XMultiRadioMainActivity.class).setup().windowFocusChanged(true);
        activity = controller.get();
        binding = activity.viewBinding;
        // waitFor(100) runs rounds at 0, 50 and 100 ms: three idles and 150 ms of looper time.
        host.waitFor(100, () -> false);
    }

    private void recreate() {
        // Recreation yields a new activity instance, so activity and binding must be read again.
        controller.recreate().windowFocusChanged(true);
        activity = controller.get();
        binding = activity.viewBinding;
        host.waitFor(100, () -> false);
    }

    private Fragment tab(int index) {
        binding.tabLayout.getTabAt(index).select();
        host.waitFor(100, () -> false);
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>"; before
        // the selected tab is attached this lookup is null.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + index);
    }

    private RecyclerView list(Fragment fragment) {
        return fragment.requireView().findViewById(R.id.list_recycler_view);
    }

    private String rowName(Fragment fragment, int row) {
        // getChildAt indexes laid-out rows, not adapter positions; they agree here because the
        // lists are not scrolled.
        return ((TextView) list(fragment).getChildAt(row).findViewById(R.id.item_tv_name)).getText().toString();
    }

    private void clickRow(Fragment fragment, int row, int viewId) {
        // viewId 0 clicks the whole row; any other id clicks that child view, such as the favorite
        // button.
        View item = list(fragment).getChildAt(row);
        (viewId == 0 ? item : item.findViewById(viewId)).performClick();
        host.waitFor(100, () -> false);
    }

    private Fragment detail() {
        // The detail screen is the last entry of fragmentStack; an empty stack throws.
        return activity.fragmentStack.get(activity.fragmentStack.size() - 1);
    }

    private void playFirstRadio() {
        clickRow(tab(0), 0, 0);
        // Up to 2 s are allowed because the shadow player prepares a stream after 200 ms.
        assertTrue(host.waitFor(2000, () -> RadioPlayerManager.getInstance().isPlaying()));
    }

    private int imageRes(ImageView view) {
        // Icons are compared by the resource they were created from, not by drawable instance.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private String title() {
        return activity.getSupportActionBar().getTitle().toString();
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The first call keeps the real network, so going online again restores that same
        // NetworkInfo.
        if (network == null) {
            network = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(online ? network : null);
        // The broadcast lets the activity's connectivity receivers react to the change.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        host.waitFor(100, () -> false);
    }

    @Test
    public void startsWithTabsAndTheBundledLists() {
        assertEquals(4, binding.tabLayout.getTabCount());
        assertEquals("Top chart", binding.tabLayout.getTabAt(0).getText());
        assertEquals("Themes", binding.tabLayout.getTabAt(3).getText());
        assertEquals(4, list(tab(0)).getAdapter().getItemCount());
        assertEquals("Sunny Hits FM", rowName(tab(0), 0));
        assertEquals("Jazz", rowName(tab(1), 1));
        assertEquals(4, list(tab(3)).getAdapter().getItemCount());
        // The player sheet stays hidden until something plays.
        assertEquals(View.GONE, binding.layoutPlayer.getRoot().getVisibility());
    }

    @Test
    public void genreOpensItsRadiosAndBackReturnsToTabs() {
        clickRow(tab(1), 1, 0);
        assertEquals("Jazz", title());
        assertEquals(View.VISIBLE, binding.layoutContainer.getVisibility());
        assertEquals(3, list(detail()).getAdapter().getItemCount());
        // The first back pops the detail screen and shows the pager again; the second back, with
        // an empty stack, finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.fragmentStack.isEmpty());
        assertEquals(View.VISIBLE, binding.viewPager.getVisibility());
        assertEquals("Radio", title());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void searchShowsMatchesAndASecondSearchReusesTheScreen() {
        activity.searchView.setQuery("JAZZ", true);
        host.waitFor(100, () -> false);
        assertEquals("Search", title());
        assertEquals(3, list(detail()).getAdapter().getItemCount());
        activity.searchView.setQuery("talk", true);
        host.waitFor(100, () -> false);
        // A second search replaces the search screen instead of stacking another one.
        assertEquals(1, activity.fragmentStack.size());
        assertEquals("Morning Desk Talk", rowName(detail(), 0));
        activity.onBackPressed();
        assertTrue(activity.fragmentStack.isEmpty());
        assertEquals(View.VISIBLE, binding.tabLayout.getVisibility());
    }

    @Test
    public void recreationKeepsTheDetailScreenAndTheTab() {
        clickRow(tab(1), 1, 0);
        // After recreation the Jazz detail screen and its title are back, and the tabs stay
        // hidden; back then returns to tab 1, the tab selected before.
        recreate();
        assertEquals(1, activity.fragmentStack.size());
        assertEquals("Jazz", title());
        assertEquals(View.GONE, binding.tabLayout.getVisibility());
        activity.onBackPressed();
        assertEquals(1, binding.viewPager.getCurrentItem());
    }

    @Test
    public void tappingARadioPlaysItInTheSmallPlayerAndTappingItAgainDoesNothing() {
        playFirstRadio();
        assertEquals(View.VISIBLE, binding.layoutPlayer.getRoot().getVisibility());
        assertEquals("Sunny Hits FM", binding.layoutPlayer.tvTitle.getText().toString());
        assertEquals(R.drawable.ic_pause_white_36dp, imageRes(binding.layoutPlayer.btnSmallPlay));
        clickRow(tab(0), 0, 0);
        // Tapping the radio already playing sends no new service intent.
        assertNull(shadowOf(activity).getNextStartedService());
        assertTrue(RadioPlayerManager.getInstance().isPlaying());
    }

    @Test
    public void playerButtonsPauseAndStepThroughTheList() {
        playFirstRadio();
        // The small play button toggles to pause playback, and its icon changes to play.
        binding.layoutPlayer.btnSmallPlay.performClick();
        host.waitFor(100, () -> false);
        assertFalse(RadioPlayerManager.getInstance().isPlaying());
        assertEquals(R.drawable.ic_play_arrow_white_36dp, imageRes(binding.layoutPlayer.btnSmallPlay));
        // Next moves from the first radio to the second in the tab's list.
        binding.layoutPlayer.btnSmallNext.performClick();
        assertTrue(host.waitFor(2000, () -> RadioPlayerManager.getInstance().isPlaying()));
        assertEquals("Blue Lantern Jazz", binding.layoutPlayer.tvTitle.getText().toString());
        // Two steps back from the second radio pass the first and wrap to an entry at the end of
        // the list.
        binding.layoutPlayer.btnSmallPrev.performClick();
        binding.layoutPlayer.btnSmallPrev.performClick();
        host.waitFor(500, () -> false);
        assertEquals("Evening Groove", binding.layoutPlayer.tvTitle.getText().toString());
    }

    @Test
    public void offlineATapOnlyShowsConnectToPlay() {
        // While offline, a tap shows only the toast and sets no current radio.
        setOnline(false);
        clickRow(tab(0), 0, 0);
        assertEquals(activity.getString(R.string.info_connect_to_play), ShadowToast.getTextOfLatestToast());
        assertNull(RadioPlayerManager.getInstance().getCurrentRadio());
    }

    @Test
    public void networkLossStopsTheStreamAndItsReturnResumesIt() {
        playFirstRadio();
        // Losing the network stops playback and shows the ended subtitle; when it returns,
        // playback resumes within 2 s.
        setOnline(false);
        assertFalse(RadioPlayerManager.getInstance().isPlaying());
        assertEquals(activity.getString(R.string.info_radio_ended_title), binding.layoutPlayer.tvSubtitle.getText().toString());
        setOnline(true);
        assertTrue(host.waitFor(2000, () -> RadioPlayerManager.getInstance().isPlaying()));
    }

    @Test
    public void aPlayerErrorShowsTheErrorToastAndHidesTheSheet() {
        // The shadow player throws for the first radio's stream URL, so preparing that stream
        // fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/sunny-hits"), new IOException());
        clickRow(tab(0), 0, 0);
        assertEquals(activity.getString(R.string.info_play_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, binding.layoutPlayer.getRoot().getVisibility());
    }

    @Test
    public void expandingTheSheetShowsTheFullPlayerAndBackCollapsesIt() {
        playFirstRadio();
        BottomSheetBehavior<?> sheet = BottomSheetBehavior.from(binding.layoutPlayer.getRoot());
        // The test waits for the sheet's state rather than a fixed time, since expanding takes
        // several looper rounds.
        binding.layoutPlayer.layoutSmallPlayer.performClick();
        assertTrue(host.waitFor(1000, () -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED));
        assertEquals(View.VISIBLE, binding.layoutPlayer.layoutDragDrop.getVisibility());
        assertEquals("Sunny Hits FM", ((TextView) activity.findViewById(R.id.dd_tv_name)).getText().toString());
        // With the sheet expanded, back collapses it instead of finishing the activity.
        activity.onBackPressed();
        assertTrue(host.waitFor(1000, () -> sheet.getState() == BottomSheetBehavior.STATE_COLLAPSED));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aFavoriteShowsInTheFavoriteTabAndTheFullPlayer() {
        playFirstRadio();
        // The row's favorite button adds the radio to the favorite tab (index 2) and fills the
        // full player's icon; a second click removes it again.
        clickRow(tab(0), 0, R.id.item_btn_favorite);
        assertEquals("Sunny Hits FM", rowName(tab(2), 0));
        assertEquals(R.drawable.ic_favorite_white_36dp, imageRes(activity.findViewById(R.id.dd_btn_favorite)));
        clickRow(tab(0), 0, R.id.item_btn_favorite);
        assertEquals(0, list(tab(2)).getAdapter().getItemCount());
        assertEquals(R.drawable.ic_favorite_border_white_36dp, imageRes(activity.findViewById(R.id.dd_btn_favorite)));
    }

    @Test
    public void aPickedThemePaintsTheSmallPlayerAndStaysAfterRecreation() {
        // Picking the first theme paints the small player's gradient; after recreation the same
        // second color shows that the theme was kept.
        clickRow(tab(3), 0, 0);
        int[] colors = ((GradientDrawable) binding.layoutPlayer.layoutSmallPlayer.getBackground()).getColors();
        assertEquals(0xFF1E3C72, colors[0]);
        recreate();
        assertEquals(colors[1], ((GradientDrawable) binding.layoutPlayer.layoutSmallPlayer.getBackground()).getColors()[1]);
    }

    @Test
    public void menuItemsOpenTheirScreens() {
        // The menu is built by hand so that item visibility can be read directly.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_setting_ads).isVisible());
        assertFalse(menu.findItem(R.id.action_facebook).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_rate_me);
        assertEquals("https://play.google.com/store/apps/details?id=com.beldedex.radio", shadowOf(activity).getNextStartedActivity().getDataString());
        shadowOf(activity).clickMenuItem(R.id.action_share);
        // Share goes through a chooser, and the actual share intent travels as its EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listen with Radio Multi: https://play.google.com"));
        shadowOf(activity).clickMenuItem(R.id.action_contact_us);
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(activity).clickMenuItem(R.id.action_privacy_policy);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("https://panel.example/app/privacy_policy.php", page.getStringExtra("url"));
        // The hidden item still dispatches but starts no activity.
        shadowOf(activity).clickMenuItem(R.id.action_facebook);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity).clickMenuItem(R.id.action_setting_ads);
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        // Choosing position 1 in the consent dialog stores NON_PERSONALIZED in the "ad_consent"
        // preferences.
        consent.getListView().performItemClick(null, 1, 1);
        assertEquals("NON_PERSONALIZED", activity.getSharedPreferences("ad_consent", 0).getString("consent_status", null));
    }

    @Test
    public void theSleepTimerCountsDownOnThePlayerAndStopsPlayback() {
        playFirstRadio();
        shadowOf(activity).clickMenuItem(R.id.action_sleep_mode);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Sleep option 1 starts a 05:00 countdown on the full player; option 0 below turns the
        // timer off and hides it.
        dialog.getListView().performItemClick(null, 1, 1);
        host.waitFor(100, () -> false);
        TextView sleep = activity.findViewById(R.id.dd_tv_sleep_timer);
        assertEquals("05:00", sleep.getText().toString());
        shadowOf(activity).clickMenuItem(R.id.action_sleep_mode);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        host.waitFor(100, () -> false);
        assertEquals(View.GONE, sleep.getVisibility());
        shadowOf(activity).clickMenuItem(R.id.action_sleep_mode);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Idles before and after the five-minute advance run any service intents, so the timer's
        // stop takes effect and the current radio is cleared.
        host.idle();
        shadowOf(getMainLooper()).idleFor(Duration.ofMinutes(5));
        host.idle();
        assertNull(RadioPlayerManager.getInstance().getCurrentRadio());
    }
}
