/*
 * Base for stores read by scraping HTML: pages are fetched as text and parsed with Jsoup, and
 * subclasses turn them into DatosParseoBean in parseaProducto. getProductos wraps one parsed page
 * in a single new Producto. acceptURL admits a URL when its host contains the accepted host and
 * the decoded URL matches the subclass's regular expression.
 */
package com.mirobex.zokea.services.tiendas;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mirobex.zokea.entities.DatosParseoBean;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.exceptions.ParserException;
import com.mirobex.zokea.services.UtilsService;

import java.net.URL;
import java.net.URLDecoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public abstract class TiendaHTMLScrapAbstract extends TiendaAbstract  {

	private static final String TAG = "TiendaHTMLScrapAbstract";

	/**
	 * Every failure, network or parse, ends as ParserException after logging. The null-body
	 * exception is thrown inside the try, so the catch below logs it again and wraps it in another
	 * ParserException.
	 */
	public Document getJsoupDocument(String aURLProducto) throws ParserException {
		Document retorno = null;
		try {

			//Obtenemos el contenido
			String contenedor = UtilsService.requestURL(aURLProducto);
			//parseamos el HTML
			if (contenedor == null) {
				FirebaseCrashlytics.getInstance().log(MessageFormat.format("Error parseando producto, obtenido contenido nulo, url:{0}, tienda:{1}", aURLProducto, getNombre()));
				throw new ParserException(MessageFormat.format("Error parseando producto, obtenido contenido nulo, url:{0}, tienda:{1}", aURLProducto, getNombre()));
			}
			retorno = Jsoup.parse(contenedor);
		} catch (Exception e) {
			Log.e(TiendaHTMLScrapAbstract.TAG, "Error parseando datos", e);
			FirebaseCrashlytics.getInstance().log(MessageFormat.format("Error parseando producto, url:{0}, tienda:{1}, error:{2}", aURLProducto, getNombre(), e.getMessage()));
			throw new ParserException(e);

		}
		return retorno;
	}


	/**
	 * Builds one Producto without saving it, taking its URL from the parsed data rather than from
	 * aURL. No data raises ParserException; otherwise the list holds exactly one product.
	 */
	public List<Producto> getProductos(String aURL) throws ParserException {
		Producto producto = new Producto();
		DatosParseoBean datosProducto = this.parseaProducto(aURL);
		if (datosProducto == null) {
			throw new ParserException("No se han obtenido datos");
		}
		producto.nombre = datosProducto.nombre;
		producto.disponibilidad = datosProducto.disponibilidad;
		producto.disponible = datosProducto.disponible;
		producto.imagenUrl = datosProducto.urlPortada;
		producto.price = datosProducto.precio;
		producto.moneda = datosProducto.moneda;
		producto.tienda = this.getCodigo().getCodigo();
		producto.url = datosProducto.url;
		producto.lastTimeChecked = new Date();
		producto.addGastosEnvio(Pais.ESPANA, datosProducto.getGastosEnvio(Pais.ESPANA));
		producto.addGastosEnvio(Pais.UK, datosProducto.getGastosEnvio(Pais.UK));
		producto.addGastosEnvio(Pais.USA, datosProducto.getGastosEnvio(Pais.USA));
		List<Producto> retorno = new ArrayList<Producto>();
		retorno.add(producto);
		return retorno;
	}


	/**
	 * Supplies the pattern that acceptURL looks for in each URL of an accepted host.
	 */
	public abstract String getRegexpURLAccept();

	public boolean acceptURL(URL aURL) {
		boolean retorno = false;
		//llamamos con la URL decodeada
		if (aURL.getHost().contains(this.getAcceptHost())) {
			Pattern lr = Pattern.compile(getRegexpURLAccept());
			// The whole decoded URL is matched with find, so a partial match is enough. Example:
			// "%2F" becomes "/" before matching. The pattern is compiled again on every call. A URL
			// that does not decode, such as one with a lone '%', is not accepted.
			try {
				if(lr.matcher(URLDecoder.decode(aURL.toString())).find()) {
					retorno = true;
				}
			} catch (IllegalArgumentException e) {
			}
		}
		return retorno;
	}

}
