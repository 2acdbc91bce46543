/*
 * Fills the expanded player from playback state held by RadioPlayerManager and from favourites
 * stored by RadioDataManager, and turns button taps into action strings handed to the host
 * activity's startMusicService. The public update methods each repaint one part of the screen
 * (text, loading bar, play icon, favourite icon, cover, sleep timer), so a caller can pass along a
 * single player event. onPlayerExpanded repaints them together from the current radio.
 */
package com.beldedex.radio.fragment;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.beldedex.radio.R;
import com.beldedex.radio.RadioDataManager;
import com.beldedex.radio.XMultiRadioMainActivity;
import com.beldedex.radio.XRadioFragmentActivity;
import com.beldedex.radio.model.RadioModel;
import com.beldedex.radio.ypylibs.imageloader.GlideImageLoader;

import unnamed.RadioPlayerManager;
import unnamed.StreamMetadata;

/**
 * Full player shown in the expanded bottom sheet. Every method is a no-op until the view exists.
 */
public class FragmentDragDrop extends Fragment {
    private ImageView imgCover;
    private TextView tvName;
    private TextView tvInfo;
    private TextView tvSleepTimer;
    private ProgressBar progressLoading;
    private ImageButton btnPlay;
    private ImageButton btnFavorite;

    public FragmentDragDrop() {
        super(R.layout.fragment_drag_drop);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imgCover = view.findViewById(R.id.dd_img_cover);
        tvName = view.findViewById(R.id.dd_tv_name);
        tvInfo = view.findViewById(R.id.dd_tv_info);
        tvSleepTimer = view.findViewById(R.id.dd_tv_sleep_timer);
        progressLoading = view.findViewById(R.id.dd_progress_loading);
        btnPlay = view.findViewById(R.id.dd_btn_play);
        btnFavorite = view.findViewById(R.id.dd_btn_favorite);
        // Play, next and previous do not touch the player here; the play icon changes only when
        // updatePlayState is called.
        btnPlay.setOnClickListener(v -> host().startMusicService(".action.ACTION_TOGGLE_PLAYBACK"));
        view.findViewById(R.id.dd_btn_next).setOnClickListener(v -> host().startMusicService(".action.ACTION_NEXT"));
        view.findViewById(R.id.dd_btn_prev).setOnClickListener(v -> host().startMusicService(".action.ACTION_PREVIOUS"));
        btnFavorite.setOnClickListener(v -> toggleFavorite());
        // The view appears after the screen's first applyTheme, so it paints itself once here.
        updateTheme();
        // Run here too, so a sheet opened while a radio is already set shows it at once.
        onPlayerExpanded();
    }

    /**
     * Throws if the fragment is detached or the activity is not an XRadioFragmentActivity; click
     * listeners run only while the view is attached, so they can call it.
     */
    private XRadioFragmentActivity<?> host() {
        return (XRadioFragmentActivity<?>) requireActivity();
    }

    private RadioModel currentRadio() {
        return RadioPlayerManager.getInstance().getCurrentRadio();
    }

    private void toggleFavorite() {
        RadioModel radio = currentRadio();
        if (radio != null) {
            RadioDataManager dataManager = RadioDataManager.getInstance(requireContext());
            // The new state is the inverse of what is stored, so repeated taps alternate: stored
            // false gives true, and the next tap gives false.
            boolean favorite = !dataManager.isFavorite(radio.getId());
            dataManager.setFavorite(radio, favorite);
            updateFavorite(radio.getId(), favorite);
            host().notifyDataChanged(5, radio.getId(), favorite);
        }
    }

    public void onPlayerExpanded() {
        RadioPlayerManager player = RadioPlayerManager.getInstance();
        RadioModel radio = player.getCurrentRadio();
        if (tvName == null || radio == null) {
            return;
        }
        updateInfo(true);
        updatePlayState(player.isPlaying());
        showLoading(player.isLoading());
        // Stream cover art wins over the station's own artwork.
        StreamMetadata.Track track = player.getCurrentMetadata();
        // Only XMultiRadioMainActivity supplies an end point; on any other host getArtWork gets
        // null and can return only an absolute image URL.
        String endPoint = getActivity() instanceof XMultiRadioMainActivity ? ((XMultiRadioMainActivity) getActivity()).urlEndPoint : null;
        // Example: a track cover "c.jpg" wins; with no track or an empty cover the station artwork
        // is used, and a null result shows the default image.
        updateImage(track != null && !TextUtils.isEmpty(track.coverArt) ? track.coverArt : radio.getArtWork(endPoint));
    }

    public void updateFavorite(long radioId, boolean isFavorite) {
        RadioModel radio = currentRadio();
        // Ignores ids other than the current radio: a favourite change for radio 7 while radio 3
        // plays leaves this icon alone.
        if (btnFavorite != null && radio != null && radio.getId() == radioId) {
            btnFavorite.setImageResource(isFavorite ? R.drawable.ic_favorite_white_36dp : R.drawable.ic_favorite_border_white_36dp);
        }
    }

    public void updateImage(String url) {
        if (imgCover != null) {
            GlideImageLoader.displayImage(requireContext(), imgCover, url, R.drawable.ic_big_rect_img_default);
        }
    }

    public void updateInfo(boolean force) {
        RadioModel radio = currentRadio();
        if (tvName == null || radio == null) {
            return;
        }
        tvName.setText(radio.getName());
        // Text falls back from now-playing metadata to the station's tags, then to the unknown
        // title; null metadata with tags "jazz" shows "jazz".
        String info = radio.getMetaData();
        if (TextUtils.isEmpty(info)) {
            info = radio.getTags();
        }
        tvInfo.setText(TextUtils.isEmpty(info) ? getString(R.string.title_unknown) : info);
        updateFavorite(radio.getId(), RadioDataManager.getInstance(requireContext()).isFavorite(radio.getId()));
    }

    public void showLoading(boolean show) {
        if (progressLoading != null) {
            progressLoading.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void onLoadingDone() {
        // Hiding the bar before refreshing the text replaces any buffering message with the
        // radio's info.
        showLoading(false);
        updateInfo(false);
    }

    public void onPlaybackComplete() {
        if (tvInfo != null) {
            tvInfo.setText(R.string.info_radio_ended_title);
        }
        updatePlayState(false);
    }

    public void updateBuffering(long percent) {
        // A zero or negative percent leaves the current text; 42 is shown as format_buffering
        // filled with "42%".
        if (tvInfo != null && percent > 0) {
            tvInfo.setText(getString(R.string.format_buffering, percent + "%"));
        }
    }

    public void updateSleepTime(long ms) {
        if (tvSleepTimer != null) {
            // Zero or less hides the timer, so passing 0 clears it from the screen.
            tvSleepTimer.setVisibility(ms > 0 ? View.VISIBLE : View.GONE);
            if (ms > 0) {
                tvSleepTimer.setText(host().formatTime(ms));
            }
        }
    }

    public void updatePlayState(boolean playing) {
        if (btnPlay != null) {
            btnPlay.setImageResource(playing ? R.drawable.ic_pause_white_36dp : R.drawable.ic_play_arrow_white_36dp);
        }
    }

    public void increaseVolume() {
        adjustVolume(AudioManager.ADJUST_RAISE);
    }

    public void decreaseVolume() {
        adjustVolume(AudioManager.ADJUST_LOWER);
    }

    private void adjustVolume(int direction) {
        Context context = getContext();
        if (context != null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Flag 0 moves the music stream by one step without showing the system volume panel.
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);
        }
    }

    public void updateTheme() {
        if (getView() != null) {
            host().applyBackground(getView());
        }
    }
}
