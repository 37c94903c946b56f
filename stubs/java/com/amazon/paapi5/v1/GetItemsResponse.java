// Stand-in for Amazon's PA-API 5 SDK: the answer to a GetItems call (ItemsResult and Errors), read from PA-API's JSON.
package com.amazon.paapi5.v1;

import org.json.JSONObject;

import java.util.List;

public class GetItemsResponse {

    private final ItemsResult itemsResult;
    private final List<ErrorData> errors;
    private final String json;

    private GetItemsResponse(JSONObject o) {
        itemsResult = ItemsResult.from(o.optJSONObject("ItemsResult"));
        errors = Json.list(o.optJSONArray("Errors"), ErrorData::from);
        json = o.toString();
    }

    public static GetItemsResponse fromJson(JSONObject o) {
        return new GetItemsResponse(o);
    }

    public ItemsResult getItemsResult() {
        return itemsResult;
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
