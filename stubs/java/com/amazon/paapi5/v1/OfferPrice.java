// Stand-in for Amazon's PA-API 5 SDK: a listing's Price (Amount and Currency), read from PA-API's JSON.
package com.amazon.paapi5.v1;

import org.json.JSONObject;

import java.math.BigDecimal;

public class OfferPrice {

    private BigDecimal amount;
    private String currency;

    static OfferPrice from(JSONObject o) {
        if (o == null) {
            return null;
        }
        OfferPrice r = new OfferPrice();
        r.amount = Json.decimal(o, "Amount");
        r.currency = Json.str(o, "Currency");
        return r;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }
}
