// Stand-in for Amazon's PA-API 5 SDK: one of an item's VariationAttributes, read from PA-API's JSON.
package com.amazon.paapi5.v1;

import org.json.JSONObject;

public class VariationAttribute {

    private String name;
    private String value;

    static VariationAttribute from(JSONObject o) {
        if (o == null) {
            return null;
        }
        VariationAttribute r = new VariationAttribute();
        r.name = Json.str(o, "Name");
        r.value = Json.str(o, "Value");
        return r;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
