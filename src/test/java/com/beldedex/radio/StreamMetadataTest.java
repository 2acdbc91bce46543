package com.beldedex.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import station.StandInStation;
import unnamed.RadioPlayerManager;
import unnamed.StreamMetadata;

@RunWith(RobolectricTestRunner.class)
public class StreamMetadataTest {

    @Test
    public void metadataBlocksGiveArtistTitleAndCover() {
        // The trailing NULs come after the last "';", so no value includes them.
        StreamMetadata.Track track = StreamMetadata.parse("StreamTitle='Nina Vale - Paper Boats';StreamUrl='http://localhost:8000/c.png';\0\0");
        assertEquals("Nina Vale", track.artist);
        assertEquals("Paper Boats", track.title);
        assertEquals("http://localhost:8000/c.png", track.coverArt);
        // Without " - " the whole text is the title; without StreamUrl the cover is null.
        track = StreamMetadata.parse("StreamTitle='Station jingle';");
        assertNull(track.artist);
        assertEquals("Station jingle", track.title);
        assertNull(StreamMetadata.parse(""));
    }

    @Test
    public void bothScreensFollowTheStandInStationsTitles() throws Exception {
        Host.reset();
        StandInStation station = StandInStation.start(0, Arrays.asList("Nina Vale - Paper Boats|http://localhost/1.png", "Odd Arbor - Tin Roof"), 1500);
        try {
            // A one-radio data set pointing at the station's port, marked for both screens.
            RadioDataManager.getInstance(RuntimeEnvironment.getApplication()).parse(new JSONObject(
                    "{\"radios\":[{\"id\":1,\"name\":\"Stand-in\",\"top\":true,\"single\":true,\"link_radio\":\"http://localhost:" + station.getPort() + "/s\"}]}"));
            Host host = new Host();
            XSingleRadioMainActivity single = Robolectric.buildActivity(XSingleRadioMainActivity.class).setup().get();
            TextView name = single.viewBinding.layoutContent.tvRadioName;
            // Polls for up to 5 s until the first title appears; the genre view is expected to
            // show the artist.
            assertTrue(host.waitFor(5000, () -> name.getText().toString().equals("Paper Boats")));
            assertEquals("Nina Vale", single.viewBinding.layoutContent.tvGenre.getText().toString());
            assertEquals("http://localhost/1.png", RadioPlayerManager.getInstance().getCurrentMetadata().coverArt);
            // The single screen is still alive, so when the second title arrives both screens
            // update from the same player.
            XMultiRadioMainActivity multi = Robolectric.buildActivity(XMultiRadioMainActivity.class).setup().windowFocusChanged(true).get();
            TextView subtitle = multi.viewBinding.layoutPlayer.tvSubtitle;
            assertTrue(host.waitFor(5000, () -> subtitle.getText().toString().equals("Odd Arbor - Tin Roof")));
            assertEquals("Tin Roof", name.getText().toString());
        } finally {
            // Releasing the player and closing the station stops the stream from running into
            // later tests.
            RadioPlayerManager.getInstance().release();
            station.close();
        }
    }
}
