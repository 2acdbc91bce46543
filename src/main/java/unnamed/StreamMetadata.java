/*
 * Reads the ICY metadata blocks that a radio stream puts between its audio chunks, and turns each
 * new block into a Track. read skips metaint audio bytes, then reads a length byte and that many
 * 16-byte units. It strips the NUL padding and decodes the block as UTF-8. parse then uses field
 * to take StreamTitle and StreamUrl. onTrack runs on the thread that calls read.
 */
package unnamed;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** In-band (ICY) now-playing metadata of an internet radio stream. */
public class StreamMetadata {

    /**
     * Any field may be null; artist is set only when the text contains " - ".
     */
    public static class Track {
        public String title, artist, coverArt;
    }

    // Parses "StreamTitle='Artist - Title';StreamUrl='cover';". Empty values count as absent.
    public static Track parse(String block) {
        if (block == null) {
            return null;
        }
        String text = field(block, "StreamTitle");
        String url = field(block, "StreamUrl");
        if (text == null && url == null) {
            return null;
        }
        Track t = new Track();
        t.coverArt = url;
        if (text != null) {
            // Only the first " - " splits: "A - B - C" gives artist "A" and title "B - C".
            int i = text.indexOf(" - ");
            if (i > 0) {
                t.artist = text.substring(0, i).trim();
                t.title = text.substring(i + 3).trim();
            } else {
                t.title = text;
            }
        }
        return t;
    }

    private static String field(String block, String key) {
        int start = block.indexOf(key + "='");
        if (start < 0) {
            return null;
        }
        // Skips the key and the two characters =' : for "StreamTitle" the value starts 13
        // characters after the match.
        start += key.length() + 2;
        // Ends at "';", so titles may contain an apostrophe.
        int end = block.indexOf("';", start);
        // With no "';" terminator the value runs to the last apostrophe; if that apostrophe lies
        // before start, Math.max yields an empty value, which becomes null.
        String value = block.substring(start, end < 0 ? Math.max(start, block.lastIndexOf('\'')) : end).trim();
        return value.isEmpty() ? null : value;
    }

    // Blocking: hands each new block to onTrack until the stream ends or wanted turns false.
    public static void read(String url, BooleanSupplier wanted, Consumer<Track> onTrack) throws IOException {
        // Request properties and timeouts must be set before getHeaderFieldInt, which opens the
        // connection.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestProperty("Icy-MetaData", "1");
            c.setConnectTimeout(15000);
            c.setReadTimeout(15000);
            // With no positive metadata interval the stream carries no blocks, so it returns
            // without reading.
            int metaint = c.getHeaderFieldInt("icy-metaint", 0);
            if (metaint <= 0) {
                return;
            }
            DataInputStream in = new DataInputStream(new BufferedInputStream(c.getInputStream()));
            byte[] audio = new byte[metaint];
            // The length byte is at most 255, so 255 × 16 bytes holds any block.
            byte[] meta = new byte[255 * 16];
            String last = null;
            while (wanted.getAsBoolean()) {
                // At the stream's end readFully throws EOFException, which is caught below to end
                // reading; other IOExceptions, such as a 15 s read timeout, go to the caller.
                in.readFully(audio);
                int n = in.readUnsignedByte() * 16;
                in.readFully(meta, 0, n);
                // Stripping the padding lets the same title compare equal from chunk to chunk.
                while (n > 0 && meta[n - 1] == 0) {
                    n--;
                }
                String block = new String(meta, 0, n, StandardCharsets.UTF_8);
                // Stations may repeat the block after every chunk: report changes only.
                if (n > 0 && !block.equals(last)) {
                    last = block;
                    Track t = parse(block);
                    // wanted is checked again because the blocking reads may take a while, and the
                    // caller may have stopped in the meantime.
                    if (t != null && wanted.getAsBoolean()) {
                        onTrack.accept(t);
                    }
                }
            }
        } catch (EOFException e) {
            // The stream ended.
        } finally {
            c.disconnect();
        }
    }
}
