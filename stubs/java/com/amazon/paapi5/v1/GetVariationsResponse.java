// Stand-in for Amazon's PA-API 5 SDK: the answer to a GetVariations call (VariationsResult and Errors), read from PA-API's JSON.
package com.amazon.paapi5.v1;

import org.json.JSONObject;

import java.util.List;

public class GetVariationsResponse {

    private final VariationsResult variationsResult;
    private final List<ErrorData> errors;
    private final String json;

    private GetVariationsResponse(JSONObject o) {
        variationsResult = VariationsResult.from(o.optJSONObject("VariationsResult"));
        errors = Json.list(o.optJSONArray("Errors"), ErrorData::from);
        json = o.toString();
    }

    public static GetVariationsResponse fromJson(JSONObject o) {
        return new GetVariationsResponse(o);
    }

    public VariationsResult getVariationsResult() {
        return variationsResult;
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
