package com.mirobex.zokea.services.tiendas;

import android.content.Context;

import com.mirobex.zokea.entities.DatosParseoBean;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.entities.ProductoBusqueda;
import com.mirobex.zokea.exceptions.ParserException;

import java.io.Serializable;
import java.net.URL;
import java.util.List;

/**
 * Interfaz que deben implementar todas las Tiendas de Mirobex.
 *
 *
 */
public interface TiendaInterface extends Serializable {
	

	/**
	 * 
	 * La tienda se encuentra soportada por el país pasado como parámetro.
	 * @param aPais
	 * @return <boolean>
	 */
	boolean hasEnvio(Pais aPais);

	/**
	 * Devuelve el enumerado de la tienda
	 * 
	 * @return
	 */
	TiendasEnum getCodigo();
	
	/**
	 * Obtiene el nombre de la tienda, su nombre comercial
	 * 
	 * @return String con el nombre de la tienda
	 */
	String getNombreES();

	/**
	 * English counterpart of getNombreES. getNombre chooses between the two.
	 */
	String getNombreEN();
	
	/**
	 * Obtiene el nombre de la tienda, su nombre comercial
	 * 
	 * @return String con el nombre de la tienda
	 */
	String getNombre();
	
	/**
	 * Obtiene la URL principal
	 * 
	 * @return String con la URL principal de la tienda
	 */
	String getHomeURL();
	
	/**
	 * Obtiene el host con el que trabaja
	 * 
	 * @return String con el host de la tienda
	 */
	String getAcceptHost();

	/**
	 * Obtiene la URL principal con nuestros datos de afiliación
	 * 
	 * @return String con la URL.
	 */
	String getHomeURLAff();
	
	/**
	 * Modifica la URL inicial pasada como parámetro con los datos de la
	 * afiliacón de Mirobex
	 * 
	 * @param aURL
	 *            URL a la tienda
	 * @return URL modificada por los datos de Mirobex
	 */
	String getURLAff(String aURL);

	/**
	 * True when the URL points to something this store can import.
	 */
	boolean acceptURL(URL aURL);
	
	/**
	 * Host check only, with no product or list detection.
	 */
	boolean acceptURLNoProduct(URL aURL);

	List<ProductoBusqueda> searchProductos(String searchText) throws ParserException;

	/**
	 * Returns the store-specific product identifier taken from the URL.
	 */
	String extractId(String runtimeParam);
	
	/**
	 * Metodo a falta de mejor nombre que devuelve los productos de la URL.
	 * @param aURL
	 * @return
	 * @throws ParserException 
	 */
	List<Producto> getProductos(String aURL) throws ParserException;

	/**
	 * Fetches and parses the product's URL itself, then applies the result.
	 */
	boolean updateData(Producto aProducto) throws ParserException;
	
	/**
	 * Applies data that was already parsed, without fetching anything.
	 */
	boolean updateData(Producto aProducto, DatosParseoBean aDatosProducto) throws ParserException;
	
	boolean isFavorite(Context aContext);

	void addFavorite(Context aContext);
	
	void removeFavorite(Context aContext);

	/**
	 * Obtenemos el resource del logo
	 * 
	 * @return
	 */
	int getResourceIdLogo();

	boolean is(TiendasEnum aTienda);

	Pais getPais();

	public DatosParseoBean parseaProducto(String aURL) throws ParserException;


}
