// Stand-in for Amazon's PA-API 5 SDK: a text attribute such as ItemInfo.Title, read from PA-API's JSON.
package com.amazon.paapi5.v1;

import org.json.JSONObject;

public class SingleStringValuedAttribute {

    private String displayValue;

    static SingleStringValuedAttribute from(JSONObject o) {
        if (o == null) {
            return null;
        }
        SingleStringValuedAttribute r = new SingleStringValuedAttribute();
        r.displayValue = Json.str(o, "DisplayValue");
        return r;
    }

    public String getDisplayValue() {
        return displayValue;
    }
}
