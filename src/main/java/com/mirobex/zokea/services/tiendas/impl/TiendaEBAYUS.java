/*
 * Scrapes the US eBay site for the store framework: parseaProducto reads one item page's
 * schema.org microdata into a DatosParseoBean, and searchProductos turns a search results page
 * into ProductoBusqueda rows. Both fill their logical ids through extractId. Pages come from the
 * inherited getJsoupDocument, and newInstance supplies the Android Context. The other overrides
 * return fixed metadata: shipping only to Pais.USA, the accepted host and URL pattern, the
 * affiliate link, names and logo.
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

import java.io.Serializable;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TiendaEBAYUS extends TiendaHTMLScrapAbstract implements Serializable {


    /**
     * Factory that stores the given Context in the inherited context field before returning the
     * instance.
     */
    public static TiendaEBAYUS newInstance(Context context){
        TiendaEBAYUS tienda = new TiendaEBAYUS();
        tienda.context = context;
        return tienda;
    }

    @Override
    public TiendasEnum getCodigo() {
        return TiendasEnum.EBAYUS;
    }

    @Override
    public DatosParseoBean parseaProducto(String url) throws ParserException {
        DatosParseoBean datosParseoBean = new DatosParseoBean();

        Document doc = getJsoupDocument(url);
        Element urlElement = doc.select("link[rel='canonical']").first();
        Element nombreElement = doc.select("h1[itemprop='name']").first();
        Element precioElement = doc.select("span[itemprop='price']").first();
        Element disponibilidadElement = doc.select("span[itemprop='availability']").first();
        Element imgElement = doc.select("img[itemprop='image']").first();
        Element monedaElement = doc.select("span[itemprop='priceCurrency']").first();

        // A page without an h1 name or an itemprop image is rejected with ParserException instead
        // of returning a partial bean; price, currency and availability are optional.
        if (nombreElement != null && imgElement != null){
            // When present, the canonical href replaces the requested URL, and the id is taken
            // from whichever URL is kept.
            datosParseoBean.url = urlElement != null ? urlElement.attr("href") : url;
            datosParseoBean.idLogico = extractId(datosParseoBean.url);
            // Removes a "Detalles de " prefix from the heading text, then trims.
            datosParseoBean.nombre = nombreElement.text().replace("Detalles de ", "").trim();
            // USD is assumed when the page gives no priceCurrency element.
            datosParseoBean.moneda = monedaElement != null ? monedaElement.attr("content") : "USD";
            datosParseoBean.urlPortada =imgElement.attr("src");

            // Price comes from the content attribute, not the visible text, so it needs no
            // currency cleanup; an absent or empty attribute takes the no-price branch below.
            if (precioElement != null && !precioElement.attr("content").isEmpty()) {
                try {
                    datosParseoBean.precio = Double.valueOf(precioElement.attr("content"));
                    if (disponibilidadElement != null) {
                        String dispo = disponibilidadElement.attr("content");
                        if (dispo.toUpperCase().endsWith("InStock".toUpperCase())) {
                            datosParseoBean.disponibilidad = "Disponible";
                            datosParseoBean.disponible = true;
                        } else if (dispo.toUpperCase().endsWith("SoldOut".toUpperCase())) {
                            datosParseoBean.disponibilidad = "No disponible";
                            datosParseoBean.disponible = false;
                        } else if (dispo.toUpperCase().endsWith("PreOrder".toUpperCase())) {
                            datosParseoBean.disponibilidad = "Para reservar";
                            datosParseoBean.disponible = true;
                        }
                    }
                } catch (NumberFormatException nfe) {
                    //Si no se puede parsear el número, no hay precio
                    FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + getNombre()  + ", number:[" + precioElement.attr("content") + "]");
                    FirebaseCrashlytics.getInstance().recordException(nfe);
                    // A malformed price still reaches the shipping step below, because that step
                    // sits outside this try.
                    datosParseoBean.precio = 0.0;
                    datosParseoBean.disponibilidad = "No disponible";
                    datosParseoBean.disponible = false;
                }
		// Free shipping to the USA is recorded first as the default; a cost parsed from the
		// shipping summary is added for the same country afterwards.
		datosParseoBean.addGastosEnvio(Pais.USA, 0.0);

                Element precioEnvioElement = doc.select("span[id='shSummary'] span[id='fshippingCost'] span").first();
                // Skips the element when its text is empty or "FREE" in any case, so only a
                // charged amount is parsed.
                if (precioEnvioElement != null && precioEnvioElement.text() != null && !precioEnvioElement.text().isEmpty() && !"".equalsIgnoreCase(precioEnvioElement.text()) && !"FREE".equalsIgnoreCase(precioEnvioElement.text())){
                    // Keeps only digits and dots, so "US $1,004.99" becomes "1004.99". Text without
                    // a number leaves the free shipping recorded above.
                    try {
                        datosParseoBean.addGastosEnvio(Pais.USA, Double.parseDouble(precioEnvioElement.text().replaceAll("[^0-9\\.]", "")));
                    } catch (NumberFormatException nfe) {
                        FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + getNombre()  + ", number:[" + precioEnvioElement.text() + "]");
                        FirebaseCrashlytics.getInstance().recordException(nfe);
                    }
                }

            } else {
                //Sin precio, el producto se marca como no disponible
                datosParseoBean.precio = 0.0;
                datosParseoBean.disponibilidad = "No disponible";
                datosParseoBean.disponible = false;
            }
        } else {
            throw new ParserException("No se ha podido obtener nombre");
        }
        return datosParseoBean;
    }

    @Override
    public String getURLAff(String url) {
        // MessageFormat puts the encoded item URL in {0} (mpre) and the fixed "ZOKEA" tag in {1}
        // (customid).
        return MessageFormat.format("http://rover.ebay.com/rover/1/1185-53479-19255-0/1?ff3=4&pub=PUBLISHER_ID&toolid=10001&campid=CAMPAIGN_ID&customid={1}&mpre={0}", UtilsService.encodeURL(url), "ZOKEA");
    }

    @Override
    public List<ProductoBusqueda> searchProductos(String keywords) throws ParserException {
        List<ProductoBusqueda> resultados = new ArrayList<ProductoBusqueda>();
        Elements filas = null;
        Document doc = getJsoupDocument(MessageFormat.format("https://www.ebay.com/sch/i.html?_from=R40&_sacat=0&_nkw={0}&_blrs=recall_filtering", UtilsService.encodeURL(keywords)));
        filas = doc.select("ul[class*='srp-results'] li[class*='s-item']");
        // A page with no result rows returns null, while rows that are all unusable give an empty
        // list, so callers must handle both.
        if (filas == null || filas.size() == 0){
            return null;
        }
        for (int i = 0; i < filas.size(); i++){
            Element fila = filas.get(i);
            ProductoBusqueda producto = new ProductoBusqueda();
            Element productoElement = fila.select("a").first();
            // The image is looked up only inside the row's first link; rows lacking either one are
            // skipped by the check below.
            Element imagenElement = productoElement != null ? productoElement.select("img.s-item__image-img").first() : null;
            Element precioElement = fila.select("span[class='s-item__price']").first();

            if (productoElement != null && imagenElement != null){
                // The product name comes from the image alt text.
                producto.nombre = imagenElement.attr("alt");
                producto.imagenUrl = imagenElement.attr("src");
                if (precioElement != null) {
                        // "$" and thousands commas are removed here, so "$1,012.99 to $1,020.00"
                        // becomes "1012.99 to 1020.00". The range check below then keeps "1012.99".
                        String precio = precioElement.text().replace("$","").replace(",", "").trim();
                        //"View" indica que no hay precio; si hay un espacio (rango de precios) nos quedamos con la primera parte
                        if ("View".equalsIgnoreCase(precio)){
                            // A "View" placeholder counts as price 0, which marks the row
                            // unavailable further down.
                            producto.price = 0.0;
                        } else {
                            if (precio.contains(" ")) {
                                precio = precio.substring(0, precio.indexOf(" "));
                            }
                            try {
                                producto.price = Double.valueOf(precio);
                            } catch (NumberFormatException nfe) {
                                //Si no se puede parsear el número, no hay precio
                                FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + getNombre() + ", keyword: [" + keywords + "], number:[" + precioElement.text() + "]");
                                FirebaseCrashlytics.getInstance().recordException(nfe);
                                // A row whose price text cannot be parsed is left out of the
                                // results entirely.
                                continue;
                            }
                        }
                }

                // Availability depends only on price: any positive value means "Disponible"; with
                // no price element the price keeps its ProductoBusqueda initial value.
                producto.disponibilidad = producto.price >0.0 ? "Disponible" : "No disponible";

                producto.url = productoElement.attr("href");
                if (producto.url.contains("?")){
                    producto.url = producto.url.substring(0,producto.url.indexOf("?"));
                }
                producto.idLogico = extractId(producto.url);
                producto.disponible = "Disponible".equalsIgnoreCase(producto.disponibilidad.trim());
                // Search rows are always tagged USD, whereas parseaProducto reads the currency
                // from the page.
                producto.moneda = "USD";
                producto.tienda = getCodigo().getCodigo();
                resultados.add(producto);
            }
        }
        return resultados;
    }

    @Override
    public Pais getPais() {
        return Pais.USA;
    }

    @Override
    public String extractId(String url) {
        // Null or empty input gives an empty id instead of an exception.
        if (url == null || url.isEmpty()){
            return "";
        } else {
            try {
                URL parsedUrl = new URL(url);
                String path = parsedUrl.getPath();
                if (path.contains("#")) {
                    path = path.substring(0, path.indexOf("#")-1);
                }
                // Takes the last path segment, then the part after its last '-'. With no '-',
                // lastIndexOf gives -1, so the whole segment is kept; e.g.
                // "/itm/Some-Title/123456789" and "/itm/123456789" both yield "123456789".
                path = path.substring(path.lastIndexOf("/")+1);
                return path.substring(path.lastIndexOf("-")+1);
            } catch (Exception e){
                // Any failure, such as a malformed URL, is logged under the store code and yields
                // an empty id.
                Log.w(getCodigo().getCodigo(), "Error parseando URL", e);
                return "";
            }
        }
    }

    @Override
    public boolean hasEnvio(Pais pais) {
        // Only the USA is served, the same single country that parseaProducto passes to
        // addGastosEnvio.
        return pais.equals(Pais.USA);
    }

    @Override
    public String getAcceptHost() {
        return "ebay.com";
    }

    @Override
    public String getHomeURL() {
        return "http://www.ebay.com";
    }

    @Override
    public String getNombreEN() {
        return "ebay USA";
    }

    @Override
    public String getNombreES() {
        return "ebay USA";
    }

    @Override
    public String getRegexpURLAccept() {
        return "^http(?:s)?:\\/\\/(?:www|m)\\.ebay\\.com\\/itm(?:\\/?(?:.*))\\/(\\d*)(?:.*)";
    }

    @Override
    public int getResourceIdLogo() {
        return R.drawable.icon_ebay;
    }
}
