/*
 * Checks RadioDataManager on a fresh instance built from the bundled data: list selection, search,
 * artwork URLs, and online fetching with a cache fallback. The online test uses a local
 * HttpServer, so the fetch runs without outside network access.
 */
package com.beldedex.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.beldedex.radio.model.RadioModel;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class RadioDataManagerTest {
    private RadioDataManager data;

    @Before
    public void setUp() throws Exception {
        // reset clears the manager's singleton, so getInstance reads the data again for every
        // test.
        Host.reset();
        data = RadioDataManager.getInstance(RuntimeEnvironment.getApplication());
    }

    private static ArrayList<String> names(ArrayList<RadioModel> radios) {
        ArrayList<String> names = new ArrayList<>();
        for (RadioModel radio : radios) {
            names.add(radio.getName());
        }
        return names;
    }

    @Test
    public void listTypesSelectTheirRadios() {
        assertEquals(4, data.getListRadios(2).size());
        assertEquals("[Blue Lantern Jazz, Evening Groove, Riverside Classics]", names(data.getListRadios(7, 2, null)).toString());
        assertEquals("Harbor Light Radio", data.getSingleRadio().getName());
        assertTrue(data.getListRadios(1).isEmpty());
        ArrayList<RadioModel> top = data.getListRadios(2);
        // The comparison is order-sensitive: moving the first radio to the end makes it fail.
        assertTrue(data.isListEqual(top, data.getListRadios(2)));
        top.add(top.remove(0));
        assertFalse(data.isListEqual(top, data.getListRadios(2)));
    }

    @Test
    public void searchMatchesNameOrTagsIgnoringCase() {
        assertEquals("[Blue Lantern Jazz, Evening Groove, Riverside Classics]", names(data.getListRadios(8, 0, "JAZ")).toString());
        assertEquals("[Morning Desk Talk]", names(data.getListRadios(8, 0, "desk")).toString());
        // An empty query matches nothing rather than everything.
        assertTrue(data.getListRadios(8, 0, "").isEmpty());
    }

    @Test
    public void artworkKeepsFullUrlsAndJoinsBareNamesToTheEndPoint() throws Exception {
        RadioModel radio = new RadioModel(new JSONObject("{\"id\":3,\"image\":\"logo.png\"}"));
        // A bare file name is appended to the endpoint; a full URL is kept, and an empty name
        // gives null.
        assertEquals("http://localhost:8080/logo.png", radio.getArtWork("http://localhost:8080/"));
        assertEquals("https://x.example/a.png", new RadioModel(new JSONObject("{\"image\":\"https://x.example/a.png\"}")).getArtWork("http://e/"));
        assertNull(new RadioModel(new JSONObject("{\"image\":\"\"}")).getArtWork("http://e/"));
        // Equality goes by id alone: both have id 3 but differ otherwise.
        assertEquals(radio, new RadioModel(new JSONObject("{\"id\":3,\"name\":\"other\"}")));
    }

    @Test
    public void onlineDataIsFetchedCachedAndReadBackWhenTheServerIsGone() throws Exception {
        // Port 0 lets the system pick a free port; the document embeds that port, so the endpoint
        // points back at this server.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        String doc = "{\"config\":{\"is_online\":true,\"api_key\":\"k 1\",\"url_end_point\":\"http://localhost:"
                + server.getAddress().getPort() + "/\"},\"radios\":[{\"id\":9,\"name\":\"Fetched\",\"top\":true}]}";
        // A one-element array lets the handler lambda record the query it received.
        String[] query = new String[1];
        server.createContext("/radio.json", exchange -> {
            query[0] = exchange.getRequestURI().getRawQuery();
            // The length in characters equals the byte count only because the document is ASCII.
            exchange.sendResponseHeaders(200, doc.length());
            exchange.getResponseBody().write(doc.getBytes());
            exchange.close();
        });
        server.start();
        // The manager is seeded with the same config but a radio named "Old", so a later "Fetched"
        // can only have come from the server.
        data.parse(new JSONObject(doc.replace("Fetched", "Old")));
        assertTrue(data.fetchOnline());
        server.stop(0);
        // The key is sent form-encoded: its space becomes "+".
        assertEquals("api_key=k+1", query[0]);
        assertEquals("[Fetched]", names(data.getListRadios(2)).toString());
        // With the server stopped, the fetch fails, and readCache brings back "Fetched", which
        // proves the successful fetch wrote the cache.
        data.parse(new JSONObject(doc.replace("Fetched", "Old")));
        assertFalse(data.fetchOnline());
        assertTrue(data.readCache());
        assertEquals("[Fetched]", names(data.getListRadios(2)).toString());
    }
}
