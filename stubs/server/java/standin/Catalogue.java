// Stand-in store server: the catalogue file (stubs/catalogue.json, or the path in system property
// "catalogue"), read again on every request so an edited price shows at the next update.
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Catalogue {

    /** One product (or an Amazon variation) of a store. */
    static final class Product {
        String id;
        String name;
        Double price;
        String currency;
        String availability;
        String image;
        /** The whole product page, when the catalogue gives it instead of rendering one. */
        String html;
        double shipping;
        Product parent;
        /** The parent ASIN the API gives a product with no parent here: its own unless set. */
        String parentASIN;
        final List<Product> variations = new ArrayList<>();
        final List<String[]> attributes = new ArrayList<>();

        boolean inStock() {
            return "InStock".equals(availability);
        }

        boolean preOrder() {
            return "PreOrder".equals(availability);
        }

        String slug() {
            String plain = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
            return plain.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        }
    }

    private final JSONObject root;

    private Catalogue(JSONObject root) {
        this.root = root;
    }

    static Catalogue read() throws IOException {
        String path = System.getProperty("catalogue", "stubs/catalogue.json");
        try {
            return new Catalogue(new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("Unreadable catalogue " + path + ": " + e.getMessage(), e);
        }
    }

    /** The store's products (variations hang from their parent). */
    List<Product> products(String store) {
        List<Product> list = new ArrayList<>();
        JSONObject s = root.optJSONObject(store);
        JSONArray items = s == null ? null : s.optJSONArray("products");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            Product p = product(o, null);
            JSONArray vars = o.optJSONArray("variations");
            for (int j = 0; vars != null && j < vars.length(); j++) {
                p.variations.add(product(vars.optJSONObject(j), p));
            }
            list.add(p);
        }
        return list;
    }

    /** A product or variation by id, or null. */
    Product find(String store, String id) {
        for (Product p : products(store)) {
            if (p.id.equals(id)) {
                return p;
            }
            for (Product v : p.variations) {
                if (v.id.equals(id)) {
                    return v;
                }
            }
        }
        return null;
    }

    /** Products whose names hold every word of the keywords, ignoring case and accents. */
    List<Product> search(String store, String keywords) {
        List<Product> found = new ArrayList<>();
        String[] words = plain(keywords).trim().split("\\s+");
        for (Product p : products(store)) {
            boolean all = true;
            for (String w : words) {
                all &= plain(p.name).contains(w);
            }
            if (all && !keywords.trim().isEmpty()) {
                found.add(p);
            }
        }
        return found;
    }

    /** The ASINs of an Amazon wishlist, or null when the store has no such list. */
    List<String> wishlist(String store, String id) {
        JSONObject s = root.optJSONObject(store);
        JSONObject lists = s == null ? null : s.optJSONObject("wishlists");
        JSONArray asins = lists == null ? null : lists.optJSONArray(id);
        if (asins == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < asins.length(); i++) {
            list.add(asins.optString(i));
        }
        return list;
    }

    private static Product product(JSONObject o, Product parent) {
        Product p = new Product();
        p.parent = parent;
        p.id = o.optString("id");
        p.name = o.optString("name");
        p.price = o.has("price") && !o.isNull("price") ? o.optDouble("price") : null;
        p.currency = o.optString("currency", parent != null ? parent.currency : "EUR");
        p.availability = o.optString("availability", "InStock");
        p.image = o.optString("image", parent != null ? "/images/" + p.id + ".png" : null);
        p.shipping = o.optDouble("shipping", parent != null ? parent.shipping : 0);
        p.html = o.optString("html", null);
        p.parentASIN = o.optString("parentASIN", p.id);
        JSONArray attrs = o.optJSONArray("attributes");
        for (int i = 0; attrs != null && i < attrs.length(); i++) {
            JSONObject a = attrs.optJSONObject(i);
            p.attributes.add(new String[]{a.optString("name"), a.optString("value")});
        }
        return p;
    }

    static String plain(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }
}
