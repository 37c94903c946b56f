// Stand-in for Amazon's PA-API 5 SDK: the answer to a SearchItems call (SearchResult and Errors), read from PA-API's JSON.
package com.amazon.paapi5.v1;

import org.json.JSONObject;

import java.util.List;

public class SearchItemsResponse {

    private final SearchResult searchResult;
    private final List<ErrorData> errors;
    private final String json;

    private SearchItemsResponse(JSONObject o) {
        searchResult = SearchResult.from(o.optJSONObject("SearchResult"));
        errors = Json.list(o.optJSONArray("Errors"), ErrorData::from);
        json = o.toString();
    }

    public static SearchItemsResponse fromJson(JSONObject o) {
        return new SearchItemsResponse(o);
    }

    public SearchResult getSearchResult() {
        return searchResult;
    }

    public List<ErrorData> getErrors() {
        return errors;
    }

    /** The JSON answer this was read from. */
    @Override
    public String toString() {
        return json;
    }
}
