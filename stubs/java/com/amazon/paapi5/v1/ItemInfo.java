// Stand-in for Amazon's PA-API 5 SDK: an item's ItemInfo (only its Title is read), read from PA-API's JSON.
package com.amazon.paapi5.v1;

import org.json.JSONObject;

public class ItemInfo {

    private SingleStringValuedAttribute title;

    static ItemInfo from(JSONObject o) {
        if (o == null) {
            return null;
        }
        ItemInfo r = new ItemInfo();
        r.title = SingleStringValuedAttribute.from(o.optJSONObject("Title"));
        return r;
    }

    public SingleStringValuedAttribute getTitle() {
        return title;
    }
}
