/*
 * Robolectric tests that build XSingleRadioMainActivity, wait until the shared RadioPlayerManager
 * reports playback, then act on views in the layoutContent binding and check icons, started
 * intents, the volume bar, receiver flags and right-to-left mirroring. Each test gets a fresh
 * activity from setUp, and playback is read from the RadioPlayerManager singleton rather than from
 * the activity.
 */
package com.beldedex.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;
import android.view.View;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.RadioMainBinding;
import unnamed.RadioPlayerManager;

@RunWith(RobolectricTestRunner.class)
public class XSingleRadioMainActivityTest {
    private final Host host = new Host();
    private XSingleRadioMainActivity activity;
    private RadioMainBinding.ContentBinding content;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        // setup() takes the activity through create, start and resume; focus is given afterwards
        // so the activity has it before any test runs.
        activity = Robolectric.buildActivity(XSingleRadioMainActivity.class).setup().windowFocusChanged(true).get();
        content = activity.viewBinding.layoutContent;
        // Playback starts asynchronously, so setUp fails unless Host.waitFor sees the player
        // playing within 2000, and the tests begin from a playing player.
        assertTrue(host.waitFor(2000, () -> RadioPlayerManager.getInstance().isPlaying()));
    }

    private int playIcon() {
        // Icons are compared by the drawable resource id Robolectric recorded when the image was
        // loaded, not by pixels.
        return shadowOf(content.fbPlay.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void startsPlayingTheStationWithItsName() {
        assertEquals("Harbor Light Radio", content.tvRadioName.getText().toString());
        assertEquals(R.drawable.ic_pause_white_36dp, playIcon());
        assertTrue(content.rippleView.isAnimationRunning());
    }

    @Test
    public void thePlayButtonPausesAndPlays() {
        content.fbPlay.performClick();
        host.idle();
        assertFalse(RadioPlayerManager.getInstance().isPlaying());
        assertEquals(R.drawable.ic_play_arrow_white_36dp, playIcon());
        assertFalse(content.rippleView.isAnimationRunning());
        content.fbPlay.performClick();
        host.idle();
        assertTrue(RadioPlayerManager.getInstance().isPlaying());
    }

    @Test
    public void onlyTheWebsiteRowShowsAndItsButtonOpensThePage() {
        assertEquals(View.VISIBLE, content.layoutWebsite.getVisibility());
        assertEquals(View.GONE, content.layoutFacebook.getVisibility());
        assertEquals(View.GONE, content.layoutChat.getVisibility());
        content.btnWebsite.performClick();
        // getNextStartedActivity pops the oldest started intent, so this call and the one after
        // the share click must follow the order of the clicks.
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("Harbor Light Radio", page.getStringExtra("title"));
        content.btnShare.performClick();
        // The share button starts a chooser, so the actual share intent is read from its
        // EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Harbor Light Radio - " + page.getStringExtra("url"), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void volumeKeysAndOutsideChangesMoveTheSeekBar() {
        AudioManager audio = (AudioManager) activity.getSystemService(AudioManager.class);
        // Starting from 5 lets the volume-up key be checked as an exact step to 6.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(6, content.seekBarVolume.getProgress());
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 2, 0);
        // The outside change to 2 is announced with the system volume-changed action, and the bar
        // is checked only after host.idle().
        activity.sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        host.idle();
        assertEquals(2, content.seekBarVolume.getProgress());
    }

    @Test
    public void otherAppsCannotReachThePlayerReceiver() {
        // Comparing the flags of every receiver registered for the package-prefixed player action
        // with a one-item list requires exactly one such registration, with RECEIVER_NOT_EXPORTED
        // as its whole flag value.
        assertEquals(List.of(Context.RECEIVER_NOT_EXPORTED), shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.intentFilter.hasAction(activity.getPackageName() + ".action.ACTION_BROADCAST_PLAYER"))
                .map(w -> w.flags).toList());
    }

    @Test
    @Config(qualifiers = "ar")
    public void aRightToLeftLayoutMirrorsTheVolumeRow() {
        // The "ar" qualifier runs in a right-to-left locale; a scaleX of exactly -1 means the bar
        // is drawn mirrored.
        assertEquals(-1f, content.seekBarVolume.getScaleX(), 0f);
    }
}
