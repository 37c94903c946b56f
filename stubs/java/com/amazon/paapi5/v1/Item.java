// Stand-in for Amazon's PA-API 5 SDK: one product of an answer (ASIN, parent, page, info, images, offers, variation attributes), read from PA-API's JSON.
package com.amazon.paapi5.v1;

import org.json.JSONObject;

import java.util.List;

/**
 * This stub reads only seven fields of an item; the SDK's Item also carries others, such as
 * BrowseNodeInfo, which are dropped here.
 */
public class Item {

    private String asin;
    private String parentAsin;
    private String detailPageUrl;
    private ItemInfo itemInfo;
    private Images images;
    private Offers offers;
    private List<VariationAttribute> variationAttributes;

    static Item from(JSONObject o) {
        if (o == null) {
            return null;
        }
        Item r = new Item();
        r.asin = Json.str(o, "ASIN");
        r.parentAsin = Json.str(o, "ParentASIN");
        r.detailPageUrl = Json.str(o, "DetailPageURL");
        r.itemInfo = ItemInfo.from(o.optJSONObject("ItemInfo"));
        r.images = Images.from(o.optJSONObject("Images"));
        r.offers = Offers.from(o.optJSONObject("Offers"));
        r.variationAttributes = Json.list(o.optJSONArray("VariationAttributes"), VariationAttribute::from);
        return r;
    }

    public String getASIN() {
        return asin;
    }

    public String getParentASIN() {
        return parentAsin;
    }

    public String getDetailPageURL() {
        return detailPageUrl;
    }

    public ItemInfo getItemInfo() {
        return itemInfo;
    }

    public Images getImages() {
        return images;
    }

    public Offers getOffers() {
        return offers;
    }

    public List<VariationAttribute> getVariationAttributes() {
        return variationAttributes;
    }
}
