// Stand-in for Amazon's PA-API 5 SDK: a SearchItems request, built fluently and written as PA-API's JSON.
package com.amazon.paapi5.v1;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Only five request fields are kept; the SDK's SearchItemsRequest also offers others, such as
 * itemCount, itemPage and sortBy.
 */
public class SearchItemsRequest {

    private String partnerTag;
    private PartnerType partnerType;
    private String keywords;
    private String searchIndex;
    private List<SearchItemsResource> resources;

    public SearchItemsRequest partnerTag(String partnerTag) {
        this.partnerTag = partnerTag;
        return this;
    }

    public SearchItemsRequest partnerType(PartnerType partnerType) {
        this.partnerType = partnerType;
        return this;
    }

    public SearchItemsRequest keywords(String keywords) {
        this.keywords = keywords;
        return this;
    }

    public SearchItemsRequest searchIndex(String searchIndex) {
        this.searchIndex = searchIndex;
        return this;
    }

    public SearchItemsRequest resources(List<SearchItemsResource> resources) {
        this.resources = resources;
        return this;
    }

    /** The request body; unset fields are left out. */
    public JSONObject toJson() throws JSONException {
        JSONObject o = new JSONObject();
        o.put("PartnerTag", partnerTag);
        o.put("PartnerType", partnerType == null ? null : partnerType.toString());
        o.put("Keywords", keywords);
        o.put("SearchIndex", searchIndex);
        o.put("Resources", Json.texts(resources));
        return o;
    }
}
