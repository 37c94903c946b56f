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

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Store adapter for Electrocosto. Product data comes from the schema.org Product block in the
 * ld+json scripts, and search results come from schema.org Product microdata on the search page.
 * Shipping is offered to Spain only.
 */
public class TiendaElectrocosto extends TiendaHTMLScrapAbstract {

	public static TiendaElectrocosto newInstance(Context ctx) {
		TiendaElectrocosto tienda = new TiendaElectrocosto();
		tienda.context = ctx;
		return tienda;
	}

	@Override
	public TiendasEnum getCodigo() {
		return TiendasEnum.ELECTROCOSTO;
	}

	@Override
	public DatosParseoBean parseaProducto(String pURLProd)
			throws ParserException {
		
		DatosParseoBean producto = new DatosParseoBean();
		
		Document doc = getJsoupDocument(pURLProd);
		
		// [{"@context":"http:\/\/schema.org","@type":"Product","name":"Telefono Gsm Bq Aquaris U Plus 3gb 32gb 5\" Dual Color Negro","image":"https:\/\/cdn.electrocosto.com\/128\/post_img\/t\/e\/telefono-gsm-bq-aquaris-u-plus-dual-3gb-32gb-5-h-color-negro-59766-301-libre.jpg","description":" Caracter\u00edsticas BQ Aquaris U Plus Pa\u00eds de origen: Espa\u00f1a Smartphone libre con Android 5.1 Lollipop, ideal para los usuarios que buscan una herramienta para estar siempre conectados con un sistema operativo \u00e1gil y vers\u00e1til.\r\nLa pantalla HD de 5 pulgadas con una resoluci\u00f3n de 720 x 1280 nos ofrece una extraordinaria calidad de im\u00e1genes.Por encima de la media, nos encontramos con un Quad-Core de 1.5 GHz que ofrece un rendimiento sobresaliente, junto a una memoria RAM de 3GB seremos capaces de abrir multitud de aplicaciones sin problema de lentitud hasta en poco segundos. ","mpn":"59r766-301","offers":{"@type":"Offer","priceCurrency":"EUR","price":"238.16000","availability":"https:\/\/schema.org\/InStock","url":"https:\/\/www.electrocosto.com\/telefono-gsm-bq-aquaris-u-plus-dual-3gb-32gb-5-h-color-negro-59766-301-libre-c-9788_1234.html","shippingDetails":{"@type":"OfferShippingDetails","shippingRate":{"@type":"MonetaryAmount","value":7.95,"currency":"EUR"},"shippingDestination":[{"@type":"DefinedRegion","addressCountry":"ES"}],"deliveryTime":{"@type":"ShippingDeliveryTime","transitTime":{"@type":"QuantitativeValue","minValue":1,"maxValue":3,"unitCode":"DAY"}}}}}, {"@context": "http://schema.org", "@type":"BreadcrumbList", "itemListElement": [{"@type":"ListItem", "position": 1, "item":{"@id": "https://www.electrocosto.com/", "name": "Inicio"}},{"@type":"ListItem", "position": 2, "item":{"@id": "https://www.electrocosto.com/mobile", "name": "Mobile"}},{"@type":"ListItem", "position": 3, "item":{"@id": "https://www.electrocosto.com/sobre-mobile/fabricantes-moviles.html", "name": "Fabricantes"}},	{"@type":"ListItem", "position": 4, "item":{"@id": "https://www.electrocosto.com/bq", "name": "bq"}},	{"@type":"ListItem", "position": 6, "item":{"@id": "https://www.electrocosto.com/telefono-bq-aquaris-m5-6-85-full-hd-quad-core-2gb-16gb-negro-p-30371.html", "name": "Telefono Bq Aquaris M5 6\" 8.5mm Full Hd Quad Core 2gb 16gb Negro/Blanco"}}]}]
		/*
		 {
		  "@context": "http:\/\/schema.org",
		  "@type": "Product",
		  "name": "Telefono Gsm Bq Aquaris U Plus 3gb 32gb 5\" Dual Color Negro",
		  "image": "https:\/\/cdn.electrocosto.com\/128\/post_img\/t\/e\/telefono-gsm-bq-aquaris-u-plus-dual-3gb-32gb-5-h-color-negro-59766-301-libre.jpg",
		  "description": " Características BQ Aquaris U Plus País de origen: España Smartphone libre con Android 5.1 Lollipop, ideal para los usuarios que buscan una herramienta para estar siempre conectados con un sistema operativo ágil y versátil.\r\nLa pantalla HD de 5 pulgadas con una resolución de 720 x 1280 nos ofrece una extraordinaria calidad de imágenes.Por encima de la media, nos encontramos con un Quad-Core de 1.5 GHz que ofrece un rendimiento sobresaliente, junto a una memoria RAM de 3GB seremos capaces de abrir multitud de aplicaciones sin problema de lentitud hasta en poco segundos. ",
		  "mpn": "59r766-301",
		  "offers": {
		    "@type": "Offer",
		    "priceCurrency": "EUR",
		    "price": "238.16000",
		    "availability": "https:\/\/schema.org\/InStock",
		    "url": "https:\/\/www.electrocosto.com\/telefono-gsm-bq-aquaris-u-plus-dual-3gb-32gb-5-h-color-negro-59766-301-libre-c-9788_1234.html",
		    "shippingDetails": {
		      "@type": "OfferShippingDetails",
		      "shippingRate": {
		        "@type": "MonetaryAmount",
		        "value": 7.95,
		        "currency": "EUR"
		      },
		      "shippingDestination": [
		        {
		          "@type": "DefinedRegion",
		          "addressCountry": "ES"
		        }
		      ],
		      "deliveryTime": {
		        "@type": "ShippingDeliveryTime",
		        "transitTime": {
		          "@type": "QuantitativeValue",
		          "minValue": 1,
		          "maxValue": 3,
		          "unitCode": "DAY"
		        }
		      }
		    }
		  }
		}
		*/
		
		Elements elementos = doc.select("script[type='application/ld+json']");

		if (elementos != null && !elementos.isEmpty()) {

			for (int i = 0; i < elementos.size(); i++) {

				// Any failure inside one block, such as a missing key or unparseable JSON, ends
				// the whole parse with a ParserException, and later blocks are not tried.
				try {

					Element el = elementos.get(i);
					String json = el.html();
					JSONObject jso = null;
					// For an array-shaped script, only its first object is read.
					if (json.startsWith("[")) {
						jso = new JSONArray(json).getJSONObject(0);
					} else {
						jso = new JSONObject(json);
					}
					
					String tipo = jso.getString("@type");
					
					if(tipo != null && tipo.toUpperCase().contains("PRODUCT")) {
						String nombre = jso.getString("name");

						JSONObject offers = jso.getJSONObject("offers");

						// A Product block without a price counts as a failure, not as a zero
						// price.
						if(!offers.has("price")) {
							throw new Exception("No se ha podido obtener precio");
						}
						String precio = offers.getString("price");
						String disp = offers.getString("availability");
						String moneda = offers.getString("priceCurrency");
						String imagen = jso.getString("image");
						
						producto.nombre = nombre;
						producto.urlPortada = imagen;
						
						// An unparseable price is logged and stored as 0.0 instead of failing the
						// parse.
						try {
							producto.precio = Double.valueOf(precio);
						} catch (NumberFormatException e) {
							FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + getNombre()+", number:["+precio+"]");
							FirebaseCrashlytics.getInstance().recordException(e);
							producto.precio = 0.0;
						}
						
						// Availability is matched by substring. A value that matches none of these
						// leaves disponibilidad and disponible as they were.
						if(disp.contains("InStock")) {
							producto.disponibilidad = "Disponible";
							producto.disponible = true;
						} else if(disp.contains("SoldOut") || disp.contains("OutOfStock")) {
							producto.disponibilidad = "No disponible";
							producto.disponible = false;
						} else if(disp.contains("PreOrder")) {
							producto.disponibilidad = "Para reservar";
							producto.disponible = true;
						}
						
						producto.moneda = moneda;
						
						// The stored URL is the requested one, not the offer url from the JSON.
						producto.url = pURLProd;
						
						// Quitar todo lo que haya a partir del primer "?"
						if (producto.url.contains("?")) {
							producto.url =
									producto.url.substring(0, producto.url.indexOf("?"));
						}

						// Extraemos idLógico
						producto.idLogico = extractId(producto.url);
						
						// Parseo de gastos de envío
						Element envio = doc.select("p[id='shipping_cost']").first();


						// A missing shipping element and the exact text "Envío gratis" both give a
						// cost of 0.0. Otherwise everything except digits, dots and commas is
						// dropped, dots are read as thousands separators and the comma as the
						// decimal mark, so "1.234,50 €" becomes 1234.50.
						if (envio != null && !"Envío gratis".equals(envio.text())) {
							try {
								producto.addGastosEnvio(Pais.ESPANA, Double.valueOf(
										envio.text().replaceAll("[^0-9\\.\\,]", "").replace(".", "").replace(",", ".")));
							} catch (NumberFormatException e) {
								FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + getNombre()+", number:["+envio.text()+"]");
								FirebaseCrashlytics.getInstance().recordException(e);
								// An unparseable cost is logged and recorded as 0.0 for Spain, so
								// the parse still succeeds.
								producto.addGastosEnvio(Pais.ESPANA, 0.0);
							}

						}else {
							producto.addGastosEnvio(Pais.ESPANA, 0.0);
						}
							
					}
					
					
					
				} catch (Exception e) {
					FirebaseCrashlytics.getInstance().log("Error obteniendo datos de "+ pURLProd );
					throw new ParserException(e);
				}
			}
		}
		
		return producto;
	}

	@Override
	public String getURLAff(String pURLProduct) {

		// {0} is the encoded product URL and {1} the fixed effi_id. The pattern holds no single
		// quotes, so MessageFormat leaves the rest of the text unchanged.
		return MessageFormat.format(
				"http://track.effiliation.com/servlet/effi.redir?id_compteur=YOUR_COUNTER_ID&url={0}&effi_id={1}",
				UtilsService.encodeURL(pURLProduct), "ZOKEA");

	}

	/**
	 * Returns null, not an empty list, when the page has no Product nodes. An empty list is still
	 * possible when none of the nodes qualifies.
	 */
	@Override
	public List<ProductoBusqueda> searchProductos(String pKeywords)
			throws ParserException {

		List<ProductoBusqueda> prodBus = new ArrayList<ProductoBusqueda>();
		
		// Only {0}, the encoded keywords, varies; the category list and the other parameters are
		// fixed.
		Document doc = getJsoupDocument(MessageFormat.format(
				"https://www.electrocosto.com/module/spsearchpro/catesearch?fc=module&module=spsearchpro&controller=catesearch&orderby=name&orderway=desc&cat_id=2%2C3359%2C3736%2C3365%2C3367%2C3366%2C3368%2C3369%2C3922%2C3923%2C3371%2C3920%2C3921%2C3373%2C3384%2C3934%2C3935%2C3936%2C3385%2C3372%2C3924%2C3925%2C3926%2C3374%2C3927%2C3928%2C3376%2C3929%2C3930%2C3377%2C3931%2C3932%2C3933%2C3375%2C3379%2C3378%2C3781%2C3937%2C3938%2C3958%2C3382%2C3370%2C3386%2C3387%2C3388%2C3954%2C3380%2C3402%2C3358%2C3741%2C3389%2C3395%2C3423%2C3782%2C3940%2C3941%2C3942%2C3744%2C3405%2C3939%2C3393%2C3411%2C3420%2C3408%2C3409%2C3417%2C3414%2C3944%2C3413%2C3419%2C3608%2C3418%2C3949%2C3950%2C3951%2C3945%2C3946%2C3947%2C3948%2C3428%2C3494%2C3733%2C3422%2C3407%2C3361%2C3760%2C3448%2C3462%2C3489%2C3461%2C3776%2C3761%2C3452%2C3453%2C3456%2C3457%2C3762%2C3763%2C3765%2C3766%2C3607%2C3729%2C3775%2C3488%2C3458%2C3491%2C3492%2C3701%2C3767%2C3759%2C3447%2C3449%2C3450%2C3451%2C3459%2C3363%2C3768%2C3465%2C3467%2C3609%2C3364%2C3469%2C3470%2C3471%2C3472%2C3468%2C3755%2C3474%2C3475%2C3476%2C3756%2C3479%2C3480%2C3490%2C3757%2C3483%2C3484%2C3758%2C3477%2C3486%2C3487%2C3493%2C3610%2C3611%2C3360%2C3748%2C3747%2C3430%2C3435%2C3752%2C3432%2C3398%2C3749%2C3431%2C3433%2C3434%2C3437%2C3438%2C3439%2C3440%2C3441%2C3442%2C3751%2C3436%2C3446%2C3%2C3957%2C3750%2C3443%2C3444%2C3445%2C3956%2C3730%2C3955%2C3773%2C3770%2C3769%2C4%2C3774%2C3892%2C3893%2C3894%2C3783%2C3784%2C3786%2C3787%2C3789%2C3791%2C3796%2C3806%2C3899%2C3900%2C3902%2C3903%2C3904%2C3905%2C3906%2C3907%2C3908%2C3909%2C3910%2C3912%2C3913%2C3914%2C3916%2C3917%2C3943%2C3952%2C3953%2C3771%2C3811%2C3812%2C3813%2C3826%2C3828%2C3829%2C3831%2C3832%2C3833%2C3834%2C3835%2C3888%2C3889%2C3814%2C3815%2C3821%2C3823%2C3825%2C3873%2C3874%2C3919%2C3830%2C3836%2C3837%2C3838%2C3839%2C3840%2C3841%2C3842%2C3843%2C3844%2C3845%2C3822%2C3816%2C3817%2C3818%2C3875%2C3876%2C3883%2C3819%2C3820%2C3824%2C3884%2C3885%2C3886%2C3887%2C3827%2C3877%2C3878%2C3879&search_query={0}&spr_submit_search=Buscar&n=20",
				UtilsService.encodeURL(pKeywords)));
		
		Elements productos = doc.select("*[itemtype='http://schema.org/Product']");
		
		if (productos == null || productos.size() == 0) {
			return null;
		}

		ProductoBusqueda prod = null;

		for (int i = 0; i < productos.size(); i++) {

			Element el = productos.get(i);

			prod = new ProductoBusqueda();

			Element elUrl = el.select("a[class='product-image']").first();
			Element elImg = el.select("a[class='product-image'] img").first();
			Element precio = el.select("*[itemprop='price']").first();
			Element dispo = el.select("*[itemprop='availability']").first();
			
			// Nodes that lack the product-image link or its img are left out of the result.
			if (elUrl != null && elImg != null) {
				prod.nombre = elUrl.attr("title");
				prod.imagenUrl = elImg.attr("src");
				/*
				<meta itemprop="name" content="U-TEBI 7 pulgadas de pantalla táctil para YI Cámara de seguridad para el hogar 720p 1080p Anti-Hackeo claro cúpula IP AHD">
		        <meta itemprop="image" content="https://www.electrocosto.com/918522-home_default/u-tebi-7-pulgadas-de-pantalla-tactil-para-yi-camara-de-seguridad-para-el-hogar-720p-1080p-anti-hackeo-claro-cupula-ip-ahd.jpg">
		        <meta itemprop="description" content="">

		        <meta itemprop="productID" content="7559">

		        <meta itemprop="brand" content="bnktechkr">

				
				
		        <span itemprop="offers" itemscope itemtype="http://schema.org/Offer">
		            <meta itemprop="priceCurrency" content="EUR">
		                        <meta itemprop="price" content="33.57">
		            <link itemprop="availability" href="http://schema.org/InStock"></link>
		        </span>
				
				
				
				 */
				
				if(precio != null) {
					try {
						// Thousands dots are dropped and a comma becomes the decimal point, so
						// "1.033,57 €" gives 1033.57. On failure the item is logged and skipped
						// entirely, not added with a zero price.
						prod.price = Double.parseDouble(precio.text().replaceAll("[^0-9\\.\\,]", "").replace(".", "").replace(",", "."));
					} catch (NumberFormatException e) {
						FirebaseCrashlytics.getInstance().log("Error obteniendo número en " + getNombre()+", keyword: ["+pKeywords+"]"+", number:["+precio.text()+"]");
						FirebaseCrashlytics.getInstance().recordException(e);
						continue;
					}
				}
				
				if(dispo != null) {
					prod.disponibilidad = dispo.attr("href");
				}
				
				// Available only when the availability href contains "InStock", in any case.
				prod.disponible = prod.disponibilidad.toUpperCase().contains("INSTOCK");

				// The query string is cut off below so the same product always yields the same id.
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
	public Pais getPais() {
		return Pais.ESPANA;
	}

	@Override
	public String extractId(String pURL) {

		String sId = "";

		if (pURL == null || pURL.isEmpty()) {
			return sId;
		}

		try {
			sId = pURL.replace("https://www.electrocosto.com", "");
		} catch (Exception e) {
			Log.w(getCodigo().getCodigo(), "Error parseando URL", e);
		}

		return sId;
	}

	@Override
	public int getResourceIdLogo() {
		return R.drawable.icon_electrocosto;
	}

	@Override
	public boolean hasEnvio(Pais pPais) {
		// pPais must not be null.
		return pPais.equals(Pais.ESPANA);
	}

	@Override
	public String getRegexpURLAccept() {
		return "^http(?:s)?:\\/\\/www\\.electrocosto\\.com\\/(?:.*)";
	}

	@Override
	public String getAcceptHost() {
		return "electrocosto.com";
	}

	@Override
	public String getHomeURL() {
		return "https://www.electrocosto.com";
	}

	@Override
	public String getNombreES() {
		return "Electrocosto";
	}

	@Override
	public String getNombreEN() {
		return "Electrocosto";
	}

}
