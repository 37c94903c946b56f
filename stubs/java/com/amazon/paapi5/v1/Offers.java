// Stand-in for Amazon's PA-API 5 SDK: an item's Offers (its Listings), read from PA-API's JSON.
package com.amazon.paapi5.v1;

import org.json.JSONObject;

import java.util.List;

public class Offers {

    private List<OfferListing> listings;

    static Offers from(JSONObject o) {
        if (o == null) {
            return null;
        }
        Offers r = new Offers();
        r.listings = Json.list(o.optJSONArray("Listings"), OfferListing::from);
        return r;
    }

    public List<OfferListing> getListings() {
        return listings;
    }
}
