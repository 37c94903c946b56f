// Stand-in for Amazon's PA-API 5 SDK: a listing's DeliveryInfo (only IsPrimeEligible is read), read from PA-API's JSON.
package com.amazon.paapi5.v1;

import org.json.JSONObject;

public class OfferDeliveryInfo {

    private Boolean isPrimeEligible;

    static OfferDeliveryInfo from(JSONObject o) {
        if (o == null) {
            return null;
        }
        OfferDeliveryInfo r = new OfferDeliveryInfo();
        r.isPrimeEligible = Json.bool(o, "IsPrimeEligible");
        return r;
    }

    /** Null when the answer has no IsPrimeEligible. */
    public Boolean isIsPrimeEligible() {
        return isPrimeEligible;
    }
}
