/*
 * onCreate runs in a fixed order: the subclass's binding becomes the content view, detail screens
 * restored by the FragmentManager are collected, then the hooks setupToolbar, setUpUI and
 * applyTheme run, then applyRtlLayout for right-to-left layouts, then the system receiver is
 * registered. Subclasses fill the empty hooks. fragmentStack is kept alongside the
 * FragmentManager: addFragment pushes, handleFragmentBack pops one and popAllFragments clears all.
 * A back press goes through handleBackAction first, then the home-screen exit or the default.
 * Player commands are start intents to RadioMusicService, and sleep choices are stored in
 * AppSettings before the service is told.
 */
package com.beldedex.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewbinding.ViewBinding;

import com.ads.AdManager;
import com.beldedex.radio.model.RadioModel;
import com.beldedex.radio.ypylibs.fragment.YPYFragment;

import java.util.ArrayList;
import java.util.Locale;

import unnamed.AppSettings;
import unnamed.NetworkUtils;
import unnamed.RadioPlayerManager;
import unnamed.SearchListener;

/**
 * AppCompat base of both home screens: binds the layout, runs the set-up hooks, keeps the stack of
 * detail screens, drives the music service and reports connectivity and volume changes.
 */
public abstract class XRadioFragmentActivity<T extends ViewBinding> extends AppCompatActivity {
    /**
     * Index 0 is off; a sleep dialog item's index selects its minutes from this array directly.
     */
    private static final int[] SLEEP_MINUTES = {0, 5, 10, 15, 30, 60, 90};
    public T viewBinding;
    public RadioDataManager dataManager;
    /**
     * The Bundle passed to onCreate, which is null on a fresh start.
     */
    public Bundle savedState;
    public ViewGroup layoutContainer;
    /**
     * The last element is the top screen, as getCurrentFragmentTag reads it.
     */
    public final ArrayList<Fragment> fragmentStack = new ArrayList<>();
    public AdManager adManager;
    public Drawable backIcon;
    public SearchView searchView;
    /**
     * False unless setHomeScreen is called, so back then falls through to the default behaviour.
     */
    private boolean isHomeScreen;
    /**
     * Last known connectivity, compared with each broadcast so only changes reach the hooks.
     */
    private boolean isOnline;
    private BroadcastReceiver systemReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        dataManager = RadioDataManager.getInstance(this);
        viewBinding = createViewBinding();
        setContentView(viewBinding.getRoot());
        // When the root is not a ViewGroup, layoutContainer stays null.
        if (viewBinding.getRoot() instanceof ViewGroup) {
            layoutContainer = (ViewGroup) viewBinding.getRoot();
        }
        // Detail screens restored after a recreation go back on the stack in the order they were added.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment.getId() == R.id.container) {
                fragmentStack.add(fragment);
            }
        }
        // The hooks run after the content view is set, so each can use viewBinding.
        setupToolbar();
        setUpUI();
        applyTheme();
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            applyRtlLayout();
        }
        registerSystemReceiver();
    }

    /**
     * Called once in onCreate, before setContentView.
     */
    protected abstract T createViewBinding();

    protected void setupToolbar() {
    }

    public void setUpUI() {
    }

    public void applyRtlLayout() {
    }

    public void applyTheme() {
    }

    public void onNetworkLost() {
    }

    public void onNetworkRestored() {
    }

    public void onVolumeChanged() {
    }

    public void notifyDataChanged(int type, long radioId, boolean isFavorite) {
    }

    /**
     * Default exit taken by a back press on the home screen: it just finishes the activity.
     */
    public void onDestroyData() {
        finish();
    }

    private void registerSystemReceiver() {
        // Read before registering, so the sticky connectivity broadcast delivered on registration
        // is not reported as a change.
        isOnline = NetworkUtils.isOnline(this);
        systemReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                    // Only a change of state is reported, not every connectivity broadcast.
                    boolean online = NetworkUtils.isOnline(context);
                    if (online != isOnline) {
                        isOnline = online;
                        if (online) {
                            onNetworkRestored();
                        } else {
                            onNetworkLost();
                        }
                    }
                } else {
                    // The filter holds only these two actions, so anything else here is a volume
                    // change.
                    onVolumeChanged();
                }
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("android.media.VOLUME_CHANGED_ACTION");
        ContextCompat.registerReceiver(this, systemReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(systemReceiver);
        super.onDestroy();
    }

    public void initToolbar(Toolbar toolbar) {
        setSupportActionBar(toolbar);
    }

    public void setUpActionBar() {
        if (getSupportActionBar() != null) {
            // Elevation 0 removes the action bar's shadow.
            getSupportActionBar().setElevation(0);
        }
    }

    /** Paints the action bar with the given colour; 0 leaves it transparent over the screen's background. */
    public void setActionBarStyle(int color) {
        if (getSupportActionBar() != null) {
            // As an ARGB value, 0 is fully transparent.
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
        }
    }

    public void setActionBarTitle(int titleRes) {
        setTitleText(getString(titleRes));
    }

    public void setTitleText(String title) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
        }
    }

    /** Marks the app's home screen: a back press that nothing handles there exits through onDestroyData. */
    public void setHomeScreen(boolean homeScreen) {
        isHomeScreen = homeScreen;
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        // With nothing focused there is no window token to use, so nothing is hidden.
        if (view != null) {
            ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showToast(int res) {
        Toast.makeText(this, res, Toast.LENGTH_SHORT).show();
    }

    public void initSearchView(Menu menu, int itemId, SearchListener listener) {
        // The menu item's action view must be a SearchView. Both callbacks return true, telling
        // SearchView the listener handled the query and text.
        searchView = (SearchView) menu.findItem(itemId).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                listener.onSubmit(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                listener.onTextChanged(text);
                return true;
            }
        });
    }

    public void addFragment(String tag, int containerId, String className, int anim, Bundle args) {
        FragmentManager manager = getSupportFragmentManager();
        // With the default factory, className must name a fragment class with a public no-argument
        // constructor.
        Fragment fragment = manager.getFragmentFactory().instantiate(getClassLoader(), className);
        fragment.setArguments(args);
        // commitNow applies the transaction at once, so the manager and fragmentStack agree when
        // this returns.
        manager.beginTransaction().add(containerId, fragment, tag).commitNow();
        fragmentStack.add(fragment);
    }

    /** Layers a detail screen over the current one, which is hidden until back removes the new one. */
    public void addFragmentOver(String tag, int containerId, String className, String currentTag, Bundle args) {
        // An unknown currentTag hides nothing, but the new screen is still added on top.
        Fragment current = getSupportFragmentManager().findFragmentByTag(currentTag);
        if (current != null) {
            getSupportFragmentManager().beginTransaction().hide(current).commitNow();
        }
        addFragment(tag, containerId, className, 0, args);
    }

    public String getCurrentFragmentTag() {
        return fragmentStack.isEmpty() ? null : fragmentStack.get(fragmentStack.size() - 1).getTag();
    }

    public boolean popAllFragments() {
        if (fragmentStack.isEmpty()) {
            return false;
        }
        // Removes every stacked screen in one transaction. The state-loss variant does not throw
        // after the activity's state has been saved.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : fragmentStack) {
            transaction.remove(fragment);
        }
        transaction.commitNowAllowingStateLoss();
        fragmentStack.clear();
        return true;
    }

    public boolean handleBackAction() {
        return handleFragmentBack();
    }

    /** Back on a screen layered over another removes it and shows the one below with its title. */
    public boolean handleFragmentBack() {
        // The base screen is never removed by back; false lets the caller continue to the exit or
        // default handling.
        if (fragmentStack.size() < 2) {
            return false;
        }
        Fragment top = fragmentStack.remove(fragmentStack.size() - 1);
        Fragment below = fragmentStack.get(fragmentStack.size() - 1);
        // Removing and showing in one transaction swaps the screens in a single step.
        getSupportFragmentManager().beginTransaction().remove(top).show(below).commitNow();
        // Only a YPYFragment supplies a screen name for the title.
        if (below instanceof YPYFragment) {
            setTitleText(((YPYFragment) below).getScreenName());
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Stacked screens consume back first; only when none is popped does the home screen exit
        // or the default back run.
        if (handleBackAction()) {
            return;
        }
        if (isHomeScreen) {
            onDestroyData();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The toolbar's up arrow behaves exactly like the back key.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void startMusicService(String action) {
        // Each call delivers one action to the service's onStartCommand and creates the service
        // when it is not running.
        startService(new Intent(this, RadioMusicService.class).setAction(action));
    }

    /** True while the music service holds a radio: loading, playing or paused. */
    public boolean isPlayerActive() {
        return RadioPlayerManager.getInstance().getCurrentRadio() != null;
    }

    /** Stops the sleep countdown. */
    public void cancelTimer() {
        // The 0 is stored before the service is told, so its startSleep reads 0 and broadcasts a
        // cleared countdown. With no radio held the service is not started.
        AppSettings.setSleepMode(this, 0);
        if (isPlayerActive()) {
            startMusicService(".action.ACTION_SLEEP_MODE");
        }
    }

    public void showSleepModeDialog() {
        String[] items = new String[SLEEP_MINUTES.length];
        items[0] = getString(R.string.title_off);
        for (int i = 1; i < items.length; i++) {
            // Each label comes from the matching minutes, so item 3 reads 15.
            items[i] = getString(R.string.format_minutes, SLEEP_MINUTES[i]);
        }
        new AlertDialog.Builder(this).setTitle(R.string.title_sleep_mode).setItems(items, (dialog, which) -> {
            if (which == 0) {
                cancelTimer();
            } else {
                // The service reads the minutes from settings, so they must be stored before the
                // action is sent.
                AppSettings.setSleepMode(this, SLEEP_MINUTES[which]);
                startMusicService(".action.ACTION_SLEEP_MODE");
            }
        }).show();
    }

    public void openWebPage(String title, String url) {
        // A null or empty URL opens nothing.
        if (!TextUtils.isEmpty(url)) {
            startActivity(new Intent(this, WebViewActivity.class).putExtra("title", title).putExtra("url", url));
        }
    }

    public void shareRadio(RadioModel radio) {
        if (radio != null) {
            // The website is shared when present, and the stream link otherwise.
            String link = !TextUtils.isEmpty(radio.getUrlWebsite()) ? radio.getUrlWebsite() : radio.getLinkRadio();
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, radio.getName() + " - " + link);
            startActivity(Intent.createChooser(intent, getString(R.string.title_menu_share)));
        }
    }

    public String formatTime(long ms) {
        // Minutes are not wrapped into hours: 125000 ms gives 2 and 125 % 60 = 5, so "02:05", and
        // one hour prints "60:00". Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%02d:%02d", ms / 60000, ms / 1000 % 60);
    }

    public void setUpExtras() {
        // Created only when a subclass calls this hook.
        adManager = new AdManager(this);
    }

    /** Paints the stored theme's gradient, or the default background when no theme is stored. */
    public void applyBackground(View view) {
        int start = resolveColor(AppSettings.getStartColor(this));
        int end = resolveColor(AppSettings.getEndColor(this));
        // The default background is used only when both stored colours are 0.
        if (start != 0 || end != 0) {
            view.setBackground(createGradient(start, 270, end));
        } else {
            view.setBackgroundResource(R.color.default_background);
        }
    }

    public void setUpBackground() {
        // Paints the root container.
        applyBackground(layoutContainer);
    }

    /** Stored theme colours are plain ARGB values; 0 stands for no theme colour. */
    public int resolveColor(int color) {
        return color;
    }

    /** A gradient from startColor to endColor; angle in degrees, a multiple of 45, 0 = left to right. */
    public GradientDrawable createGradient(int startColor, int angle, int endColor) {
        GradientDrawable.Orientation[] orientations = GradientDrawable.Orientation.values();
        // Angle 270 gives (6 - 6) % 8 = 0, the first orientation, top to bottom, which
        // applyBackground uses. Angle 0 gives 6, left to right. The extra + 8 and % 8 fold
        // negatives into range: 360 gives -2 and then 6. Integer division truncates other angles,
        // so 100 behaves like 90.
        return new GradientDrawable(orientations[((6 - angle / 45) % 8 + 8) % 8], new int[]{startColor, endColor});
    }
}
