// Stand-in for Amazon's PA-API 5 SDK: one size of an image, its URL, read from PA-API's JSON.
package com.amazon.paapi5.v1;

import org.json.JSONObject;

public class ImageSize {

    private String url;

    static ImageSize from(JSONObject o) {
        if (o == null) {
            return null;
        }
        ImageSize r = new ImageSize();
        r.url = Json.str(o, "URL");
        return r;
    }

    public String getURL() {
        return url;
    }
}
