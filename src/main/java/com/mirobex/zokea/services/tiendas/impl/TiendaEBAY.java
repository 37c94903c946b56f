/*
 * Scrapes eBay Spain for the TiendaHTMLScrapAbstract framework. parseaProducto reads one item
 * page's itemprop tags into a DatosParseoBean, and searchProductos turns a search results list
 * into ProductoBusqueda entries. Both paths pass the resulting item URL to extractId to derive
 * idLogico, so the id format depends on that method. Spanish number formats are normalised before
 * parsing, and the store is fixed to EUR and to shipping only to Spain. The remaining overrides
 * return constant store data, the link template of getURLAff and the pattern deciding which URLs
 * this store accepts.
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
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class TiendaEBAY extends TiendaHTMLScrapAbstract implements Serializable {
	
	/**
	 * Sets the inherited context field on a fresh instance before handing it out.
	 */
	public static TiendaEBAY newInstance( Context context ) {
		TiendaEBAY ebay = new TiendaEBAY();
		ebay.context = context;
		return ebay;
	}

	@Override
	public TiendasEnum getCodigo() {
		return TiendasEnum.EBAY;
	}	

	@Override
	public DatosParseoBean parseaProducto( String url ) throws ParserException {
		DatosParseoBean dpmb = new DatosParseoBean();
		// Each select below keeps only its first match, so if a page repeats an itemprop, the
		// earliest one in document order wins.
		Document doc = getJsoupDocument(url);

		// Debe existir el enlace canonico
		Element canonicalLinks = doc.select("link[rel='canonical']").first();
        
		// Debe existir el h1 con el nombre
		Element header = doc.select("h1[itemprop='name']").first();		        
		
		Element price = doc.select("span[itemprop='price']").first();
		Element avalaible = doc.select("span[itemprop='availability']").first();
		
		Element image = doc.select("img[itemprop='image']").first();
		Element currency = doc.select("span[itemprop='priceCurrency']").first();
		
		// Only the canonical link, name and image are required. A missing price does not throw; it
		// yields price 0 and "No disponible".
		if (canonicalLinks == null || header == null || image == null ) {
			throw new ParserException("No se ha podido obtener nombre");
		}
		else {
			// The id follows the URL the page declares as canonical, not the url passed in.
			dpmb.url = canonicalLinks.attr("href");
			dpmb.idLogico = extractId(dpmb.url);
			// Strips the literal prefix "Detalles de ", e.g. "Detalles de Lámpara LED " becomes
			// "Lámpara LED".
			dpmb.nombre = header.text().replace("Detalles de ", "").trim();
			// Without the currency element the store's own currency is taken.
			dpmb.moneda = currency != null ? currency.attr("content") : "EUR";
			dpmb.urlPortada = image.attr("src");	
			
			if (price != null && !price.attr("content").isEmpty()) {
								
				try {
					// The content is read as a dot-decimal number, e.g. "19.99"; a comma decimal
					// such as "19,99" throws and lands in the catch below.
					dpmb.precio = Double.valueOf(price.attr("content"));
													
					if (avalaible != null){
						String disponibilidad = avalaible.attr("content");
						if (disponibilidad.toUpperCase().endsWith("InStock".toUpperCase())) {
							dpmb.disponibilidad = "Disponible";
							dpmb.disponible = true;
						}
						else if (disponibilidad.toUpperCase().endsWith("SoldOut".toUpperCase())) {
							dpmb.disponibilidad = "No disponible";
							dpmb.disponible = false;
						}
						else if (disponibilidad.toUpperCase().endsWith("PreOrder".toUpperCase())) {
							dpmb.disponibilidad = "Para reservar";
							dpmb.disponible = true;
						}							
					}
					
				} catch (NumberFormatException e) {
					// A malformed price is recorded in Crashlytics and the item is reported
					// unavailable at 0, but parsing goes on to the shipping step instead of
					// failing.
					FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + this.getNombre() + ", number:[" + price.attr("content") + "]");
					FirebaseCrashlytics.getInstance().recordException(e);
					
					dpmb.precio = 0.00;
					dpmb.disponibilidad = "No disponible";  
					dpmb.disponible = false;
					
				}						
				
				
				// Gastos de envío
				dpmb.addGastosEnvio(Pais.ESPANA, 0.0);
				// A zero cost for Spain is registered just above, so the bean has a Spain entry
				// even without a shipping span; a parsed cost is passed in a second addGastosEnvio
				// call.
				Element spanId = doc.select("span[id='shSummary'] span[id='fshippingCost'] span").first();
				if (spanId != null && spanId.text() != null && !spanId.text().isEmpty() && !"".equalsIgnoreCase(spanId.text()) && !spanId.text().toUpperCase().contains("GRATIS")){
					// Keeps only digits, dots and commas, drops the thousands dots and turns the
					// comma into a dot. For example, "1.003,50 EUR" becomes "1003.50". A text with
					// no figure adds no cost.
					try {
						dpmb.addGastosEnvio(Pais.ESPANA, Double.parseDouble(spanId.text().replaceAll("[^0-9\\.\\,]", "").replace(".", "").replace(",", ".")));
					} catch (NumberFormatException e) {
					}
				}					
				
			}
			else {
				// Reached when the price tag is missing or its content is empty; shipping is not
				// looked up in this case.
				dpmb.precio = 0.00;
				dpmb.disponibilidad = "No disponible";  
				dpmb.disponible = false;
			}
		
		}					
        
		return dpmb;

	}


	@Override
	public String getURLAff(String producto) {
		// {0} receives the encoded producto argument and {1} the fixed "ZOKEA"; the template holds
		// no single quotes, so MessageFormat inserts both as is.
		return MessageFormat.format( "http://rover.ebay.com/rover/1/1185-53479-19255-0/1?ff3=4&pub=PUBLISHER_ID&toolid=10001&campid=CAMPAIGN_ID&customid={1}&mpre={0}", UtilsService.encodeURL(producto), "ZOKEA" );
	}

	

	@Override
	public List<ProductoBusqueda> searchProductos( String search ) throws ParserException {
		List<ProductoBusqueda> rdo = new ArrayList<ProductoBusqueda>();
		
		// The search term is URL-encoded before being placed at {0} of the fixed search query.
		final String URL = MessageFormat.format( "http://www.ebay.es/sch/i.html?_from=R40&_sacat=0&_nkw={0}&rt=nc&LH_BIN=1&_trksid=p2045573.m1684", UtilsService.encodeURL(search) );
		Document doc = getJsoupDocument(URL);
		
		Elements resultados = doc.select("ul[id='ListViewInner'] li[class*='sresult']");
        // No results yields null rather than an empty list, so callers must check for null; a page
        // whose items all lack a link or image yields an empty list instead.
        if (resultados == null || resultados.size() == 0) {
        	return null;
        }
        else {
        
	        for (int i=0; i < resultados.size(); i ++) {
	        	Element li = resultados.get(i);
	        	
	        	ProductoBusqueda pb = new ProductoBusqueda();
	        	
	        	// Only items with both a title link and an image are kept; the rest are dropped
	        	// without logging.
	        	Element link = li.select("h3 a").first();
	    		Element image = li.select("a[class*='img'] img.img").first();
	    		Element price = li.select("ul[class*='lvprices'] li[class*='lvprice']").first();	    		
	        	
	    		if (link != null && image != null ) {
	    			pb.nombre = link.text();
	    			pb.imagenUrl = image.attr("src");		
	    			
	    			if (price != null) {
		    			// For example, "1.234,56 EUR" loses "EUR" and its thousands dot and gets a
		    			// dot decimal, giving "1234.56".
		    			String precioS = price.text().replace("EUR", "").replace(".", "").replace(",", ".").trim();
		    			
		    			// The text "Ver" carries no figure, so the item gets price 0 and is later
		    			// marked "No disponible".
		    			if ("Ver".equalsIgnoreCase(precioS)) {
		    				pb.price = 0.00;
		    			}
		    			else {
		    				
			    			// Si existe envío mas precio, nos quedamos con el primero
			    			if (precioS.contains(" ")) {
			        			// For example, "12.50 a 20.00" keeps "12.50".
			        			precioS = precioS.substring(0, precioS.indexOf(" "));
			        		}
		
			        		try {
			        			pb.price = Double.valueOf(precioS);
			        		} catch (NumberFormatException e) {
			        			FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + this.getNombre() + ", keyword: [" + search + "], number:[" + price.text() + "]");
			    				FirebaseCrashlytics.getInstance().recordException(e);
			    				
			        			// An unparseable price skips the whole item rather than adding it
			        			// at 0.
			        			continue;
			        		}
		    			}
	    			}    			
	    			// Availability comes only from the price: any positive price counts as
	    			// available; without a price element, price stays as ProductoBusqueda
	    			// initialises it.
	    			pb.disponibilidad = pb.price > 0 ? "Disponible" : "No disponible";	 
	    			
	    			pb.url = link.attr("href");
	    			if (pb.url.contains("?")) {
	    				// Drops the query string, e.g. ".../itm/123456?hash=abc" becomes
	    				// ".../itm/123456", before the id is taken from it.
	    				pb.url = pb.url.substring( 0, pb.url.indexOf("?")); 
	    			}
	    			
	    			pb.idLogico = extractId(pb.url);
	    			pb.disponible = "Disponible".equalsIgnoreCase(pb.disponibilidad.trim());
	    			pb.moneda = "EUR";
	    			// Stores the enum's string code, the same value extractId uses as its log tag.
	    			pb.tienda = this.getCodigo().getCodigo();
	    			
	    			rdo.add(pb);
	    			
	    		}
	    		
	        }
	
	        return rdo;
        }
	}
	

	@Override
	public Pais getPais() {
		return Pais.ESPANA;
	}

	@Override
	public String extractId( String url ) {
		String rdo = "";
		// A null or empty url returns "" without parsing.
		if (url != null && !url.isEmpty()){
			try {
				URL URLobj = new URL(url);				
				// For example, path "/itm/Lampara-LED-123456" gives the last segment
				// "Lampara-LED-123456", and the "-" step keeps "123456"; a segment with no "-" is
				// kept whole, since lastIndexOf returns -1.
				String path = URLobj.getPath();
				
				// Nos quedamos sin id de variate
				if (path.contains("#")) {
					path = path.substring(0, path.indexOf("#") - 1);
				}			
				
				// El Id es un numero
				rdo = path.substring(path.lastIndexOf("/") + 1);
				
				// Ditrutamos todo lo que hay antes
				rdo = rdo.substring(rdo.lastIndexOf("-") + 1);
				
			}
			catch( Exception e ) {
				// A malformed URL is only logged, and the method returns "" because rdo has not
				// been reassigned yet.
				Log.w( this.getCodigo().getCodigo(),"Error parseando URL", e );
			}
		}		
		
		return rdo;
	}

	
	@Override
	public boolean hasEnvio( Pais pais ) {
		// Shipping is offered only to Spain; a null pais throws NullPointerException.
		return pais.equals(Pais.ESPANA);
	}

	@Override
	public String getAcceptHost() {
		return "ebay.es";
	}

	@Override
	public String getHomeURL() {
		return "http://www.ebay.es";
	}

	@Override
	public String getNombreEN() {
		return "ebay Spain";
	}

	@Override
	public String getNombreES() {
		return "ebay España";
	}

	@Override
	public String getRegexpURLAccept() {
		return "^http(?:s)?:\\/\\/(?:www|m)\\.ebay\\.es\\/itm(?:\\/?(?:.*))\\/(\\d*)(?:.*)";
	}

	@Override
	public int getResourceIdLogo() {
		return R.drawable.icon_ebay;
	}

}
