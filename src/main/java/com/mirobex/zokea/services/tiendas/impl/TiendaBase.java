package com.mirobex.zokea.services.tiendas.impl;

import android.content.Context;
import android.text.TextUtils;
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

/**
 * Esta tienda no tiene identificador, se extrae de la propia URL
 */
public class TiendaBase extends TiendaHTMLScrapAbstract {

    /**
     * Uses the no-argument constructor and assigns the inherited context field afterwards, unlike
     * the Amazon stores, which pass the Context to their superclass constructor.
     */
    public static TiendaBase newInstance(final Context context)
    {
        final TiendaBase tiendaBase = new TiendaBase();
        tiendaBase.context = context;
        return tiendaBase;
    }

    @Override
    public DatosParseoBean parseaProducto(final String url) throws ParserException {

        final DatosParseoBean databean = new DatosParseoBean();

        final Document doc = getJsoupDocument(url);

            // Nombre del producto
            final Element nombreElement = doc.select("meta[itemprop='name']").first();

            // A page lacking the name meta tag yields null rather than a partly filled bean, so
            // callers must check for null as well as catch ParserException.
            if (nombreElement == null) {
                return null;
            }

            // Canonical (Necesario este link para sacar la URL real)
            Elements elms = doc.select("link[rel='canonical']");

            // Its href is relative; the site host is prepended further down to build the stored
            // URL. A page without one keeps the address asked for.
            final Element canonical = elms.first();

            // Disponibilidad del producto.
            Element orderButton = doc.select("input.btn-buynow").first();

            // Availability rests only on whether a buy-now input exists; the price handling below
            // can still set disponible back to false.
            if (orderButton == null) {
                // Si no lo pudo obtener... no disponible.
                databean.disponibilidad = "No disponible";
                databean.disponible = false;
            } else {
                // No estoy seguro de este punto, porque podría ser que en realidad sí que existiera el botón, pero que el sistema lo aplicara
                // específicamente por ser España y no tuviera disponible el artículo, he de verificarlo
                databean.disponibilidad = "Disponible";
                databean.disponible = true;
            }

            // Buscar imagen mediante etiqueta de OpenGraph
            Elements ogs = doc.select("meta[property='og:image']");

            final Element image = ogs.first();

            // The image is the second required tag: without og:image the method returns null even
            // when the name and availability were found.
            if (image == null) {
                return null;
            }

            databean.url = canonical != null ? "https://www.base.com" + canonical.attr("href") : url;
            databean.idLogico = extractId(databean.url);
            databean.nombre = nombreElement.attr("content");
            databean.urlPortada = "https://www.base.com" + image.attr("content");
            // Example: ".../main/abc.jpg" becomes ".../large/abc.jpg". String.replace swaps every
            // occurrence of "/main/", not just the first.
            if (databean.urlPortada.contains("/main/")) {
                // Hay que cambiar el tamaño de la imagen si es posible.
                databean.urlPortada = databean.urlPortada.replace("/main/", "/large/");
            }

            // Precio y moneda
            Element eprecioP = doc.select("div.price-info span.price").first();

            // € in the price text gives EUR and £ gives GBP; any other text leaves moneda as the
            // bean already had it.
            if (eprecioP != null && eprecioP.text() != null && !eprecioP.text().isEmpty()) {

                // ¿USD?  se calcula de la misma forma.
                if (eprecioP.text().contains("€")) {
                    databean.moneda = "EUR";
                } else if (eprecioP.text().contains("£")) {
                    databean.moneda = "GBP";
                }
            }

            // When no price can be read, because the element is absent or its text does not parse,
            // the product keeps price 0.0 and is marked unavailable, whatever the buy button said.
            if (eprecioP != null) {

                try {
                    String preciotexto = eprecioP.text();
                    // Only digits and dots survive, so the thousands comma goes too: "£1,212.50"
                    // becomes "1212.50".
                    preciotexto = preciotexto.replaceAll("[^0-9\\.]", "");
                    // Text with no digits, such as "Free", leaves an empty string, so
                    // Double.valueOf throws NumberFormatException, which is handled below.
                    databean.precio = Double.valueOf(preciotexto);
                } catch (NumberFormatException nfe) {
                    // The failure is logged and recorded in Crashlytics, and parsing goes on
                    // instead of failing the whole product.
                    FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + getNombre() + ", number:[" + eprecioP.text() + "]");
                    FirebaseCrashlytics.getInstance().recordException(nfe);
                    databean.precio = 0.0;
                    databean.disponible = false;
                }

            } else {
                databean.precio = 0.0;
                databean.disponible = false;
            }

            // Costes de envío
            databean.addGastosEnvio(Pais.UK, 0.0);

            // UK has already been given 0.0. A page with no shipping-rate blocks gives Spain, UK
            // and USA 0.0; otherwise each block is matched to a zone by the text of its first
            // span.
            Elements div_costes_zone = doc.select("div.shipping-expander-rate");

            if (div_costes_zone == null || div_costes_zone.isEmpty()) {
                databean.addGastosEnvio(Pais.ESPANA, 0.0);
                databean.addGastosEnvio(Pais.UK, 0.0);
                databean.addGastosEnvio(Pais.USA, 0.0);
            } else {
                for (Element div : div_costes_zone) {

                    Element span_zone = div.select("span").first();

                    if (span_zone == null) {
                        continue;
                    }

                    // Text with "Europe Zone 3" sets the Spain cost and "North America" sets USA.
                    // Both checks run on every block, so a later matching block calls
                    // addGastosEnvio again for the same country.
                    if (span_zone.text().contains("Europe Zone 3")) {
                        Element coste_envio = div.select("span.shipping-price").first();
                        if (coste_envio != null && !TextUtils.isEmpty(coste_envio.text())) {
                            try {
                                String costetexto = coste_envio.text();

                                // Unlike the price parser, this keeps commas: "£3.95" becomes
                                // "3.95", but "3,95" stays as it is, Double.valueOf throws, and no
                                // Spain cost is added for that block.
                                costetexto = costetexto.replaceAll("[^0-9\\.\\,]", "");

                                final Double coste = Double.valueOf(costetexto);

                                databean.addGastosEnvio(Pais.ESPANA, coste);
                            } catch (NumberFormatException nfe) {
                                FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + getNombre() + ", number:[" + coste_envio.text() + "]");
                                FirebaseCrashlytics.getInstance().recordException(nfe);
                            }
                        }
                    }

                    if (span_zone.text().contains("North America")) {
                        Element coste_envio = div.select("span.shipping-price").first();
                        if (coste_envio != null && !TextUtils.isEmpty(coste_envio.text())) {
                            try {
                                String costetexto = coste_envio.text();

                                // If this cost fails to parse, the error is logged as in the
                                // Europe branch and no USA cost is added.
                                costetexto = costetexto.replaceAll("[^0-9\\.\\,]", "");

                                final Double coste = Double.valueOf(costetexto);

                                databean.addGastosEnvio(Pais.USA, coste);
                            } catch (NumberFormatException nfe) {
                                FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + getNombre() + ", number:[" + coste_envio.text() + "]");
                                FirebaseCrashlytics.getInstance().recordException(nfe);
                            }
                        }
                    }
                }
            }

        return databean;
    }

    @Override
    public String getURLAff(String url){
        // MessageFormat puts the result of UtilsService.encodeURL for the product URL into {0} as
        // the p parameter, and the fixed click reference "ZOKEA" into {1}.
        return MessageFormat.format("https://www.awin1.com/cread.php?awinmid=2694&awinaffid=AWIN_AFFILIATE_ID&clickref={1}&p={0}",
                UtilsService.encodeURL(url),
                "ZOKEA");
    }

    @Override
    public List<ProductoBusqueda> searchProductos(final String busqueda) throws ParserException {

        final List<ProductoBusqueda> productos = new ArrayList<>();

        String word = UtilsService.encodeURL(busqueda);

        String urlbusqueda = MessageFormat.format("https://www.base.com/fsearch.htm?search={0}", word);

        final Document doc = getJsoupDocument(urlbusqueda);

        Elements li_results = doc.select("ul.products-row li.cell");

        // No result cells gives null, not an empty list. Callers must handle both, because the
        // loop below can still return an empty list if every cell is skipped.
        if (li_results == null || li_results.size() == 0) {
            return null;
        }

        for (int i = 0; i < li_results.size(); i++) {

            final Element rsp = li_results.get(i);

            // Construir el producto dentro de la respuesta.
            ProductoBusqueda prodB = new ProductoBusqueda();

            // URL del producto
            Element ahref = rsp.select("div.image a").first();

            // Imagen del producto.
            Element imagen = rsp.select("div.image a img").first();

            // Precio
            Element precio = rsp.select("div.pricedetail span.price a").first();

            // A cell without the product link or its image is dropped, since the URL, name and
            // picture all come from those two elements.
            if (ahref == null || imagen == null) {
                continue;
            }

            prodB.nombre = imagen.attr("title");
            prodB.imagenUrl = "https://www.base.com" + imagen.attr("src");
            prodB.disponible = true;

            // A cell whose price text fails to parse is dropped entirely by continue, while a cell
            // with no price element is kept at 0.0 and marked unavailable.
            if (precio != null) {
                try {
                    String preciotexto = precio.text();
                    preciotexto = preciotexto.replaceAll("[^0-9\\.]", "");
                    prodB.price = Double.valueOf(preciotexto);
                } catch (NumberFormatException nfe) {
                    FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + getNombre() + ", keyword: [" + busqueda + "], number:[" + precio.text() + "]");
                    FirebaseCrashlytics.getInstance().recordException(nfe);
                    // TODO: Añadir algún texto con los problemas de formato de número.
                    continue;
                }
            } else {
                prodB.price = 0.0;
                prodB.disponibilidad = "No disponible";
                prodB.disponible = false;
            }

            // The id is taken before the query is cut, which does not change it because extractId
            // reads only the path. Example: "/buy/product/x/foo-55.htm?ref=a" gives id "55".
            prodB.url = "https://www.base.com" + ahref.attr("href");
            prodB.idLogico = extractId(prodB.url);
            if (prodB.url.contains("?")) {
                prodB.url = prodB.url.substring(0, prodB.url.indexOf("?"));
            }

            // ¿USD?  se calcula de la misma forma.
            if (precio != null && precio.text() != null && !precio.text().contains("€")) {
                if (precio.text().contains("£")) {
                    prodB.moneda = "GBP";
                }
            } else {
                // Por defecto va a ser euro... que no es lo mismo que dólar
                prodB.moneda = "EUR";
            }

            prodB.tienda = getCodigo().getCodigo();
            productos.add(prodB);
        }

        return productos;
    }

    @Override
    public String getAcceptHost() {
        return "base.com";
    }

    @Override
    public String getRegexpURLAccept() {
        return "^http(?:s)?:\\/\\/www\\.base\\.com\\/buy\\/product\\/(?:.*)\\/(.*)\\.htm(?:.*)";
    }

    @Override
    public Pais getPais() {
        return Pais.UK;
    }

    /**
     * Extrae el identificador de la última parte de la ruta: el texto tras el último guion, sin ".htm".
     */
    @Override
    public String extractId(final String urlSource) {

        String codigoId = "";

        if (urlSource != null && !urlSource.isEmpty()) {

            try {
                URL url = new URL(urlSource);
                String path = url.getPath();

                // Example: the path "/buy/product/games/foo-123.htm" gives "foo-123.htm" after the
                // last slash, "123.htm" after the last hyphen, then "123". A segment without a
                // hyphen is kept whole, since lastIndexOf returns -1 and substring(0) keeps all of
                // it.
                int last = path.lastIndexOf("/");
                codigoId = path.substring(last + 1);

                last = codigoId.lastIndexOf("-");

                codigoId = codigoId.substring(last + 1);

                codigoId = codigoId.replace(".htm", "");

            } catch (Exception e) {
                // A URL that cannot be parsed falls back to the empty string, and a warning is
                // logged with the store code as its tag.
                codigoId = "";
                Log.w(getCodigo().getCodigo(), "Error parseando URL", e);
            }
        }

        return codigoId;
    }

    @Override
    public boolean hasEnvio(Pais pais) {
        // Accepts only UK and Spain; a null pais throws from equals.
        return pais.equals(Pais.UK) || pais.equals(Pais.ESPANA);
    }

    @Override
    public String getHomeURL() {
        return "http://www.base.com";
    }

    @Override
    public String getNombreES() {
        return "Base";
    }

    @Override
    public String getNombreEN() {
        return "Base";
    }

    @Override
    public TiendasEnum getCodigo() {
        return TiendasEnum.BASE;
    }

    @Override
    public int getResourceIdLogo() {
        return R.drawable.icon_base;
    }
}
