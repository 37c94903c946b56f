/*
 * Shared logic for the marketplace stores, where an AmazonItemLookupJSON client does every product
 * lookup by ASIN. A URL is accepted when its host matches and either its path holds an ASIN or the
 * URL holds a wishlist ID; both are pulled out by regular expression. Single products go through
 * parseaProducto. Batches go through parseaProductos, which matches lookup results back to
 * products by ASIN and hands each one to the inherited updateData. Wishlists are scraped page by
 * page with Jsoup, and their ASINs are resolved through the same client. Every parsed bean gets
 * the store's fixed shipping costs for Spain, UK and USA.
 */
package com.mirobex.zokea.services.tiendas;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.ArrayMap;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mirobex.zokea.entities.DatosParseoBean;
import com.mirobex.zokea.entities.ListaDeseos;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.entities.ProductoBusqueda;
import com.mirobex.zokea.exceptions.ParserException;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.services.tiendas.impl.TiendaAmazonCOM;
import com.mirobex.zokea.services.tiendas.impl.TiendaAmazonDE;
import com.mirobex.zokea.services.tiendas.impl.TiendaAmazonES;
import com.mirobex.zokea.services.tiendas.impl.TiendaAmazonFR;
import com.mirobex.zokea.services.tiendas.impl.TiendaAmazonIT;
import com.mirobex.zokea.services.tiendas.impl.TiendaAmazonUK;
import com.mirobex.zokea.utils.amazon.AmazonItemLookupJSON;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Clase que recoge toda la lógica de las tiendas de Amazon
 *
 */
public abstract class TiendaAmazonAbstract extends TiendaAbstract {


	final Pattern pattern = Pattern.compile("/([A-Z0-9]{10})");

	//Atributos
	transient AmazonItemLookupJSON amazonItemLookup;


	/**
	 * Only the six marketplaces in the switch have a class; AMAZON_MX and every non-Amazon code
	 * return null.
	 */
	public static TiendaAmazonAbstract newInstance(Context aContext, TiendasEnum aTiendaEnum) {
		TiendaAmazonAbstract lTiendaAmazonInstance = null;
		switch (aTiendaEnum) {
			case AMAZON_ESPANA:
				lTiendaAmazonInstance = new TiendaAmazonES(aContext);
				break;
			case AMAZON_UK:
				lTiendaAmazonInstance = new TiendaAmazonUK(aContext);
				break;
			case AMAZON_USA:
				lTiendaAmazonInstance = new TiendaAmazonCOM(aContext);
				break;
			case AMAZON_ALEMANIA:
				lTiendaAmazonInstance = new TiendaAmazonDE(aContext);
				break;
			case AMAZON_FRANCIA:
				lTiendaAmazonInstance = new TiendaAmazonFR(aContext);
				break;
			case AMAZON_ITALIA:
				lTiendaAmazonInstance = new TiendaAmazonIT(aContext);
				break;
		}
		return lTiendaAmazonInstance;
	}

	@Override
	public String getHomeURLAff() {
		// Unlike getURLAff, this puts the affiliate ID right after "?" with no "tag=" key.
		return getHomeURL() + "?" + getAffiliateID();
	}

	public String getHomeURL() {
		return "https://" + getHost();
	}

	public abstract Double getGastosEnvio(Pais aPais);

	/**
	 * Devuelve el host de la tienda Amazon
	 *
	 * @return host
	 */
	public abstract String getHost();

	public abstract String getAffiliateID();

	public abstract String getEndpoint();

	public abstract String getRegion();


	/**
	 * The lookup client gets a reference back to this store, and it shows progress only when built
	 * from an Activity. The context also fills the inherited field that updateData passes to the
	 * notification service. amazonItemLookup is transient, so it is null in a deserialized store.
	 */
	public TiendaAmazonAbstract(Context aContext) {
		//Amazon
		amazonItemLookup = new AmazonItemLookupJSON(aContext);
		amazonItemLookup.setTienda(this);
		if (aContext instanceof Activity) {
			amazonItemLookup.activateProgress((Activity) aContext);
		}
		this.context = aContext;
	}

	/**
	 * extrae el ASIN de la URL
	 *
	 * @param aURL
	 * @return asin
	 */
	public String extractASIN(URL aURL) {

		String ret = null;
		// Only the path is searched, so query parameters never match. The first slash followed by
		// exactly ten letters or digits and then '/', '?', '|', '%' or the end is taken, whatever
		// segment that is. Example: "/dp/B01ABCDEFG/ref=x" matches "/B01ABCDEFG/", which trims to
		// "B01ABCDEFG". No match returns null.
		Matcher m = Pattern.compile("\\/([a-zA-Z0-9]{10})(?:[\\/?|%]|$)").matcher(aURL.getPath());

		if (m.find() && m.group(0) != null && !m.group(0).equalsIgnoreCase("")) {
			ret = m.group(0);
			if (ret.startsWith("/")) {
				ret = ret.substring(1);
			}
			if (ret.endsWith("/") || ret.endsWith("%")) {
				ret = ret.substring(0, ret.length() - 1);
			}

		}
		return ret;
	}


	/**
	 * extrae el wishlistD de la URL
	 *
	 * @param aURL
	 * @return id de la wishlist
	 */
	public String extractWishlistID(String aURL) {

		String ret = null;
		Matcher m = Pattern.compile("http(?:s?):\\/\\/www\\.amazon(?:.*)\\/wishlist\\/(?:ls\\/)?([\\d\\w]*)(?:.*)" +
				"|http(?:s?):\\/\\/www\\.amazon\\.es\\/gp\\/aw\\/ls(?:.*)lid=([\\w\\d]+)(?:.*)").matcher(aURL);

		if (m.find() && (!TextUtils.isEmpty(m.group(1)) || !TextUtils.isEmpty(m.group(2)))) {
			if (!TextUtils.isEmpty(m.group(1))) {
				ret = m.group(1);
			} else {
				ret = m.group(2);
			}
			if (ret.startsWith("/")) {
				ret = ret.substring(1);
			}
			if (ret.endsWith("/") || ret.endsWith("%")) {
				ret = ret.substring(0, ret.length() - 1);
			}
		}

		return ret;
	}

	@Override
	public String getURLAff(String aURL) {
		// Any occurrence of "tag", even in the path, leaves the URL unchanged. Otherwise
		// "tag=<id>" is joined with "&" when a query exists and with "?" when not, so "/dp/X?th=1"
		// becomes "/dp/X?th=1&tag=<id>".
		String retorno = aURL;
		//modificamos la URL de amazon para que incluya el tag de mirobex
		if (aURL.contains("tag")) {
			//nada no tocamos

		} else if (aURL.contains("?")) {
			//si hay más etiquetas
			retorno = aURL + "&" + "tag" + "=" + getAffiliateID();
		} else {
			//es el primero en ir
			retorno = aURL + "?" + "tag" + "=" + getAffiliateID();

		}

		return retorno;
	}

	@Override
	public String getAcceptHost() {
		// This makes the inherited acceptURLNoProduct match on the marketplace host.
		return getHost();
	}

	@Override
	public List<ProductoBusqueda> searchProductos(String aBusqueda) throws ParserException {
		List<ProductoBusqueda> retorno = new ArrayList<ProductoBusqueda>();

		retorno = amazonItemLookup.searchProducts(aBusqueda);

		return retorno;
	}

	@Override
	public String extractId(String runtimeParam) {
		// Malformed text gives an empty string, while a valid URL without an ASIN gives null.
		URL url = null;
		try {
			url = new URL(runtimeParam);
		} catch (MalformedURLException e) {
			return "";
		}
		return (extractASIN(url));

	}

	public void parseaProductos(List<Producto> aListaProductos) throws ParserException {
		//LIsta de ASIN
		List<String> lAsins = new ArrayList<>();
		// Each product contributes one ASIN, taken from the stored idLogico when present. A
		// product with a malformed URL is logged and left out of the request.
		for (Producto lProducto : aListaProductos) {
			//extraemo el ASIN para amazon
			if (lProducto.idLogico != null && !lProducto.idLogico.isEmpty()) {
				lAsins.add(lProducto.idLogico);
			} else {
				try {
					lAsins.add(extractASIN(new URL(lProducto.url)));
				} catch (MalformedURLException e) {
					Log.e("TiendaAmazonAbstract", "Error parseando " + lProducto.url, e);
				}
			}
		}
		// All ASINs go to the client in a single call, and the result is keyed by ASIN.
		Map<String, DatosParseoBean> lItemsParseados = amazonItemLookup.getDatosParseoFromASINS(lAsins.toArray(new String[]{}));
		//ahora los montamos
		//primer recorremos y mapeamos en un hashmap
		Map<String, Producto> lAsinProducto = new HashMap<>();
		// Products are indexed by idLogico, which is filled from the URL when missing, ignoring
		// errors. When two products share an ASIN, only the later one stays in the map, so only it
		// is updated.
		for (Producto lProducto : aListaProductos) {
			if (lProducto.idLogico == null || lProducto.idLogico.isEmpty()) {
				try {
					lProducto.idLogico = extractASIN(new URL(lProducto.url));
				} catch (Exception e2) {
				}
			}
			lAsinProducto.put(lProducto.idLogico, lProducto);
		}
		//ahora recorreos y parseamos
		for (String asinRespuesta : lItemsParseados.keySet()) {
			DatosParseoBean datosParseoBean = lItemsParseados.get(asinRespuesta);
			datosParseoBean = addGastosEnvio(datosParseoBean);
			Producto productoOriginal = lAsinProducto.get(asinRespuesta);
			try {
				updateData(productoOriginal, datosParseoBean);
			} catch (Exception e) {
				FirebaseCrashlytics.getInstance().log("Error parseando producto Amazon " + productoOriginal);
				FirebaseCrashlytics.getInstance().recordException(e);
			}
		}
	}

	/**
	 * Writes this store's fixed shipping costs into the bean in place and returns the same bean.
	 */
	private DatosParseoBean addGastosEnvio(DatosParseoBean datosParseoBean) {
		datosParseoBean.addGastosEnvio(Pais.ESPANA, getGastosEnvio(Pais.ESPANA));
		datosParseoBean.addGastosEnvio(Pais.UK, getGastosEnvio(Pais.UK));
		datosParseoBean.addGastosEnvio(Pais.USA, getGastosEnvio(Pais.USA));
		return datosParseoBean;
	}


	/**
	 * Parseamos la URL pasada por parametro
	 *
	 * @param aURL - URL a Parsear
	 */
	public DatosParseoBean parseaProducto(String aURL) throws ParserException {
		// A malformed URL becomes a ParserException. Otherwise the ASIN from the path is looked up
		// and the shipping costs are added.
		DatosParseoBean retorno = null;

		URL urlUsed = null;
		try {
			urlUsed = new URL(aURL);
		} catch (MalformedURLException e) {
			Log.e("TiendaAmazonAbstract", "Error parseando " + aURL, e);
			FirebaseCrashlytics.getInstance().log("Error parseando url: " + aURL);
			throw new ParserException(e);
		}

		//extraemo el ASIN para amazon
		String asin = extractASIN(urlUsed);
		retorno = amazonItemLookup.getDatosParseoFromASIN(asin);

		retorno = addGastosEnvio(retorno);

		return retorno;
	}


	@Override
	public boolean acceptURL(URL aURL) {
		boolean aceptada = false;

		// The host must contain this marketplace's host; after that, a product ASIN in the path or
		// a wishlist ID anywhere in the URL is enough.
		if (aURL.getHost().contains(getHost())) {
			if (extractASIN(aURL) != null) {
				aceptada = true;
			} else {
				if (extractWishlistID(aURL.toString()) != null) aceptada = true;
			}
		}
		return aceptada;
	}


	@Override
	public List<Producto> getProductos(String aURL) throws ParserException {
		List<Producto> retorno = null;

		URL urlUsed = null;
		try {
			urlUsed = new URL(aURL);
			//extraemo el ASIN para amazon
			String asin = extractASIN(urlUsed);
			// Returns null, not an empty list, when the URL holds no ASIN.
			if (asin != null && !asin.isEmpty()) {
				retorno = amazonItemLookup.getProductosFromASIN(asin);
			}
		} catch (MalformedURLException e) {
			throw new ParserException(e);
		}

		return retorno;

	}

	/**
	 * Obtiene los productos de de una wishlist
	 *
	 * @param aWishListID URL de la wishlist
	 * @return productos de la wishlist
	 */
	public List<Producto> loadWishlist(String aWishListID) throws ParserException {
		// aWishListID is requested as a URL. Items go into a map keyed by idLogico that keeps the
		// first one seen, so an item repeated across pages appears once. A failed first request or
		// a page without items gives an empty list.
		ArrayMap<String, Producto> retornoMap = new ArrayMap<>();
		//listado de asins o idLogicos
		String html = UtilsService.requestURL(aWishListID);


		if (html != null) {

			final Document doc = Jsoup.parse(html);

			//parseamos el primer listado
			List<Producto> lista = parseWistlist(doc);
			if (lista != null && !lista.isEmpty()) {
				//anyadimos al mapa a ver si no estaban
				for (Producto producto : lista) {
					if (!retornoMap.containsKey(producto.idLogico)) {
						retornoMap.put(producto.idLogico, producto);
					}
				}
				//Hay más página
				//si está input#endOfListMarker es que no hay más
				Element inputPaginador = doc.selectFirst("input[id$='load-more-items-url']");
				while (inputPaginador != null) {
					//solicitamos y parseamos
					html = UtilsService.requestURL("http://" + getHost() + inputPaginador.attr("value"));
					if (html != null) {
						//lo volvemos a parsear
						final Document docTemp = Jsoup.parse(html);
						lista = parseWistlist(docTemp);
						if (lista != null && !lista.isEmpty()) {
							//anyadimos al mapa a ver si no estaban
							for (Producto producto : lista) {
								if (!retornoMap.containsKey(producto.idLogico)) {
									retornoMap.put(producto.idLogico, producto);
								}
							}
							//siguiente paginador
							inputPaginador = docTemp.selectFirst("input[id$='load-more-items-url']");
							if (docTemp.selectFirst("[id='endOfListMarker']") != null) {
								inputPaginador = null;
							}
						} else {
							inputPaginador = null;
						}

					} else {
						inputPaginador = null;
					}
				}

			}

		}
		return new ArrayList<>(retornoMap.values());

	}

	private List<Producto> parseWistlist(Document doc) throws ParserException {
		List<Producto> lista = new ArrayList<>();
		List<String> asins = new ArrayList<>();
		// Each item div holds a name link whose relative href carries the ASIN. A link without
		// href is skipped, and one malformed URL aborts the page with ParserException.
		Elements div = doc.select(".g-items-section div[id^=\"item_\"]");

		if (div != null && div.size() > 0) {

			for (Element element : div) {
				//a[id^='itemName_']
				Elements aElement = element.select("a[id^='itemName_']");
				String href = aElement.attr("href");
				if (!TextUtils.isEmpty(href)) {
					try {
						asins.add(extractASIN(new URL("http://" + getHost() + href)));
					} catch (MalformedURLException e) {
						throw new ParserException(e);
					}
				}
			}
		}

		// All ASINs of a page are resolved in one client call; with no ASINs the client is not
		// called and the list stays empty.
		if (!asins.isEmpty()) {
			lista.addAll(amazonItemLookup.getProductosFromASINS(asins));
		}
		return lista;
	}

	public List<ListaDeseos> findWishlists(String aUsuarioBusqueda) throws ParserException {
		List<ListaDeseos> retorno = new ArrayList<>();

		String req = "http://" + getHost() + "/gp/registry/search.html?type=wishlist&field-name=" + UtilsService.encodeURL(aUsuarioBusqueda);

		String respuesta = UtilsService.requestURL(req);

		if (!TextUtils.isEmpty(respuesta)) {
			Document doc = Jsoup.parse(respuesta);
			Elements as = doc.select("div[id^='left-nav-list-name']");
			if (as != null && !as.isEmpty()) {
				// Each result div's id holds the list ID after the "left-nav-list-name-" prefix,
				// and its span holds the name as HTML. A null or empty response gives an empty
				// list.
				for (Element element : as) {
					ListaDeseos aux = new ListaDeseos();
					aux.host = getHost();
					//<div id="left-nav-list-name-XXXXXXXX">Deseo</div>
					aux.id = element.id().replace("left-nav-list-name-", "");
					aux.nombre = element.selectFirst("span[id^='left-nav-rid_']").html();
					retorno.add(aux);
				}
			}
		}

		return retorno;
	}
}
