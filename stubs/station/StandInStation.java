// Stand-in for an internet radio station (ICY stream with metadata), for runs and tests on this machine.
package station;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an internet radio station (not a real one): serves endless silent MP3 on localhost
 * with ICY metadata that steps through a track list ("Artist - Title|coverUrl" lines).
 * Run: java stubs/station/StandInStation.java [port=8000] [tracksFile=stubs/station/tracks.txt] [secondsPerTrack=20]
 */
public class StandInStation {
    private static final int METAINT = 8192;
    // One silent MPEG-1 Layer III frame: 128 kbit/s, 44.1 kHz, 417 bytes, about 26 ms.
    private static final byte[] FRAME = new byte[417];
    private static final double FRAME_MS = 1152 * 1000.0 / 44100;

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
    }

    private final ServerSocket server;
    private final List<String> tracks;
    private final long msPerTrack;
    private final long startTime = System.currentTimeMillis();

    private StandInStation(int port, List<String> tracks, long msPerTrack) throws IOException {
        // Binds only the loopback address, so unlike a public station it can be reached from this
        // machine alone; port 0 lets the system pick a free port, read back with getPort.
        this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.tracks = tracks;
        this.msPerTrack = Math.max(1, msPerTrack);
        Thread t = new Thread(this::acceptLoop, "stand-in-station");
        t.setDaemon(true);
        t.start();
    }

    public static StandInStation start(int port, List<String> tracks, long msPerTrack) throws IOException {
        return new StandInStation(port, tracks, msPerTrack);
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public void close() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s));
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // Closed.
            }
        }
    }

    private void serve(Socket s) {
        try (s) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            boolean meta = false;
            // The request line and path are never checked: every request gets the same stream, and
            // only an Icy-MetaData: 1 header changes the reply.
            for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                meta |= line.toLowerCase().replace(" ", "").equals("icy-metadata:1");
            }
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\n"
                    + (meta ? "icy-metaint: " + METAINT + "\r\n" : "") + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            long begin = System.currentTimeMillis();
            int untilMeta = METAINT;
            for (long frames = 0; !server.isClosed(); frames++) {
                // Paced at the real bit rate.
                long wait = begin + (long) (frames * FRAME_MS) - System.currentTimeMillis();
                if (wait > 0) {
                    Thread.sleep(wait);
                }
                for (int pos = 0; pos < FRAME.length; ) {
                    int n = meta ? Math.min(untilMeta, FRAME.length - pos) : FRAME.length - pos;
                    out.write(FRAME, pos, n);
                    pos += n;
                    untilMeta -= n;
                    if (meta && untilMeta == 0) {
                        out.write(metadataBlock());
                        untilMeta = METAINT;
                    }
                }
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // Client gone.
        }
    }

    private byte[] metadataBlock() {
        if (tracks.isEmpty()) {
            return new byte[1];
        }
        String[] track = tracks.get((int) ((System.currentTimeMillis() - startTime) / msPerTrack % tracks.size())).split("\\|", 2);
        String text = "StreamTitle='" + track[0].trim() + "';StreamUrl='" + (track.length > 1 ? track[1].trim() : "") + "';";
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        int len = Math.min(255, (b.length + 15) / 16);
        byte[] block = new byte[1 + len * 16];
        block[0] = (byte) len;
        System.arraycopy(b, 0, block, 1, Math.min(b.length, len * 16));
        return block;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
        Path file = Path.of(args.length > 1 ? args[1] : "stubs/station/tracks.txt");
        long seconds = args.length > 2 ? Long.parseLong(args[2]) : 20;
        List<String> tracks = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank()) {
                tracks.add(line.trim());
            }
        }
        StandInStation station = start(port, tracks, seconds * 1000);
        System.out.println("Stand-in station on http://localhost:" + station.getPort() + "/ with " + tracks.size() + " tracks");
        Thread.currentThread().join();
    }
}
