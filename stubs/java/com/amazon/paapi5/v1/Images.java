// Stand-in for Amazon's PA-API 5 SDK: an item's Images (its Primary image), read from PA-API's JSON.
package com.amazon.paapi5.v1;

import org.json.JSONObject;

public class Images {

    private ImageType primary;

    static Images from(JSONObject o) {
        if (o == null) {
            return null;
        }
        Images r = new Images();
        r.primary = ImageType.from(o.optJSONObject("Primary"));
        return r;
    }

    public ImageType getPrimary() {
        return primary;
    }
}
