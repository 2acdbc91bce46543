package com.beldedex.radio.model;

import android.graphics.Color;

import org.json.JSONObject;

public class ThemeModel {
    private final JSONObject json;

    public ThemeModel(JSONObject json) { this.json = json; }

    public String getName() { return json.optString("name"); }

    public int getStartColor() { return color("start_color"); }

    public int getEndColor() { return color("end_color"); }

    // 0 means "no theme colour" to the screens, so a bad value must not throw.
    private int color(String key) {
        try {
            // A value parseColor rejects yields 0, as does fully transparent black "#00000000".
            return Color.parseColor(json.optString(key));
        } catch (IllegalArgumentException e) {
            return 0;
        }
    }
}
