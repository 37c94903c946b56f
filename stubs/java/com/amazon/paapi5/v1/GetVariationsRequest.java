// Stand-in for Amazon's PA-API 5 SDK: a GetVariations request, built fluently and written as PA-API's JSON.
package com.amazon.paapi5.v1;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * This stub keeps four request fields; the SDK's class also takes options such as VariationCount
 * and VariationPage, which cannot be set here.
 */
public class GetVariationsRequest {

    private String partnerTag;
    private PartnerType partnerType;
    private String asin;
    private List<GetVariationsResource> resources;

    public GetVariationsRequest partnerTag(String partnerTag) {
        this.partnerTag = partnerTag;
        return this;
    }

    public GetVariationsRequest partnerType(PartnerType partnerType) {
        this.partnerType = partnerType;
        return this;
    }

    public GetVariationsRequest ASIN(String asin) {
        this.asin = asin;
        return this;
    }

    public GetVariationsRequest resources(List<GetVariationsResource> resources) {
        this.resources = resources;
        return this;
    }

    /** The request body; unset fields are left out. */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("PartnerTag", partnerTag);
        o.put("PartnerType", partnerType == null ? null : partnerType.toString());
        o.put("ASIN", asin);
        o.put("Resources", Json.texts(resources));
        return o;
    }
}
