/*
 * Scrapes one Spanish store's product pages and search results into DatosParseoBean and
 * ProductoBusqueda objects, building on the jsoup-based scraper base class. parseaProducto fetches
 * the page with getJsoupDocument and reads Open Graph and product meta tags; searchProductos does
 * the same for each result card on the search page. Both turn an availability signal into a
 * Spanish label plus a boolean, and both derive the product id from the URL path through
 * extractId, so a search hit and its product page get the same id when their paths match. A price
 * that cannot be parsed is logged to Crashlytics and does not abort the call.
 */
package com.mirobex.zokea.services.tiendas.impl;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.DatosParseoBean;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.entities.ProductoBusqueda;
import com.mirobex.zokea.exceptions.ParserException;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.services.tiendas.TiendaHTMLScrapAbstract;
import com.mirobex.zokea.services.tiendas.TiendasEnum;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TiendaMediaMarkt extends TiendaHTMLScrapAbstract {

    /**
     * The context is written straight into the field inherited from the base class, so an instance
     * made with the plain constructor has no context.
     */
    public static TiendaMediaMarkt newInstance(Context context){

        TiendaMediaMarkt tienda = new TiendaMediaMarkt();
        tienda.context = context;
        return tienda;
    }

    @Override
    public TiendasEnum getCodigo() {
        return TiendasEnum.MEDIAMARKT;
    }

    @Override
    public DatosParseoBean parseaProducto(String url) throws ParserException {

        DatosParseoBean datos = new DatosParseoBean();

        // Se realiza la llamada y se recuperan los datos
        Document doc = getJsoupDocument(url);
        Element meta_name = doc.select("meta[property='og:title']").first();
        Element meta_img = doc.select("meta[property='og:image']").first();
        // A page without an og:title tag gives null rather than an exception; every other tag read
        // here is optional and gets a default below.
        if (meta_name == null) return null;
        Element link = doc.select("link[rel='canonical']").first();
        Element avail = doc.select("meta[property='og:availability']").first();
        Element price = doc.select("meta[property='product:price:amount']").first();

        // Any availability text other than "out of stock" or "preorder" counts as available, so an
        // unknown or missing value still shows the product as buyable.
        datos.disponibilidad = avail != null ? avail.attr("content") : "";
        if (datos.disponibilidad.equalsIgnoreCase("out of stock")){
            datos.disponibilidad = "No disponible";
            datos.disponible = false;
        }
        else if (datos.disponibilidad.equalsIgnoreCase("preorder")){
            datos.disponibilidad = "Para reservar";
            datos.disponible = true;
        }
        else {
            datos.disponibilidad = "Disponible";
            datos.disponible = true;
        }

        datos.url = link != null ? link.attr("href") : url;
        // The id comes from the canonical link rather than the requested URL, so different links
        // to the same product give the same id. Only a page without it falls back to the request.
        datos.idLogico = extractId(datos.url);
        datos.nombre = meta_name.attr("content");
        datos.urlPortada = meta_img != null ? meta_img.attr("content") : null;
        // The currency is fixed to EUR whatever the page says.
        datos.moneda = "EUR";
        if (price != null){
            try {
                // The meta content must use a dot as decimal separator: "199.99" gives 199.99,
                // while "199,99" throws and ends up in the catch below.
                datos.precio = Double.valueOf(price.attr("content"));
            }
            catch (NumberFormatException ne){

                FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + this.getNombre() +", number:[" + price.text() +"]");
                FirebaseCrashlytics.getInstance().recordException(ne);

                // Only the flag is reset here, so a price that cannot be read turns a product
                // listed as buyable into an unavailable one.
                datos.precio = 0D;
                datos.disponible = false;
            }

        }
        else {
            // A page with no price tag keeps the availability worked out above and reports a price
            // of 0.
            datos.precio = 0D;
        }
        // The same shipping cost to Spain is added for every product, whatever its price.
        datos.addGastosEnvio(Pais.ESPANA, 1.99);

        return datos;
    }

    @Override
    public String getURLAff(String url) {
        // MessageFormat fills the four numbered placeholders in order. The product URL is encoded
        // so that it survives as a single query parameter of the redirect.
        return MessageFormat.format("http://clk.tradedoubler.com/click?epi={0}&p={1}&a={2}&url={3}",
                /*{0}*/ "ZOKEA",
                /*{1}*/ "270504",
                /*{2}*/ "YOUR_AFFILIATE_ID",
                /*{3}*/ UtilsService.encodeURL(url));
    }

    @Override
    public List<ProductoBusqueda> searchProductos(String keyword) throws ParserException{

        List<ProductoBusqueda> results = new ArrayList<>();

        String urlSearch = MessageFormat.format("https://www.mediamarkt.es/es/search.html?searchProfile=onlineshop&channel=mmeses&query={0}",
                UtilsService.encodeURL(keyword));
        
        Document doc = getJsoupDocument(urlSearch);
        // Each match is one result card. A page with no cards returns null, not an empty list, so
        // callers must handle null for "no results".
        Elements resultados = doc.select("ul.products-list li div.product-wrapper");
        if (resultados == null || resultados.size() == 0) return null;

        for (int cont = 0; cont < resultados.size(); cont++){

            Element resultado = resultados.get(cont);
            ProductoBusqueda datos = new ProductoBusqueda();
            Element elName = resultado.select("h2 a").first();
            Element elImage = resultado.select("figure.photo-wrapper img").first();
            // The attribute selector compares the whole class value, so the element's class must
            // be exactly "price small".
            Element elPrice = resultado.select("div.price-box  div[class='price small']").first();

            // A card with no title link or no image is skipped and never added to the results.
            if (elName == null || elImage == null) continue;

            datos.nombre = elName.text();
            datos.imagenUrl = "https:" + elImage.attr("data-original");
            if (elPrice != null) {
                datos.disponibilidad = "Disponible";
                datos.disponible = true;
                try {
                    // The order of the replacements matters: "1.299,99" becomes "1299,99" and then
                    // "1299.99", and "1.299,-" becomes "1.299", then "1299". If the comma were
                    // converted first, the dot removal would delete the decimal point as well.
                    datos.price = Double.valueOf(elPrice.text().replace(",-", "").replace(".", "").replace(",", "."));
                }
                catch (NumberFormatException ne){
                    FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + this.getNombre() +", keyword: [" + keyword + "], number:[" + elPrice.text() + "]");
                    FirebaseCrashlytics.getInstance().recordException(ne);

                    // A card whose price text cannot be read is dropped from the results, unlike a
                    // card that has no price at all.
                    continue;
                }
            }
            else {
                datos.price = 0D;
                datos.disponibilidad = "No disponible";
                datos.disponible = false;
            }

            // The href is site-relative. The query string is cut off so that
            // "/es/product/_tv-123.html?x=1" becomes the stable URL ending in "_tv-123.html", and
            // extractId sees a clean path.
            datos.url = "https://www.mediamarkt.es" + elName.attr("href");
            if (datos.url.contains("?")) datos.url = datos.url.substring(0, datos.url.indexOf("?"));
            datos.idLogico = extractId(datos.url);
            datos.moneda = "EUR";
            datos.tienda = getCodigo().getCodigo();
            results.add(datos);
        }

        return results;
    }

    @Override
    public Pais getPais() {
        return Pais.ESPANA;
    }

    @Override
    public String extractId(String url) {

        if(url==null || url.isEmpty()) return "";

        try {

            URL url_procesada = new URL(url);
            String path = url_procesada.getPath();

            // The id is what follows the last hyphen in the path, minus ".html":
            // "/es/product/_tv-55-1234567.html" gives "1234567". A path with no hyphen makes
            // lastIndexOf return -1, so the whole path without ".html" comes back, for example
            // "/es/x".
            return path.substring(path.lastIndexOf("-") + 1).replace(".html", "");
        }
        catch (Exception ex){
            // A malformed URL is logged with the store code as tag and gives an empty id, the same
            // as null or empty input.
            Log.w(getCodigo().getCodigo(), "Error parseando URL", ex);
        }

        return "";
    }

    @Override
    public boolean hasEnvio(Pais destino) {
        return destino.equals(Pais.ESPANA);
    }

    @Override
    public String getAcceptHost() {
        return "mediamarkt.es";
    }

    @Override
    public String getHomeURL() {
        return "http://www.mediamarkt.es";
    }

    @Override
    public String getNombreEN() {
        return "MediaMarkt";
    }

    @Override
    public String getNombreES() {
        return "MediaMarkt";
    }

    @Override
    public String getRegexpURLAccept() {
        // Only product pages under /es/product/ are accepted, over http or https.
        return "^http(?:s)?:\\/\\/www\\.mediamarkt\\.es\\/es\\/product\\/(?:.*)";
    }

    @Override
    public int getResourceIdLogo() {
        return R.drawable.icon_mediamarkt;
    }
}
