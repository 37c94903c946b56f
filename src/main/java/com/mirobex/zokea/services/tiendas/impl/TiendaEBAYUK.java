/*
 * Scrapes eBay UK for the TiendaHTMLScrapAbstract framework. It follows the same two paths as the
 * Spanish store: parseaProducto fills a DatosParseoBean from an item page's itemprop tags, and
 * searchProductos builds ProductoBusqueda entries from a results list. Both derive idLogico
 * through extractId. Prices here use a dot decimal with comma thousands, the default currency is
 * GBP, shipping is tied to Pais.UK, and search results take their name from the image alt text.
 * The URL pattern accepts both /itm and /p item paths.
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

public class TiendaEBAYUK extends TiendaHTMLScrapAbstract implements Serializable {
	
	/**
	 * Sets the inherited context field on a fresh instance before handing it out.
	 */
	public static TiendaEBAYUK newInstance( Context context ) {
		TiendaEBAYUK ebayuk = new TiendaEBAYUK();
		ebayuk.context = context;
		return ebayuk;
	}

	@Override
	public TiendasEnum getCodigo() {
		return TiendasEnum.EBAYUK;
	}	

	@Override
	public DatosParseoBean parseaProducto( String url ) throws ParserException {
		DatosParseoBean dpmb = new DatosParseoBean();
		// Each select keeps only its first match, so when a page repeats an itemprop, the earliest
		// in document order wins.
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
			// The id is taken from the page's declared canonical URL, not from the url passed in.
			dpmb.url = canonicalLinks.attr("href");
			dpmb.idLogico = extractId(dpmb.url);
			// The Spanish prefix "Detalles de " is stripped if present; English headings only lose
			// surrounding spaces.
			dpmb.nombre = header.text().replace("Detalles de ", "").trim();
			// Without the currency element the store's own currency is taken.
			dpmb.moneda = currency != null ? currency.attr("content") : "GBP";
			dpmb.urlPortada = image.attr("src");
			
			if (price != null && !price.attr("content").isEmpty()) {
								
				try {
					// A dot-decimal content such as "1003.50" parses directly; anything else falls
					// to the catch below.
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
					// The bad value is sent to Crashlytics and the item becomes unavailable at 0,
					// but shipping is still read.
					FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + this.getNombre() + ", number:[" + price.attr("content") + "]");
					FirebaseCrashlytics.getInstance().recordException(e);
					
					dpmb.precio = 0.00;
					dpmb.disponibilidad = "No disponible";  
					dpmb.disponible = false;
					
				}					
				
				// Gastos de envío
				dpmb.addGastosEnvio(Pais.UK, 0.0);				
				
				// A zero UK cost is registered just above, so the bean has a UK entry even without
				// a shipping span; a parsed cost is passed in a second call.
				Element spanId = doc.select("span[id='shSummary'] span[id='fshippingCost'] span").first();
				// Only the exact text "FREE", in any case, is skipped here, unlike a contains
				// check.
				if (spanId != null && spanId.text() != null && !spanId.text().isEmpty() && !"".equalsIgnoreCase(spanId.text()) && !"FREE".equalsIgnoreCase(spanId.text())){
					
					// Keeps only digits and dots, as UK prices use a dot decimal and commas for
					// thousands. For example, "£1,003.50" becomes "1003.50". A text with no
					// figure, such as other free postage wording, adds no cost.
					try {
						dpmb.addGastosEnvio(Pais.UK, Double.parseDouble(spanId.text().replaceAll("[^0-9\\.\\,]", "").replace(",", "")));
					} catch (NumberFormatException e) {
					}
				}
				
			}
			else {
				// Reached when the price tag is missing or has empty content; no shipping is read.
				dpmb.precio = 0.00;
				dpmb.disponibilidad = "No disponible";  
				dpmb.disponible = false;
			}
		
		}					
        
		return dpmb;

	}


	@Override
	public String getURLAff(String producto) {
		// {0} receives the encoded producto argument and {1} the fixed "ZOKEA".
		return MessageFormat.format( "http://rover.ebay.com/rover/1/1185-53479-19255-0/1?ff3=4&pub=PUBLISHER_ID&toolid=10001&campid=CAMPAIGN_ID&customid={1}&mpre={0}", UtilsService.encodeURL(producto), "ZOKEA" );
	}


	@Override
	public List<ProductoBusqueda> searchProductos( String search ) throws ParserException {
		List<ProductoBusqueda> rdo = new ArrayList<ProductoBusqueda>();
		
		// The encoded term fills {0} of the fixed HTTPS search query.
		final String URL = MessageFormat.format( "https://www.ebay.co.uk/sch/i.html?_from=R40&_sacat=0&_nkw={0}&_blrs=recall_filtering", UtilsService.encodeURL(search) );
		Document doc = getJsoupDocument(URL);
		
		Elements resultados = doc.select("ul[id='ListViewInner'] li[class*='sresult']");
        // No results returns null, not an empty list; results that all lack a link or image return
        // an empty list.
        if (resultados == null || resultados.size() == 0) {
        	return null;
        }
        else {
        
	        for (int i=0; i < resultados.size(); i ++) {
	        	Element li = resultados.get(i);
	        	
	        	ProductoBusqueda pb = new ProductoBusqueda();
	        	
	        	// The first anchor of the result is the item link and its first image the picture;
	        	// an item with no anchor gets no image lookup and is dropped.
	        	Element link = li.select("a").first();
	    		Element image = link != null ? link.select("img").first() : null;
	    		// The class attribute must equal "lvprice prc" exactly; extra classes or another
	    		// order do not match.
	    		Element price = li.select("*[class='lvprice prc']").first();	    		
	        	
	    		if (link != null && image != null ) {
	    			// The name comes from the image alt text, not from the link text.
	    			pb.nombre = image.attr("alt");
	    			pb.imagenUrl = image.attr("src");		
	    			
	    			if (price != null) {
		    			// The pound sign and thousands commas are removed, and UK prices already use
		    			// a dot decimal. For example, "£1,012.99" becomes "1012.99".
		    			String precioS = price.text().replace("£", "").replace(",", "").trim();
		    			
		    			// The text "View" carries no figure, so the price is 0 and the item later
		    			// counts as unavailable.
		    			if ("View".equalsIgnoreCase(precioS)) {
		    				pb.price = 0.00;
		    			}
		    			else {
		    				
			    			// Si existe envío mas precio, nos quedamos con el primero
			    			if (precioS.contains(" ")) {
			        			// For example, "12.99 to 20.00" keeps "12.99".
			        			precioS = precioS.substring(0, precioS.indexOf(" "));
			        		}
		
			        		try {
			        			pb.price = Double.valueOf(precioS);
			        		} catch (NumberFormatException e) {
			        			FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + this.getNombre() + ", keyword: [" + search + "], number:[" + price.text() + "]");
			    				FirebaseCrashlytics.getInstance().recordException(e);
			    				
			        			// An unparseable price drops the item instead of adding it at 0.
			        			continue;
			        		}
		    			}
	    			}
	    			// A positive price is the only sign of availability here.
	    			pb.disponibilidad = pb.price > 0 ? "Disponible" : "No disponible";	 
	    			
	    			pb.url = link.attr("href");
	    			if (pb.url.contains("?")) {
	    				// Cuts the query string, e.g. ".../itm/123456?hash=abc" becomes
	    				// ".../itm/123456".
	    				pb.url = pb.url.substring( 0, pb.url.indexOf("?")); 
	    			}
	    			
	    			pb.idLogico = extractId(pb.url);
	    			pb.disponible = "Disponible".equalsIgnoreCase(pb.disponibilidad.trim());
	    			pb.moneda = "GBP";
	    			// The enum's string code, also the log tag in extractId.
	    			pb.tienda = this.getCodigo().getCodigo();
	    			
	    			rdo.add(pb);
	    			
	    		}
	    		
	        }
	
	        return rdo;
        }
	}

	
	@Override
	public Pais getPais() {
		return Pais.UK;
	}

	@Override
	public String extractId( String url ) {
		String rdo = "";
		// A null or empty url returns "".
		if (url != null && !url.isEmpty()){
			try {
				URL URLobj = new URL(url);				
				// For example, path "/itm/Some-Item-123456" yields "123456": first the last "/"
				// segment, then the text after its last "-".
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
				// A malformed URL is logged under the store code, and "" is returned.
				Log.w( this.getCodigo().getCodigo(),"Error parseando URL", e );
			}
		}		
		
		return rdo;
	}

	
	@Override
	public boolean hasEnvio( Pais pais ) {
		// Shipping is offered only to the UK; a null pais throws NullPointerException.
		return pais.equals(Pais.UK);
	}

	@Override
	public String getAcceptHost() {
		return "ebay.co.uk";
	}

	@Override
	public String getHomeURL() {
		return "http://www.ebay.co.uk";
	}

	@Override
	public String getNombreEN() {
		return "ebay UK";
	}

	@Override
	public String getNombreES() {
		return "ebay UK";
	}

	@Override
	public String getRegexpURLAccept() {		
		return "^http(?:s)?:\\/\\/(?:www|m)\\.ebay\\.co\\.uk\\/itm(?:\\/?(?:.*))\\/(\\d*)(?:.*)|http(?:s)?:\\/\\/(?:www|m)\\.ebay\\.co\\.uk\\/p(?:\\/?(?:.*))\\/(\\d*)(?:.*)";
	}

	@Override
	public int getResourceIdLogo() {
		return R.drawable.icon_ebay;
	}

}
