/*
 * Shared store behaviour: the localized name, favourites kept in preferences, host matching, and
 * applying parsed page data to a stored product. updateData(Producto) runs the subclass's
 * parseaProducto on the product URL and passes the result to the two-argument overload. That
 * overload writes price history, the best price and the current fields, then saves. Either
 * overload flags the product, saves it and rethrows as ParserException on any failure.
 */
package com.mirobex.zokea.services.tiendas;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mirobex.zokea.Application;
import com.mirobex.zokea.entities.DatosParseoBean;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.entities.ProductoPrecio;
import com.mirobex.zokea.exceptions.ParserException;
import com.mirobex.zokea.utils.Prefs_;

import java.io.Serializable;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Date;

public abstract class TiendaAbstract implements TiendaInterface, Serializable {


	private static final String TAG = "TiendaAbstract";


	/**
	 * Two stores are equal when their TiendasEnum codes match, whatever their concrete class; null
	 * or a non-store object gives false.
	 */
	@Override
	public boolean equals(Object o) {
		boolean retorno = false;
		if (o != null && o instanceof  TiendaAbstract) {
			retorno = ((TiendaAbstract) o).getCodigo().equals(this.getCodigo());
		}
		return retorno;
	}

	@Override
	public boolean is(TiendasEnum aTienda) {
		return this.getCodigo() == aTienda;
	}

	/**
	 * Without an application context the Spanish name is used. Otherwise the idioma preference
	 * picks English only for "en", in any letter case, and Spanish for every other value.
	 */
	@Override
	public String getNombre() {
		String retorno = getNombreES();
		Context contexto =  Application.getAppContext();
		if (contexto != null) {
			Prefs_ prefs = new Prefs_(contexto);
			if (prefs.idioma().get().equalsIgnoreCase("en")) {
				retorno = getNombreEN();
			} else {
				retorno = getNombreES();
			}
		}
		return retorno;
	}

	//atributos para el uso interno del objeto, no serializables
	transient public Context context;

	/**
	 * An exception from the two-argument overload, which has already flagged and saved the
	 * product, also passes through this catch, so the flags are set and saved again before the
	 * rethrow.
	 */
	public boolean updateData(final Producto aProducto) throws ParserException {
		//retorno
		boolean retorno = false;

		DatosParseoBean lDatosParseo = null;
		try {
			lDatosParseo = this.parseaProducto(aProducto.url);
			retorno = updateData(aProducto, lDatosParseo);
		} catch (Exception e) {
			Log.e(TiendaAbstract.TAG, "Error parseando datos", e);
			aProducto.errorParseo = true;
			aProducto.errorMensaje = "Error actualizando los datos del producto";
			aProducto.lastTimeChecked = new Date();
			aProducto.save();
			FirebaseCrashlytics.getInstance().log(MessageFormat.format("Error parseando producto, url:{0}, tienda:{1}, error:{2}", aProducto.url, getNombre(), e.getMessage()));
			if (e instanceof ParserException) {
				throw e;
			} else {
				throw new ParserException(e);
			}
		}
		return retorno;

	}

	/**
	 * A null product or null data leaves everything untouched. The result stays false on every
	 * path, so callers learn of a failure only through the exception.
	 */
	public boolean updateData(Producto aProducto, final DatosParseoBean aDatosParseo) throws ParserException {
		//retorno
		boolean retorno = false;

		if (aProducto != null) {

			// PARSEO
			if (aDatosParseo != null) {
				// Notifications are created before any field of aProducto is overwritten, so the
				// service receives the stored values next to the new data.
				try {
					//actualizamos los datos
					TiendasService_.getInstance_(context).createNotifications(aProducto, aDatosParseo);


					// A history row is written only while the item is available and the price
					// changed: null to a value, a value to null, or two values Double.compare
					// tells apart. Example: stored 19.99 and parsed 17.50 gives a row at 17.50;
					// parsed 19.99 gives none. This must run before price is overwritten below.
					if (  aDatosParseo.disponible && ((aProducto.price == null && aDatosParseo.precio != null) || (aProducto.price != null && aDatosParseo.precio == null)
							|| (aProducto.price != null && aDatosParseo.precio != null && Double.compare(aProducto.price, aDatosParseo.precio) != 0))) {
						ProductoPrecio lProductoPrecio = new ProductoPrecio();
						lProductoPrecio.fecha = new Date();
						lProductoPrecio.addGastosEnvio(Pais.ESPANA, aDatosParseo.getGastosEnvio(Pais.ESPANA));
						lProductoPrecio.addGastosEnvio(Pais.UK, aDatosParseo.getGastosEnvio(Pais.UK));
						lProductoPrecio.addGastosEnvio(Pais.USA, aDatosParseo.getGastosEnvio(Pais.USA));
						lProductoPrecio.precio = aDatosParseo.precio == null? 0: aDatosParseo.precio;
						lProductoPrecio.moneda = aDatosParseo.moneda;
						lProductoPrecio.producto = aProducto;
						lProductoPrecio.save();
					}

					//mejor precio (si disponible y no es null)
					if (aDatosParseo.disponible && aDatosParseo.precio != null && aDatosParseo.precio > 0) {
						// The best price only moves down: with priceBest 20.0, a parsed 18.0
						// replaces it, and 20.0 or 25.0 does not. Its shipping cost is the one for
						// Spain.
						if (aProducto.priceBest == null || Double.compare(aDatosParseo.precio, aProducto.priceBest) < 0) {
							aProducto.priceBest = aDatosParseo.precio;
							aProducto.fechaBestPrice = new Date();
							aProducto.monedaBest = aDatosParseo.moneda;
							aProducto.gastosEnvioBest = aDatosParseo.getGastosEnvio(Pais.ESPANA);

						}
					}

					// A successful parse clears any earlier error and copies the current values,
					// even for an unavailable item.
					aProducto.errorParseo = false;
					aProducto.errorMensaje = "";
					aProducto.disponible = aDatosParseo.disponible;
					aProducto.price = aDatosParseo.precio;
					aProducto.lastTimeChecked = new Date();
					aProducto.imagenUrl = aDatosParseo.urlPortada;
					aProducto.idLogico = aDatosParseo.idLogico;
					aProducto.disponibilidad = aDatosParseo.disponibilidad;
					aProducto.addGastosEnvio(Pais.ESPANA, aDatosParseo.getGastosEnvio(Pais.ESPANA));
					aProducto.addGastosEnvio(Pais.UK, aDatosParseo.getGastosEnvio(Pais.UK));
					aProducto.addGastosEnvio(Pais.USA, aDatosParseo.getGastosEnvio(Pais.USA));
					aProducto.moneda = aDatosParseo.moneda;
					aProducto.vendidoPor = aDatosParseo.vendidoPor;
					aProducto.premium = aDatosParseo.premium;
					aProducto.save();
				} catch (Exception e) {
					Log.e(TiendaAbstract.TAG, "Error parseando datos", e);
					aProducto.errorParseo = true;
					aProducto.errorMensaje = "Error actualizando los datos del producto";
					aProducto.lastTimeChecked = new Date();
					aProducto.save();
					FirebaseCrashlytics.getInstance().log(MessageFormat.format("Error parseando producto, url:{0}, tienda:{1}, error:{2}", aProducto.url, getNombre(), e.getMessage()));
					if (e instanceof ParserException) {
						throw e;
					} else {
						throw new ParserException(e);
					}
				}

			}

		}

		return retorno;

	}

	public boolean isFavorite(Context aContext) {
		Prefs_ prefs = new Prefs_(aContext);
		return prefs.tiendasFav().get().contains(this.getCodigo().getCodigo());
	}

	public void addFavorite(Context aContext) {
		Prefs_ prefs = new Prefs_(aContext);
		// The stored set is copied before the change, so the set returned by the preference is not
		// modified in place. Adding an existing code or removing a missing one changes nothing.
		java.util.Set<String> favoritas = new java.util.HashSet<>(prefs.tiendasFav().get());
		favoritas.add(this.getCodigo().getCodigo());
		prefs.tiendasFav().put(favoritas);
	}

	public void removeFavorite(Context aContext) {
		Prefs_ prefs = new Prefs_(aContext);
		java.util.Set<String> favoritas = new java.util.HashSet<>(prefs.tiendasFav().get());
		favoritas.remove(this.getCodigo().getCodigo());
		prefs.tiendasFav().put(favoritas);
	}

	@Override
	public String getHomeURLAff() {
		return this.getURLAff(this.getHomeURL());
	}

	@Override
	public boolean acceptURLNoProduct(URL aURL) {
		boolean retorno = false;
		// Plain substring test on the host, with any path accepted: "m.example.com" passes when
		// getAcceptHost returns "example.com".
		if (aURL.getHost().contains(getAcceptHost())) {
			retorno = true;
		}
		return retorno;
	}

	@Override
	public String toString() {
		return this.getNombre();
	}
}
