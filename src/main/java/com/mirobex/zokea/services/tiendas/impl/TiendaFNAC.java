/*
 * Scrapes FNAC Spain product pages and search results into the app's beans. parseaProducto fetches
 * the page through the proxy URL from getURLParseo, reads its JSON-LD script blocks and fills a
 * DatosParseoBean from those typed Product, then adds a Spain shipping cost from the buy box.
 * searchProductos fetches the store's HTML search page and builds one ProductoBusqueda per result
 * article. Both paths cut the product URL at its first "?" and derive idLogico through extractId,
 * which keeps the last path segment. The remaining methods return fixed store metadata and the
 * affiliate link template.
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
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TiendaFNAC extends TiendaHTMLScrapAbstract implements Serializable {

	public static TiendaFNAC newInstance(Context ctx) {
		TiendaFNAC tienda = new TiendaFNAC();
		tienda.context = ctx;
		return tienda;
	}

	@Override
	public TiendasEnum getCodigo() {
		return TiendasEnum.FNAC;
	}

	@Override
	public DatosParseoBean parseaProducto(String pURLProd)
			throws ParserException {

		
		
		DatosParseoBean producto = new DatosParseoBean();

		// The product page is not fetched directly but through the fixed endpoint built by
		// getURLParseo.
		Document doc = getJsoupDocument(getURLParseo(pURLProd));

		Elements elementos = doc.select("script[type='application/ld+json']");

		if (elementos != null && !elementos.isEmpty()) {

			for (int i = 0; i < elementos.size(); i++) {
				try {
					Element el = elementos.get(i);
					String json = el.html();
					JSONObject jso = null;
					// A script whose text is a JSON array contributes only its first object.
					if (json.startsWith("[")) {
						jso = new JSONArray(json).getJSONObject(0);
					} else {
						jso = new JSONObject(json);
					}

					String tipo = jso.getString("@type");

					// Only blocks whose @type equals "Product", ignoring case, are read; other
					// types are skipped. If several Product blocks exist, each later one
					// overwrites the fields of the earlier one.
					if ("Product".equalsIgnoreCase(tipo)) {
						String nombre = jso.getString("name");
						String imagen = jso.getString("image");
						JSONObject jsoOffer = jso.getJSONObject("offers");
						String precio = jsoOffer.getString("price");
						String disp = jsoOffer.getString("availability");
						String moneda = jsoOffer.getString("priceCurrency");
						// The stored product URL comes from the JSON-LD "url" key, not from
						// pURLProd.
						String url = jso.getString("url");

						producto.nombre = nombre;
						producto.urlPortada = imagen;
						try {
							producto.precio = Double.valueOf(precio);
						} catch (NumberFormatException e) {
							FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + getNombre()+", number:["+precio+"]");
							FirebaseCrashlytics.getInstance().recordException(e);
							producto.precio = 0.0;
						}

						// An availability matching none of the three markers leaves disponibilidad
						// and disponible at whatever the new bean holds.
						if (disp.contains("InStock")) {
							producto.disponibilidad = "Disponible";
							producto.disponible = true;
						} else if (disp.contains("SoldOut")) {
							producto.disponibilidad = "No disponible";
							producto.disponible = false;
						} else if (disp.contains("PreOrder")) {
							producto.disponibilidad = "Para reservar";
							producto.disponible = true;
						}

						producto.moneda = moneda;

						producto.url = url;

						// Quitar todo lo que haya a partir del primer "?"
						if (producto.url.contains("?")) {
							producto.url =
									producto.url.substring(0, producto.url.indexOf("?"));
						}

						// Extraemos idLógico
						producto.idLogico = extractId(producto.url);

						// Two class names are tried for the shipping price, the second only when
						// the first matches nothing.
						Element envio = doc.select("div.ProductBuyBox span.Delivery-price").first();

						if(envio == null) envio = doc.select("div.ProductBuyBox span.DeliveryPrice").first();

						// Anything but digits, dots and commas is dropped, then thousands dots are
						// removed and the comma becomes the decimal point: "1.234,50 €" gives
						// 1234.50. Missing or "Envío gratis" text records 0.0.
						if (envio != null && !"Envío gratis".equals(envio.text())) {
							try {
								producto.addGastosEnvio(Pais.ESPANA, Double.valueOf(
										envio.text().replaceAll("[^0-9\\.\\,]", "").replace(".", "").replace(",", ".")));
							} catch (NumberFormatException e) {
								FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + getNombre()+", number:["+envio.text()+"]");
								FirebaseCrashlytics.getInstance().recordException(e);
								producto.addGastosEnvio(Pais.ESPANA, 0.0);
							}
						}else {
							producto.addGastosEnvio(Pais.ESPANA, 0.0);
						}

					}

				} catch (Exception e) {
					// A missing key or bad JSON in any script block aborts the whole parse as a
					// ParserException, even after a Product was already read.
					FirebaseCrashlytics.getInstance().log("Error obteniendo datos de "+pURLProd);
					throw new ParserException(e);
				}
			}
		}

		return producto;
	}

	private String getURLParseo(String pURLProd) {
		// pURLProd is appended without URL encoding.
		return "https://www.remote-content.example/json3.php/get_remote_content?url="+pURLProd;
	}

	@Override
	public String extractId(String pURL) {

		String sId = "";

		if (pURL == null || pURL.isEmpty()) {
			return sId;
		}

		try {
			// Returns the text after the last "/" of the path: a path of "/x/a1234567" gives
			// "a1234567", and a path ending in "/" gives "". A malformed URL logs a warning and
			// returns "".
			URL url = new URL(pURL);
			String ruta = url.getPath();
			return ruta.substring(ruta.lastIndexOf("/") + 1);

		} catch (MalformedURLException e) {
			Log.w(getCodigo().getCodigo(), "Error parseando URL", e);
		}
		return sId;

	}

	@Override
	public List<ProductoBusqueda> searchProductos(String pKeywords)
			throws ParserException {

		List<ProductoBusqueda> prodBus = new ArrayList<ProductoBusqueda>();


		Document doc = getJsoupDocument(MessageFormat.format(
				"http://busqueda.fnac.es/SearchResult/ResultList.aspx?Search={0}",
				UtilsService.encodeURL(pKeywords)));

		Elements productos = doc
				.select("article[class*='Article-itemGroup']");
		if (productos == null || productos.size() == 0) {
			// No matching articles returns null rather than an empty list, so callers must check
			// for null.
			return null;
		}

		ProductoBusqueda prod = null;

		for (int i = 0; i < productos.size(); i++) {

			Element el = productos.get(i);

			prod = new ProductoBusqueda();

			Element elUrl = el.select("a[class*='js-minifa-title']").first();
			Elements elImg = el.select("img[class*='Article-itemVisualImg']");
			Element precio = el.select("*[class='userPrice']").first();
			Element dispo = el.select("p[class='Dispo'] span[class='Dispo-txt']").first();

			if (elUrl != null && elImg != null && !elImg.isEmpty()) {
				prod.nombre = elUrl.text();
				// When several images match, the second one is used, otherwise the only one.
				if(elImg.size() > 1) {
					prod.imagenUrl = elImg.get(1).attr("src");
				} else {
					prod.imagenUrl = elImg.first().attr("src");
				}

				prod.disponible = true;

				if(precio != null) {
					try {
						// Only "€" is stripped before the dot and comma swap, so "1.299,00€" gives
						// 1299.00. Any other leftover text makes parsing fail, and the item is
						// logged and skipped entirely.
						prod.price = Double.valueOf(precio.text().replace("€", "").replace(".", "").replace(",", "."));
					} catch (NumberFormatException e) {
						FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + getNombre()+", keyword: ["+pKeywords+"]"+", number:["+precio.text()+"]");
						FirebaseCrashlytics.getInstance().recordException(e);
						continue;
					}

					if(dispo != null) {
						prod.disponibilidad = dispo.text();
					}
				} else {
					// A result without a price element is still added, marked unavailable with
					// price 0.0.
					prod.price = 0.0;
					prod.disponibilidad = "No disponible";
					prod.disponible = false;
				}

				prod.url = elUrl.attr("href");

				// Quitar todo lo que haya a partir del primer "?"
				if (prod.url.contains("?")) {
					prod.url =
							prod.url.substring(0, prod.url.indexOf("?"));
				}

				// Extraemos idLógico
				prod.idLogico = extractId(prod.url);

				prod.moneda = "EUR";

				prod.tienda = getCodigo().getCodigo();

				prodBus.add(prod);
			}

		}
		return prodBus;

	}

	@Override
	public String getURLAff(String pURLProduct) {

		// The encoded product URL fills the {3} slot; the other three arguments are fixed.
		return MessageFormat.format(
				"http://clk.tradedoubler.com/click?epi={0}&p={1}&a={2}&url={3}",
				"ZOKEA", "70431", "YOUR_AFFILIATE_ID",
				UtilsService.encodeURL(pURLProduct));

	}

	@Override
	public Pais getPais() {
		return Pais.ESPANA;
	}

	@Override
	public int getResourceIdLogo() {
		return R.drawable.icon_fnac;
	}

	@Override
	public boolean hasEnvio(Pais pPais) {
		return pPais.equals(Pais.ESPANA);
	}

	@Override
	public String getRegexpURLAccept() {
		return "^http(?:s)?:\\/\\/(?:(?:cine|libros)\\.fnac\\.es\\/(a\\d{7})\\/(?:.*))|(?:(?:(?:www\\.)?fnac\\.es)\\/(?:.*)\\/(a\\d{7}))";
	}

	@Override
	public String getAcceptHost() {
		return "fnac.es";
	}

	@Override
	public String getHomeURL() {
		return "http://www.fnac.es";
	}

	@Override
	public String getNombreES() {
		return "FNAC España";
	}

	@Override
	public String getNombreEN() {
		return "FNAC España";
	}

}
