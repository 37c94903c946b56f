// Stand-in store server: Amazon's Product Advertising API 5 (POST https://webservices.amazon.<tld>/
// paapi5/{searchitems,getitems,getvariations}, as the app's PA-API SDK stand-in calls it) and the
// Amazon stores' pages (wishlists, product pages, home and daily deals), from the catalogue.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class AmazonStandIn {

    /** The keys the maker's server hands out (json3.php/amazon_credentials). */
    static final String ACCESS_KEY = "STANDINACCESSKEY";
    static final String SECRET_KEY = "stand-in-secret-key";

    /** Wishlist items per page. */
    private static final int PAGE = 2;

    private AmazonStandIn() {
    }

    /** The Amazon store code of a www. or webservices. host, or null. */
    static String storeOf(String host) {
        String tld = host.replaceFirst("^(www|webservices)\\.amazon\\.", "");
        if (tld.equals(host)) {
            return null;
        }
        // This stub maps only six storefronts to a code. Any other Amazon domain, such as .co.jp
        // or .ca, gives null here, though the real service also runs those marketplaces.
        switch (tld) {
            case "es": return "AMAZONES";
            case "co.uk": return "AMAZONUK";
            case "de": return "AMAZONDE";
            case "com": return "AMAZONUSA";
            case "it": return "AMAZONIT";
            case "fr": return "AMAZONFR";
            default: return null;
        }
    }

    /** A PA-API operation: the status and the JSON answer. */
    static Object[] api(Catalogue catalogue, String store, String operation, String body, String accessKey, String signature) throws JSONException {
        // This stub checks one HMAC-SHA256 of the body, made with the secret key. The real PA-API
        // instead checks an AWS Signature Version 4 computed over the canonical request, its
        // headers, the date and the region.
        if (!ACCESS_KEY.equals(accessKey) || signature == null || !signature.equals(hmac(body))) {
            return new Object[]{401, errors("InvalidSignature", "The request signature does not match the keys handed out.")};
        }
        JSONObject request = new JSONObject(body);
        String tag = request.optString("PartnerTag");
        String host = "www.amazon." + StoreServer.tld(store);
        JSONObject answer = new JSONObject();
        JSONArray items = new JSONArray();
        JSONArray errors = new JSONArray();
        switch (operation) {
            case "searchitems":
                // This stub returns every match at once and ignores ItemCount and ItemPage. The
                // real SearchItems returns at most ten items per page, chosen by those two
                // parameters.
                for (Catalogue.Product p : catalogue.search(store, request.optString("Keywords"))) {
                    items.put(item(p, host, tag));
                }
                if (items.length() > 0) {
                    answer.put("SearchResult", new JSONObject().put("Items", items));
                } else {
                    errors.put(error("NoResults", "No results for the keywords."));
                }
                break;
            case "getitems": {
                JSONArray ids = request.optJSONArray("ItemIds");
                if (ids == null || ids.length() == 0 || ids.length() > 10) {
                    return new Object[]{400, errors("InvalidParameterValue", "ItemIds must hold 1 to 10 ids.")};
                }
                for (int i = 0; i < ids.length(); i++) {
                    Catalogue.Product p = ids.isNull(i) ? null : catalogue.find(store, ids.optString(i));
                    if (p != null) {
                        items.put(item(p, host, tag));
                    } else {
                        errors.put(error("InvalidParameterValue", "The ItemId " + (ids.isNull(i) ? null : ids.optString(i)) + " is not accessible through the Product Advertising API."));
                    }
                }
                if (items.length() > 0) {
                    answer.put("ItemsResult", new JSONObject().put("Items", items));
                }
                break;
            }
            case "getvariations": {
                Catalogue.Product p = catalogue.find(store, request.optString("ASIN"));
                if (p == null) {
                    return new Object[]{404, errors("InvalidParameterValue", "The ASIN " + request.optString("ASIN") + " is not accessible.")};
                }
                for (Catalogue.Product v : p.variations) {
                    items.put(item(v, host, tag));
                }
                if (items.length() > 0) {
                    answer.put("VariationsResult", new JSONObject().put("Items", items));
                } else {
                    errors.put(error("NoResults", "The ASIN " + p.id + " has no variations."));
                }
                break;
            }
            default:
                return new Object[]{404, errors("UnknownOperation", "No operation " + operation)};
        }
        if (errors.length() > 0) {
            answer.put("Errors", errors);
        }
        return new Object[]{200, answer.toString()};
    }

    /**
     * Every field is always filled in here, and the request's Resources list is never read. The
     * real API returns only the resources that the request names under Resources.
     */
    private static JSONObject item(Catalogue.Product p, String host, String tag) throws JSONException {
        JSONObject item = new JSONObject();
        item.put("ASIN", p.id);
        item.put("ParentASIN", p.parent != null ? p.parent.id : p.parentASIN);
        item.put("DetailPageURL", "https://" + host + "/dp/" + p.id + "?tag=" + tag + "&linkCode=ogi&th=1&psc=1");
        item.put("ItemInfo", new JSONObject().put("Title", new JSONObject().put("DisplayValue", p.name)));
        item.put("Images", new JSONObject().put("Primary", new JSONObject()
                .put("Large", new JSONObject().put("URL", "https://" + host + p.image))));
        if (p.price != null) {
            JSONObject listing = new JSONObject();
            listing.put("Price", new JSONObject().put("Amount", p.price).put("Currency", p.currency));
            // The availability message is in Spanish for every store, and the merchant name is
            // fixed. The real API words the message in the marketplace's language and reports the
            // actual seller.
            listing.put("Availability", new JSONObject()
                    .put("Message", p.inStock() ? "En stock." : p.preOrder() ? "Disponible para reserva." : "No disponible.")
                    .put("Type", p.inStock() ? "Now" : p.preOrder() ? "Preorderable" : "Unknown"));
            listing.put("DeliveryInfo", new JSONObject().put("IsPrimeEligible", p.inStock()));
            listing.put("MerchantInfo", new JSONObject().put("Name", "Amazon"));
            item.put("Offers", new JSONObject().put("Listings", new JSONArray().put(listing)));
        }
        if (!p.attributes.isEmpty()) {
            JSONArray attrs = new JSONArray();
            for (String[] a : p.attributes) {
                attrs.put(new JSONObject().put("Name", a[0]).put("Value", a[1]));
            }
            item.put("VariationAttributes", attrs);
        }
        return item;
    }

    /**
     * An Amazon store page: a wishlist page (/hz/wishlist/ls/<id>, ?page=n), a product page
     * (/dp/<ASIN>), the daily deals or the home page; null when there is none.
     */
    static String page(Catalogue catalogue, String store, String host, String path, String query) {
        java.util.regex.Matcher wish = java.util.regex.Pattern.compile("/wishlist/(?:ls/)?([A-Za-z0-9]+)").matcher(path);
        String listId = wish.find() ? wish.group(1) : StoreServer.param(query, "lid");
        if (listId != null) {
            List<String> asins = catalogue.wishlist(store, listId);
            if (asins == null) {
                return null;
            }
            String pageParam = StoreServer.param(query, "page");
            int page = pageParam == null ? 1 : Integer.parseInt(pageParam);
            StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><title>Lista de deseos</title></head><body>\n<div class=\"g-items-section\">\n");
            for (int i = (page - 1) * PAGE; i < Math.min(page * PAGE, asins.size()); i++) {
                Catalogue.Product p = catalogue.find(store, asins.get(i));
                String name = p == null ? asins.get(i) : StorePages.esc(p.name);
                h.append("<div id=\"item_I").append(i).append("\"><a id=\"itemName_I").append(i).append("\" href=\"/dp/").append(asins.get(i))
                        .append("/?coliid=I").append(i).append("&colid=").append(listId).append("\">").append(name).append("</a></div>\n");
            }
            h.append("</div>\n");
            if (page * PAGE < asins.size()) {
                h.append("<input type=\"hidden\" id=\"sort-by-price-load-more-items-url\" value=\"/hz/wishlist/ls/").append(listId)
                        .append("?filter=unpurchased&page=").append(page + 1).append("\">\n");
            } else {
                h.append("<div id=\"endOfListMarker\"></div>\n");
            }
            return h.append("</body></html>\n").toString();
        }
        java.util.regex.Matcher dp = java.util.regex.Pattern.compile("/dp/([A-Za-z0-9]{10})").matcher(path);
        if (dp.find()) {
            Catalogue.Product p = catalogue.find(store, dp.group(1));
            if (p == null) {
                return null;
            }
            return "<!DOCTYPE html><html><head><title>" + StorePages.esc(p.name) + "</title></head><body>\n<h1 id=\"title\">" + StorePages.esc(p.name)
                    + "</h1>\n<img src=\"" + p.image + "\">\n<span id=\"priceblock_ourprice\">" + StorePages.dot(p.price) + " " + p.currency + "</span>\n</body></html>\n";
        }
        if (path.equals("/") || path.isEmpty() || path.equals("/gp/goldbox")) {
            StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><title>Amazon (stand-in)</title></head><body>\n<h1>")
                    .append(path.equals("/gp/goldbox") ? "Ofertas del día" : "Amazon").append(" (stand-in)</h1>\n<ul>\n");
            for (Catalogue.Product p : catalogue.products(store)) {
                h.append("<li><a href=\"https://").append(host).append("/dp/").append(p.id).append("\">").append(StorePages.esc(p.name)).append("</a></li>\n");
            }
            return h.append("</ul>\n</body></html>\n").toString();
        }
        return null;
    }

    private static String errors(String code, String message) throws JSONException {
        return new JSONObject().put("Errors", new JSONArray().put(error(code, message))).toString();
    }

    private static JSONObject error(String code, String message) throws JSONException {
        return new JSONObject().put("Code", code).put("Message", message);
    }

    /** Lower-case hex HMAC-SHA256 of the body, keyed by the secret key handed out. */
    static String hmac(String body) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(body.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
