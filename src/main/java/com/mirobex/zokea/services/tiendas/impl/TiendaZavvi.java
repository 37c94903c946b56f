/*
 * Scrapes the Spanish site of an online store with jsoup. parseaProducto reads a product page's
 * itemprop, canonical and Open Graph markup into a DatosParseoBean, and searchProductos reads each
 * search result's data attributes into ProductoBusqueda entries. Both fetch through the inherited
 * getJsoupDocument. parseaProducto returns null instead of throwing when the page lacks a name or
 * an og:image. getURLAff wraps the product URL in a tracking redirect, and hasEnvio accepts only
 * ESPANA.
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

public class TiendaZavvi extends TiendaHTMLScrapAbstract {


	public static TiendaZavvi newInstance(final Context context) {
		TiendaZavvi p = new TiendaZavvi();
		p.context = context;
		return p;
	}

	@Override
	public TiendasEnum getCodigo() {
		return TiendasEnum.ZAVVI;
	}


	@Override
	public DatosParseoBean parseaProducto(final String url) throws ParserException {
		DatosParseoBean productoParseado = new DatosParseoBean();

		Document doc = getJsoupDocument(url);

		// Any element carrying itemprop name matches, and the first one in document order is used.
		Element h1 = doc.select("*[itemprop='name']").first();

		if(h1 == null) {
			return null;
		}

		productoParseado.nombre = h1.text();

		//Disponibilidad
		Element availability = doc.select("link[itemprop='availability']").first();
		// Availability defaults to not available. Only an href containing InStock or PreOrder
		// changes it, and that match is case-sensitive.
		productoParseado.disponibilidad = "No disponible";
		productoParseado.disponible = false;
		if( availability != null && availability.attr("href") != null && !availability.attr("href").isEmpty()) {
			if(availability.attr("href").contains("InStock")) {
				productoParseado.disponibilidad = "Disponible";
				productoParseado.disponible = true;
			} else if(availability.attr("href").contains("PreOrder")) {
				productoParseado.disponibilidad = "Para reservar";
				productoParseado.disponible = true;
			}
		}

		Element el = doc.select("link[rel='canonical']").first();
		// The canonical link is preferred over the requested URL, so the id comes from the store's
		// own product address.
		productoParseado.url = el != null ? el.attr("href") : url;
		productoParseado.idLogico = extractId(productoParseado.url);

		Element imagen = doc.select("meta[property='og:image']").first();
		// A missing og:image returns null even after name, availability and URL were filled, so
		// the partial bean is discarded.
		if(imagen == null)
			return null;

		productoParseado.urlPortada = imagen.attr("content");

		Element price = doc.select("meta[itemprop='price']").first();
		Element currency = doc.select("meta[itemprop='priceCurrency']").first();
		if(price != null) {
			try {
			// A bad price sets precio to 0.0 and clears disponible, but leaves the disponibilidad
			// text as it was set above.
			productoParseado.precio = Double.valueOf(price.attr("content"));
			} catch (NumberFormatException nfe) {
				FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + getNombre() + ", number:[" + price.attr("content") + "]");
				FirebaseCrashlytics.getInstance().recordException(nfe);
				productoParseado.precio = 0.0;
				productoParseado.disponible = false;
			}
		} else {
			productoParseado.precio = 0.0;
			productoParseado.disponible = false;
		}

		if(currency != null)
			productoParseado.moneda = currency.attr("content");
		else
			productoParseado.moneda = "EUR";

		// Spain is given a fixed 1.49 shipping cost and the UK zero.
		productoParseado.addGastosEnvio(Pais.ESPANA, 1.49D);
        productoParseado.addGastosEnvio(Pais.UK, 0.00D);

		return productoParseado;
	}

	@Override
	public String getURLAff(String url) {
		// MessageFormat fills {0} with the encoded product URL and {1} with the fixed click
		// reference. The template contains no single quotes, which MessageFormat would treat as
		// escapes.
		return MessageFormat.format("https://www.awin1.com/cread.php?awinmid=7643&awinaffid=334359&clickref={1}&p={0}", UtilsService.encodeURL(url), "ZOKEA");
	}

	@Override
	public List<ProductoBusqueda> searchProductos(final String keyword) throws ParserException {
		List<ProductoBusqueda> productosBusqueda = new ArrayList<>();
		Document doc = getJsoupDocument(MessageFormat.format("https://www.zavvi.es/elysium.search?search={0}", UtilsService.encodeURL(keyword)));

		Elements resultados = doc.select("div.listItem");
		// A page with no result blocks returns null rather than an empty list.
		if(resultados == null || resultados.size() == 0)
			return null;


		for(int i = 0; i < resultados.size(); i++ ) {
			Element divProducto = resultados.get(i);

			ProductoBusqueda prod = new ProductoBusqueda();

			Element span = divProducto.select("span.js-enhanced-ecommerce-data").first();
			Element img = divProducto.select("div.line a img").first();
			Element a = divProducto.select("div.line a").first();

			if(span != null && img != null && a != null) {

				// Name, id and price all come from data attributes of the tracking span, not from
				// visible text.
				prod.nombre = span.attr("data-product-title");
				prod.idLogico = span.attr("data-product-id");
				prod.imagenUrl = img.attr("src");
				prod.disponible = true;

				String precio = span.attr("data-product-price");

				// jsoup returns an empty string for an absent attribute, so this check catches a
				// missing price. Such entries stay in the list at 0.0 and marked unavailable.
				if(precio == null || precio.isEmpty()) {
					prod.price = 0.0;
					prod.disponibilidad = "No disponible";
					prod.disponible = false;
				} else {
					try {
						// Takes the text before the first space, drops thousands dots and swaps the
						// comma for a dot: "1.299,99 €" gives 1299.99. No space makes substring
						// throw, and the entry is skipped.
						prod.price = Double.valueOf(precio.substring(0, precio.indexOf(" ")).replace(".", "").replace(",","."));

					} catch (Exception e) {
						FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + getNombre() + ", keyword: [" + keyword + "], number:[" + precio + "]");
						FirebaseCrashlytics.getInstance().recordException(e);
						continue;
					}
				}

				prod.url = a.attr("href");
				// The query string is cut from the link, leaving only the path.
				if(prod.url.contains("?"))
					prod.url = prod.url.substring(0, prod.url.indexOf("?"));

				prod.moneda = "EUR";
				prod.tienda = getCodigo().getCodigo();

				productosBusqueda.add(prod);
			}
		}

		return productosBusqueda;
	}

	@Override
	public Pais getPais() {
		return Pais.UK;
	}

	@Override
	public String extractId(String url) {

		if(url == null || url.isEmpty())
			return "";

		String id = "";
		try {

			URL urlObj = new URL(url);
			String completePath = urlObj.getPath();
			id = completePath.substring(completePath.lastIndexOf("/")+1);

			id = id.replace(".html", "");

		} catch (Exception e) {
			Log.w(getCodigo().getCodigo(), "Error parseando URL", e);
		}

		return id;
	}

	@Override
	public boolean hasEnvio(final Pais pais) {

		return pais.equals(Pais.ESPANA);
	}

	@Override
	public String getAcceptHost() {
		return "zavvi.es";
	}

	@Override
	public String getHomeURL() {
		return "http://www.zavvi.es";
	}

	@Override
	public String getNombreEN() {
		return "Zavvi Spain";
	}

	@Override
	public String getNombreES() {
		return "Zavvi España";
	}

	@Override
	public String getRegexpURLAccept() {
		// Accepts http or https on the www host when a path segment ends in ".html", with anything
		// allowed after it.
		return "^http(?:s)?:\\/\\/www\\.zavvi\\.es\\/(?:.*)\\/(.*)\\.html(?:.*)";
	}


	@Override
	public int getResourceIdLogo() {
		return R.drawable.icon_zavvies;
	}
}
