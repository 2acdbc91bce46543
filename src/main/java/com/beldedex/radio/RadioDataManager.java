/*
 * Keeps the app's radio catalogue in one process-wide instance: configuration, UI configuration,
 * genres, themes and radios. The data first comes from the bundled asset and can later be replaced
 * by the cache file or a server download. Those two sources must contain a radios array, and each
 * goes through parse, which swaps in all lists under the instance lock. List getters hand out
 * copies or filter the radios by type: 2 top, 9 single, 7 genre, 8 search, 5 favorites. Favorites
 * live as a comma-joined id string in shared preferences and are read again on each call.
 */
package com.beldedex.radio;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.beldedex.radio.model.*;

import org.json.*;

import java.io.*;
import java.net.*;
import java.util.*;

public class RadioDataManager {
    /**
     * Created lazily by getInstance and holding only the application context, so it can outlive
     * any activity.
     */
    private static RadioDataManager instance;

    private final Context context;
    /**
     * Both configuration models start as wrappers of empty objects, and parse only replaces them
     * with non-null models, so their getters never return null even if the asset fails to load.
     */
    private ConfigureModel config = new ConfigureModel(new JSONObject());
    private UIConfigModel uiConfig = new UIConfigModel(new JSONObject());
    private ArrayList<GenreModel> genres = new ArrayList<>();
    private ArrayList<ThemeModel> themes = new ArrayList<>();
    private ArrayList<RadioModel> radios = new ArrayList<>();
    // Raw entries in the order of radios: they hold the flags and genre ids the model does not expose.
    private ArrayList<JSONObject> radioDocs = new ArrayList<>();

    /**
     * Synchronized on the class, so two threads racing here still create a single instance.
     */
    public static synchronized RadioDataManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new RadioDataManager(ctx.getApplicationContext());
        }
        return instance;
    }

    private RadioDataManager(Context context) {
        this.context = context;
        try {
            // getJSONObject("config") throws when the asset has no config, and the catch then
            // leaves every field at its empty default.
            JSONObject doc = new JSONObject(read(context.getAssets().open("radio.json")));
            // An online app shows no lists until the cache or the server delivers them.
            if (doc.getJSONObject("config").optBoolean("is_online")) {
                doc.remove("genres");
                doc.remove("themes");
                doc.remove("radios");
            }
            parse(doc);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Builds everything first, then swaps it in under the lock, so readers never see a half-parsed state.
    synchronized void parse(JSONObject doc) {
        ArrayList<GenreModel> newGenres = new ArrayList<>();
        ArrayList<ThemeModel> newThemes = new ArrayList<>();
        ArrayList<RadioModel> newRadios = new ArrayList<>();
        // objects skips non-object entries before either list is built, and newRadios is made
        // one-to-one from newDocs, so index i in radios and radioDocs always names the same entry.
        for (JSONObject o : objects(doc, "genres")) newGenres.add(new GenreModel(o));
        for (JSONObject o : objects(doc, "themes")) newThemes.add(new ThemeModel(o));
        ArrayList<JSONObject> newDocs = objects(doc, "radios");
        for (JSONObject o : newDocs) newRadios.add(new RadioModel(o));
        JSONObject cfg = doc.optJSONObject("config");
        JSONObject ui = doc.optJSONObject("ui_config");
        // A document without config or ui_config keeps the previous models, while the three lists
        // are always replaced, empty when their key is missing.
        if (cfg != null) config = new ConfigureModel(cfg);
        if (ui != null) uiConfig = new UIConfigModel(ui);
        genres = newGenres;
        themes = newThemes;
        radios = newRadios;
        radioDocs = newDocs;
    }

    public synchronized ConfigureModel getConfigureModel() { return config; }

    public synchronized UIConfigModel getUiConfigModel() { return uiConfig; }

    /**
     * A copy, so callers can reorder or clear it without touching the stored list; the elements
     * themselves are shared.
     */
    public synchronized ArrayList<GenreModel> getListGenres() { return new ArrayList<>(genres); }

    public synchronized ArrayList<ThemeModel> getListThemes() { return new ArrayList<>(themes); }

    /**
     * With catId 0 and no query, type 7 matches only radios listing genre id 0, and type 8 matches
     * nothing.
     */
    public ArrayList<RadioModel> getListRadios(int type) { return getListRadios(type, 0, null); }

    public synchronized ArrayList<RadioModel> getListRadios(int type, long catId, String query) {
        ArrayList<RadioModel> list = new ArrayList<>();
        // Cost is favorites times radios; a radio id that appears twice in the data is added
        // twice.
        if (type == 5) {
            // Added order; ids no longer in the data are skipped.
            for (String id : favoriteIds()) {
                for (RadioModel r : radios) {
                    if (String.valueOf(r.getId()).equals(id)) list.add(r);
                }
            }
            return list;
        }
        // Locale.ROOT keeps lower-casing independent of the device language.
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT);
        for (int i = 0; i < radios.size(); i++) {
            RadioModel r = radios.get(i);
            JSONObject o = radioDocs.get(i);
            // && binds tighter than ||, so each type is paired with its own test, and any other
            // type, such as 0, returns an empty list. The newline between name and tags stops a
            // query from matching across the end of the name and the start of the tags.
            if (type == 2 && o.optBoolean("top") || type == 9 && o.optBoolean("single")
                    || type == 7 && hasGenre(o.optJSONArray("genre_ids"), catId)
                    || type == 8 && !q.isEmpty() && (r.getName() + "\n" + r.getTags()).toLowerCase(Locale.ROOT).contains(q)) {
                list.add(r);
            }
        }
        return list;
    }

    /**
     * The first radio flagged single, in data order, or null when none is.
     */
    public RadioModel getSingleRadio() {
        ArrayList<RadioModel> list = getListRadios(9);
        return list.isEmpty() ? null : list.get(0);
    }

    // ArrayList.equals compares size and elements in order; RadioModel.equals compares ids.
    public boolean isListEqual(ArrayList<RadioModel> a, ArrayList<RadioModel> b) {
        // Two nulls count as equal; a null and a non-null list never do.
        return a == null ? b == null : a.equals(b);
    }

    public boolean isFavorite(long radioId) { return favoriteIds().contains(String.valueOf(radioId)); }

    /**
     * Removing first keeps a single copy of the id and moves a re-added favorite to the end of the
     * favorites order. apply updates memory at once and writes to disk in the background.
     */
    public void setFavorite(RadioModel radio, boolean favorite) {
        ArrayList<String> ids = favoriteIds();
        String id = String.valueOf(radio.getId());
        ids.remove(id);
        if (favorite) ids.add(id);
        prefs().edit().putString("favorites", TextUtils.join(",", ids)).apply();
    }

    /**
     * Returns false when the file is missing, unreadable, empty, not JSON or without a radios
     * array; parse is then never reached, so memory stays unchanged.
     */
    public boolean readCache() {
        try {
            parse(validate(read(new FileInputStream(cacheFile()))));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // Blocking: call off the main thread. On any failure memory and cache stay as they were.
    public boolean fetchOnline() {
        HttpURLConnection conn = null;
        try {
            ConfigureModel cfg = getConfigureModel();
            String end = cfg.getUrlEndPoint();
            // A trailing slash is added to the end point only when missing, and the API key is
            // URL-encoded, so a key with reserved characters cannot break the query string.
            String url = (end.endsWith("/") ? end : end + "/") + "radio.json?api_key=" + URLEncoder.encode(cfg.getApiKey(), "UTF-8");
            conn = (HttpURLConnection) new URL(url).openConnection();
            // Each stage, connecting and reading, may block for up to five seconds.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            // Any status other than 200 counts as failure, before anything is read or written.
            if (conn.getResponseCode() != 200) return false;
            String text = read(conn.getInputStream());
            // Validation comes before the write, so a reply without radios never overwrites the
            // cache.
            JSONObject doc = validate(text);
            try (FileOutputStream out = new FileOutputStream(cacheFile())) {
                out.write(text.getBytes("UTF-8"));
            }
            // The cache is written before parsing, so a later readCache returns the same document
            // that is now in memory.
            parse(doc);
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on every path, including the early return on a bad status.
            if (conn != null) conn.disconnect();
        }
    }

    private File cacheFile() { return new File(context.getFilesDir(), "radio.json"); }

    private SharedPreferences prefs() { return context.getSharedPreferences("radio_data", Context.MODE_PRIVATE); }

    /**
     * The empty case is needed because splitting "" on commas yields one empty element, which
     * would count as a favorite id.
     */
    private ArrayList<String> favoriteIds() {
        String s = prefs().getString("favorites", "");
        return s.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(s.split(",")));
    }

    // A document without a radio list (e.g. an error reply) is not data.
    private static JSONObject validate(String text) throws JSONException {
        JSONObject doc = new JSONObject(text);
        // The result is discarded: the call is only a check, throwing JSONException when radios is
        // missing or not an array.
        doc.getJSONArray("radios");
        return doc;
    }

    private static boolean hasGenre(JSONArray ids, long catId) {
        // A missing genre_ids array arrives as null and matches no genre.
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (ids.optLong(i) == catId) return true;
        }
        return false;
    }

    private static ArrayList<JSONObject> objects(JSONObject doc, String key) {
        ArrayList<JSONObject> list = new ArrayList<>();
        JSONArray array = doc.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            // Numbers, strings and nulls inside the array are skipped.
            if (array.optJSONObject(i) != null) list.add(array.optJSONObject(i));
        }
        return list;
    }

    private static String read(InputStream in) {
        // "\\A" makes the scanner return the whole stream as one token; closing it closes the stream.
        try (Scanner s = new Scanner(in, "UTF-8")) {
            // An empty stream has no token, so next() throws NoSuchElementException, which every
            // caller catches as a failure.
            return s.useDelimiter("\\A").next();
        }
    }
}
