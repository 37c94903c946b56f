// Stand-in for Amazon's PA-API 5 SDK: the VariationsResult of an answer, its Items.
package com.amazon.paapi5.v1;

import org.json.JSONObject;

import java.util.List;

public class VariationsResult {

    private List<Item> items;

    static VariationsResult from(JSONObject o) {
        if (o == null) {
            return null;
        }
        VariationsResult r = new VariationsResult();
        r.items = Json.list(o.optJSONArray("Items"), Item::from);
        return r;
    }

    public List<Item> getItems() {
        return items;
    }
}
