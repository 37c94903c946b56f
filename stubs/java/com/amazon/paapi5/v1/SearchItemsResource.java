// Stand-in for Amazon's PA-API 5 SDK: the SearchItems resources the app asks for, each sent as its PA-API name.
package com.amazon.paapi5.v1;

/**
 * Only the resources the app requests exist here; the SDK's enum has many more, such as
 * ITEMINFO_FEATURES and CUSTOMERREVIEWS_COUNT.
 */
public enum SearchItemsResource {

    ITEMINFO_TITLE("ItemInfo.Title"),
    ITEMINFO_CONTENTINFO("ItemInfo.ContentInfo"),
    ITEMINFO_CLASSIFICATIONS("ItemInfo.Classifications"),
    ITEMINFO_EXTERNALIDS("ItemInfo.ExternalIds"),
    ITEMINFO_PRODUCTINFO("ItemInfo.ProductInfo"),
    IMAGES_PRIMARY_LARGE("Images.Primary.Large"),
    IMAGES_PRIMARY_MEDIUM("Images.Primary.Medium"),
    IMAGES_PRIMARY_SMALL("Images.Primary.Small"),
    OFFERS_LISTINGS_PRICE("Offers.Listings.Price"),
    OFFERS_LISTINGS_AVAILABILITY_MESSAGE("Offers.Listings.Availability.Message"),
    OFFERS_LISTINGS_AVAILABILITY_TYPE("Offers.Listings.Availability.Type"),
    OFFERS_LISTINGS_DELIVERYINFO_ISFREESHIPPINGELIGIBLE("Offers.Listings.DeliveryInfo.IsFreeShippingEligible"),
    OFFERS_LISTINGS_DELIVERYINFO_ISPRIMEELIGIBLE("Offers.Listings.DeliveryInfo.IsPrimeEligible"),
    OFFERS_LISTINGS_DELIVERYINFO_SHIPPINGCHARGES("Offers.Listings.DeliveryInfo.ShippingCharges"),
    OFFERS_LISTINGS_DELIVERYINFO_ISAMAZONFULFILLED("Offers.Listings.DeliveryInfo.IsAmazonFulfilled"),
    PARENTASIN("ParentASIN");

    private final String value;

    SearchItemsResource(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
