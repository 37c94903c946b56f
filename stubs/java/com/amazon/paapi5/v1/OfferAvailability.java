// Stand-in for Amazon's PA-API 5 SDK: a listing's Availability, read from PA-API's JSON.
package com.amazon.paapi5.v1;

import org.json.JSONObject;

public class OfferAvailability {

    private String message;
    private String type;

    static OfferAvailability from(JSONObject o) {
        if (o == null) {
            return null;
        }
        OfferAvailability r = new OfferAvailability();
        r.message = Json.str(o, "Message");
        r.type = Json.str(o, "Type");
        return r;
    }

    public String getMessage() {
        return message;
    }

    public String getType() {
        return type;
    }
}
