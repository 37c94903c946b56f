// Stand-in for Amazon's PA-API 5 SDK: the SearchResult of an answer, its Items.
package com.amazon.paapi5.v1;

import org.json.JSONObject;

import java.util.List;

public class SearchResult {

    private List<Item> items;

    static SearchResult from(JSONObject o) {
        if (o == null) {
            return null;
        }
        SearchResult r = new SearchResult();
        r.items = Json.list(o.optJSONArray("Items"), Item::from);
        return r;
    }

    public List<Item> getItems() {
        return items;
    }
}
