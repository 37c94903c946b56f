/*
 * Scrapes one online game store with jsoup. parseaProducto reads a product page's schema.org
 * itemprop markup into a DatosParseoBean, and searchProductos reads the search results page into
 * ProductoBusqueda entries. Both fetch pages through the inherited getJsoupDocument and both take
 * the logical id from extractId, so changing extractId changes ids on both paths. The three
 * countries given shipping costs here are the same three that hasEnvio accepts.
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
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TiendaPlayasia extends TiendaHTMLScrapAbstract implements Serializable {


	public static TiendaPlayasia newInstance(final Context context) {
		TiendaPlayasia p = new TiendaPlayasia();
		p.context = context;
		return p;
	}

	@Override
	public TiendasEnum getCodigo() {
		return TiendasEnum.PLAYASIA;
	}


	@Override
	public DatosParseoBean parseaProducto(final String url) throws ParserException {
		DatosParseoBean productoParseado = new DatosParseoBean();

		Document doc = getJsoupDocument(url);

		Element metaUrl = doc.select("meta[property='og:url']").first();
		Element h1 = doc.select("h1[itemprop='name']").first();
		Element price = doc.select("span[itemprop='price']").first();
		Element currency = doc.select("span[itemprop='priceCurrency']").first();
		Element stock = doc.select("link[itemprop='availability']").first();

		Element imagenPortada = doc.select("img[itemprop='image']").first();

		// The name heading and the cover image are both required. A page missing either throws
		// ParserException instead of returning a partial bean.
		if(h1 != null && imagenPortada != null) {
			// The page's og:url is preferred over the requested URL, so the id below is derived
			// from the store's own address for the product.
			productoParseado.url = metaUrl != null ? metaUrl.attr("content") : url;
			productoParseado.idLogico = extractId(productoParseado.url);
			productoParseado.nombre = h1.text();
			productoParseado.moneda = currency != null ? currency.attr("content") : "USD";
			// Prefixing "https:" gives a full URL when src is scheme-relative, such as
			// "//host/img.jpg".
			productoParseado.urlPortada = "https:" + imagenPortada.attr("src");

			if(price != null) {
				try {
					// The price is read from the content attribute, not the visible text, so it
					// must be a plain decimal such as "49.99".
					productoParseado.precio = Double.valueOf(price.attr("content"));

					if(stock != null) {
						String href = stock.attr("href");
						// The availability href is matched without regard to case. If none of the
						// three terms appears, disponibilidad and disponible keep whatever
						// DatosParseoBean starts with.
						if(href.toUpperCase().contains("InStock".toUpperCase())) {
							productoParseado.disponibilidad = "Disponible";
							productoParseado.disponible = true;
						} else if(href.toUpperCase().contains("OutOfStock".toUpperCase())) {
							productoParseado.disponibilidad = "No disponible";
							productoParseado.disponible = false;
						} else if(href.toUpperCase().contains("PreOrder".toUpperCase())) {
							productoParseado.disponibilidad = "Para reservar";
							productoParseado.disponible = true;
						}
					}
				} catch (NumberFormatException nfe) {
					FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + getNombre() + ", number:[" + price.text() + "]");
					FirebaseCrashlytics.getInstance().recordException(nfe);
					// A price that does not parse leaves the product at 0.0 and unavailable. The
					// shipping costs below are still added.
					productoParseado.precio = 0.0;
					productoParseado.disponibilidad = "No disponible";
					productoParseado.disponible = false;
				}

				// Shipping costs are added only when a price element exists. Without one, the bean
				// carries none.
				productoParseado.addGastosEnvio(Pais.ESPANA, 6.00D);
                productoParseado.addGastosEnvio(Pais.USA, 7.00D);
                productoParseado.addGastosEnvio(Pais.UK, 6.00D);
			} else {
				productoParseado.precio = 0.0;
				productoParseado.disponibilidad = "No disponible";
				productoParseado.disponible = false;
			}

		} else {
			throw new ParserException("No se ha podido obtener nombre");
		}

		return productoParseado;
	}

	@Override
	public String getURLAff(String url) {
		// The fixed tag parameter is joined with "&" when the URL already has a query and with "?"
		// otherwise. For example, ".../p?x=1" becomes ".../p?x=1&tagid=..." and ".../p" becomes
		// ".../p?tagid=...".
		if(url.contains("?"))
			return url + "&tagid=775319";
		else
			return url + "?tagid=775319";
	}
	
	@Override
	public List<ProductoBusqueda> searchProductos(final String keyword) throws ParserException {
		List<ProductoBusqueda> productosBusqueda = new ArrayList<>();
		Document doc = getJsoupDocument(MessageFormat.format("https://www.play-asia.com/search/{0}", UtilsService.encodeURL(keyword)));

		Elements resultados = doc.select("div[id='n_pf_holder'] div.p_prev");
		// A page with no result blocks returns null rather than an empty list.
		if(resultados == null || resultados.size() == 0)
			return null;


		for(int i = 0; i < resultados.size(); i++ ) {
			Element divProducto = resultados.get(i);

			ProductoBusqueda prod = new ProductoBusqueda();

			// The first link in the block supplies both the name and the product URL. The last
			// image inside the overlay div supplies the thumbnail.
			Element h2aControl = divProducto.select("a").first();
			Element img = divProducto.select("div.ovrly img").last();
			Element priceElement = divProducto.select("span[data-name='_jscd0']").first();

			if(h2aControl != null && img != null) {

				prod.nombre = h2aControl.text();
				prod.imagenUrl = "https:" + img.attr("src");
				
				String disponibilidad = "No disponible";

				if(priceElement != null) {
					// Everything except digits and dots is stripped, so "US$ 1,049.99" becomes
					// "1049.99".
					String precio = priceElement.text().replaceAll("[^0-9\\.]+","");

					try {

						// A parsed price marks the entry available. An unparseable price is logged
						// and the entry is skipped entirely by the continue.
						prod.price = Double.valueOf(precio);
						prod.disponible = true;
						if(prod.disponible)
							disponibilidad = "Disponible";

					} catch (NumberFormatException nfe) {
						FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + getNombre() + ", keyword: [" + keyword + "], number:[" + priceElement.text() + "]");
						FirebaseCrashlytics.getInstance().recordException(nfe);
						continue;
					}
					prod.disponibilidad = disponibilidad;
				} else {
					prod.price = 0.0;
					prod.disponibilidad = "No disponible";
					prod.disponible = false;
				}

				prod.url = h2aControl.attr("href");
				prod.idLogico = extractId(prod.url);
				prod.moneda = "USD";
				prod.tienda = getCodigo().getCodigo();
				
				// Search entries carry zero shipping for the three countries, unlike the fixed
				// costs that parseaProducto adds.
				prod.addGastosEnvio(Pais.ESPANA, 0.00D);
	            prod.addGastosEnvio(Pais.USA, 0.00D);
	            prod.addGastosEnvio(Pais.UK, 0.00D);

	            productosBusqueda.add(prod);
			}
		}

		return productosBusqueda;
	}

	@Override
	public Pais getPais() {
		return Pais.CHINA;
	}

	@Override
	public String extractId(String url) {

		if(url == null || url.isEmpty())
			return "";

		String id = "";
		try {
			id = url.substring(0, url.lastIndexOf("/"));
		} catch (Exception e) {
			Log.w(getCodigo().getCodigo(), "Error parseando URL", e);
		}

		return id;
	}

	@Override
	public boolean hasEnvio(final Pais pais) {

		return pais.equals(Pais.ESPANA)
			|| pais.equals(Pais.UK)
			|| pais.equals(Pais.USA);
	}

	@Override
	public String getAcceptHost() {
		return "play-asia.com";
	}

	@Override
	public String getHomeURL() {
		return "https://www.play-asia.com/";
	}

	@Override
	public String getNombreEN() {
		return "Playasia";
	}

	@Override
	public String getNombreES() {
		return "Playasia";
	}

	@Override
	public String getRegexpURLAccept() {
		// Accepts only https URLs on the www host with at least two more slashes after the host.
		return "^^https:\\/\\/www\\.play-asia\\.com\\/(.*)\\/(.*)\\/(.*)";
	}


	@Override
	public int getResourceIdLogo() {
		return R.drawable.icon_playasia;
	}
}
