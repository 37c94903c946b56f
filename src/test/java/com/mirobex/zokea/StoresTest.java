/*
 * Checks each store parser in TiendasService against pages built from stubs/catalogue.json, a JSON
 * object keyed by store code whose products arrays hold name, price, currency and availability,
 * plus optional variations, shipping, id and html entries. setUp starts StandIns, takes the
 * service singleton and loads the catalogue. The main test takes product addresses from the links
 * on each store's home page through link instead of writing them out. Tests that need other data
 * edit the loaded catalogue in place, mostly through first or add, and then call serve; tearDown
 * clears the system property serve sets, so an edited catalogue does not carry over to the next
 * test.
 */
package com.mirobex.zokea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mirobex.zokea.entities.DatosParseoBean;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.entities.ProductoBusqueda;
import com.mirobex.zokea.exceptions.ParserException;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.services.tiendas.TiendaAmazonAbstract;
import com.mirobex.zokea.services.tiendas.TiendaInterface;
import com.mirobex.zokea.services.tiendas.TiendasEnum;
import com.mirobex.zokea.services.tiendas.TiendasService;
import com.mirobex.zokea.services.tiendas.TiendasService_;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The store parsers the jobs rest on, against the stand-in store server: every registered store's
 * product pages and search, and their error paths.
 */
@RunWith(RobolectricTestRunner.class)
public class StoresTest {

    private TiendasService service;
    /**
     * Parsed again in every setUp, so in-place edits made by one test do not reach the next; it is
     * keyed by the code getCodigo().getCodigo() returns.
     */
    private JSONObject catalogue;

    @Before
    public void setUp() throws Exception {
        standin.StandIns.start();
        service = TiendasService_.getInstance_(RuntimeEnvironment.getApplication());
        catalogue = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/catalogue.json")), StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        System.clearProperty("catalogue");
    }

    /**
     * For every registered store, each catalogue product is found through the link on the store's
     * home page and then read three ways: getProductos, parseaProducto and searchProductos. An
     * item without variations is wrapped in a one-element array, so it must yield exactly one
     * Producto; an item with n variations must yield n, compared in order.
     */
    @Test
    public void everyStoreReadsItsProductPagesAndSearch() throws Exception {
        // Stores whose product pages carry a shipping cost; only for these is the first product's
        // getGastosEnvio compared with the item's shipping value.
        List<String> fromPage = Arrays.asList("BASE", "FNAC", "PCCOMPONENTES", "EBAY", "EBAYUK", "EBAYUS", "ELECTROCOSTO");
        for (TiendaInterface tienda : service.getTiendas()) {
            String code = tienda.getCodigo().getCodigo();
            JSONArray products = catalogue.getJSONObject(code).getJSONArray("products");
            String home = UtilsService.requestURL(tienda.getHomeURL());
            for (int i = 0; i < products.length(); i++) {
                JSONObject item = products.getJSONObject(i);
                String what = code + " " + item.getString("name");
                String url = link(home, item.getString("name"));
                // assertSame requires the service to return the very instance being iterated, not
                // merely an equal store.
                assertSame(what, tienda, service.getTiendaByURL(url));

                List<Producto> added = tienda.getProductos(url);
                JSONArray expected = item.optJSONArray("variations");
                if (expected == null) {
                    expected = new JSONArray().put(item);
                }
                assertEquals(what, expected.length(), added.size());
                for (int j = 0; j < expected.length(); j++) {
                    JSONObject e = expected.getJSONObject(j);
                    Producto p = added.get(j);
                    assertEquals(what, e.getString("name"), p.nombre);
                    assertEquals(what, e.getDouble("price"), p.price, 0.001);
                    // A variation may carry its own currency; otherwise the parent item's currency
                    // is expected.
                    assertEquals(what, e.optString("currency", item.getString("currency")), p.moneda);
                    String availability = e.getString("availability");
                    // Availability maps InStock to Disponible, PreOrder to Para reservar and
                    // anything else to No disponible; disponible is false only for OutOfStock, so
                    // a preorder counts as available.
                    assertEquals(what, !availability.equals("OutOfStock"), p.disponible);
                    assertEquals(what, availability.equals("InStock") ? "Disponible" : availability.equals("PreOrder") ? "Para reservar" : "No disponible", p.disponibilidad);
                    // The image address is fetched first, and the check passes if the body starts
                    // with the PNG signature or if the address itself starts with http.
                    assertTrue(what, UtilsService.requestURL(p.imagenUrl).startsWith("\u0089PNG") || p.imagenUrl.startsWith("http"));
                    assertEquals(what, code, p.tienda);
                    // Only for items with several variations: the first variant value of each
                    // product must match the first attribute value of its variation.
                    if (expected.length() > 1) {
                        assertEquals(what, e.getJSONArray("attributes").getJSONObject(0).getString("value"), p.variantes.get(0).valor);
                    }
                }
                if (fromPage.contains(code)) {
                    // The country given to getGastosEnvio follows the store: EBAYUK uses UK,
                    // EBAYUS uses USA, and every other code in the list uses ESPANA.
                    Pais pais = code.equals("EBAYUK") ? Pais.UK : code.equals("EBAYUS") ? Pais.USA : Pais.ESPANA;
                    assertEquals(what, item.getDouble("shipping"), added.get(0).getGastosEnvio(pais), 0.001);
                }

                DatosParseoBean datos = tienda.parseaProducto(url);
                assertEquals(what, item.getDouble("price"), datos.precio, 0.001);
                // Amazon stores must report the catalogue id as logical id, and the other stores
                // whatever extractId takes from the same address.
                assertEquals(what, tienda instanceof TiendaAmazonAbstract ? item.getString("id") : tienda.extractId(url), datos.idLogico);

                // The search uses the lowercased product name; if several results share the
                // product's address, the last one is kept.
                ProductoBusqueda found = null;
                for (ProductoBusqueda r : tienda.searchProductos(item.getString("name").toLowerCase())) {
                    if (url.equals(r.url)) {
                        found = r;
                    }
                }
                assertNotNull(what + " found by search", found);
                assertEquals(what, item.getString("name"), found.nombre);
                assertEquals(what, code, found.tienda);
                // Search price and availability are compared only for items in stock.
                if (availability(item).equals("InStock")) {
                    assertEquals(what, item.getDouble("price"), found.price, 0.001);
                    assertTrue(what, found.disponible);
                }
            }
            List<ProductoBusqueda> none = tienda.searchProductos("zzqx nothing");
            // A query that matches no product may yield either null or an empty list.
            assertTrue(code, none == null || none.isEmpty());
        }
    }

    /**
     * Each address is on a recognised store host but names a product absent from the catalogue,
     * and must end in ParserException; any other exception escapes the catch and fails the test.
     */
    @Test
    public void unknownProductsAndUrlsFail() throws Exception {
        for (String url : new String[]{"https://www.amazon.es/dp/B0NOTHERE1", "https://www.base.com/buy/product/x/none-9.htm",
                "https://www.fnac.es/none/a0000000", "https://www.ebay.es/itm/none/1", "https://www.zavvi.com/x/none/1.html"}) {
            try {
                List<Producto> productos = service.getTiendaByURL(url).getProductos(url);
                fail(url + " gave " + productos);
            } catch (ParserException expected) {
                // the error the add dialog shows
            }
        }
        // A MediaMarkt category address gives null, while a MediaMarkt product address is read in
        // productPagesWithMissingOrOddPartsAreRead, so matching depends on the path as well as the
        // host.
        assertNull(service.getTiendaByURL("https://www.example.org/product/1"));
        assertNull(service.getTiendaByURL("https://www.mediamarkt.es/es/category/tv"));
    }

    @Test
    public void pricesOfAThousandOrMoreInSearchAndProductPages() throws Exception {
        // The first product of each of these stores is repriced to 1299.99 in the catalogue before
        // serving, so every parser has to read a four-digit price.
        List<String> codes = Arrays.asList("BASE", "EBAYUS", "ELECTROCOSTO", "ZAVVI", "ZAVVIUK");
        for (String code : codes) {
            first(code).put("price", 1299.99);
        }
        serve(catalogue);
        // Failures are gathered and asserted against "[]" once, so one run reports every store
        // whose search or page price differs.
        List<String> wrong = new ArrayList<>();
        for (String code : codes) {
            String name = first(code).getString("name");
            String url = link(UtilsService.requestURL(service.getTienda(TiendasEnum.fromCodigo(code)).getHomeURL()), name);
            Double found = null;
            for (ProductoBusqueda r : service.buscarEnTienda(name.toLowerCase(), TiendasEnum.fromCodigo(code))) {
                // found stays null when no result has the product's address, and the check below
                // then records the store as wrong.
                found = url.equals(r.url) ? r.price : found;
            }
            Double page = service.getTiendaByURL(url).parseaProducto(url).precio;
            if (found == null || found != 1299.99 || page != 1299.99) {
                wrong.add(code + " search " + found + ", page " + page);
            }
        }
        assertEquals("[]", wrong.toString());
    }

    @Test
    public void productPagesWithoutCanonicalLinkOrCurrencyOrWithAnLdJsonArray() throws Exception {
        // LinkedHashMap keeps the stores in insertion order, so failures are reported in the order
        // the pages are defined.
        Map<String, String> pages = new LinkedHashMap<>();
        // No canonical link: the address asked for is kept.
        pages.put("BASE", "<meta itemprop=\"name\" content=\"%1$s\"><meta property=\"og:image\" content=\"/images/1.png\">"
                + "<div class=\"price-info\"><span class=\"price\">\u20ac81.25</span></div>");
        pages.put("ZAVVI", "<h1 itemprop=\"name\">%1$s</h1><meta property=\"og:image\" content=\"/images/1.png\"><meta itemprop=\"price\" content=\"81.25\">");
        // Nor a currency, and shipping shown without a number.
        pages.put("EBAYUS", "<h1 itemprop=\"name\">%1$s</h1><img itemprop=\"image\" src=\"/images/1.png\"><span itemprop=\"price\" content=\"81.25\"></span>"
                + "<span id=\"shSummary\"><span id=\"fshippingCost\"><span>See details</span></span></span>");
        // The Product alone in an ld+json array.
        for (String code : new String[]{"FNAC", "ELECTROCOSTO", "ZAVVIUK"}) {
            // In each template %1$s takes the product name and %2$s the product address, both
            // filled in by String.format below.
            pages.put(code, "<script type=\"application/ld+json\">[{\"@type\":\"Product\",\"name\":\"%1$s\",\"image\":\"/images/1.png\",\"url\":\"%2$s\","
                    + "\"offers\":{\"price\":\"81.25\",\"priceCurrency\":\"EUR\",\"availability\":\"https://schema.org/InStock\",\"url\":\"%2$s\"}}]</script>");
        }
        Map<String, String> urls = new LinkedHashMap<>();
        for (String code : pages.keySet()) {
            String name = first(code).getString("name");
            // The address is read from the home page before serve runs, and the stored page embeds
            // that same address where it has one, so the product must report exactly the address
            // asked for.
            urls.put(code, link(UtilsService.requestURL(service.getTienda(TiendasEnum.fromCodigo(code)).getHomeURL()), name));
            first(code).put("html", "<html><head></head><body>" + String.format(pages.get(code), name, urls.get(code)) + "</body></html>");
        }
        serve(catalogue);
        List<String> wrong = new ArrayList<>();
        for (String code : pages.keySet()) {
            try {
                Producto p = product(urls.get(code));
                // Each page must give the catalogue name, price 81.25, the address asked for, and
                // USD for EBAYUS or EUR for every other store; an exception is recorded instead of
                // stopping the loop.
                if (!first(code).getString("name").equals(p.nombre) || p.price != 81.25 || !urls.get(code).equals(p.url)
                        || !(code.equals("EBAYUS") ? "USD" : "EUR").equals(p.moneda)) {
                    wrong.add(code + " " + p.nombre + " " + p.price + " " + p.moneda + " " + p.url);
                }
            } catch (Exception e) {
                wrong.add(code + " " + e);
            }
        }
        assertEquals("[]", wrong.toString());
    }

    /**
     * Returns the live object inside catalogue, so a put on it changes what serve writes later.
     */
    private JSONObject first(String code) throws Exception {
        return catalogue.getJSONObject(code).getJSONArray("products").getJSONObject(0);
    }

    /** Has the stand-in serve this catalogue (a copy; it is read on each request). */
    private static void serve(JSONObject changed) throws Exception {
        // A new temporary file on each call, deleted when the JVM exits; the catalogue system
        // property then points at it.
        Path copy = Files.createTempFile("catalogue", ".json");
        copy.toFile().deleteOnExit();
        Files.write(copy, changed.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("catalogue", copy.toString());
    }

    /** Pages that lack a part the parser reads, or word it otherwise, still give their product. */
    @Test
    public void productPagesWithMissingOrOddPartsAreRead() throws Exception {
        // The shipping text differs per page: a Spanish-format amount, a word with no number, the
        // UK free-postage wording, and a pound amount with a comma.
        add("EBAY", "123456789013", "Piano de cola", ebay("www.ebay.es", "piano-de-cola/123456789013", "1.250,00 EUR"));
        add("EBAY", "123456789014", "Piano vertical", ebay("www.ebay.es", "piano-vertical/123456789014", "Consultar"));
        add("EBAYUK", "323456789013", "Grand piano", ebay("www.ebay.co.uk", "grand-piano/323456789013", "Free postage"));
        add("EBAYUK", "323456789015", "Concert piano", ebay("www.ebay.co.uk", "concert-piano/323456789015", "£1,003.50"));
        add("MEDIAMARKT", "1400003", "Piano digital", "<html><head><meta property=\"og:title\" content=\"Piano digital\">"
                + "<meta property=\"product:price:amount\" content=\"599.00\"></head></html>");
        add("PCCOMPONENTES", "piano-digital", "Piano digital", "<html><head><script type=\"application/ld+json\">[{\"@type\":\"Product\","
                + "\"name\":\"Piano digital\",\"image\":\"//www.pccomponentes.com/images/p.png\",\"offers\":{\"price\":\"579.00\","
                + "\"availability\":\"https://schema.org/InStock\",\"priceCurrency\":\"EUR\"}}]</script></head></html>");
        serve(catalogue);

        // Worked values: 1.250,00 EUR reads as 1250.00, Consultar and Free postage read as 0.00,
        // and £1,003.50 reads as 1003.50; the pages have no currency span, and the currency must
        // still be EUR on ebay.es and GBP on ebay.co.uk.
        Producto cola = product("https://www.ebay.es/itm/piano-de-cola/123456789013");
        assertEquals("EUR", cola.moneda);
        assertEquals(1250.00, cola.getGastosEnvio(Pais.ESPANA), 0.001);
        assertEquals(0.00, product("https://www.ebay.es/itm/piano-vertical/123456789014").getGastosEnvio(Pais.ESPANA), 0.001);
        Producto grand = product("https://www.ebay.co.uk/itm/grand-piano/323456789013");
        assertEquals("GBP", grand.moneda);
        assertEquals(0.00, grand.getGastosEnvio(Pais.UK), 0.001);
        assertEquals(1003.50, product("https://www.ebay.co.uk/itm/concert-piano/323456789015").getGastosEnvio(Pais.UK), 0.001);
        // This MediaMarkt page has only the og:title and product:price:amount metas, and the
        // product must keep the address it was read from.
        String mediamarkt = "https://www.mediamarkt.es/es/product/_piano-digital-1400003.html";
        Producto digital = product(mediamarkt);
        assertEquals(599.00, digital.price, 0.001);
        assertEquals(mediamarkt, digital.url);
        assertEquals(579.00, product("https://www.pccomponentes.com/piano-digital").price, 0.001);
    }

    /** eBay UK writes prices of a thousand pounds or more with a comma: such a result is still listed. */
    @Test
    public void ebayUkSearchReadsPricesOverAThousand() throws Exception {
        // The added item is appended to the EBAYUK products at 1299.00, and the search must list
        // exactly this one result at that price.
        catalogue.getJSONObject("EBAYUK").getJSONArray("products").put(new JSONObject().put("id", "323456789014").put("name", "Upright piano")
                .put("price", 1299.00).put("currency", "GBP").put("availability", "InStock").put("image", "/images/323456789014.png"));
        serve(catalogue);
        List<ProductoBusqueda> found = service.getTienda(TiendasEnum.EBAYUK).searchProductos("upright piano");
        assertEquals(1, found.size());
        assertEquals(1299.00, found.get(0).price, 0.001);
    }

    /** An Amazon item whose parent the API does not return is added on its own. */
    @Test
    public void amazonItemWithoutItsParentIsAdded() throws Exception {
        // parentASIN names an id absent from the catalogue; getProductos must still return this
        // item alone, with its own id and price.
        catalogue.getJSONObject("AMAZONES").getJSONArray("products").put(new JSONObject().put("id", "B0STANDES9").put("name", "Funda Sonora")
                .put("price", 9.99).put("currency", "EUR").put("image", "/images/B0STANDES9.png").put("parentASIN", "B0NOPARENT"));
        serve(catalogue);
        List<Producto> added = service.getTiendaByURL("https://www.amazon.es/dp/B0STANDES9").getProductos("https://www.amazon.es/dp/B0STANDES9");
        assertEquals(1, added.size());
        assertEquals("B0STANDES9", added.get(0).idLogico);
        assertEquals(9.99, added.get(0).price, 0.001);
    }

    private void add(String store, String id, String name, String page) throws Exception {
        catalogue.getJSONObject(store).getJSONArray("products").put(new JSONObject().put("id", id).put("name", name).put("html", page));
    }

    /** An eBay product page with no currency span, and this shipping text. */
    private static String ebay(String host, String path, String shipping) {
        // Every page built here has a canonical link on the given host, the heading Piano, a
        // 1500.00 price and the given shipping text, so the tests compare only shipping and
        // currency.
        return "<html><head><link rel=\"canonical\" href=\"https://" + host + "/itm/" + path + "\"></head><body><h1 itemprop=\"name\">Piano</h1>"
                + "<img itemprop=\"image\" src=\"https://" + host + "/images/p.png\"><span itemprop=\"price\" content=\"1500.00\"></span>"
                + "<span id=\"shSummary\"><span id=\"fshippingCost\"><span>" + shipping + "</span></span></span></body></html>";
    }

    /**
     * Takes the first product of the store the service matches to the address; a null store gives
     * NullPointerException.
     */
    private Producto product(String url) throws Exception {
        return service.getTiendaByURL(url).getProductos(url).get(0);
    }

    private static String availability(JSONObject item) throws Exception {
        return item.getString("availability");
    }

    /**
     * Parses the home page with Jsoup and returns the href, as written, of the first anchor whose
     * text equals the name exactly; otherwise it throws AssertionError.
     */
    private static String link(String home, String name) throws Exception {
        for (Element a : Jsoup.parse(home).select("a[href]")) {
            if (a.text().equals(name)) {
                return a.attr("href");
            }
        }
        throw new AssertionError("No link to " + name);
    }
}
