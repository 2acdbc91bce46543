/*
 * Wraps one station's JSON object and reads each field on demand, adding only a mutable
 * now-playing text that the JSON does not hold. Missing string keys read as empty strings and a
 * missing id as 0. Equality and hash use the id alone, so two objects for the same station match,
 * as RadioPlayerManager relies on when deciding whether the radio changed.
 */
package com.beldedex.radio.model;

import org.json.JSONObject;

public class RadioModel {
    private final JSONObject json;
    // Now-playing text set by the player; not part of the data file.
    private String metaData;

    public RadioModel(JSONObject json) { this.json = json; }

    public long getId() { return json.optLong("id"); }

    public String getName() { return json.optString("name"); }

    public String getTags() { return json.optString("tags"); }

    public String getLinkRadio() { return json.optString("link_radio"); }

    public String getMetaData() { return metaData; }

    public void setMetaData(String metaData) { this.metaData = metaData; }

    public String getArtWork(String urlEndPoint) {
        String image = json.optString("image");
        if (image.startsWith("http://") || image.startsWith("https://")) {
            return image;
        }
        // A bare file name lives next to the data document on the server.
        if (image.isEmpty() || urlEndPoint == null || urlEndPoint.isEmpty()) {
            return null;
        }
        // Example: image "a.png" with end point "host/data" gives "host/data/a.png", and
        // "host/data/" gives the same result without a doubled slash.
        return urlEndPoint.endsWith("/") ? urlEndPoint + image : urlEndPoint + "/" + image;
    }

    public String getUrlFacebook() { return json.optString("url_facebook"); }

    public String getUrlInstagram() { return json.optString("url_instagram"); }

    public String getUrlTwitter() { return json.optString("url_twitter"); }

    public String getUrlWebsite() { return json.optString("url_website"); }

    public String getUrlPaypal() { return json.optString("url_paypal"); }

    public String getUrlChat() { return json.optString("url_chat"); }

    @Override
    public boolean equals(Object o) { return o instanceof RadioModel && ((RadioModel) o).getId() == getId(); }

    @Override
    public int hashCode() { return (int) getId(); }
}
