/*
 * Scrapes a Spanish store whose product pages carry schema.org data as JSON-LD script blocks and
 * whose search page uses schema.org microdata. parseaProducto parses each application/ld+json
 * script with org.json and fills the bean from any block whose @type contains "product". A JSON or
 * field error in any block stops the call with a ParserException. searchProductos turns each
 * Product microdata element into a ProductoBusqueda. In both, extractId uses the last path segment
 * of the URL as the id.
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

import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TiendaPcComponentes extends TiendaHTMLScrapAbstract {

    public static TiendaPcComponentes newInstance(Context context){

        TiendaPcComponentes tienda = new TiendaPcComponentes();
        tienda.context = context;
        return tienda;
    }

    @Override
    public TiendasEnum getCodigo() {
        return TiendasEnum.PCCOMPONENTES;
    }

    @Override
    public DatosParseoBean parseaProducto(String url) throws ParserException {

        DatosParseoBean datos = new DatosParseoBean();

        // Se realiza la llamada y se recuperan los datos
        Document doc = getJsoupDocument(url);
        Elements scripts = doc.select("script[type='application/ld+json']");
        // A page without JSON-LD returns an empty bean, neither null nor an exception.
        if (scripts == null || scripts.isEmpty()) return datos;

        for (int cont = 0; cont < scripts.size(); cont++) {

            try {
                Element el = scripts.get(cont);

                String html = el.html();
                JSONObject json;
                // A block wrapped in an array has its first and last characters removed, so
                // "[{...}]" is parsed as the single object "{...}".
                if (html.startsWith("[")){
                    json = new JSONObject(html.substring(1, html.length() - 1));
                }
                else
                    json = new JSONObject(html);

                // getString throws when @type is missing, so a block without it fails the whole
                // parse through the catch below.
                String datatype = json.getString("@type");
                // The match is a case-insensitive substring test, so "Product" and "ProductGroup"
                // both qualify. When several blocks match, the later one overwrites the fields set
                // by the earlier one.
                if (datatype != null && datatype.toUpperCase().contains("PRODUCT")) {

                    String name = json.getString("name");
                    String image = "https:" + json.getString("image");

                    JSONObject offers = json.getJSONObject("offers");
                    String price;
                    // A plain offer supplies price and an aggregate offer supplies lowPrice. If
                    // neither is there, the exception below becomes a ParserException.
                    if (offers.has("price"))
                        price = offers.getString("price");
                    else if (offers.has("lowPrice"))
                        price = offers.getString("lowPrice");
                    else
                        throw new Exception("No se ha podido obtener precio");

                    // With nested offers, the price comes from the outer object but availability
                    // and currency come from the inner one, which must be a JSON object, not an
                    // array.
                    if (offers.has("offers"))
                        offers = offers.getJSONObject("offers");

                    String avail = offers.getString("availability");
                    String currency = offers.getString("priceCurrency");

                    datos.nombre = name;
                    datos.urlPortada = image;
                    try {
                        // A price that cannot be read becomes 0, but availability and currency are
                        // still filled in.
                        datos.precio = Double.valueOf(price);
                    }
                    catch (NumberFormatException ne){
                        FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + this.getNombre() +", number:[" + price +"]");
                        FirebaseCrashlytics.getInstance().recordException(ne);

                        datos.precio = 0D;
                    }
                    if (avail.contains("InStock")) {
                        datos.disponibilidad = "Disponible";
                        datos.disponible = true;
                    }
                    else if (avail.contains("SoldOut") || avail.contains("OutOfStock")) {
                        datos.disponibilidad = "No disponible";
                        datos.disponible = false;
                    }
                    else if (avail.contains("PreOrder")) {
                        datos.disponibilidad = "Para reservar";
                        datos.disponible = true;
                    }
                    datos.moneda = currency;
                    // The requested URL, with its query string cut off, is used as the product
                    // URL, not the page's canonical link.
                    datos.url = url;
                    if (datos.url.contains("?")) datos.url = datos.url.substring(0, datos.url.indexOf("?"));
                    datos.idLogico = extractId(datos.url);
                    // Shipping is taken from a DeliveryChargeSpecification. A price specification
                    // of any other type adds no shipping entry, and having none at all records
                    // free shipping to Spain.
                    if (offers.has("priceSpecification"))
                    {
                        JSONObject priceSpecification = offers.getJSONObject("priceSpecification");
                        if (priceSpecification.has("@type") && priceSpecification.getString("@type").equalsIgnoreCase("DeliveryChargeSpecification"))
                            datos.addGastosEnvio(Pais.ESPANA, priceSpecification.getDouble("price"));
                    }
                    else
                        datos.addGastosEnvio(Pais.ESPANA, 0D);
                }
            }
            catch (Exception ex){
                FirebaseCrashlytics.getInstance().log("Error obteniendo datos de " + url);
                // Any failure, JSON errors included, ends the loop and is rethrown wrapped in a
                // ParserException.
                throw new ParserException(ex);
            }
        }

        return datos;
    }

    @Override
    public String getURLAff(String url) {
        return MessageFormat.format("http://track.effiliation.com/servlet/effi.redir?id_compteur=YOUR_COUNTER_ID&url={0}&effi_id={1}",
                /*{0}*/ UtilsService.encodeURL(url),
                /*{1}*/ "ZOKEA");
    }

    @Override
    public List<ProductoBusqueda> searchProductos(String keyword) throws ParserException{

        List<ProductoBusqueda> results = new ArrayList<>();

        String urlSearch = MessageFormat.format("https://www.pccomponentes.com/buscar/?query={0}", UtilsService.encodeURL(keyword));

        Document doc = getJsoupDocument(urlSearch);
        // Any element whose itemtype equals the Product schema URL counts as a result. A page with
        // none gives null, not an empty list.
        Elements resultados = doc.select("*[itemtype='http://schema.org/Product']");
        if (resultados == null || resultados.size() == 0) return null;

        for (int cont = 0; cont < resultados.size(); cont++){

            Element resultado = resultados.get(cont);
            ProductoBusqueda datos = new ProductoBusqueda();
            Element elName = resultado.select("a[itemprop='url']").first();
            Element elImage = resultado.select("img[itemprop='image']").first();
            Element elPrice = resultado.select("meta[itemprop='price']").first();
            Element elAvail = resultado.select("meta[itemprop='availability']").first();

            if (elName == null || elImage == null) continue;

            // Results whose name contains "NO-INCLUIR", in any case, are left out.
            if (elName.text().toUpperCase().contains("NO-INCLUIR")) continue;

            datos.nombre = elName.text();
            datos.imagenUrl = "https:" + elImage.attr("src");
            // Without a price meta the price keeps the ProductoBusqueda default. A price that
            // cannot be parsed drops the result.
            if (elPrice != null) {
                try {
                    datos.price = Double.valueOf(elPrice.attr("content"));
                }
                catch (NumberFormatException ne){
                    FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + this.getNombre() +", keyword: [" + keyword + "], number:[" + elPrice.text() + "]");
                    FirebaseCrashlytics.getInstance().recordException(ne);

                    continue;
                }

            }
            if (elAvail != null){
                datos.disponibilidad = elAvail.attr("content");
            }
            // Only an availability content equal to "in stock", ignoring case, counts as
            // available. A missing meta leaves the label at its default and the flag false.
            datos.disponible = "in stock".equalsIgnoreCase(datos.disponibilidad);

            // The href is site-relative. Unlike the product page path, its query string is not cut
            // off here.
            datos.url = "https://www.pccomponentes.com" + elName.attr("href");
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

            // The id is the last path segment: "/tarjeta-grafica-x" gives "tarjeta-grafica-x", and
            // a path ending in "/" gives an empty id.
            return path.substring(path.lastIndexOf("/") + 1);
        }
        catch (Exception ex){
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
        return "pccomponentes.com";
    }

    @Override
    public String getHomeURL() {
        return "https://www.pccomponentes.com";
    }

    @Override
    public String getNombreEN() {
        return "PcComponentes";
    }

    @Override
    public String getNombreES() {
        return "PcComponentes";
    }

    @Override
    public String getRegexpURLAccept() {
        // Any path on the www host is accepted, over http or https.
        return "^http(?:s)?:\\/\\/www\\.pccomponentes\\.com\\/(?:.*)";
    }

    @Override
    public int getResourceIdLogo() {
        return R.drawable.icon_pccomponentes;
    }
}
