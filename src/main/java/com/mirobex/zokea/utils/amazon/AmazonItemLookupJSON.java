/*
 * Wraps PA-API 5.0 product lookups for a single store and turns the returned items into the app's
 * own records. setTienda must be called before any lookup, because every request takes its
 * endpoint, region and partner tag from that store. Search and item results are first flattened
 * into DatosParseoBean and then copied into Producto entities. ASIN lists are sent in batches of
 * at most ten per GetItems request. getProductosFromASIN resolves a parent item, expands its
 * variations and moves the requested ASIN's product to the front. After activateProgress,
 * MaterialDialog progress dialogs are shown and updated on the activity's UI thread while the
 * lookup runs synchronously on the calling thread.
 */
package com.mirobex.zokea.utils.amazon;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.afollestad.materialdialogs.MaterialDialog;
import com.amazon.paapi5.v1.ApiClient;
import com.amazon.paapi5.v1.ApiException;
import com.amazon.paapi5.v1.ErrorData;
import com.amazon.paapi5.v1.GetItemsRequest;
import com.amazon.paapi5.v1.GetItemsResource;
import com.amazon.paapi5.v1.GetItemsResponse;
import com.amazon.paapi5.v1.GetVariationsRequest;
import com.amazon.paapi5.v1.GetVariationsResource;
import com.amazon.paapi5.v1.GetVariationsResponse;
import com.amazon.paapi5.v1.Item;
import com.amazon.paapi5.v1.PartnerType;
import com.amazon.paapi5.v1.SearchItemsRequest;
import com.amazon.paapi5.v1.SearchItemsResource;
import com.amazon.paapi5.v1.SearchItemsResponse;
import com.amazon.paapi5.v1.VariationAttribute;
import com.amazon.paapi5.v1.api.DefaultApi;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mirobex.zokea.entities.DatosParseoBean;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.entities.ProductoBusqueda;
import com.mirobex.zokea.entities.ProductoGastosEnvio;
import com.mirobex.zokea.entities.ProductoVariante;
import com.mirobex.zokea.exceptions.ParserException;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.services.tiendas.TiendaAmazonAbstract;
import com.mirobex.zokea.utils.Constantes;
import com.mirobex.zokea.utils.Prefs_;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The activity, dialog and context are held through transient weak references, so they are left
 * out of serialization and do not keep the activity alive; the store and the progress flag are the
 * only state serialized with the object.
 */
public class AmazonItemLookupJSON implements Serializable {

    private static final String TAG = "AmazonItemLookup";

    Prefs_ prefs;

    /**
     * Dereferenced by getDefaultApi and by every request builder, so any lookup made before
     * setTienda fails with an exception.
     */
    private TiendaAmazonAbstract tienda;

    /**
     * Set only by activateProgress; once it is true, weakActivity is read without a null check, so
     * the activity must have been supplied at the same time.
     */
    private boolean showProgress;
    private transient WeakReference<Activity> weakActivity;
    /**
     * Points at whichever progress dialog is current; getProductosFromASIN replaces it when it
     * swaps the indeterminate dialog for the per-variation one.
     */
    private transient WeakReference<MaterialDialog> weakdialog;

    private transient WeakReference<Context> weakContext;

    public AmazonItemLookupJSON(Context context) {
        this.weakContext = new WeakReference<>(context);
    }

    public void activateProgress(Activity activity) {
        this.showProgress = true;
        this.weakActivity = new WeakReference<>(activity);
    }

    public void setTienda(TiendaAmazonAbstract tienda) {
        this.tienda = tienda;
    }

    /**
     * Builds a new client on every call, so a credential change in Constantes takes effect on the
     * next request. The credentials are loaded lazily when either key is missing.
     */
    private DefaultApi getDefaultApi() {

        // Configure the ApiClient
        if (Constantes.AMZ_KEY == null || Constantes.AMZ_SECRETKEY == null) {

            // Runs only when one of the keys is null, before the client reads both values back
            // from Constantes on the lines below.
            UtilsService.readAmazonCredentialsFromMirobex();

        }

        ApiClient apiClient = new ApiClient();
        apiClient.setAccessKey(Constantes.AMZ_KEY);
        apiClient.setSecretKey(Constantes.AMZ_SECRETKEY);

        // The host and region come from the store, so each store's requests go to its own
        // marketplace endpoint.
        apiClient.setHost(tienda.getEndpoint());
        apiClient.setRegion(tienda.getRegion());

        return new DefaultApi(apiClient);
    }

    /**
     * Sends one SearchItems request over the "All" index and converts every returned item into a
     * ProductoBusqueda. Without a search result it returns an empty list. Errors reported inside a
     * successful response are only logged. An ApiException is logged to Crashlytics and rethrown
     * as a ParserException, and any other exception is wrapped in one as well.
     */
    public List<ProductoBusqueda> searchProducts(String keywords) throws ParserException {

        List<ProductoBusqueda> productos = new ArrayList<>();

        String partnerTag = tienda.getAffiliateID();

        // Configure the ApiClient
        DefaultApi api = getDefaultApi();

        // Build SearchItemsRequest
        List<SearchItemsResource> resources = new ArrayList<>();
        // The same sixteen resources are requested by the search, variations and item calls, which
        // gives getDatosParseoFromItem the title, image sizes, first-listing offer data and parent
        // ASIN it reads.
        resources.add(SearchItemsResource.ITEMINFO_TITLE);
        resources.add(SearchItemsResource.ITEMINFO_CONTENTINFO);
        resources.add(SearchItemsResource.ITEMINFO_CLASSIFICATIONS);
        resources.add(SearchItemsResource.ITEMINFO_EXTERNALIDS);
        resources.add(SearchItemsResource.ITEMINFO_PRODUCTINFO);
        resources.add(SearchItemsResource.IMAGES_PRIMARY_LARGE);
        resources.add(SearchItemsResource.IMAGES_PRIMARY_MEDIUM);
        resources.add(SearchItemsResource.IMAGES_PRIMARY_SMALL);
        resources.add(SearchItemsResource.OFFERS_LISTINGS_PRICE);
        resources.add(SearchItemsResource.OFFERS_LISTINGS_AVAILABILITY_MESSAGE);
        resources.add(SearchItemsResource.OFFERS_LISTINGS_AVAILABILITY_TYPE);
        resources.add(SearchItemsResource.OFFERS_LISTINGS_DELIVERYINFO_ISFREESHIPPINGELIGIBLE);
        resources.add(SearchItemsResource.OFFERS_LISTINGS_DELIVERYINFO_ISPRIMEELIGIBLE);
        resources.add(SearchItemsResource.OFFERS_LISTINGS_DELIVERYINFO_SHIPPINGCHARGES);
        resources.add(SearchItemsResource.OFFERS_LISTINGS_DELIVERYINFO_ISAMAZONFULFILLED);
        resources.add(SearchItemsResource.PARENTASIN);

        SearchItemsRequest searchItemsRequest = new SearchItemsRequest()
                .partnerTag(partnerTag)
                .keywords(keywords)
                .searchIndex("All")
                .resources(resources)
                .partnerType(PartnerType.ASSOCIATES);

        try {
            // Send the request
            Log.d(TAG, "Realizando llamada searchItems");
            Log.d(TAG, "keywords: " + keywords);
            Log.d(TAG, "tienda: " + tienda.getNombre());

            SearchItemsResponse response = api.searchItems(searchItemsRequest);

            Log.d(TAG, "Llamada finalizada correctamente, response: " + response);

            //Parse the response
            if (response.getSearchResult() != null) {
                // A ParserException thrown while converting any one item aborts the whole search;
                // the generic catch below wraps it again in a new ParserException.
                for (Item item : response.getSearchResult().getItems()) {

                    productos.add(getProductoBusquedaFromItem(item));

                }
            }

            // A response can carry both results and errors; the errors are logged, and the results
            // already collected are still returned.
            if (response.getErrors() != null) {
                Log.w(TAG, "Printing errors:\nPrinting Errors from list of Errors");
                for (ErrorData error : response.getErrors()) {
                    Log.w(TAG, "Error code: " + error.getCode());
                    Log.w(TAG, "Error message: " + error.getMessage());
                }
            }

            return productos;

        } catch (ApiException exception) {
            exception.printStackTrace();
            ParserException pe = new ParserException(exception);
            String msg = MessageFormat
                    .format("Error calling PA-API 5.0!, status: {0}, Errors: {1}, Message: {2}",
                            exception.getCode(), exception.getResponseBody(), exception.getMessage());
            FirebaseCrashlytics.getInstance().log(msg);
            throw pe;
        } catch (Exception exception) {
            exception.printStackTrace();
            throw new ParserException(exception);
        }
    }

    /**
     * Fetches the variation items of one ASIN. It returns the result list when one is present and
     * null otherwise, logging any response errors. Exceptions are handled the same way as in
     * searchProducts.
     */
    private List<Item> getVariations(String asin) throws ParserException {

        String partnerTag = tienda.getAffiliateID();

        // Configure the ApiClient
        DefaultApi api = getDefaultApi();

        // Build GetVariationsResourceRequest
        List<GetVariationsResource> resources = new ArrayList<>();
        resources.add(GetVariationsResource.ITEMINFO_TITLE);
        resources.add(GetVariationsResource.ITEMINFO_CONTENTINFO);
        resources.add(GetVariationsResource.ITEMINFO_CLASSIFICATIONS);
        resources.add(GetVariationsResource.ITEMINFO_EXTERNALIDS);
        resources.add(GetVariationsResource.ITEMINFO_PRODUCTINFO);
        resources.add(GetVariationsResource.IMAGES_PRIMARY_LARGE);
        resources.add(GetVariationsResource.IMAGES_PRIMARY_MEDIUM);
        resources.add(GetVariationsResource.IMAGES_PRIMARY_SMALL);
        resources.add(GetVariationsResource.OFFERS_LISTINGS_PRICE);
        resources.add(GetVariationsResource.OFFERS_LISTINGS_AVAILABILITY_MESSAGE);
        resources.add(GetVariationsResource.OFFERS_LISTINGS_AVAILABILITY_TYPE);
        resources.add(GetVariationsResource.OFFERS_LISTINGS_DELIVERYINFO_ISFREESHIPPINGELIGIBLE);
        resources.add(GetVariationsResource.OFFERS_LISTINGS_DELIVERYINFO_ISPRIMEELIGIBLE);
        resources.add(GetVariationsResource.OFFERS_LISTINGS_DELIVERYINFO_SHIPPINGCHARGES);
        resources.add(GetVariationsResource.OFFERS_LISTINGS_DELIVERYINFO_ISAMAZONFULFILLED);
        resources.add(GetVariationsResource.PARENTASIN);

        GetVariationsRequest getVariationsRequest = new GetVariationsRequest()
                .ASIN(asin)
                .partnerTag(partnerTag)
                .resources(resources)
                .partnerType(PartnerType.ASSOCIATES);

        try {

            // Send the request
            Log.d(TAG, "Realizando llamada getItems");
            Log.d(TAG, "asin: " + asin);
            Log.d(TAG, "tienda: " + tienda.getNombre());

            GetVariationsResponse response = api.getVariations(getVariationsRequest);

            Log.d(TAG, "Llamada finalizada correctamente, response: " + response);

            // Parse the response
            if (response.getVariationsResult() != null) {

                // Returns early, so the error logging below runs only when the response has no
                // variations result.
                return response.getVariationsResult().getItems();
            }

            if (response.getErrors() != null) {
                Log.w(TAG, "Printing errors:\nPrinting Errors from list of Errors");
                for (ErrorData error : response.getErrors()) {
                    Log.w(TAG, "Error code: " + error.getCode());
                    Log.w(TAG, "Error message: " + error.getMessage());
                }
            }

            // Returns null rather than an empty list; getProductosFromASIN treats null and empty
            // the same way.
            return null;

        } catch (ApiException exception) {
            exception.printStackTrace();
            ParserException pe = new ParserException(exception);
            String msg = MessageFormat
                    .format("Error calling PA-API 5.0!, status: {0}, Errors: {1}, Message: {2}",
                            exception.getCode(), exception.getResponseBody(), exception.getMessage());
            FirebaseCrashlytics.getInstance().log(msg);
            throw pe;
        } catch (Exception exception) {
            exception.printStackTrace();
            throw new ParserException(exception);
        }

    }

    /**
     * Looks up ASINs in groups of at most ten, one GetItems request per group, and merges all
     * results into a single map keyed by ASIN. An ASIN the service does not return is simply
     * missing from the map. A failure in any group throws and discards the groups already fetched.
     */
    private Map<String, Item> getItemsFromASINS(String[] asins) throws ParserException {

        Map<String, Item> map = new HashMap<>();

        // For example, 23 ASINs give three groups of 10, 10 and 3 and therefore three requests; an
        // empty array gives no groups, no requests and an empty map.
        List<List<String>> parts = split(Arrays.asList(asins), 10);

        String partnerTag = tienda.getAffiliateID();

        // Configure the ApiClient
        DefaultApi api = getDefaultApi();

        // Build GetItemsResourceRequest
        List<GetItemsResource> resources = new ArrayList<>();
        resources.add(GetItemsResource.ITEMINFO_TITLE);
        resources.add(GetItemsResource.ITEMINFO_CONTENTINFO);
        resources.add(GetItemsResource.ITEMINFO_CLASSIFICATIONS);
        resources.add(GetItemsResource.ITEMINFO_EXTERNALIDS);
        resources.add(GetItemsResource.ITEMINFO_PRODUCTINFO);
        resources.add(GetItemsResource.IMAGES_PRIMARY_LARGE);
        resources.add(GetItemsResource.IMAGES_PRIMARY_MEDIUM);
        resources.add(GetItemsResource.IMAGES_PRIMARY_SMALL);
        resources.add(GetItemsResource.OFFERS_LISTINGS_PRICE);
        resources.add(GetItemsResource.OFFERS_LISTINGS_AVAILABILITY_MESSAGE);
        resources.add(GetItemsResource.OFFERS_LISTINGS_AVAILABILITY_TYPE);
        resources.add(GetItemsResource.OFFERS_LISTINGS_DELIVERYINFO_ISFREESHIPPINGELIGIBLE);
        resources.add(GetItemsResource.OFFERS_LISTINGS_DELIVERYINFO_ISPRIMEELIGIBLE);
        resources.add(GetItemsResource.OFFERS_LISTINGS_DELIVERYINFO_SHIPPINGCHARGES);
        resources.add(GetItemsResource.OFFERS_LISTINGS_DELIVERYINFO_ISAMAZONFULFILLED);
        resources.add(GetItemsResource.PARENTASIN);

        // The client, partner tag and resource list are built once and reused for every group.
        for (List<String> part : parts) {

            GetItemsRequest getItemsRequest = new GetItemsRequest()
                    .itemIds(part)
                    .partnerTag(partnerTag)
                    .resources(resources)
                    .partnerType(PartnerType.ASSOCIATES);

            try {

                // Send the request
                Log.d(TAG, "Realizando llamada getItems");
                Log.d(TAG, "asins: " + part.toString());
                Log.d(TAG, "tienda: " + tienda.getNombre());

                GetItemsResponse response = api.getItems(getItemsRequest);

                Log.d(TAG, "Llamada finalizada correctamente, response: " + response);

                // Parse the response

                if (response.getItemsResult() != null) {

                    // Merging by ASIN means a duplicate ASIN, within one group or across groups,
                    // ends up as a single entry.
                    map.putAll(mapItems(response.getItemsResult().getItems()));

                }

                if (response.getErrors() != null) {
                    Log.w(TAG, "Printing errors:\nPrinting Errors from list of Errors");
                    for (ErrorData error : response.getErrors()) {
                        Log.w(TAG, "Error code: " + error.getCode());
                        Log.w(TAG, "Error message: " + error.getMessage());
                    }
                }

            } catch (ApiException exception) {
                exception.printStackTrace();
                ParserException pe = new ParserException(exception);
                String msg = MessageFormat
                        .format("Error calling PA-API 5.0!, status: {0}, Errors: {1}, Message: {2}",
                                exception.getCode(), exception.getResponseBody(), exception.getMessage());
                FirebaseCrashlytics.getInstance().log(msg);
                throw pe;
            } catch (Exception exception) {
                exception.printStackTrace();
                throw new ParserException(exception);
            }

        }

        return map;
    }

    private ProductoBusqueda getProductoBusquedaFromItem(Item item) throws ParserException {

        Producto producto = getProductoFromItem(item);

        return new ProductoBusqueda(producto);
    }

    /**
     * When the ASIN is not returned, the item is null and the first field read in
     * getDatosParseoFromItem throws, which reaches the caller as a ParserException.
     */
    public DatosParseoBean getDatosParseoFromASIN(String asin) throws ParserException {

        Item item = getItemFromASIN(asin);

        return getDatosParseoFromItem(item);
    }

    /**
     * Flattens one item into a DatosParseoBean. Unset fields get defaults: zero shipping for three
     * countries, not premium, and "No disponible". Offer data is read from the first listing only.
     * Any exception raised while reading fields is wrapped in a ParserException.
     */
    private DatosParseoBean getDatosParseoFromItem(Item item) throws ParserException {

        DatosParseoBean datosParseo = new DatosParseoBean();

        try {

            // The ASIN is used both as id here and as idLogico below.
            datosParseo.id = item.getASIN();

            if (item.getItemInfo() != null && item.getItemInfo().getTitle() != null && item.getItemInfo().getTitle().getDisplayValue() != null) {
                datosParseo.nombre = item.getItemInfo().getTitle().getDisplayValue();
            }

            if (item.getDetailPageURL() != null) {

                datosParseo.url = item.getDetailPageURL();

                //Limpiamos la url de parametros
                if (datosParseo.url.contains("?")) {
                    // Drops the query string, so a URL ending in "/dp/X?tag=y" is stored as ending
                    // in "/dp/X".
                    datosParseo.url = datosParseo.url.substring(0, datosParseo.url.indexOf("?"));
                }
            }

            //Inicializamos gastos envío
            datosParseo.addGastosEnvio(Pais.ESPANA, 0.0d);
            datosParseo.addGastosEnvio(Pais.UK, 0.0d);
            datosParseo.addGastosEnvio(Pais.USA, 0.0d);

            // These defaults remain in place when the item has no priced offer.
            datosParseo.premium = false;
            datosParseo.disponibilidad = "No disponible";
            datosParseo.disponible = false;

            datosParseo.idLogico = item.getASIN();

            // Chooses the largest primary image that has a URL, falling back to medium and then
            // small; when none has one, urlPortada is left unset.
            if (item.getImages() != null && item.getImages().getPrimary() != null
                    && item.getImages().getPrimary().getLarge() != null && item.getImages().getPrimary().getLarge().getURL() != null) {

                datosParseo.urlPortada = item.getImages().getPrimary().getLarge().getURL();

            } else if (item.getImages() != null && item.getImages().getPrimary() != null
                    && item.getImages().getPrimary().getMedium() != null && item.getImages().getPrimary().getMedium().getURL() != null) {

                datosParseo.urlPortada = item.getImages().getPrimary().getMedium().getURL();

            } else if (item.getImages() != null && item.getImages().getPrimary() != null
                    && item.getImages().getPrimary().getSmall() != null && item.getImages().getPrimary().getSmall().getURL() != null) {

                datosParseo.urlPortada = item.getImages().getPrimary().getSmall().getURL();
            }

            // Availability, Prime eligibility and seller are read only when the first listing has
            // a price amount; otherwise only the price and availability flag are reset below.
            if (item.getOffers() != null && item.getOffers().getListings() != null
                    && item.getOffers().getListings().get(0).getPrice() != null
                    && item.getOffers().getListings().get(0).getPrice().getAmount() != null) {

                datosParseo.precio = item.getOffers().getListings().get(0).getPrice().getAmount().doubleValue();

                datosParseo.moneda = item.getOffers().getListings().get(0).getPrice().getCurrency();

                if (item.getOffers().getListings().get(0).getAvailability() != null) {

                    // This message is always overwritten by the type mapping that follows, so only
                    // the availability type decides the stored text.
                    datosParseo.disponibilidad = item.getOffers().getListings().get(0).getAvailability().getMessage();

                    String availabilityType = item.getOffers().getListings().get(0).getAvailability().getType();

                    // Maps "Now" to "Disponible" and available, and "Preorderable" to "Para
                    // reservar" and available, ignoring case. Any other type, null included, gives
                    // "No disponible" and not available, because equalsIgnoreCase on the literal
                    // returns false for null.
                    if ("Now".equalsIgnoreCase(availabilityType)) {
                        datosParseo.disponibilidad = "Disponible";
                        datosParseo.disponible = true;
                    } else if ("Preorderable".equalsIgnoreCase(availabilityType)) {
                        datosParseo.disponibilidad = "Para reservar";
                        datosParseo.disponible = true;
                    } else {
                        datosParseo.disponibilidad = "No disponible";
                        datosParseo.disponible = false;
                    }

                } else {
                    datosParseo.disponibilidad = "No disponible";
                    datosParseo.disponible = false;
                }

                if (item.getOffers().getListings().get(0).getDeliveryInfo() != null) {
                    datosParseo.premium = item.getOffers().getListings().get(0).getDeliveryInfo().isIsPrimeEligible();
                } else {
                    datosParseo.premium = false;
                }

                // Cleared first so that a listing without merchant info leaves no seller.
                datosParseo.vendidoPor = null;
                if (item.getOffers().getListings().get(0).getMerchantInfo() != null) {
                    datosParseo.vendidoPor = item.getOffers().getListings().get(0).getMerchantInfo().getName();
                }

            } else {
                // Without a priced offer, the price is 0.0 and moneda stays unset.
                datosParseo.precio = 0.0d;
                datosParseo.disponible = false;
            }
        } catch (Exception exception) {
            throw new ParserException(exception);
        }

        return datosParseo;
    }


    /**
     * Reuses the batch lookup with a single ASIN and returns null when the response does not
     * include that ASIN.
     */
    private Item getItemFromASIN(String asin) throws ParserException {

        String[] asins = new String[1];
        asins[0] = asin;
        Map<String, Item> map = getItemsFromASINS(asins);

        if ((map != null) && (map.containsKey(asin))) {
            return map.get(asin);
        }

        return null;
    }

    /**
     * Returns one record per ASIN that the service actually returned, keyed by that ASIN;
     * requested ASINs that are missing have no entry.
     */
    public Map<String, DatosParseoBean> getDatosParseoFromASINS(String[] asins) throws ParserException {

        Map<String, DatosParseoBean> map = new HashMap<>();

        Map<String, Item> tempMap = getItemsFromASINS(asins);

        if (tempMap == null) {
            return map;
        }

        // Iterates over HashMap keys, so the map carries no order from the input array.
        for (String asin : tempMap.keySet()) {

            Item item = tempMap.get(asin);

            DatosParseoBean datosParseo = getDatosParseoFromItem(item);

            map.put(asin, datosParseo);
        }

        return map;
    }


    /**
     * The value can be null or equal to the item's own ASIN; getProductosFromASIN treats both as
     * having no separate parent.
     */
    private String getParentASIN(Item item) throws ParserException {

        return item.getParentASIN();
    }

    /**
     * Builds a Producto from the flattened record, copying the basic fields and the shipping
     * entries. It timestamps the check, seeds the best-price fields with the current date, zero
     * shipping and the current currency, and records the code of the current store.
     */
    private Producto getProductoFromItem(Item item) throws ParserException {

        DatosParseoBean datosParseo = getDatosParseoFromItem(item);

        Producto producto = new Producto();

        producto.nombre = datosParseo.nombre;
        producto.disponibilidad = datosParseo.disponibilidad;
        producto.disponible = datosParseo.disponible;
        producto.idLogico = datosParseo.idLogico;
        producto.price = datosParseo.precio;
        producto.premium = datosParseo.premium;
        producto.vendidoPor = datosParseo.vendidoPor;
        producto.moneda = datosParseo.moneda;

        producto.imagenUrl = datosParseo.urlPortada;
        producto.url = datosParseo.url;

        for (ProductoGastosEnvio pge : datosParseo.lGastosEnvio) {

            // The record stores a country code per shipping entry, and Pais.fromCodigo turns it
            // back into the Pais that Producto expects.
            producto.addGastosEnvio(Pais.fromCodigo(pge.pais), pge.gastosEnvio);

        }

        producto.lastTimeChecked = new Date();


        //En principio el mejor precio es el actual
        producto.fechaBestPrice = new Date();
        producto.gastosEnvioBest = 0.0d;
        producto.monedaBest = producto.moneda;
        producto.tienda = tienda.getCodigo().getCodigo();

        return producto;
    }

    /**
     * Splits the list into groups of ten, so each getItemsFromASINS call makes a single request.
     * Products are appended in HashMap iteration order, not input order, and ASINs that are not
     * returned are skipped.
     */
    public List<Producto> getProductosFromASINS(List<String> asinsList) throws ParserException {

        List<Producto> productos = new ArrayList<>();

        List<List<String>> parts = split(asinsList, 10);
        for (List<String> part : parts) {

            Map<String, Item> map = getItemsFromASINS(part.toArray(new String[part.size()]));

            for (Item item : map.values()) {

                productos.add(getProductoFromItem(item));
            }

        }

        return productos;

    }


    /**
     * Turns each variation item into a Producto and attaches one ProductoVariante per variation
     * attribute, each pointing back to its product. variantes stays null for an item without
     * attributes. A null or empty input gives an empty list. A ParserException passes through
     * unchanged, and any other exception is wrapped.
     */
    private List<Producto> getProductosFromVariations(List<Item> itemVariations) throws ParserException {

        List<Producto> productos = new ArrayList<>();

        try {

            if (itemVariations == null || itemVariations.isEmpty()) {
                return productos;
            }

            for (Item item : itemVariations) {

                // Advances the determinate dialog by one per item, matching the maximum set to
                // itemVariations.size() in getProductosFromASIN. When this runs off the UI thread,
                // runnables posted from one thread run in posting order, so the variations dialog
                // is already stored in weakdialog when these increments execute.
                if (showProgress) {
                    Activity activity = weakActivity.get();
                    if (activity != null) {
                        activity.runOnUiThread(() ->
                        {
                            MaterialDialog inDialog = weakdialog.get();
                            if (inDialog != null && inDialog.isShowing()) {
                                inDialog.incrementProgress(1);
                            }
                        });
                    }
                }

                Producto producto = getProductoFromItem(item);

                if (item.getVariationAttributes() != null && !item.getVariationAttributes().isEmpty()) {

                    for (VariationAttribute variationAttribute : item.getVariationAttributes()) {

                        ProductoVariante productoVariante = new ProductoVariante();
                        productoVariante.producto = producto;
                        productoVariante.variante = variationAttribute.getName();
                        productoVariante.valor = variationAttribute.getValue();

                        if (producto.variantes == null) {
                            producto.variantes = new ArrayList<>();
                        }

                        producto.variantes.add(productoVariante);

                    }
                }

                productos.add(producto);
            }

            return productos;

        } catch (ParserException pe) {
            throw pe;
        } catch (Exception exception) {
            throw new ParserException(exception);
        }
    }


    /**
     * Public entry point; it always performs the parent-ASIN resolution.
     */
    public List<Producto> getProductosFromASIN(String asin) throws ParserException {
        return getProductosFromASIN(asin, false);
    }


    /**
     * Loads the requested item, switches to its parent when a distinct parent exists, and expands
     * the selected item's variations. With no variations it uses the selected item alone. When a
     * parent was used, it puts the product for the requested ASIN first. When hiloBestPrice is
     * true, the parent step is skipped and the variations of the requested ASIN itself are
     * fetched.
     */
    private List<Producto> getProductosFromASIN(String asin, boolean hiloBestPrice) throws ParserException {

        /**
         * En este punto hay que tener en cuenta que existe el padre y los hijos (le llaman variaciones),
         * hay que descubrir cuál es su padre y luego saber si el ASIN es el mismo que el padre
         */

        if (this.showProgress) {
            Activity activity = weakActivity.get();
            if (activity != null) {
                activity.runOnUiThread(() ->
                {
                    MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                            .title("Procesando producto")
                            .progress(true, 0)
                            .content("Se está analizando el producto para incorporarlo a la app, espere por favor...");
                    MaterialDialog dialog = builder.show();
                    this.weakdialog = new WeakReference<>(dialog);
                });
            }
        }

        List<Producto> productos = null;
        try {

            // A requested ASIN that the lookup does not return stops everything with a
            // ParserException; the finally block still closes the dialog.
            Item item = getItemFromASIN(asin);

            if (item == null) {
                throw new ParserException("No se ha obtenido contenido");
            }

            String asinPadre = null;

            Item parentItem = null;

            Producto productoSeleccionado = null;
            Item itemSeleccionado = null;

            if (!hiloBestPrice) {
                asinPadre = getParentASIN(item);
                // A parent ASIN that the lookup does not return is taken as no parent.
                if (asinPadre != null && !asinPadre.equalsIgnoreCase(asin) && (parentItem = getItemFromASIN(asinPadre)) != null) {

                    // The two items are swapped here: the parent becomes the selected item, and
                    // parentItem now holds the requested item. For a child C with parent P,
                    // itemSeleccionado is P and parentItem is C. parentItem is non-null only in
                    // this branch.
                    itemSeleccionado = parentItem;
                    parentItem = item;

                } else {
                    itemSeleccionado = item;
                }
            } else {
                itemSeleccionado = item;
            }

            // Variations are fetched for the selected item, which is the parent when one was
            // found.
            List<Item> itemVariations = getVariations(itemSeleccionado.getASIN());

            if (itemVariations != null && !itemVariations.isEmpty()) {


                // Replaces the indeterminate dialog with a determinate one whose maximum is the
                // number of variations, advanced once per item by getProductosFromVariations.
                if (this.showProgress) {
                    Activity activity = weakActivity.get();
                    if (activity != null) {
                        activity.runOnUiThread(() ->
                        {
                            MaterialDialog inDialog = weakdialog.get();
                            if (inDialog != null) {
                                inDialog.dismiss();
                            }
                            MaterialDialog.Builder builder = new MaterialDialog.Builder(activity)
                                    .title("Procesando producto")
                                    .progress(false, itemVariations.size(), true)
                                    .content("Analizando variantes del producto, espere por favor...");
                            MaterialDialog newInDialog = builder.show();
                            this.weakdialog = new WeakReference<>(newInDialog);
                        });
                    }
                }

                productos = getProductosFromVariations(itemVariations);

            } else {
                // With no variations, the result is the selected item alone, which is the parent
                // when one was found.
                productos = new ArrayList<>();

                Producto miproductoSeleccionado = getProductoFromItem(itemSeleccionado);

                productos.add(miproductoSeleccionado);
            }

            // Runs only when a distinct parent was resolved. It looks for the product whose
            // idLogico equals the requested ASIN, and the last match wins. For variations [V1, C,
            // V2] requesting C, the list becomes [C, V1, V2]. When C is absent from the list, a
            // product built from parentItem, which holds the requested item, is inserted at the
            // front instead.
            int indexForDelete = -1;

            if (parentItem != null) {

                boolean hasParent = false;

                if (productos != null && !productos.isEmpty()) {

                    int i = 0;

                    for (Producto p : productos) {

                        if (p.idLogico.equals(asin)) {

                            productoSeleccionado = p;
                            hasParent = true;
                            indexForDelete = i;
                        }

                        i++;
                    }
                }

                //no se ha insertado aún el producto pedido
                if (!hasParent) {
                    Producto productoPadre = getProductoFromItem(parentItem);

                    if (productos == null) {
                        productos = new ArrayList<>();
                    }

                    if (productos.isEmpty()) {
                        productos.add(productoPadre);
                    } else {
                        productos.add(0, productoPadre);
                    }

                } else {

                    if (indexForDelete >= 0) {
                        productos.remove(indexForDelete);
                        productos.add(0, productoSeleccionado);
                    }
                }


            }
        } catch (ParserException pe) {
            throw pe;
        } finally {

            // The progress dialog is dismissed however the lookup ends, a failure included.
            if (this.showProgress) {
                Activity activity = weakActivity.get();
                if (activity != null) {
                    activity.runOnUiThread(() ->
                    {
                        MaterialDialog inDialog = weakdialog.get();
                        if (inDialog != null) {
                            inDialog.dismiss();
                        }
                    });
                }
            }
        }

        // Every path that reaches this point has assigned a non-null list.
        return productos;
    }


    /**
     * Cuts the input into consecutive sublists of at most size elements, each one a view backed by
     * the input list. For 23 elements and size 10, partitionCount is ceil(2.3) = 3, giving ranges
     * [0,10), [10,20) and [20,23). An empty input gives no parts. size must be positive.
     */
    private <T> List<List<T>> split(List<T> input, int size) {
        List<List<T>> output = new ArrayList<>();

        int partitionCount = (int) Math.ceil(input.size() / (double) size);

        for (int i = 0; i < partitionCount; i++) {

            int x = size * i;

            output.add(input.subList(x, Math.min(x + size, input.size())));
        }

        return output;

    }

    /**
     * Indexes items by ASIN; when two items share an ASIN, the later one replaces the earlier.
     */
    private static Map<String, Item> mapItems(List<Item> items) {
        Map<String, Item> map = new HashMap<>();
        for (Item item : items) {
            map.put(item.getASIN(), item);
        }
        return map;
    }

}
