/*
 * Read-only view of a configuration JSON object; a missing key yields an empty string or false
 * instead of throwing.
 */
package com.beldedex.radio.model;

import org.json.JSONObject;

public class ConfigureModel {
    private final JSONObject json;

    public ConfigureModel(JSONObject json) { this.json = json; }

    public String getUrlEndPoint() { return json.optString("url_end_point"); }

    public String getApiKey() { return json.optString("api_key"); }

    public boolean isOnlineApp() { return json.optBoolean("is_online"); }
}
