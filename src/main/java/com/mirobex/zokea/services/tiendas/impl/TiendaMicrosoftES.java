/*
 * Scrapes one online store's product pages and search results. Region-specific values (locale,
 * currency, country, price parsing) sit in overridable methods so a subclass can point it at
 * another region. parseaProducto reads the canonical link, the title, the schema.org offer metas
 * and og:image. searchProductos reads each schema.org Product section and turns its displayed
 * price text into a number through parsePrice. extractId returns the regex match for product URLs
 * and falls back to an MD5 hex digest of the URL, so every non-empty URL gets a deterministic id.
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
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TiendaMicrosoftES extends TiendaHTMLScrapAbstract implements Serializable {

    /**
     * Matches Spanish product URLs with a "/store" segment. Group 1 captures the second path
     * segment after "/p/", but extractId returns the whole match.
     */
    private static Pattern regUrl= Pattern.compile("https:\\/\\/www\\.microsoft\\.com\\/es-es(?:\\/store)\\/p\\/(?:[a-z0-9\\-]*)\\/([a-z0-9\\-]*)\\/(?:.*)");

    /**
     * "GRATIS" in any case gives 0. Otherwise the euro sign and the thousands dots are removed and
     * the decimal comma becomes a dot, so "1.049,99€" gives 1049.99. Text in any other format
     * throws NumberFormatException, which the caller handles.
     */
    public Double parsePrice(String texto){
        if ("GRATIS".equalsIgnoreCase(texto))
            return 0D;

        return Double.valueOf(texto.replace("€", "").replace(".", "").replace(",", "."));
    }

    @Override
    public String getRegexpURLAccept() {
        // Unlike regUrl, this pattern makes "/store" optional and takes its locale from getLocale,
        // so a subclass that overrides the locale gets matching URLs.
        return "^http(?:s)?:\\/\\/www\\.microsoft\\.com\\/" + getLocale() + "(?:\\/store)?\\/p\\/(?:.*)";
    }

    public static TiendaMicrosoftES newInstance(Context context){

        TiendaMicrosoftES tienda = new TiendaMicrosoftES();
        tienda.context = context;
        return tienda;
    }

    @Override
    public TiendasEnum getCodigo() {
        return TiendasEnum.MICROSOFT_ES;
    }

    @Override
    public DatosParseoBean parseaProducto(String url) throws ParserException {

        DatosParseoBean datos = new DatosParseoBean();

        // Se realiza la llamada y se recuperan los datos
        Document doc = getJsoupDocument(url);
        Element link = doc.select("link[rel='canonical']").first();
        Element name = doc.select("div[id='productTitle'] h1").first();
        // jsoup compares attribute names without regard to case, so itemProp and itemprop select
        // the same attribute.
        Element price = doc.select("div[itemProp='offers'] meta[itemprop='price']").first();
        Element currency = doc.select("div[itemProp='offers'] meta[itemProp='priceCurrency']").first();
        Element image = doc.select("meta[property='og:image']").first();

        // A missing title or image throws here, whereas a missing price only marks the product
        // unavailable.
        if (name == null || image == null) throw new ParserException("No se ha podido obtener nombre");

        // Establecemos datos
        datos.url = link != null ? link.attr("href") : url;
        // The query string is cut off so the stored URL and its id do not change with tracking
        // parameters.
        if (datos.url.contains("?")) datos.url = datos.url.substring(0, datos.url.indexOf("?"));
        datos.idLogico = extractId(datos.url);
        datos.nombre = name.text();
        // The page's own priceCurrency is used when present; getMoneda is only the fallback.
        datos.moneda = currency != null ? currency.attr("content") : getMoneda();
        datos.urlPortada = image.attr("content");
        if (price != null) {
            try {
                datos.precio = Double.valueOf(price.attr("content"));
                datos.disponibilidad = "Disponible";
                datos.disponible = true;
                // Free shipping to the store's own country is recorded only when a price could be
                // read.
                datos.addGastosEnvio(getPais(), 0D);
            }
            catch (NumberFormatException ne){
                FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + this.getNombre() +", number:[" + price.text() +"]");
                FirebaseCrashlytics.getInstance().recordException(ne);

                // An unreadable price is shown as unavailable at 0, with no shipping entry.
                datos.precio = 0D;
                datos.disponibilidad = "No disponible";
                datos.disponible = false;
            }
        }
        else {
            datos.precio = 0D;
            datos.disponibilidad = "No disponible";
            datos.disponible = false;
        }

        return datos;
    }

    @Override
    public String getHomeURL() {
        return "https://www.microsoft.com/" + getLocale();
    }

    @Override
    public String getURLAff(String url) {
        return MessageFormat.format("http://clk.tradedoubler.com/click?epi={0}&p={1}&a={2}&url={3}",
                /*{0}*/ "ZOKEA",
                /*{1}*/ "190947",
                /*{2}*/ "YOUR_AFFILIATE_ID",
                /*{3}*/ UtilsService.encodeURL(url));
    }

    @Override
    public List<ProductoBusqueda> searchProductos(String keyword) throws ParserException{

        List<ProductoBusqueda> results = new ArrayList<>();

        // The locale is joined into the pattern before formatting, so it must not contain braces
        // or quotes that MessageFormat would interpret.
        String urlBusqueda = MessageFormat.format("https://www.microsoft.com/" + getLocale() + "/search?q={0}", UtilsService.encodeURL(keyword));

        Document doc = getJsoupDocument(urlBusqueda);
        // Result sections are found by an itemprop value equal to the full schema URL. A page with
        // none gives null, not an empty list.
        Elements resultados = doc.select("section[itemprop='http://schema.org/Product']");
        if (resultados == null || resultados.size() == 0) return null;

        for (int cont = 0; cont < resultados.size(); cont++){

            Element resultado = resultados.get(cont);
            ProductoBusqueda datos = new ProductoBusqueda();
            Element elName = resultado.select("a[data-m]").first();
            Element elImage = resultado.select("img[class='c-image']").first();
            Element elPrice = resultado.select("span[itemprop='price']").first();

            if (elName == null || elImage == null) continue;

            datos.nombre = elName.attr("title");
            datos.imagenUrl = "http:" + elImage.attr("src");
            if (elPrice != null) {
                try {
                    // parsePrice may be overridden by a subclass. Any NumberFormatException it
                    // throws drops just this result.
                    datos.price = parsePrice(elPrice.text());
                }
                catch (NumberFormatException ne){
                    FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + this.getNombre() +", keyword: [" + keyword + "], number:[" + elPrice.text() + "]");
                    FirebaseCrashlytics.getInstance().recordException(ne);

                    continue;
                }
                datos.disponibilidad = "Disponible";
                datos.disponible = true;
            }
            else {
                datos.price = 0D;
                datos.disponibilidad = "No disponible";
                datos.disponible = false;
            }

            // The href is taken to be protocol-relative and gets an "http:" prefix. The query
            // string is removed on the next line.
            datos.url = "http:" + elName.attr("href");
            if (datos.url.contains("?")) datos.url = datos.url.substring(0, datos.url.indexOf("?"));
            // An "http:" URL does not match regUrl, which requires "https:", so these ids come
            // from the digest branch of extractId.
            datos.idLogico = extractId(datos.url);
            datos.moneda = getMoneda();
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

            // Opción 1. Mediante expresión regular
            Matcher m = regUrl.matcher(url);
            // find searches anywhere in the string, and because the pattern ends in ".*" the match
            // runs from "https:" to the end of the URL.
            if (m.find()){
                return (m.group());
            }
        }
        catch (Exception ex){
            Log.w(getCodigo().getCodigo(), "Error parseando URL", ex);
        }

        try {

            // Opción 2. Por MD5 (en hexadecimal)
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] array = md.digest(url.getBytes("UTF-8"));

            StringBuilder hex = new StringBuilder();
            for (byte b : array) hex.append(String.format("%02x", b));
            return hex.toString();

        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {

            // Only if MD5 or UTF-8 is unavailable does a non-empty URL get an empty id.
            return "";
        }
    }

    @Override
    public boolean hasEnvio(Pais destino) {
        return destino.equals(Pais.ESPANA);
    }

    @Override
    public String getAcceptHost() {
        return "www.microsoft.com";
    }

    /**
     * Used by the search URL, the home URL and the accepted-URL pattern. Subclasses override it to
     * change region.
     */
    public String getLocale(){
        return "es-es";
    }

    /**
     * The currency used for search results, and for product pages that give no priceCurrency.
     */
    public String getMoneda(){
        return "EUR";
    }

    @Override
    public String getNombreEN() {
        return "Microsoft Spain";
    }

    @Override
    public String getNombreES() {
        return "Microsoft España";
    }

    @Override
    public int getResourceIdLogo() {
        return R.drawable.icon_microsoft;
    }
}
