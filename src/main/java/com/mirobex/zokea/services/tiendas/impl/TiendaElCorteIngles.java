/*
 * Scrapes the Spanish El Corte Inglés site: parseaProducto reads an item page into a
 * DatosParseoBean, and searchProductos turns a search listing into ProductoBusqueda rows, both
 * deriving idLogico through extractId. Pages are fetched with the inherited getJsoupDocument, and
 * newInstance supplies the Android Context. Prices are in EUR and shipping is offered only to
 * Pais.ESPANA. The remaining overrides give the fixed host, URL pattern, affiliate link, names and
 * logo.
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
import com.mirobex.zokea.services.tiendas.TiendaHTMLScrapAbstract;
import com.mirobex.zokea.services.tiendas.TiendasEnum;

import java.io.Serializable;
import java.net.URL;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TiendaElCorteIngles extends TiendaHTMLScrapAbstract implements Serializable {


    /**
     * Factory that stores the given Context in the inherited context field before returning the
     * instance.
     */
    public static TiendaElCorteIngles newInstance(Context context){
        TiendaElCorteIngles tienda = new TiendaElCorteIngles();
        tienda.context = context;
        return tienda;
    }

    @Override
    public TiendasEnum getCodigo() {
        return TiendasEnum.ELCORTEINGLES;
    }

    @Override
    public DatosParseoBean parseaProducto(String url) throws ParserException {
        DatosParseoBean datosParseoBean = new DatosParseoBean();

        Document doc = getJsoupDocument(url);
        Element urlElement = doc.select("link[rel='canonical']").first();
        Element nombreElement = doc.select("h1").first();
        Element precioElement = doc.select("span[itemprop='price']").first();
        Element disponibilidadElement = doc.select("meta[itemprop='availability']").first();
        Element imgElement = doc.select("img[itemprop='image']").first();

        // A missing h1 or itemprop image rejects the page with ParserException; price and
        // availability are optional.
        if (nombreElement != null && imgElement != null){
            datosParseoBean.url = urlElement != null ? urlElement.attr("href") : url;
            datosParseoBean.idLogico = extractId(datosParseoBean.url);
            datosParseoBean.nombre = nombreElement.text();
            datosParseoBean.moneda = "EUR";
            datosParseoBean.urlPortada = "http:" + imgElement.attr("src");


            if (precioElement != null) {
                try {
                    // Removes the euro sign and every comma from the visible price text before
                    // parsing; unlike searchProductos, dots are kept.
                    datosParseoBean.precio = Double.valueOf(precioElement.text().replace("€", "").replace(",", ""));
                    if (disponibilidadElement != null) {
                        String dispo = disponibilidadElement.attr("content");
                        // Availability must equal a full schema.org URL, ignoring case, so any
                        // other form matches none of the three and leaves the bean's availability
                        // fields untouched.
                        if ("http://schema.org/InStock".equalsIgnoreCase(dispo)) {
                            datosParseoBean.disponibilidad = "Disponible";
                            datosParseoBean.disponible = true;
                        } else if ("http://schema.org/SoldOut".equalsIgnoreCase(dispo)) {
                            datosParseoBean.disponibilidad = "No disponible";
                            datosParseoBean.disponible = false;
                        } else if ("http://schema.org/PreOrder".equalsIgnoreCase(dispo)) {
                            datosParseoBean.disponibilidad = "Para reservar";
                            datosParseoBean.disponible = true;
                        }
                    }
                } catch (NumberFormatException nfe) {
                    //Si no se puede parsear el número, no hay precio
                    FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + getNombre() + ", number:[" + precioElement.text() + "]");
                    FirebaseCrashlytics.getInstance().recordException(nfe);
                    // After a parse failure the product still gets a shipping cost below.
                    datosParseoBean.precio = 0.0;
                    datosParseoBean.disponibilidad = "No disponible";
                    datosParseoBean.disponible = false;
                }
                //Segun la URL ponemos el precio de envío de uno u otro
                if (datosParseoBean.url.contains("/videojuegos/") ||
                        datosParseoBean.url.contains("/cine/") ||
                        datosParseoBean.url.contains("/musica/")){
                    // Video game, film and music URLs get 2.9 shipping to Spain, and any other URL
                    // gets 5.9; the check runs on the canonical URL when one was found.
                    datosParseoBean.addGastosEnvio(Pais.ESPANA, 2.9);
                } else {
                    datosParseoBean.addGastosEnvio(Pais.ESPANA, 5.9);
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
        // The encoded product URL fills {0} (p) and the fixed "ZOKEA" tag fills {1} (clickref);
        // one-argument URLEncoder.encode uses the platform default encoding.
        return MessageFormat.format("https://www.awin1.com/cread.php?awinmid=13075&awinaffid=AFFILIATE_ID&clickref={1}&p={0}", URLEncoder.encode(url), "ZOKEA");
    }

    @Override
    public List<ProductoBusqueda> searchProductos(String keywords) throws ParserException {
        List<ProductoBusqueda> resultados = new ArrayList<ProductoBusqueda>();
        Elements filas = null;
        Document doc = getJsoupDocument(MessageFormat.format("http://www.elcorteingles.es/search/?s={0}", URLEncoder.encode(keywords)));
        filas = doc.select("ul[class*='product-list'] li[class*='product']");
        // A page with no product rows returns null, while rows that are all unusable give an empty
        // list.
        if (filas == null || filas.size() == 0){
            return null;
        }
        for (int i = 0; i < filas.size(); i++){
            Element fila = filas.get(i);
            ProductoBusqueda producto = new ProductoBusqueda();
            Element nombreElement = fila.select("h3[class='info-name'] a").first();
            Element imagenElement = fila.select("div[class='product-image'] a img").first();
            Element precioElement = fila.select("div[class='product-price'] span[class*='current']").first();
            Element idCestaElement = fila.select("div[class='actions'] a[data-event='add_to_cart']").first();


            // Rows without a name link or an image are left out without error.
            if (nombreElement != null && imagenElement != null){
                producto.nombre = nombreElement.text();
                producto.imagenUrl = "http:" + imagenElement.attr("src");

                if (precioElement != null){
                    // "Gratis" becomes price 0 but the row still counts as available, unlike a row
                    // with no price element.
                    if (!"Gratis".equalsIgnoreCase(precioElement.text())) {
                        try {
                            // Converts Spanish number format: "1.299,95 €" loses the euro sign and
                            // the thousands dot, and its comma becomes a point, giving "1299.95 ",
                            // which Double.valueOf accepts because it ignores surrounding
                            // whitespace.
                            producto.price = Double.valueOf(precioElement.text().replace("€", "").replace(".", "").replace(",", "."));
                        } catch (NumberFormatException nfe) {
                            //Si no se puede parsear el número, no hay precio
                            FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + getNombre() + ", keyword: [" + keywords + "], number:[" + precioElement.text() + "]");
                            FirebaseCrashlytics.getInstance().recordException(nfe);
                            // A row with an unparseable price is dropped from the results.
                            continue;
                        }
                    } else {
                        producto.price = 0.0;
                    }
                    producto.disponibilidad = "Disponible";
                    producto.disponible = true;
                } else {
                    producto.price = 0.0;
                    producto.disponibilidad = "No disponible";
                    producto.disponible = false;
                }

                // The href is joined onto the site root, so it must be a root-relative path such
                // as "/electronica/A12345678-televisor/".
                producto.url = "http://www.elcorteingles.es" + nombreElement.attr("href");
                producto.idLogico = extractId(producto.url);
                producto.moneda = "EUR";
                producto.tienda = getCodigo().getCodigo();
                resultados.add(producto);
            }
        }
        return resultados;
    }

    @Override
    public Pais getPais() {
        return Pais.ESPANA;
    }

    @Override
    public String extractId(String url) {
        if (url == null || url.isEmpty()){
            return "";
        } else {
            try {
                URL parsedUrl = new URL(url);
                String path = parsedUrl.getPath();
                // Drops one trailing slash so the last segment is not empty.
                if (path.endsWith("/")){
                    path = path.substring(0, path.length()-1);
                }
                path = path.substring(path.lastIndexOf("/")+1);
                // Keeps the part before the first '-', e.g. "/electronica/A12345678-televisor/"
                // gives "A12345678". A segment with no '-' makes substring(0, -1) throw, which the
                // catch turns into an empty id.
                return path.substring(0, path.indexOf("-"));
            } catch (Exception e){
                Log.w(getCodigo().getCodigo(), "Error parseando URL", e);
                return "";
            }
        }
    }

    @Override
    public boolean hasEnvio(Pais pais) {
        // Only Spain is served, the same country used for addGastosEnvio in parseaProducto.
        return pais.equals(Pais.ESPANA);
    }

    @Override
    public String getAcceptHost() {
        return "elcorteingles.es";
    }

    @Override
    public String getHomeURL() {
        return "http://www.elcorteingles.es";
    }

    @Override
    public String getNombreEN() {
        return "El Corte Inglés";
    }

    @Override
    public String getNombreES() {
        return "El Corte Inglés";
    }

    @Override
    public String getRegexpURLAccept() {
        return "^http(?:s)?:\\/\\/www\\.elcorteingles\\.es\\/(?:\\w*)\\/(A(?:\\d*))-(?:[^\\/]*)";
    }

    @Override
    public int getResourceIdLogo() {
        return R.drawable.icon_elcorteingles;
    }
}
