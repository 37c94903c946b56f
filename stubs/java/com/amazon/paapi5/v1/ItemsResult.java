// Stand-in for Amazon's PA-API 5 SDK: the ItemsResult of an answer, its Items.
package com.amazon.paapi5.v1;

import org.json.JSONObject;

import java.util.List;

public class ItemsResult {

    private List<Item> items;

    static ItemsResult from(JSONObject o) {
        if (o == null) {
            return null;
        }
        ItemsResult r = new ItemsResult();
        r.items = Json.list(o.optJSONArray("Items"), Item::from);
        return r;
    }

    public List<Item> getItems() {
        return items;
    }
}
