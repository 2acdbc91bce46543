package unnamed;

import android.media.MediaPlayer;

import com.beldedex.radio.model.RadioModel;

import java.util.ArrayList;

/** Playback state shared by the music service and the screens, used on the main thread only. */
public class RadioPlayerManager {
    private static RadioPlayerManager instance;
    // Created and released by the music service only.
    public MediaPlayer player;
    private ArrayList<RadioModel> playlist;
    private RadioModel currentRadio;
    private boolean prepared, loading;
    private StreamMetadata.Track metadata;

    /**
     * Created on first use; synchronized so only one instance is ever made.
     */
    public static synchronized RadioPlayerManager getInstance() {
        if (instance == null) {
            instance = new RadioPlayerManager();
        }
        return instance;
    }

    /**
     * Null until setPlaylist is called.
     */
    public ArrayList<RadioModel> getPlaylist() { return playlist; }

    public void setPlaylist(ArrayList<RadioModel> list) { playlist = list; }

    public RadioModel getCurrentRadio() { return currentRadio; }

    // True only on a change, so callers start playback only for a different radio.
    public boolean setCurrentRadio(RadioModel radio) {
        // Compared by id: a new object for the same station returns false; null to null returns
        // false, a radio to null returns true.
        boolean changed = radio == null ? currentRadio != null : !radio.equals(currentRadio);
        currentRadio = radio;
        return changed;
    }

    public boolean isPrepared() { return prepared; }

    public void setPrepared(boolean b) { prepared = b; }

    public boolean isLoading() { return loading; }

    public void setLoading(boolean b) { loading = b; }

    /**
     * False until prepared, even while a player object exists.
     */
    public boolean isPlaying() { return prepared && player != null && player.isPlaying(); }

    public StreamMetadata.Track getCurrentMetadata() { return metadata; }

    public void setCurrentMetadata(StreamMetadata.Track track) { metadata = track; }

    // Frees the player but keeps the radio, so playback can resume later.
    public void releasePlayer() {
        if (player != null) {
            player.release();
            // Cleared so the released player is never used again.
            player = null;
        }
        prepared = false;
        loading = false;
    }

    /**
     * Full reset: the next setCurrentRadio with any radio returns true.
     */
    public void release() {
        releasePlayer();
        currentRadio = null;
        metadata = null;
    }
}
