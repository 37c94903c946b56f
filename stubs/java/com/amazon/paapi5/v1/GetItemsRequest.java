// Stand-in for Amazon's PA-API 5 SDK: a GetItems request, built fluently and written as PA-API's JSON.
package com.amazon.paapi5.v1;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class GetItemsRequest {

    private String partnerTag;
    private PartnerType partnerType;
    private List<String> itemIds;
    private List<GetItemsResource> resources;

    public GetItemsRequest partnerTag(String partnerTag) {
        this.partnerTag = partnerTag;
        return this;
    }

    public GetItemsRequest partnerType(PartnerType partnerType) {
        this.partnerType = partnerType;
        return this;
    }

    public GetItemsRequest itemIds(List<String> itemIds) {
        this.itemIds = itemIds;
        return this;
    }

    public GetItemsRequest resources(List<GetItemsResource> resources) {
        this.resources = resources;
        return this;
    }

    /** The request body; unset fields are left out, a null item id is sent as JSON null. */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("PartnerTag", partnerTag);
        o.put("PartnerType", partnerType == null ? null : partnerType.toString());
        o.put("ItemIds", Json.texts(itemIds));
        o.put("Resources", Json.texts(resources));
        return o;
    }
}
