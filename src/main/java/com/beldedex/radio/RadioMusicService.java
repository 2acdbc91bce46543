/*
 * Each start intent carries one action, which is dispatched to play, toggle, skip, stop or the
 * sleep timer. play discards the old player, builds a MediaPlayer, stores it in the shared
 * RadioPlayerManager and prepares it asynchronously. The prepared callback starts playback and
 * launches a metadata reader thread. The screens share state with this service only through that
 * manager (current radio, playlist, loading and prepared flags, player) and hear back through
 * broadcasts whose KEY_ACTION extra names the event. The generation counter ties metadata results
 * to the player that was current when they were requested.
 */
package com.beldedex.radio;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.beldedex.radio.model.RadioModel;

import java.util.ArrayList;

import unnamed.AppSettings;
import unnamed.RadioPlayerManager;
import unnamed.StreamMetadata;

/**
 * Plays the manager's current radio and reports every state change through the package-only
 * player broadcast. Started (never bound) by the screens with one action per intent.
 */
public class RadioMusicService extends Service {
    /**
     * Sleep ticks and metadata results are posted here, so they run on the main thread alongside
     * the player callbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final RadioPlayerManager manager = RadioPlayerManager.getInstance();
    /**
     * A single Runnable instance, so removeCallbacks(sleepTick) cancels whichever tick is pending.
     */
    private final Runnable sleepTick = this::tickSleep;
    // Bumped whenever the player goes away: older metadata threads stop, their results are dropped.
    private volatile int generation;
    /**
     * Cover art URL last broadcast, so repeated track updates with the same cover do not resend
     * it; play resets it to null.
     */
    private String lastCover;
    /**
     * Deadline on the elapsedRealtime clock, which ignores wall-clock changes and keeps counting
     * while the device sleeps.
     */
    private long sleepEnd;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches none of the actions below, and the service simply returns.
        String action = intent != null ? intent.getAction() : null;
        // Incoming actions are these bare strings, while the outgoing broadcast action is prefixed
        // with the package name.
        if (".action.ACTION_PLAY".equals(action)) {
            play(true);
        } else if (".action.ACTION_TOGGLE_PLAYBACK".equals(action)) {
            toggle();
        } else if (".action.ACTION_NEXT".equals(action)) {
            skip(1);
        } else if (".action.ACTION_PREVIOUS".equals(action)) {
            skip(-1);
        } else if (".action.ACTION_STOP".equals(action)) {
            stop();
        } else if (".action.ACTION_CONNECTION_LOST".equals(action)) {
            // The radio is kept, so the screen can resume it with a toggle later.
            release(true);
            send(".action.ACTION_CONNECTION_LOST", 0);
        } else if (".action.ACTION_SLEEP_MODE".equals(action)) {
            startSleep();
        }
        // If the process is killed, the system does not recreate the service on its own.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The pending tick is removed first so it cannot call stop on a service that is going
        // away.
        handler.removeCallbacks(sleepTick);
        release(true);
        super.onDestroy();
    }

    private Intent broadcast(String action) {
        // setPackage limits delivery to receivers inside this app.
        return new Intent(getPackageName() + ".action.ACTION_BROADCAST_PLAYER")
                .setPackage(getPackageName()).putExtra("KEY_ACTION", action);
    }

    private void send(String action, long value) {
        // Events carry a long value extra; only the cover-art event sends a String instead.
        sendBroadcast(broadcast(action).putExtra("value", value));
    }

    private void release(boolean keepRadio) {
        // Incremented before the player is freed, so every metadata check fails from this point
        // on.
        generation++;
        if (keepRadio) {
            // stop is the only caller that passes false, choosing the manager's full release.
            manager.releasePlayer();
        } else {
            manager.release();
        }
    }

    private void play(boolean radioChanged) {
        // Read once, so the listeners below keep referring to this radio even if the current radio
        // changes later.
        RadioModel radio = manager.getCurrentRadio();
        release(true);
        if (radio == null) {
            return;
        }
        // Only the restart from toggle passes false, and the screens then keep their current info.
        if (radioChanged) {
            send(".action.ACTION_RESET_INFO", 0);
        }
        radio.setMetaData(null);
        manager.setCurrentMetadata(null);
        lastCover = null;
        manager.setLoading(true);
        send(".action.ACTION_LOADING", 0);
        MediaPlayer player = new MediaPlayer();
        // Stored before preparing, so a release during loading can free it.
        manager.player = player;
        try {
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            player.setOnPreparedListener(mp -> onPrepared(mp, radio));
            // Only reported while preparing: the screens show it as a loading state.
            player.setOnBufferingUpdateListener((mp, percent) -> {
                if (manager.isLoading()) {
                    send(".action.ACTION_BUFFERING", percent);
                }
            });
            player.setOnCompletionListener(mp -> {
                release(true);
                send(".action.ACTION_COMPLETE", 0);
            });
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener.
            player.setOnErrorListener((mp, what, extra) -> {
                onError();
                return true;
            });
            player.setDataSource(radio.getLinkRadio());
            player.prepareAsync();
        } catch (Exception e) {
            // setDataSource can throw for a bad link, and that is handled the same way as a player
            // error.
            onError();
        }
    }

    private void onPrepared(MediaPlayer player, RadioModel radio) {
        manager.setLoading(false);
        manager.setPrepared(true);
        send(".action.ACTION_DIMINISH_LOADING", 0);
        player.start();
        send(".action.ACTION_PLAY", 0);
        readMetadata(radio);
    }

    private void onError() {
        release(true);
        // Without a radio, isPlayerActive() turns false.
        manager.setCurrentRadio(null);
        send(".action.ACTION_DIMINISH_LOADING", 0);
        send(".action.ACTION_ERROR", 0);
        handler.removeCallbacks(sleepTick);
        stopSelf();
    }

    private void toggle() {
        MediaPlayer player = manager.player;
        // A prepared player is paused or resumed. A released one is restarted when a radio is
        // still held. While loading, a toggle does nothing.
        if (manager.isPrepared() && player != null) {
            if (player.isPlaying()) {
                player.pause();
                send(".action.ACTION_PAUSE", 0);
            } else {
                player.start();
                send(".action.ACTION_PLAY", 0);
            }
        } else if (!manager.isLoading() && manager.getCurrentRadio() != null) {
            // Released after a connection loss or the end of the stream: start it again.
            play(false);
        }
    }

    private void skip(int step) {
        ArrayList<RadioModel> list = manager.getPlaylist();
        if (list == null || list.isEmpty()) {
            return;
        }
        int size = list.size();
        int index = list.indexOf(manager.getCurrentRadio());
        // Adding size keeps the value non-negative, because % in Java keeps the sign of the left
        // operand. With 5 radios, index 4 and step 1 gives 10 % 5 = 0; index 0 and step -1 gives
        // 4. A current radio that is not in the list gives -1, which selects the first radio in
        // either direction.
        index = index < 0 ? 0 : (index + step + size) % size;
        manager.setCurrentRadio(list.get(index));
        play(true);
    }

    private void stop() {
        release(false);
        handler.removeCallbacks(sleepTick);
        send(".action.ACTION_STOP", 0);
        stopSelf();
    }

    private void startSleep() {
        handler.removeCallbacks(sleepTick);
        // Zero or less means off, and a 0 update lets the screens clear their countdown.
        int minutes = AppSettings.getSleepMode(this);
        if (minutes > 0) {
            // 60000L forces long arithmetic; 15 minutes gives a deadline 900000 ms ahead.
            sleepEnd = SystemClock.elapsedRealtime() + minutes * 60000L;
            tickSleep();
        } else {
            send(".action.ACTION_UPDATE_SLEEP_MODE", 0);
        }
    }

    private void tickSleep() {
        long left = sleepEnd - SystemClock.elapsedRealtime();
        if (left <= 0) {
            // The stored setting goes back to 0 before stopping, so the screens show the timer as
            // off.
            AppSettings.setSleepMode(this, 0);
            stop();
            return;
        }
        send(".action.ACTION_UPDATE_SLEEP_MODE", left);
        // Waiting at most the time left lands the last tick on the deadline: with 2500 ms left,
        // ticks follow after 1000, 1000 and then 500 ms, when stop runs.
        handler.postDelayed(sleepTick, Math.min(1000, left));
    }

    // One reader thread per played radio, stopped by the next generation change.
    private void readMetadata(RadioModel radio) {
        // Generation captured when reading starts. The same comparison is handed to StreamMetadata
        // as a condition and checked again before any result is shown.
        final int gen = generation;
        String url = radio.getLinkRadio();
        new Thread(() -> {
            try {
                StreamMetadata.read(url, () -> gen == generation,
                        track -> handler.post(() -> {
                            // Checked again on the main thread, because a release can happen
                            // between the post and this run.
                            if (gen == generation) {
                                showTrack(radio, track);
                            }
                        }));
            } catch (Exception e) {
                // Metadata is optional: the radio's own name and tags stay.
            }
        }).start();
    }

    private void showTrack(RadioModel radio, StreamMetadata.Track track) {
        manager.setCurrentMetadata(track);
        // Shown as "artist - title", or the title alone when the artist is empty.
        radio.setMetaData(TextUtils.isEmpty(track.artist) ? track.title : track.artist + " - " + track.title);
        send(".action.ACTION_UPDATE_INFO", 0);
        // An empty cover or the one already sent is not broadcast again.
        if (!TextUtils.isEmpty(track.coverArt) && !track.coverArt.equals(lastCover)) {
            lastCover = track.coverArt;
            sendBroadcast(broadcast(".action.ACTION_UPDATE_COVER_ART").putExtra("value", lastCover));
        }
    }
}
