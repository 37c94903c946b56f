// Stand-in for Amazon's PA-API 5 SDK: a listing's MerchantInfo, read from PA-API's JSON.
package com.amazon.paapi5.v1;

import org.json.JSONObject;

public class OfferMerchantInfo {

    private String name;

    static OfferMerchantInfo from(JSONObject o) {
        if (o == null) {
            return null;
        }
        OfferMerchantInfo r = new OfferMerchantInfo();
        r.name = Json.str(o, "Name");
        return r;
    }

    public String getName() {
        return name;
    }
}
