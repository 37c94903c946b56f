// Stand-in for Amazon's PA-API 5 SDK: one image in its Large, Medium and Small sizes, read from PA-API's JSON.
package com.amazon.paapi5.v1;

import org.json.JSONObject;

public class ImageType {

    private ImageSize large;
    private ImageSize medium;
    private ImageSize small;

    static ImageType from(JSONObject o) {
        if (o == null) {
            return null;
        }
        ImageType r = new ImageType();
        r.large = ImageSize.from(o.optJSONObject("Large"));
        r.medium = ImageSize.from(o.optJSONObject("Medium"));
        r.small = ImageSize.from(o.optJSONObject("Small"));
        return r;
    }

    public ImageSize getLarge() {
        return large;
    }

    public ImageSize getMedium() {
        return medium;
    }

    public ImageSize getSmall() {
        return small;
    }
}
