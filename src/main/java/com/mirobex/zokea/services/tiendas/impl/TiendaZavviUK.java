/*
 * Scrapes the UK site of an online store. parseaProducto reads the schema.org Product object from
 * the page's JSON-LD scripts with org.json, while searchProductos reads the data attributes of
 * each search result with jsoup. Both fetch through the inherited getJsoupDocument. A parsed
 * product's URL has its query string cut before extractId runs, so its id comes from the path
 * alone; search ids come from a data attribute. Search prices are fixed to pounds, parsed products
 * take the currency the page declares, and hasEnvio accepts only the UK.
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TiendaZavviUK extends TiendaHTMLScrapAbstract {


	public static TiendaZavviUK newInstance(final Context context) {
		TiendaZavviUK p = new TiendaZavviUK();
		p.context = context;
		return p;
	}

	@Override
	public TiendasEnum getCodigo() {
		return TiendasEnum.ZAVVIUK;
	}


	@Override
	public DatosParseoBean parseaProducto(final String url) throws ParserException {
		DatosParseoBean productoParseado = new DatosParseoBean();

		Document doc = getJsoupDocument(url);

		Elements scripts = doc.select("script[type='application/ld+json']");

		// A page without JSON-LD scripts returns an empty bean, neither null nor an exception.
		if(scripts == null || scripts.isEmpty())
			return productoParseado;

		boolean encontrado = false;
		int i =0;
		// Scripts are tried in order until one holds a Product. If none does, the bean is returned
		// with no fields set.
		while(!encontrado && i < scripts.size()) {
			try {
				String script = scripts.get(i).html();

				JSONObject json = null;

				// For a top-level array, only its first element is examined.
				if(script.startsWith("["))
					json = new JSONArray(script).getJSONObject(0);
				else
					json = new JSONObject(script);

				// A script with no @type, or of another type, is skipped. i is advanced here
				// because continue bypasses the increment at the end of the loop.
				if(!json.has("@type") || !"Product".equalsIgnoreCase(json.getString("@type"))) {
					//No tiene tipo o no es del tipo correcto
					i++;
					continue;
				}

				String name = json.getString("name");
				String image = json.getString("image");
				String offers = json.getString("offers");
				String price;
				String availability;
				String currency;
				String href;


				JSONObject offer = null;

				// For an array, the outer brackets are cut off and what remains is parsed as one
				// object.
				if(offers.startsWith("["))
					offer = new JSONObject(offers.substring(1, offers.length() - 1));
				else
					offer = new JSONObject(offers);

				// Each of these keys is required. A missing key throws, and the catch below turns
				// that into ParserException.
				price = offer.getString("price");
				availability = offer.getString("availability");
				currency = offer.getString("priceCurrency");
				href = offer.getString("url");


				productoParseado.nombre = name;
				productoParseado.urlPortada = image;
				try {
					productoParseado.precio = Double.valueOf(price);
				} catch (NumberFormatException nfe) {
					FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + getNombre() + ", number:[" + price + "]");
					FirebaseCrashlytics.getInstance().recordException(nfe);
					// A bad price becomes 0.0 but leaves availability to be decided from the offer
					// below.
					productoParseado.precio = 0.0;
				}

				// Matching is case-sensitive. Any other value leaves disponibilidad and disponible
				// as the bean starts.
				if(availability.contains("InStock")) {
					productoParseado.disponibilidad = "Disponible";
					productoParseado.disponible = true;
				} else if(availability.contains("SoldOut")) {
					productoParseado.disponibilidad = "No disponible";
					productoParseado.disponible = false;
				} else if(availability.contains("PreOrder")) {
					productoParseado.disponibilidad = "Para reservar";
					productoParseado.disponible = true;
				}

				productoParseado.moneda = currency;
				productoParseado.url = href;

				// The query string is removed before extractId so the id comes from the path
				// alone.
				if(productoParseado.url.contains("?"))
					productoParseado.url = productoParseado.url.substring(0, productoParseado.url.indexOf("?"));

				productoParseado.idLogico = extractId(productoParseado.url);

				productoParseado.addGastosEnvio(Pais.UK, 0.00D);

				encontrado = true;
			} catch(Exception e) {
				FirebaseCrashlytics.getInstance().log("Error obteniendo datos de " + url);
				throw new ParserException(e);
			}
			i++;
		}

		return productoParseado;
	}

	@Override
	public String getURLAff(String url) {
		// MessageFormat fills {0} with the encoded product URL and {1} with the fixed click
		// reference.
		return MessageFormat.format("https://www.awin1.com/cread.php?awinmid=2549&awinaffid=98197&clickref={1}&p={0}", UtilsService.encodeURL(url), "ZOKEA");
	}

	@Override
	public List<ProductoBusqueda> searchProductos(final String keyword) throws ParserException {
		List<ProductoBusqueda> productosBusqueda = new ArrayList<>();
		Document doc = getJsoupDocument(MessageFormat.format("https://www.zavvi.com/elysium.search?search={0}", UtilsService.encodeURL(keyword)));

		Elements resultados = doc.select("div.productListProducts_product");
		// A page with no result blocks returns null rather than an empty list.
		if(resultados == null || resultados.size() == 0)
			return null;


		for(int i = 0; i < resultados.size(); i++ ) {
			Element divProducto = resultados.get(i);

			ProductoBusqueda prod = new ProductoBusqueda();

			Element span = divProducto.select("span.js-enhanced-ecommerce-data").first();
			Element img = divProducto.select("img.productBlock_image").first();
			Element a = divProducto.select("a.productBlock_link").first();

			if(span != null && img != null && a != null) {

				prod.nombre = span.attr("data-product-title");
				prod.idLogico = span.attr("data-product-id");
				prod.imagenUrl = img.attr("src");
				// Entries start as available. Only an empty price attribute clears the flag, since
				// jsoup returns an empty string for an absent attribute.
				prod.disponible = true;

				String precio = span.attr("data-product-price");

				//£456.57
				if(precio == null || precio.isEmpty()) {
					prod.price = 0.0;
					prod.disponibilidad = "No disponible";
					prod.disponible = false;
				} else {
					// The pound sign and thousands commas are removed: "£1,299.99" gives 1299.99.
					String importe = precio.replace("£", "").replace(",", "");

					try {
						prod.price = Double.valueOf(importe);
					} catch (Exception e) {
						FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + getNombre() + ", keyword: [" + keyword + "], number:[" + precio + "]");
						FirebaseCrashlytics.getInstance().recordException(e);
						// An unparseable amount logs the raw attribute and drops the entry from
						// the results.
						continue;
					}
				}

				// The href is used as a site-relative path, so the site root is prepended before
				// the query string is cut off.
				prod.url = "https://www.zavvi.com" + a.attr("href");
				if(prod.url.contains("?"))
					prod.url = prod.url.substring(0, prod.url.indexOf("?"));
				prod.moneda = "GBP";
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

		return pais.equals(Pais.UK);
	}

	@Override
	public String getAcceptHost() {
		return "zavvi.com";
	}

	@Override
	public String getHomeURL() {
		return "http://www.zavvi.com";
	}

	@Override
	public String getNombreEN() {
		return "Zavvi UK";
	}

	@Override
	public String getNombreES() {
		return "Zavvi UK";
	}

	@Override
	public String getRegexpURLAccept() {
		// Accepts http or https on the www or m host when a path segment ends in ".html".
		return "^http(?:s)?:\\/\\/(?:www|m)\\.zavvi\\.com\\/(?:.*)\\/(.*)\\.html(?:.*)";
	}


	@Override
	public int getResourceIdLogo() {
		return R.drawable.icon_zavviuk;
	}
}
