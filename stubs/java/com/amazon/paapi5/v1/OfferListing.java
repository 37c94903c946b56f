// Stand-in for Amazon's PA-API 5 SDK: one offer listing (price, availability, delivery, merchant), read from PA-API's JSON.
package com.amazon.paapi5.v1;

import org.json.JSONObject;

/**
 * Only four listing fields are read; the SDK's OfferListing also has others, such as Condition and
 * IsBuyBoxWinner.
 */
public class OfferListing {

    private OfferPrice price;
    private OfferAvailability availability;
    private OfferDeliveryInfo deliveryInfo;
    private OfferMerchantInfo merchantInfo;

    static OfferListing from(JSONObject o) {
        if (o == null) {
            return null;
        }
        OfferListing r = new OfferListing();
        r.price = OfferPrice.from(o.optJSONObject("Price"));
        r.availability = OfferAvailability.from(o.optJSONObject("Availability"));
        r.deliveryInfo = OfferDeliveryInfo.from(o.optJSONObject("DeliveryInfo"));
        r.merchantInfo = OfferMerchantInfo.from(o.optJSONObject("MerchantInfo"));
        return r;
    }

    public OfferPrice getPrice() {
        return price;
    }

    public OfferAvailability getAvailability() {
        return availability;
    }

    public OfferDeliveryInfo getDeliveryInfo() {
        return deliveryInfo;
    }

    public OfferMerchantInfo getMerchantInfo() {
        return merchantInfo;
    }
}
