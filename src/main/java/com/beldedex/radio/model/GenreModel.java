/*
 * Wraps one genre JSON object; a missing id reads as 0 and a missing name as an empty string.
 */
package com.beldedex.radio.model;

import org.json.JSONObject;

public class GenreModel {
    private final JSONObject json;

    public GenreModel(JSONObject json) { this.json = json; }

    public long getId() { return json.optLong("id"); }

    public String getName() { return json.optString("name"); }
}
