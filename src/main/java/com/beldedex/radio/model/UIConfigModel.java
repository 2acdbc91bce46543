/*
 * Reads layout switches from a UI config JSON object as ints; a missing or non-numeric key gives
 * 0.
 */
package com.beldedex.radio.model;

import org.json.JSONObject;

public class UIConfigModel {
    private final JSONObject json;

    public UIConfigModel(JSONObject json) { this.json = json; }

    public int getIsFullBg() { return json.optInt("is_full_bg"); }

    public int getUiGenre() { return json.optInt("ui_genre"); }

    public int getUiThemes() { return json.optInt("ui_themes"); }

    public int getUiPlayer() { return json.optInt("ui_player"); }
}
