/*
 * Keeps a process-wide registry of store handlers and answers lookups against it: by URL, by store
 * enum or product code, by country, and as lists sorted for display. The registry lives in static
 * lists built lazily on first use from this instance's context, so each lookup method first makes
 * sure it exists. A product refresh goes through the matching store's updateData.
 * createNotifications compares freshly parsed data with the saved product and raises at most one
 * alert per call.
 */
package com.mirobex.zokea.services.tiendas;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mirobex.zokea.entities.DatosParseoBean;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.entities.ProductoBusqueda;
import com.mirobex.zokea.exceptions.ParserException;
import com.mirobex.zokea.services.NotificacionesService;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.services.tiendas.impl.TiendaBase;
import com.mirobex.zokea.services.tiendas.impl.TiendaEBAY;
import com.mirobex.zokea.services.tiendas.impl.TiendaEBAYUK;
import com.mirobex.zokea.services.tiendas.impl.TiendaEBAYUS;
import com.mirobex.zokea.services.tiendas.impl.TiendaElectrocosto;
import com.mirobex.zokea.services.tiendas.impl.TiendaFNAC;
import com.mirobex.zokea.services.tiendas.impl.TiendaMediaMarkt;
import com.mirobex.zokea.services.tiendas.impl.TiendaPcComponentes;
import com.mirobex.zokea.services.tiendas.impl.TiendaZavvi;
import com.mirobex.zokea.services.tiendas.impl.TiendaZavviUK;
import com.mirobex.zokea.utils.Prefs_;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

public class TiendasService {

    private static final String TAG = "TiendasService";
    /**
     * Shared by all instances and filled once by getAllTiendas; its order decides which store wins
     * when more than one accepts a URL.
     */
    public static List<TiendaInterface> tiendas;
    /**
     * Filled by its own newInstance calls in getTiendasAmazon, in a different order than the
     * Amazon entries of tiendas.
     */
    public static List<TiendaAmazonAbstract> tiendasAmazon;
    /**
     * These collaborators and context are assigned by TiendasService_.init_; this class never sets
     * them itself.
     */
    Prefs_ prefs;
    NotificacionesService notificacionesService;
    UtilsService utilsService;
    Context context;

    /**
     * Returns the first registered store whose acceptURL takes the parsed URL, so stores earlier
     * in getAllTiendas win overlaps. A null URL gives null, and a malformed one is logged to
     * Crashlytics and also gives null.
     */
    public TiendaInterface getTiendaByURL(String urlStr) {
        if (tiendas == null) {
            getAllTiendas();
        }
        if (urlStr == null) {
            return null;
        }
        try {
            URL url = new URL(urlStr);
            for (TiendaInterface tienda : tiendas) {
                if (tienda.acceptURL(url)) {
                    return tienda;
                }
            }
        } catch (MalformedURLException e) {
            Log.w(TAG, "Error parseando datos", e);
            FirebaseCrashlytics.getInstance().log(MessageFormat.format("Error parseando producto, url:{0}, error:{1}", urlStr, e.getMessage()));
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    /**
     * Same first-match search as getTiendaByURL, but it asks each store acceptURLNoProduct
     * instead.
     */
    public TiendaInterface getTiendaByURLNoProduct(String urlStr) {
        if (tiendas == null) {
            getAllTiendas();
        }
        if (urlStr == null) {
            return null;
        }
        try {
            URL url = new URL(urlStr);
            for (TiendaInterface tienda : tiendas) {
                if (tienda.acceptURLNoProduct(url)) {
                    return tienda;
                }
            }
        } catch (MalformedURLException e) {
            Log.w(TAG, "Error parseando datos", e);
            FirebaseCrashlytics.getInstance().log(MessageFormat.format("Error parseando producto, url:{0}, error:{1}", urlStr, e.getMessage()));
            FirebaseCrashlytics.getInstance().recordException(e);
        }
        return null;
    }

    /**
     * Linear first match on is(); returns null when no registered store reports the enum.
     */
    public TiendaInterface getTienda(final TiendasEnum tiendaEnum) {
        if (tiendas == null) {
            getAllTiendas();
        }
        for (TiendaInterface tienda : tiendas) {
            if (tienda.is(tiendaEnum)) {
                return tienda;
            }
        }
        return null;
    }

    public TiendaInterface getTienda(Producto producto) {
        if (tiendas == null) {
            getAllTiendas();
        }
        // Maps the product's stored code to the enum and reuses the enum lookup.
        return getTienda(TiendasEnum.fromCodigo(producto.tienda));
    }

    public List<TiendaInterface> getTiendas() {
        if (tiendas == null) {
            getAllTiendas();
        }
        return tiendas;
    }

    /**
     * Built once on the first call with six Amazon handlers; the shared static list itself is
     * returned, so changes a caller makes to it persist.
     */
    public List<TiendaAmazonAbstract> getTiendasAmazon() {
        if (tiendasAmazon == null) {
            tiendasAmazon = new ArrayList<>();
            tiendasAmazon.add(TiendaAmazonAbstract.newInstance(context, TiendasEnum.AMAZON_ESPANA));
            tiendasAmazon.add(TiendaAmazonAbstract.newInstance(context, TiendasEnum.AMAZON_UK));
            tiendasAmazon.add(TiendaAmazonAbstract.newInstance(context, TiendasEnum.AMAZON_USA));
            tiendasAmazon.add(TiendaAmazonAbstract.newInstance(context, TiendasEnum.AMAZON_ALEMANIA));
            tiendasAmazon.add(TiendaAmazonAbstract.newInstance(context, TiendasEnum.AMAZON_FRANCIA));
            tiendasAmazon.add(TiendaAmazonAbstract.newInstance(context, TiendasEnum.AMAZON_ITALIA));
        }
        return tiendasAmazon;
    }

    /**
     * Registry order is the six Amazon stores, then TiendaBase and the rest; getTiendaByURL relies
     * on this order when more than one store accepts a URL.
     */
    private List<TiendaInterface> getAllTiendas() {
        if (tiendas == null) {
            tiendas = new ArrayList<>();
            tiendas.add(TiendaAmazonAbstract.newInstance(context, TiendasEnum.AMAZON_ESPANA));
            tiendas.add(TiendaAmazonAbstract.newInstance(context, TiendasEnum.AMAZON_UK));
            tiendas.add(TiendaAmazonAbstract.newInstance(context, TiendasEnum.AMAZON_ALEMANIA));
            tiendas.add(TiendaAmazonAbstract.newInstance(context, TiendasEnum.AMAZON_USA));
            tiendas.add(TiendaAmazonAbstract.newInstance(context, TiendasEnum.AMAZON_ITALIA));
            tiendas.add(TiendaAmazonAbstract.newInstance(context, TiendasEnum.AMAZON_FRANCIA));
            tiendas.add(TiendaBase.newInstance(context));
            tiendas.add(TiendaFNAC.newInstance(context));
            tiendas.add(TiendaMediaMarkt.newInstance(context));
            tiendas.add(TiendaPcComponentes.newInstance(context));
            tiendas.add(TiendaEBAY.newInstance(context));
            tiendas.add(TiendaEBAYUS.newInstance(context));
            tiendas.add(TiendaEBAYUK.newInstance(context));
            tiendas.add(TiendaElectrocosto.newInstance(context));
            tiendas.add(TiendaZavvi.newInstance(context));
            tiendas.add(TiendaZavviUK.newInstance(context));
        }
        return tiendas;
    }

    /**
     * Keeps only the stores that ship to the given country, in registry order. With no country
     * chosen yet (a fresh install stores ""), no store ships.
     */
    private List<TiendaInterface> getAllTiendasByPais(Pais pais) {
        List<TiendaInterface> result = new ArrayList<>();
        getAllTiendas();
        for (TiendaInterface tiendaInterface : tiendas) {
            if (pais != null && tiendaInterface.hasEnvio(pais)) {
                result.add(tiendaInterface);
            }
        }
        return result;
    }

    /**
     * Favourites from prefs come first and each group is ordered by name ignoring case;
     * Collections.sort is stable, so equal names keep registry order. Example: with favourite code
     * set {X}, stores named "b" (code X), "A" and "c" sort as b, A, c.
     */
    public List<TiendaInterface> getTiendasCountrySort(Pais pais) {
        List<TiendaInterface> result = new ArrayList<>();
        result.addAll(getAllTiendasByPais(pais));
        final Set<String> favoritas = prefs.tiendasFav().get();
        Collections.sort(result, (o1, o2) -> {
            boolean o1Fav = favoritas.contains(o1.getCodigo().getCodigo());
            boolean o2Fav = favoritas.contains(o2.getCodigo().getCodigo());
            if (o1Fav && !o2Fav) {
                return -1;
            }
            if (!o1Fav && o2Fav) {
                return 1;
            }
            return o1.getNombre().compareToIgnoreCase(o2.getNombre());
        });
        return result;
    }

    /**
     * Same ordering as getTiendasCountrySort but over every registered store, sorted on a copy so
     * the shared registry order is untouched.
     */
    public List<TiendaInterface> getTiendasSort() {
        if (tiendas == null) {
            getAllTiendas();
        }
        List<TiendaInterface> result = new ArrayList<>();
        result.addAll(tiendas);
        final Set<String> favoritas = prefs.tiendasFav().get();
        Collections.sort(result, (o1, o2) -> {
            boolean o1Fav = favoritas.contains(o1.getCodigo().getCodigo());
            boolean o2Fav = favoritas.contains(o2.getCodigo().getCodigo());
            if (o1Fav && !o2Fav) {
                return -1;
            }
            if (!o1Fav && o2Fav) {
                return 1;
            }
            return o1.getNombre().compareToIgnoreCase(o2.getNombre());
        });
        return result;
    }

    public void updateProduct(final Producto p, UtilsService.Callback callback, UtilsService.ErrorCallback error) {
        // This is null when no store matches the code; updateData then throws inside the try, and
        // the log line below checks for null.
        TiendaInterface tiendaInterface = getTienda(TiendasEnum.fromCodigo(p.tienda));
        try {
            // The error flags are cleared and saved before the refresh, so the stored product no
            // longer carries the previous error while the store updates it.
            p.errorParseo = false;
            p.errorMensaje = null;
            p.save();
            tiendaInterface.updateData(p);
            utilsService.requestBackup(context);
        } catch (Exception e) {
            Log.e(TAG, "Error parseando datos", e);
            // In the pattern, {2} is the store name and {1} the message, matching the argument
            // order url, message, store.
            FirebaseCrashlytics.getInstance().log(MessageFormat.format("Error parseando producto, url:{0}, tienda:{2} error:{1}", p.url, e.getMessage(), tiendaInterface != null ? tiendaInterface.getNombre() : "N/A"));
            // With an error callback, the failure is handed to it and the success callback is
            // skipped. Without one, the exception is recorded and execution falls through, so
            // callback still runs.
            if (error != null) {
                error.callback(e.getMessage(), e);
                return;
            } else {
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }
        if (callback != null) {
            callback.callback(null);
        }
    }

    /**
     * Availability is checked first, then a price drop, then a target price; the branches are
     * exclusive, so one call raises at most one notification.
     */
    public void createNotifications(Producto p, DatosParseoBean datos) {
        if (datos == null) {
            return;
        }
        // Availability wins when availability alerts are on (for this product or globally), the
        // product was unavailable and the new data says available; otherwise the price checks run.
        if (!(p.alertaDisponibilidad || prefs.notificacionGlobalDisponibilidad().get()) || p.disponible || !datos.disponible) {
            // A drop needs a positive new price below the saved one, which also guarantees p.price
            // is positive for the division below.
            if ((p.alertaBajadaPrecio || prefs.notificacionGlobalBajadaPrecio().get()) && datos.precio != null && Double.compare(datos.precio, 0d) > 0 && Double.compare(datos.precio, p.price) < 0) {
                // Example: saved price 100 and new price 80 give (100-80)/100*100 = 20, so a
                // threshold of "15" notifies and "25" does not; an empty threshold notifies on any
                // drop.
                Double porcDescuento = ((p.price - datos.precio) / p.price) * 100d;
                if (TextUtils.isEmpty(prefs.umbralNotificacion().get()) || porcDescuento >= Double.valueOf(prefs.umbralNotificacion().get())) {
                    Log.d(TAG, "Creando notificación de baja de precio");
                    // The price that triggered the alert is stored on the product and backed up
                    // before the notification is shown.
                    p.precioAlertaBajadaPrecio = datos.precio;
                    p.save();
                    utilsService.requestBackup(context);

                    notificacionesService.createNewNotificacionBajaPrecio(context, p, getTienda(TiendasEnum.fromCodigo(p.tienda)), datos.precio, datos.moneda, p.price);
                }
            } else if (p.alertaPorPrecio && datos.precio != null && Double.compare(p.alertaPrecio, 0d) > 0 && Double.compare(datos.precio, p.alertaPrecio) < 0 && Double.compare(p.price, p.alertaPrecio) > 0) {
                // This target-price branch runs only when the drop condition above is false, so a
                // drop that falls short of the threshold raises nothing. It fires when the price
                // crosses the target downward: saved price 60, target 50 and new price 45 notify,
                // while a saved price of 48 does not.
                Log.d(TAG, "Creando notificación de precio objetivo");
                notificacionesService.createNewNotificacionPrecioObjetivo(context, p, getTienda(TiendasEnum.fromCodigo(p.tienda)), datos.precio, datos.moneda, p.price);
            }
        } else {
            Log.d(TAG, "Creando notificación de disponibilidad");
            notificacionesService.createNewNotificacionDisponible(context, p, getTienda(TiendasEnum.fromCodigo(p.tienda)), datos.precio, datos.moneda);
        }
    }

    /**
     * Delegates the search to the store registered for the enum; a ParserException from the store
     * passes straight through.
     */
    public List<ProductoBusqueda> buscarEnTienda(String query, TiendasEnum tienda) throws ParserException {
        return getTienda(tienda).searchProductos(query);
    }
}
