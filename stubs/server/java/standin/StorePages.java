// Stand-in store server: the HTML stores' product, search and home pages, rendered from the
// catalogue in the markup each of the app's store parsers (services/tiendas/impl) reads.
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.Locale;

final class StorePages {

    private StorePages() {
    }

    /** The store code an HTML store's host belongs to, or null. */
    static String storeOf(String host) {
        // Only these hosts count as HTML stores here; any other host gives null, and the server
        // then answers 404.
        switch (host) {
            case "www.base.com": return "BASE";
            case "www.fnac.es": case "busqueda.fnac.es": return "FNAC";
            case "www.mediamarkt.es": return "MEDIAMARKT";
            case "www.pccomponentes.com": return "PCCOMPONENTES";
            case "www.ebay.es": return "EBAY";
            case "www.ebay.co.uk": return "EBAYUK";
            case "www.ebay.com": return "EBAYUS";
            case "www.electrocosto.com": return "ELECTROCOSTO";
            case "www.zavvi.es": return "ZAVVI";
            case "www.zavvi.com": return "ZAVVIUK";
            default: return null;
        }
    }

    /** The product's page address, as the store's links give it. */
    static String url(String store, Catalogue.Product p) {
        switch (store) {
            case "BASE": return "https://www.base.com" + basePath(p);
            case "FNAC": return "https://www.fnac.es/" + p.slug() + "/" + p.id;
            case "MEDIAMARKT": return "https://www.mediamarkt.es" + mediaMarktPath(p);
            case "PCCOMPONENTES": return "https://www.pccomponentes.com/" + p.id;
            case "EBAY": return "https://www.ebay.es/itm/" + p.slug() + "/" + p.id;
            case "EBAYUK": return "https://www.ebay.co.uk/itm/" + p.slug() + "/" + p.id;
            case "EBAYUS": return "https://www.ebay.com/itm/" + p.slug() + "/" + p.id;
            case "ELECTROCOSTO": return "https://www.electrocosto.com/" + p.slug() + "-" + p.id + ".html";
            case "ZAVVI": return "https://www.zavvi.es" + zavviPath(p);
            case "ZAVVIUK": return "https://www.zavvi.com" + zavviPath(p);
            default: return null;
        }
    }

    /**
     * The page for a path on an HTML store's host: a product page, a search page or the home page;
     * null when there is none.
     */
    static String page(Catalogue catalogue, String store, String host, String path, String query) {
        // A search path is checked before product pages, and its results hold only top-level
        // products whose names hold every keyword, so variations never appear in a result list and
        // an empty or missing keyword gives an empty list.
        String keywords = searchKeywords(store, host, path, query);
        if (keywords != null) {
            return search(store, catalogue.search(store, keywords));
        }
        for (Catalogue.Product p : catalogue.products(store)) {
            // Product pages are matched by the address url() builds and nothing else, so the query
            // string is ignored and the path must match exactly, slug included.
            if (url(store, p).endsWith("://" + host + path)) {
                // A product's own html from the catalogue is sent whole, in place of the rendered
                // markup.
                return p.html != null ? p.html : product(store, p);
            }
        }
        // The home page is only a plain list of links to the product pages, not a store front.
        if ("/".equals(path) || path.isEmpty()) {
            return home(store, catalogue.products(store));
        }
        return null;
    }

    private static String searchKeywords(String store, String host, String path, String query) {
        String name;
        if ("BASE".equals(store) && path.equals("/fsearch.htm")) {
            name = "search";
        } else if ("FNAC".equals(store) && host.equals("busqueda.fnac.es") && path.equals("/SearchResult/ResultList.aspx")) {
            name = "Search";
        } else if ("MEDIAMARKT".equals(store) && path.equals("/es/search.html")) {
            name = "query";
        } else if ("PCCOMPONENTES".equals(store) && path.equals("/buscar/")) {
            name = "query";
        } else if (store.startsWith("EBAY") && path.equals("/sch/i.html")) {
            name = "_nkw";
        } else if ("ELECTROCOSTO".equals(store) && path.equals("/module/spsearchpro/catesearch")) {
            name = "search_query";
        } else if (store.startsWith("ZAVVI") && path.equals("/elysium.search")) {
            name = "search";
        } else {
            return null;
        }
        String value = StoreServer.param(query, name);
        return value == null ? "" : value;
    }

    private static String product(String store, Catalogue.Product p) {
        String host = host(store);
        String image = "https://" + host + p.image;
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><title>").append(esc(p.name)).append("</title>\n");
        switch (store) {
            case "BASE":
                h.append("<meta itemprop=\"name\" content=\"").append(esc(p.name)).append("\">\n")
                        .append("<link rel=\"canonical\" href=\"").append(basePath(p)).append("\">\n")
                        .append("<meta property=\"og:image\" content=\"").append(p.image).append("\">\n</head><body>\n")
                        .append("<div class=\"price-info\"><span class=\"price\">").append(symbol(p.currency)).append(shown(p.price)).append("</span></div>\n");
                if (p.inStock() || p.preOrder()) {
                    h.append("<input class=\"btn-buynow\" type=\"submit\" value=\"Buy now\">\n");
                }
                // Both shipping zones show the same catalogue shipping amount, since the catalogue
                // gives no rate per zone.
                for (String zone : new String[]{"Europe Zone 3", "North America"}) {
                    h.append("<div class=\"shipping-expander-rate\"><span>").append(zone).append("</span> <span class=\"shipping-price\">")
                            .append(symbol(p.currency)).append(dot(p.shipping)).append("</span></div>\n");
                }
                break;
            case "FNAC":
                // The word for a product neither in stock nor on pre-order differs by store:
                // SoldOut here and for ZAVVIUK, OutOfStock for PCCOMPONENTES and ELECTROCOSTO.
                h.append(ldJson(p, image, url(store, p), null, "SoldOut")).append("</head><body>\n<h1>").append(esc(p.name)).append("</h1>\n")
                        .append("<div class=\"ProductBuyBox\"><span class=\"Delivery-price\">")
                        .append(p.shipping == 0 ? "Envío gratis" : comma(p.shipping) + " €").append("</span></div>\n");
                break;
            case "MEDIAMARKT":
                h.append("<meta property=\"og:title\" content=\"").append(esc(p.name)).append("\">\n")
                        .append("<meta property=\"og:image\" content=\"").append(image).append("\">\n")
                        .append("<link rel=\"canonical\" href=\"").append(url(store, p)).append("\">\n")
                        .append("<meta property=\"og:availability\" content=\"")
                        .append(p.inStock() ? "in stock" : p.preOrder() ? "preorder" : "out of stock").append("\">\n")
                        .append("<meta property=\"product:price:amount\" content=\"").append(dot(p.price)).append("\">\n")
                        .append("</head><body>\n<h1>").append(esc(p.name)).append("</h1>\n");
                break;
            case "PCCOMPONENTES": {
                JSONObject spec = new JSONObject();
                put(spec, "@type", "DeliveryChargeSpecification");
                put(spec, "price", p.shipping);
                // PCCOMPONENTES gets a protocol-relative image address and an offer without a url,
                // only the shipping price.
                h.append(ldJson(p, "//" + host + p.image, null, spec, "OutOfStock")).append("</head><body>\n<h1>").append(esc(p.name)).append("</h1>\n");
                break;
            }
            case "EBAY": case "EBAYUK": case "EBAYUS":
                h.append("<link rel=\"canonical\" href=\"").append(url(store, p)).append("\">\n</head><body>\n")
                        .append("<h1 itemprop=\"name\">").append(esc(p.name)).append("</h1>\n")
                        .append("<img itemprop=\"image\" src=\"").append(image).append("\">\n")
                        .append("<span itemprop=\"price\" content=\"").append(dot(p.price)).append("\">").append(ebayPrice(store, p.price)).append("</span>\n")
                        .append("<span itemprop=\"priceCurrency\" content=\"").append(p.currency).append("\"></span>\n")
                        .append("<span itemprop=\"availability\" content=\"http://schema.org/")
                        .append(p.inStock() ? "InStock" : p.preOrder() ? "PreOrder" : "SoldOut").append("\"></span>\n")
                        .append("<span id=\"shSummary\"><span id=\"fshippingCost\"><span>")
                        .append(p.shipping == 0 ? ("EBAY".equals(store) ? "GRATIS" : "FREE") : ebayPrice(store, p.shipping))
                        .append("</span></span></span>\n");
                break;
            case "ELECTROCOSTO":
                h.append(ldJson(p, image, url(store, p), null, "OutOfStock")).append("</head><body>\n<h1>").append(esc(p.name)).append("</h1>\n")
                        .append("<p id=\"shipping_cost\">").append(p.shipping == 0 ? "Envío gratis" : comma(p.shipping) + " €").append("</p>\n");
                break;
            case "ZAVVI":
                h.append("<link rel=\"canonical\" href=\"").append(url(store, p)).append("\">\n")
                        .append("<meta property=\"og:image\" content=\"").append(image).append("\">\n</head><body>\n")
                        .append("<h1 itemprop=\"name\">").append(esc(p.name)).append("</h1>\n")
                        .append("<link itemprop=\"availability\" href=\"https://schema.org/")
                        .append(p.inStock() ? "InStock" : p.preOrder() ? "PreOrder" : "OutOfStock").append("\">\n")
                        .append("<meta itemprop=\"price\" content=\"").append(dot(p.price)).append("\">\n")
                        .append("<meta itemprop=\"priceCurrency\" content=\"").append(p.currency).append("\">\n");
                break;
            case "ZAVVIUK":
                h.append(ldJson(p, image, url(store, p), null, "SoldOut")).append("</head><body>\n<h1>").append(esc(p.name)).append("</h1>\n");
                break;
            default:
                return null;
        }
        return h.append("</body></html>\n").toString();
    }

    private static String search(String store, List<Catalogue.Product> found) {
        String host = host(store);
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><title>Search</title></head><body>\n");
        String open = "", close = "";
        switch (store) {
            case "BASE": open = "<ul class=\"products-row\">"; close = "</ul>"; break;
            case "MEDIAMARKT": open = "<ul class=\"products-list\">"; close = "</ul>"; break;
            case "EBAY": case "EBAYUK": open = "<ul id=\"ListViewInner\">"; close = "</ul>"; break;
            case "EBAYUS": open = "<ul class=\"srp-results srp-list\">"; close = "</ul>"; break;
            default: break;
        }
        // FNAC, PCCOMPONENTES, ELECTROCOSTO and both Zavvi stores get no list wrapper, so open and
        // close stay empty and their items stand directly in the body.
        h.append(open).append('\n');
        for (Catalogue.Product p : found) {
            String url = url(store, p);
            String name = esc(p.name);
            String image = "https://" + host + p.image;
            switch (store) {
                case "BASE":
                    h.append("<li class=\"cell\"><div class=\"image\"><a href=\"").append(basePath(p)).append("?ref=search\"><img title=\"").append(name)
                            .append("\" src=\"").append(p.image).append("\"></a></div><div class=\"pricedetail\"><span class=\"price\"><a href=\"")
                            .append(basePath(p)).append("\">").append(symbol(p.currency)).append(shown(p.price)).append("</a></span></div></li>\n");
                    break;
                case "FNAC":
                    h.append("<article class=\"Article-item clearfix Article-itemGroup\"><img class=\"Article-itemVisualImg\" src=\"").append(image)
                            .append("\"><a class=\"Article-title js-minifa-title\" href=\"").append(url).append("?oref=search\">").append(name)
                            .append("</a><strong class=\"userPrice\">").append(comma(p.price)).append(" €</strong><p class=\"Dispo\"><span class=\"Dispo-txt\">")
                            .append(p.inStock() ? "Disponible" : p.preOrder() ? "Preventa" : "No disponible").append("</span></p></article>\n");
                    break;
                case "MEDIAMARKT":
                    h.append("<li><div class=\"product-wrapper\"><figure class=\"photo-wrapper\"><img data-original=\"//").append(host).append(p.image)
                            .append("\"></figure><h2><a href=\"").append(mediaMarktPath(p)).append("\">").append(name).append("</a></h2>");
                    if (!p.inStock() && !p.preOrder()) {
                        h.append("<div class=\"price-box\"><span>Agotado</span></div>");
                    } else {
                        h.append("<div class=\"price-box\"><div class=\"price small\">").append(comma(p.price)).append("</div></div>");
                    }
                    h.append("</div></li>\n");
                    break;
                case "PCCOMPONENTES":
                    h.append("<div itemscope itemtype=\"http://schema.org/Product\"><a itemprop=\"url\" href=\"/").append(p.id).append("\">").append(name)
                            .append("</a><img itemprop=\"image\" src=\"//").append(host).append(p.image).append("\"><meta itemprop=\"price\" content=\"")
                            .append(dot(p.price)).append("\"><meta itemprop=\"availability\" content=\"")
                            .append(p.inStock() ? "in stock" : p.preOrder() ? "preorder" : "out of stock").append("\"></div>\n");
                    break;
                case "EBAY": case "EBAYUK":
                    // Every eBay result link carries the same ?hash=item1 suffix, with no value
                    // per item.
                    h.append("<li class=\"sresult lvresult\"><a class=\"img imgWr2\" href=\"").append(url).append("?hash=item1\"><img class=\"img\" src=\"")
                            .append(image).append("\" alt=\"").append(name).append("\"></a><h3 class=\"lvtitle\"><a href=\"").append(url).append("?hash=item1\">")
                            .append(name).append("</a></h3><ul class=\"lvprices left space-zero\"><li class=\"lvprice prc\">")
                            .append(ebayPrice(store, p.price)).append("</li></ul></li>\n");
                    break;
                case "EBAYUS":
                    h.append("<li class=\"s-item\"><a href=\"").append(url).append("?hash=item1\"><img class=\"s-item__image-img\" src=\"").append(image)
                            .append("\" alt=\"").append(name).append("\"></a><span class=\"s-item__price\">$").append(shown(p.price)).append("</span></li>\n");
                    break;
                case "ELECTROCOSTO":
                    h.append("<div itemscope itemtype=\"http://schema.org/Product\"><a class=\"product-image\" href=\"").append(url).append("\" title=\"")
                            .append(name).append("\"><img src=\"").append(image).append("\"></a><span itemprop=\"price\">").append(shownComma(p.price))
                            .append(" €</span><link itemprop=\"availability\" href=\"http://schema.org/")
                            .append(p.inStock() ? "InStock" : p.preOrder() ? "PreOrder" : "OutOfStock").append("\"></div>\n");
                    break;
                case "ZAVVI":
                    h.append("<div class=\"listItem\"><span class=\"js-enhanced-ecommerce-data\" data-product-title=\"").append(name)
                            .append("\" data-product-id=\"").append(p.id).append("\" data-product-price=\"").append(shownComma(p.price))
                            .append(" €\"></span><div class=\"line\"><a href=\"").append(url).append("\"><img src=\"").append(image).append("\"></a></div></div>\n");
                    break;
                case "ZAVVIUK":
                    h.append("<div class=\"productListProducts_product\"><span class=\"js-enhanced-ecommerce-data\" data-product-title=\"").append(name)
                            .append("\" data-product-id=\"").append(p.id).append("\" data-product-price=\"£").append(shown(p.price))
                            .append("\"></span><a class=\"productBlock_link\" href=\"").append(zavviPath(p)).append("\"><img class=\"productBlock_image\" src=\"")
                            .append(image).append("\"></a></div>\n");
                    break;
                default:
                    break;
            }
        }
        return h.append(close).append("\n</body></html>\n").toString();
    }

    private static String home(String store, List<Catalogue.Product> products) {
        StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><title>").append(store).append("</title></head><body>\n<h1>")
                .append(store).append(" (stand-in)</h1>\n<ul>\n");
        for (Catalogue.Product p : products) {
            h.append("<li><a href=\"").append(url(store, p)).append("\">").append(esc(p.name)).append("</a></li>\n");
        }
        return h.append("</ul>\n</body></html>\n").toString();
    }

    /** One schema.org Product block; url and priceSpecification go in when given. */
    private static String ldJson(Catalogue.Product p, String image, String url, JSONObject priceSpecification, String soldOut) {
        JSONObject offer = new JSONObject();
        put(offer, "@type", "Offer");
        put(offer, "price", dot(p.price));
        put(offer, "priceCurrency", p.currency);
        put(offer, "availability", "https://schema.org/" + (p.inStock() ? "InStock" : p.preOrder() ? "PreOrder" : soldOut));
        if (url != null) {
            put(offer, "url", url);
        }
        if (priceSpecification != null) {
            put(offer, "priceSpecification", priceSpecification);
        }
        JSONObject product = new JSONObject();
        put(product, "@context", "https://schema.org");
        put(product, "@type", "Product");
        put(product, "name", p.name);
        put(product, "image", image);
        if (url != null) {
            put(product, "url", url);
        }
        put(product, "offers", offer);
        return "<script type=\"application/ld+json\">" + product + "</script>\n";
    }

    private static void put(JSONObject o, String name, Object value) {
        try {
            o.put(name, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static String host(String store) {
        Catalogue.Product none = new Catalogue.Product();
        none.id = "";
        none.name = "";
        String url = url(store, none);
        return url.substring(url.indexOf("://") + 3, url.indexOf('/', url.indexOf("://") + 3));
    }

    private static String basePath(Catalogue.Product p) {
        return "/buy/product/catalogue/" + p.slug() + "-" + p.id + ".htm";
    }

    private static String mediaMarktPath(Catalogue.Product p) {
        return "/es/product/_" + p.slug() + "-" + p.id + ".html";
    }

    private static String zavviPath(Catalogue.Product p) {
        return "/catalogue/" + p.slug() + "/" + p.id + ".html";
    }

    private static String ebayPrice(String store, double amount) {
        switch (store) {
            case "EBAY": return comma(amount) + " EUR";
            case "EBAYUK": return "£" + shown(amount);
            default: return "$" + shown(amount);
        }
    }

    private static String symbol(String currency) {
        return "GBP".equals(currency) ? "£" : "USD".equals(currency) ? "$" : "€";
    }

    static String dot(Double amount) {
        // A missing price is shown as 0.00 rather than left out: null gives "0.00" and 5 gives
        // "5.00".
        return String.format(Locale.ROOT, "%.2f", amount == null ? 0 : amount);
    }

    private static String comma(double amount) {
        return dot(amount).replace('.', ',');
    }

    /** The amount as a page shows it, thousands grouped: "1,299.99". */
    private static String shown(Double amount) {
        return String.format(Locale.ROOT, "%,.2f", amount == null ? 0 : amount);
    }

    /** The amount as a Spanish page shows it: "1.299,99". */
    private static String shownComma(Double amount) {
        // Separators are swapped through a space: 1,299.99 becomes 1 299.99, then 1 299,99, then
        // 1.299,99.
        return shown(amount).replace(',', ' ').replace('.', ',').replace(' ', '.');
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
