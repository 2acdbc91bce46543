package com.beldedex.radio;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import unnamed.RadioPlayerManager;

/**
 * The host's part under Robolectric, which does not start services by itself: it runs the music
 * service for the intents the app starts, as Android would, and lets the main looper run.
 */
public class Host {
    /**
     * One service instance serves all idle calls. It is rebuilt only after it stops itself.
     */
    private ServiceController<RadioMusicService> service;

    /** A new process: no playback state, the data read again, every stream playable. */
    public static void reset() throws Exception {
        // Clears the player singleton's playback and playlist, then the data singleton, so the
        // next getInstance reads the data again.
        RadioPlayerManager.getInstance().release();
        RadioPlayerManager.getInstance().setPlaylist(null);
        java.lang.reflect.Field instance = RadioDataManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        allowStreams();
    }

    /** The host's media: every stream prepares after 200 ms and plays for an hour. */
    public static void allowStreams() {
        // Duration 3_600_000 ms is one hour; prepare finishes after 200 ms.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3_600_000, 200));
    }

    /** Runs the main looper and the started services until nothing is left to do. */
    public void idle() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // At most 20 rounds, so a service that keeps starting itself cannot hang the caller.
        for (int round = 0; round < 20; round++) {
            shadowOf(getMainLooper()).idle();
            Intent intent = app.getNextStartedService();
            if (intent == null) {
                return;
            }
            if (service == null) {
                // Created from the first intent. Each intent is then delivered with the round
                // number as its start id.
                service = Robolectric.buildService(RadioMusicService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, round);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
    }

    /** Lets time pass (looper clock and real threads) until the condition holds or ms run out. */
    public boolean waitFor(long ms, BooleanSupplier condition) {
        // 50 ms steps, counting both ends: 100 ms gives rounds at 0, 50 and 100.
        for (long t = 0; t <= ms; t += 50) {
            idle();
            // Checked before any time passes, so a condition that already holds returns at once.
            if (condition.getAsBoolean()) {
                return true;
            }
            // Advances both the looper clock and real time, so stream threads can make progress.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
