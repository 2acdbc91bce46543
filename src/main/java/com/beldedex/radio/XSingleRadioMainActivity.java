/*
 * Drives a single-station radio screen whose playback runs in a separate music service. setUpUI
 * reads the saved configuration, wires the click and volume listeners and registers
 * PlayerReceiver. It then either restores the controls from the running player, when there is
 * saved state, or toggles playback. Commands go to the service through startMusicService with
 * action strings, and the service reports back through package-scoped broadcasts that
 * PlayerReceiver routes to onPlayerAction or updateCoverArt. The uiPlayer and isFullBg values from
 * the UI config decide the cover art shape, whether the cover spins and whether a background image
 * is drawn.
 */
package com.beldedex.radio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;

import androidx.core.content.ContextCompat;

import com.google.ads.consent.ConsentInformation;
import com.beldedex.radio.model.ConfigureModel;
import com.beldedex.radio.model.RadioModel;
import com.beldedex.radio.model.UIConfigModel;
import com.beldedex.radio.ypylibs.imageloader.GlideImageLoader;
import com.warkiz.widget.IndicatorSeekBar;

import java.util.ArrayList;

import unnamed.RadioMainBinding;
import unnamed.NetworkUtils;
import unnamed.RadioPlayerManager;
import unnamed.ShareUtils;
import unnamed.ConsentManager;
import unnamed.BackgroundImageOptions;
import unnamed.CircleImageOptions;
import unnamed.AppSettings;
import unnamed.StreamMetadata;

public class XSingleRadioMainActivity extends XRadioFragmentActivity<RadioMainBinding> implements View.OnClickListener {

    /**
     * Created once by registerPlayerReceiver; while it is non-null the receiver is registered, and
     * onDestroy unregisters it and sets it back to null.
     */
    private PlayerReceiver playerReceiver;
    /**
     * Holds the spinning cover animation only between startCoverAnimation and stopCoverAnimation;
     * null means nothing is rotating.
     */
    private RotateAnimation coverAnimation;
    /**
     * Layout code from the UI config: 2, 3, 5 and 6 get circular cover art and other values
     * rectangular, while only 3 and 6 spin the cover during playback. It stays 6 until setUpUI
     * reads the config.
     */
    private int uiPlayer = 6;
    /**
     * When 1, the parent backgrounds are made transparent and every cover art load is also drawn
     * into imgBackground; any other value leaves the backgrounds as they are.
     */
    private int isFullBg;
    private CircleImageOptions circleImageOptions;
    private BackgroundImageOptions backgroundImageOptions;
    private AudioManager audioManager;
    /**
     * Both are filled by loadConfig and are null without a config; urlEndPoint is passed to
     * RadioModel.getArtWork wherever artwork is resolved.
     */
    public String urlEndPoint, apiKey;

    @Override
    protected RadioMainBinding createViewBinding() {
        return RadioMainBinding.inflate(getLayoutInflater());
    }

    /**
     * A prepared stream only needs the service to flip play/pause; otherwise startPlayback does
     * the network check and builds the playlist first.
     */
    private void togglePlayback() {
        if (RadioPlayerManager.getInstance().isPrepared()) {
            startMusicService(".action.ACTION_TOGGLE_PLAYBACK");
        } else {
            startPlayback();
        }
    }

    @Override
    protected void setupToolbar() {
        initToolbar(viewBinding.toolbar);
    }

    /**
     * Reads KEY_ACTION to name the event. For cover art the "value" extra is a String; for every
     * other event it is read as a long with -1 as the default, for example a buffering percent or
     * the remaining sleep time.
     */
    private class PlayerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            // UI errors are caught and printed so that one bad broadcast cannot crash the
            // receiver.
            try {
                String action = intent.getAction();
                // The action is checked against the package-prefixed name on top of the
                // IntentFilter, so an empty or foreign action is ignored.
                if (!TextUtils.isEmpty(action)
                        && action.equals(getPackageName() + ".action.ACTION_BROADCAST_PLAYER")) {
                    String actionPlayer = intent.getStringExtra("KEY_ACTION");
                    if (!TextUtils.isEmpty(actionPlayer)) {
                        if (actionPlayer.equalsIgnoreCase(".action.ACTION_UPDATE_COVER_ART")) {
                            String suffixCoverArt = intent.getStringExtra("value");
                            updateCoverArt(suffixCoverArt);
                        } else {
                            // An event sent without a long extra arrives as -1, which
                            // showBuffering and updateSleepModeTimer treat as nothing to show
                            // because they only act on values above zero.
                            long progress = intent.getLongExtra("value", -1);
                            onPlayerAction(actionPlayer, progress);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Clears the view's animation before cancelling and dropping the reference, so the next
     * startCoverAnimation begins a fresh rotation from 0 degrees; does nothing when no animation
     * is set.
     */
    private void stopCoverAnimation() {
        if (coverAnimation != null) {
            viewBinding.layoutContent.imgCoverArt.clearAnimation();
            coverAnimation.cancel();
            coverAnimation = null;
        }
    }

    /**
     * Uses the same uiPlayer split as updateCoverArt, so the placeholder has the same shape as the
     * loaded art would have. It also hides the background layer, which undoes the full-background
     * mode.
     */
    private void resetCoverArt() {
        if (uiPlayer == 2
                || uiPlayer == 3
                || uiPlayer == 5
                || uiPlayer == 6
        ) {
            viewBinding.layoutContent.imgCoverArt.setImageResource(R.drawable.ic_big_circle_img_default);
        } else {
            viewBinding.layoutContent.imgCoverArt.setImageResource(R.drawable.ic_big_rect_img_default);
        }

        viewBinding.imgBackground.setImageResource(R.drawable.background_transparent);
        viewBinding.layoutBackground.setVisibility(View.GONE);
    }

    /**
     * Must run before any artwork is resolved, because getArtWork receives urlEndPoint; setUpUI
     * calls it ahead of updateSocialLinks for that reason.
     */
    private void loadConfig() {
        ConfigureModel config = dataManager.getConfigureModel();

        setUpActionBar();
        setActionBarStyle(0);
        setActionBarTitle(R.string.title_home_screen);

        urlEndPoint = config != null ? config.getUrlEndPoint() : null;
        apiKey = config != null ? config.getApiKey() : null;
    }

    /**
     * Sets isFullBg, which updateCoverArt checks later, so it has to run before the first cover
     * load. If reading the config throws, isFullBg keeps its previous value, which is 0 on first
     * use.
     */
    private void applyFullBackground() {
        try {
            UIConfigModel uiConfigSave = dataManager.getUiConfigModel();
            isFullBg = uiConfigSave != null ? uiConfigSave.getIsFullBg() : 0;
            if (isFullBg == 1) {
                // remove background of the parent
                viewBinding.layoutContent.layoutRoot.setBackgroundColor(Color.TRANSPARENT);
                // layoutContainer comes from the base activity and may be null, hence the check.
                ViewGroup container = layoutContainer;
                if (container != null) {
                    container.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * All of these buttons share this activity's onClick, which tells them apart by view id.
     */
    private void setClickListeners() {
        viewBinding.layoutContent.fbPlay.setOnClickListener(this);
        viewBinding.layoutContent.btnFacebook.setOnClickListener(this);
        viewBinding.layoutContent.btnInstagram.setOnClickListener(this);
        viewBinding.layoutContent.btnWebsite.setOnClickListener(this);
        viewBinding.layoutContent.btnTwitter.setOnClickListener(this);
        viewBinding.layoutContent.btnShare.setOnClickListener(this);
        viewBinding.layoutContent.btnPaypal.setOnClickListener(this);
        viewBinding.layoutContent.btnChat.setOnClickListener(this);
    }

    /**
     * Only layouts 3 and 6 spin. Any running rotation is stopped first, so repeated play events
     * never stack two animations on the view.
     */
    private void startCoverAnimation() {
        try {
            if (uiPlayer == 3 || uiPlayer == 6) {
                stopCoverAnimation();
                // Six full turns (2160 degrees) about the view's centre. Over the 180000 ms
                // duration that is one turn every 30 seconds, repeated up to 1000 times.
                coverAnimation = new RotateAnimation(0f, 6 * 360, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f) {
                    // On the first frame drawn, the start time is pinned to that frame's time, so
                    // the rotation counts from when it first appears rather than from an earlier
                    // time.
                    private boolean started;

                    @Override
                    public boolean getTransformation(long currentTime, Transformation outTransformation) {
                        if (!started) {
                            started = true;
                            setStartTime(currentTime);
                        }
                        return super.getTransformation(currentTime, outTransformation);
                    }
                };

                coverAnimation.setDuration(180000); // ms
                coverAnimation.setRepeatCount(1000);
                viewBinding.layoutContent.imgCoverArt.startAnimation(coverAnimation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Besides showing or hiding each link row, this refreshes the title, genre and cover art. A
     * row is visible only when its URL is non-empty. Without a single radio it returns and leaves
     * the screen unchanged.
     */
    private void updateSocialLinks() {
        try {
            RadioModel model = dataManager.getSingleRadio();
            if (model == null) {
                return;
            }
            updateRadioInfo();
            updateCoverArt(model.getArtWork(urlEndPoint));

            String url = model.getUrlFacebook();
            viewBinding.layoutContent.layoutFacebook.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);

            url = model.getUrlTwitter();
            viewBinding.layoutContent.layoutTwitter.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);

            url = model.getUrlWebsite();
            viewBinding.layoutContent.layoutWebsite.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);

            url = model.getUrlInstagram();
            viewBinding.layoutContent.layoutInstagram.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);

            url = model.getUrlPaypal();
            viewBinding.layoutContent.layoutPaypal.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);

            url = model.getUrlChat();
            viewBinding.layoutContent.layoutChat.setVisibility(TextUtils.isEmpty(url) ? View.GONE : View.VISIBLE);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A positive timer shows the formatted remaining time. Zero, or the -1 default from the
     * receiver, hides the label and resets it to 00:00.
     */
    private void updateSleepModeTimer(long timer) {
        viewBinding.layoutContent.tvSleepTimer.setVisibility(timer > 0 ? View.VISIBLE : View.INVISIBLE);
        viewBinding.layoutContent.tvSleepTimer.setText(timer > 0 ? formatTime(timer) : "00:00");
    }

    /**
     * The result is clamped at zero: a volume of 0 becomes -1 and then 0. Flag 0 passes no
     * AudioManager flags, so the system volume panel is not requested.
     */
    public void decreaseVolume() {
        try {
            int progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) - 1;
            progress = progress < 0 ? 0 : progress;
            viewBinding.layoutContent.seekBarVolume.setProgress(progress);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The result is clamped at the stream maximum: with a maximum of 15, a current volume of 15
     * stays at 15 instead of becoming 16.
     */
    public void increaseVolume() {
        try {
            int current = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int progress = current + 1 < max ? current + 1 : max;
            viewBinding.layoutContent.seekBarVolume.setProgress(progress);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first checks sit outside the later if/else chains, so one action can match several
     * branches. For example, ACTION_BUFFERING hides the loading state and then shows the percent.
     * ACTION_COMPLETE shows the ended text, tells the service to stop and falls back to the
     * default cover.
     */
    public void onPlayerAction(String action, long value) {
        if (action.equalsIgnoreCase(".action.ACTION_LOADING")) {
            showLoading(true);
        }
        if (action.equalsIgnoreCase(".action.ACTION_DIMINISH_LOADING")) {
            showLoading(false);
        }
        if (action.equalsIgnoreCase(".action.ACTION_RESET_INFO")) {
            updateRadioInfo();
            updateCoverArt(null);
        } else if (action.equalsIgnoreCase(".action.ACTION_BUFFERING")) {
            showLoading(false);
            showBuffering(value);
        }
        if (action.equalsIgnoreCase(".action.ACTION_COMPLETE")) {
            showRadioEnded();
            updateCoverArt(null);
        } else if (action.equalsIgnoreCase(".action.ACTION_PAUSE")) {
            updatePlayState(false);
        } else if (action.equalsIgnoreCase(".action.ACTION_PLAY")) {
            updatePlayState(true);
        } else if (action.equalsIgnoreCase(".action.ACTION_STOP")
                || action.equalsIgnoreCase(".action.ACTION_ERROR")) {
            updatePlayState(false);
            viewBinding.layoutContent.tvSleepTimer.setVisibility(View.INVISIBLE);
            // For an error, the toast depends on connectivity: a play error when online, otherwise
            // a prompt to connect.
            if (action.equalsIgnoreCase(".action.ACTION_ERROR")) {
                int resourceText = NetworkUtils.isOnline(this) ? R.string.info_play_error
                        : R.string.info_connect_to_play;
                showToast(resourceText);
            }
        } else if (action.equalsIgnoreCase(".action.ACTION_UPDATE_INFO")) {
            updateRadioInfo();
        } else if (action.equalsIgnoreCase(".action.ACTION_UPDATE_SLEEP_MODE")) {
            updateSleepModeTimer(value);
        }
    }

    /**
     * An empty suffix falls back to the current radio's artwork from getArtWork(urlEndPoint). If
     * that is also empty, or there is no current radio, resetCoverArt shows the placeholders.
     */
    public void updateCoverArt(String suffix) {
        if (TextUtils.isEmpty(suffix)) {
            RadioModel current = RadioPlayerManager.getInstance().getCurrentRadio();
            if (current != null) {
                suffix = current.getArtWork(urlEndPoint);
            } else {
                suffix = null;
            }
        }

        if (!TextUtils.isEmpty(suffix)) {
            if (uiPlayer == 2
                    || uiPlayer == 3
                    || uiPlayer == 5
                    || uiPlayer == 6
            ) {
                GlideImageLoader.displayImage(this, viewBinding.layoutContent.imgCoverArt, suffix, circleImageOptions, R.drawable.ic_big_circle_img_default);
            } else {
                GlideImageLoader.displayImage(this, viewBinding.layoutContent.imgCoverArt, suffix, R.drawable.ic_big_rect_img_default);
            }
            // The background image is loaded only in full-background mode, and the same source is
            // used as for the cover.
            if (isFullBg == 1) {
                viewBinding.layoutBackground.setVisibility(View.VISIBLE);
                GlideImageLoader.displayImage(this, viewBinding.imgBackground, suffix, backgroundImageOptions, R.drawable.background_transparent);
            }
        } else {
            resetCoverArt();
        }
    }

    /**
     * The null guard means a second call does not register a duplicate. RECEIVER_NOT_EXPORTED
     * limits delivery to broadcasts from this app.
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
     * The controls are hidden in both branches, and only updatePlayState shows them again. While
     * loading, the info text is hidden and the ripple is stopped.
     */
    public void showLoading(boolean loading) {
        viewBinding.layoutContent.layoutControls.setVisibility(View.INVISIBLE);
        viewBinding.layoutContent.tvInfo.setVisibility(loading ? View.INVISIBLE : View.VISIBLE);
        if (loading) {
            viewBinding.layoutContent.progressLoading.setVisibility(View.VISIBLE);
            viewBinding.layoutContent.progressLoading.show();
            if (viewBinding.layoutContent.rippleView.isAnimationRunning()) {
                viewBinding.layoutContent.rippleView.stopAnimation();
            }
        } else {
            // The spinner is hidden only if it is visible, so repeated ACTION_DIMINISH_LOADING
            // events do nothing more.
            if (viewBinding.layoutContent.progressLoading.getVisibility() == View.VISIBLE) {
                viewBinding.layoutContent.progressLoading.hide();
                viewBinding.layoutContent.progressLoading.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * The service is told to play only when setCurrentRadio returns true; any exception sends
     * ACTION_STOP instead.
     */
    public void playModel(RadioModel model) {
        try {
            if (RadioPlayerManager.getInstance().setCurrentRadio(model)) {
                startMusicService(".action.ACTION_PLAY");
            }
        } catch (Exception e) {
            e.printStackTrace();
            startMusicService(".action.ACTION_STOP");
        }
    }

    /**
     * When offline, a prepared stream is stopped and a toast asks the user to connect. When a
     * stream is already prepared, the method returns. Otherwise it loads the radio list, hands a
     * copy to the player manager and plays the first entry; an empty or null list does nothing.
     */
    public void startPlayback() {
        if (!NetworkUtils.isOnline(this)) {
            if (RadioPlayerManager.getInstance().isPrepared()) {
                startMusicService(".action.ACTION_STOP");
            }
            showToast(R.string.info_connect_to_play);
            return;
        }

        if (RadioPlayerManager.getInstance().isPrepared()) {
            return;
        }

        ArrayList<RadioModel> models = dataManager.getListRadios(9);
        if (models != null && models.size() > 0) {
            // ArrayList.clone is shallow: the manager gets its own list object, but it holds the
            // same RadioModel instances.
            ArrayList<RadioModel> newModels = (ArrayList<RadioModel>) models.clone();
            RadioPlayerManager.getInstance().setPlaylist(newModels);
            playModel(models.get(0));
            updateRadioInfo();
        }
    }

    /**
     * Stream metadata wins over the station's own data, and each field falls back on its own. For
     * example, metadata with a title but an empty artist shows that title together with the
     * station's tags.
     */
    public void updateRadioInfo() {
        try {
            RadioModel model = dataManager.getSingleRadio();
            viewBinding.layoutContent.tvRadioName.setSelected(true);
            String name = null;
            String genre = null;
            if (model != null) {
                StreamMetadata.Track metadata = RadioPlayerManager.getInstance().getCurrentMetadata();
                name = metadata != null && !TextUtils.isEmpty(metadata.title) ? metadata.title : model.getName();
                genre = metadata != null && !TextUtils.isEmpty(metadata.artist) ? metadata.artist : model.getTags();
                viewBinding.layoutContent.tvRadioName.setText(name);
                viewBinding.layoutContent.tvGenre.setText(genre);
            } else {
                viewBinding.layoutContent.tvRadioName.setText(R.string.title_unknown);
                viewBinding.layoutContent.tvGenre.setText(R.string.title_unknown);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the ended title on screen, clears the genre line and stops the service.
     */
    public void showRadioEnded() {
        viewBinding.layoutContent.tvRadioName.setText(R.string.info_radio_ended_title);
        viewBinding.layoutContent.tvGenre.setText("");
        startMusicService(".action.ACTION_STOP");
    }

    /**
     * Hides the controls and stops both the spin and the ripple. A percent of 45 is formatted in
     * as "45%", while 0 or below keeps the previous info text.
     */
    public void showBuffering(long percent) {
        viewBinding.layoutContent.tvInfo.setVisibility(View.VISIBLE);
        viewBinding.layoutContent.layoutControls.setVisibility(View.INVISIBLE);
        stopCoverAnimation();
        if (percent > 0) {
            String progress = String.format(getString(R.string.format_buffering), percent + "%");
            viewBinding.layoutContent.tvInfo.setText(progress);
        }
        if (viewBinding.layoutContent.rippleView.isAnimationRunning()) {
            viewBinding.layoutContent.rippleView.stopAnimation();
        }
    }

    /**
     * Undoes showLoading and showBuffering by bringing back the controls and hiding the info text.
     * The button shows pause while playing and play otherwise, and the ripple and cover spin
     * follow the same state.
     */
    public void updatePlayState(boolean playing) {
        viewBinding.layoutContent.layoutControls.setVisibility(View.VISIBLE);
        viewBinding.layoutContent.tvInfo.setVisibility(View.INVISIBLE);
        int resourcePlay = playing ? R.drawable.ic_pause_white_36dp
                : R.drawable.ic_play_arrow_white_36dp;
        viewBinding.layoutContent.fbPlay.setImageResource(resourcePlay);

        if (playing) {
            viewBinding.layoutContent.rippleView.startAnimation();
        } else {
            viewBinding.layoutContent.rippleView.stopAnimation();
        }
        if (uiPlayer == 3
                || uiPlayer == 6
        ) {
            if (playing) {
                startCoverAnimation();
            } else {
                stopCoverAnimation();
            }
        }
    }

    /**
     * The max is set before the progress, so the bar's range matches the stream's before the
     * current volume is applied.
     */
    public void syncVolumeSeekBar() {
        try {
            int progress = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            viewBinding.layoutContent.seekBarVolume.setMax(max);
            viewBinding.layoutContent.seekBarVolume.setProgress(progress);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the app as not running and cancels the timer. If the player is active the service is
     * told to stop; otherwise the player manager is released directly.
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
     * The order of steps matters. loadConfig and applyFullBackground set urlEndPoint and isFullBg
     * before updateSocialLinks loads any artwork. The image options and audioManager exist before
     * they are first used. uiPlayer is read before the first cover load picks a shape. The
     * receiver is registered before playback starts, so the service's first broadcasts are caught.
     */
    @Override
    public void setUpUI() {
        super.setUpUI();
        AppSettings.setAppRunning(this, true);
        setHomeScreen(true);
        cancelTimer();

        loadConfig();
        setUpBackground();
        applyFullBackground();

        circleImageOptions = new CircleImageOptions();
        backgroundImageOptions = new BackgroundImageOptions();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        syncVolumeSeekBar();

        setClickListeners();

        UIConfigModel uiConfigSave = dataManager.getUiConfigModel();
        // Without a saved UI config the layout falls back to 6, the same as the field's default.
        uiPlayer = uiConfigSave != null ? uiConfigSave.getUiPlayer() : 6;
        updateSocialLinks();

        viewBinding.layoutContent.rippleView.setAnimationDuration(2000);
        viewBinding.layoutContent.rippleView.stopAnimation();
        viewBinding.layoutContent.seekBarVolume.setOnSeekChangeListener(new IndicatorSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(IndicatorSeekBar seekBar, int progress, float progressFloat, boolean fromUserTouch) {
                // Only user drags change the system volume, so the bar updates made by
                // syncVolumeSeekBar and the volume keys are not applied twice.
                if (fromUserTouch) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            }

            @Override
            public void onSectionChanged(IndicatorSeekBar seekBar, int thumbPosOnTick, String textBelowTick, boolean fromUserTouch) {

            }

            @Override
            public void onStartTrackingTouch(IndicatorSeekBar seekBar, int thumbPosOnTick) {

            }

            @Override
            public void onStopTrackingTouch(IndicatorSeekBar seekBar) {

            }
        });


        registerPlayerReceiver();
        // start playback when there is no saved state
        if (savedState != null) {
            // When the activity is recreated with saved state, the controls and cover are rebuilt
            // from the running player, and nothing is restarted.
            if (isPlayerActive()) {
                updatePlayState(RadioPlayerManager.getInstance().isPlaying());
                StreamMetadata.Track metadata = RadioPlayerManager.getInstance().getCurrentMetadata();
                updateCoverArt(metadata != null ? metadata.coverArt : null);
            }
        } else {
            togglePlayback();
        }
    }

    @Override
    public void applyRtlLayout() {
        // The base class applies its own right-to-left handling first.
        super.applyRtlLayout();

        // mirror the volume seek bar and its icons
        viewBinding.layoutContent.seekBarVolume.setScaleX(-1f);
        viewBinding.layoutContent.imgVolumeDown.setScaleX(-1f);
        viewBinding.layoutContent.imgVolumeUp.setScaleX(-1f);
    }

    /**
     * Uses the player's current radio, or the configured single radio when nothing is playing, so
     * the link buttons work before playback. A link is opened only when it is non-empty.
     */
    @Override
    public void onClick(View view) {
        RadioModel current = RadioPlayerManager.getInstance().getCurrentRadio();
        if (current == null) {
            current = dataManager.getSingleRadio();
        }

        String name = current != null ? current.getName() : null;
        String link = null;
        switch (view.getId()) {
            case R.id.fb_play:
                togglePlayback();
                break;
            case R.id.btn_facebook:
                link = current != null ? current.getUrlFacebook() : null;
                if (!TextUtils.isEmpty(link)) {
                    openWebPage(name, link);
                }
                break;
            case R.id.btn_instagram:
                link = current != null ? current.getUrlInstagram() : null;
                if (!TextUtils.isEmpty(link)) {
                    openWebPage(name, link);
                }
                break;
            case R.id.btn_twitter:
                link = current != null ? current.getUrlTwitter() : null;
                if (!TextUtils.isEmpty(link)) {
                    openWebPage(name, link);
                }
                break;
            case R.id.btn_website:
                link = current != null ? current.getUrlWebsite() : null;
                if (!TextUtils.isEmpty(link)) {
                    openWebPage(name, link);
                }
                break;
            case R.id.btn_paypal:
                link = current != null ? current.getUrlPaypal() : null;
                if (!TextUtils.isEmpty(link)) {
                    openWebPage(name, link);
                }
                break;
            case R.id.btn_chat:
                link = current != null ? current.getUrlChat() : null;
                if (!TextUtils.isEmpty(link)) {
                    openWebPage(name, link);
                }
                break;
            case R.id.btn_share:
                shareRadio(current);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        try {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            String url = "";
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_facebook).setVisible(!TextUtils.isEmpty(url));
            menu.findItem(R.id.action_insta).setVisible(!TextUtils.isEmpty(url));
            menu.findItem(R.id.action_website).setVisible(!TextUtils.isEmpty(url));
            menu.findItem(R.id.action_twitter).setVisible(!TextUtils.isEmpty(url));
            // The ad-settings item is shown only when the consent SDK reports that the user is in
            // the EEA or the location is unknown.
            boolean isSettingsAvailable = ConsentInformation.getInstance(this).isRequestLocationInEeaOrUnknown();
            menu.findItem(R.id.action_setting_ads).setVisible(isSettingsAvailable);
        } catch (Exception e) {
            e.printStackTrace();
            // Returning false means the options menu is not displayed when setup fails.
            return false;
        }

        return true;
    }

    /**
     * Rating opens the store listing built from the package name and marks the app as rated. Share
     * sends that listing in a plain-text ACTION_SEND through a chooser. Every branch still falls
     * through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_sleep_mode) {
            showSleepModeDialog();
        } else if (id == R.id.action_rate_me) {
            String url = String.format("https://play.google.com/store/apps/details?id=%1$s", getPackageName());
            ShareUtils.openUrl(this, url);
            AppSettings.setRated(this, true);
        } else if (id == R.id.action_share) {
            String link = String.format("https://play.google.com/store/apps/details?id=%1$s", getPackageName());
            String content = String.format(getString(R.string.info_share_app), getString(R.string.app_name), link);
            Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
            sharingIntent.setType("text/*");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
            startActivity(Intent.createChooser(sharingIntent, getString(R.string.title_menu_share)));
        } else if (id == R.id.action_contact_us) {
            ShareUtils.sendEmail(this, "", "", "");
        } else if (id == R.id.action_facebook) {
            openWebPage(getString(R.string.title_facebook), "");
        } else if (id == R.id.action_twitter) {
            openWebPage(getString(R.string.title_twitter), "");
        } else if (id == R.id.action_website) {
            openWebPage(getString(R.string.title_website), "");
        } else if (id == R.id.action_insta) {
            openWebPage(getString(R.string.title_instagram), "");
        } else if (id == R.id.action_term_of_use) {
            String url = "https://panel.example/app/term_of_use.php";
            openWebPage(getString(R.string.title_term_of_use), url);
        } else if (id == R.id.action_privacy_policy) {
            String url = "https://panel.example/app/privacy_policy.php";
            openWebPage(getString(R.string.title_privacy_policy), url);
        } else if (id == R.id.action_setting_ads) {
            ConsentManager.getInstance().showConsentForm(this, null);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the service if it is active, stops the spin and unregisters the receiver. Setting the
     * field to null lets a later registerPlayerReceiver register again.
     */
    @Override
    protected void onDestroy() {
        if (isPlayerActive()) {
            startMusicService(".action.ACTION_STOP");
        }
        stopCoverAnimation();

        if (playerReceiver != null) {
            unregisterReceiver(playerReceiver);
            playerReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * The volume keys are always consumed and go through increaseVolume or decreaseVolume so the
     * bar stays in step. Media keys are consumed only when the device is online and the player is
     * active; otherwise they fall through to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            increaseVolume();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            decreaseVolume();
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            // Pause is forwarded only while playing, play only when prepared and not playing, and
            // play/pause whenever the player is active, each as a toggle.
            if (NetworkUtils.isOnline(this)
                    && isPlayerActive()
                    && RadioPlayerManager.getInstance().isPlaying()) {
                startMusicService(".action.ACTION_TOGGLE_PLAYBACK");
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY) {
            if (NetworkUtils.isOnline(this)
                    && isPlayerActive()
                    && RadioPlayerManager.getInstance().isPrepared()
                    && !RadioPlayerManager.getInstance().isPlaying()) {
                startMusicService(".action.ACTION_TOGGLE_PLAYBACK");
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            if (NetworkUtils.isOnline(this) && isPlayerActive()) {
                startMusicService(".action.ACTION_TOGGLE_PLAYBACK");
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Re-reads the stream volume so the bar follows volume changes made elsewhere.
     */
    @Override
    public void onVolumeChanged() {
        super.onVolumeChanged();
        syncVolumeSeekBar();
    }
}
