/*
 * Turns app events about products, shops, lists and alerts into Firebase Analytics events. Each
 * log method fills a Bundle with parameters and hands it to the FirebaseAnalytics instance taken
 * in the constructor. Product-based methods resolve the product's shop through tiendasService and
 * record the shop's name as the item category. tiendasService is not set here: the Analytics_
 * subclass assigns it in init_ right after construction, and the product methods rely on that
 * order. A null product, shop or list makes the matching method return without logging.
 */
package com.mirobex.zokea.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mirobex.zokea.entities.Lista;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.services.tiendas.TiendaInterface;
import com.mirobex.zokea.services.tiendas.TiendasEnum;
import com.mirobex.zokea.services.tiendas.TiendasService;

public class Analytics {

    /**
     * Kind of alert; logAddAlerta and logSendAlerta send the constant's name as the alert_type
     * parameter.
     */
    public enum TipoAlerta{
        DISPONIBILIDAD,
        BAJADA_PRECIO,
        PRECIO_OBJETIVO
    }

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Package-private so Analytics_ can assign it from init_; it stays null until then.
     */
    TiendasService tiendasService;


    public Analytics(Context context){
       mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }



    /**
     * Logs the standard VIEW_ITEM event. The shop code stored on the product goes through
     * TiendasEnum.fromCodigo to the shop whose name fills item_category. Price is added only when
     * it is non-null, so an unpriced product yields an event with no price parameter but still
     * with its currency.
     */
    public synchronized void logViewProduct(final Producto producto){
        if(producto==null)
            return;
        TiendaInterface tienda = tiendasService.getTienda(TiendasEnum.fromCodigo(producto.tienda));
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, producto.getId().toString());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, producto.nombre);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, tienda.getNombre());
        if(producto.price!=null)
            bundle.putDouble(FirebaseAnalytics.Param.PRICE, producto.price);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, producto.moneda);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);

    }

    /**
     * Same parameters as logViewProduct, but reported under the standard ADD_TO_CART event.
     */
    public synchronized void logBuyProduct(final Producto producto){
        if(producto==null)
            return;

        TiendaInterface tienda = tiendasService.getTienda(TiendasEnum.fromCodigo(producto.tienda));
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, producto.getId().toString());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, producto.nombre);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, tienda.getNombre());
        if(producto.price!=null)
            bundle.putDouble(FirebaseAnalytics.Param.PRICE, producto.price);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, producto.moneda);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_TO_CART, bundle);

    }

    /**
     * Records the shop's name under the custom event open_browser_tienda, using the parameter key
     * tienda.
     */
    public synchronized void logOpenBrowser(final TiendaInterface tienda) {
        if(tienda==null)
            return;
        Bundle bundle = new Bundle();
        bundle.putString("tienda", tienda.getNombre());
        mFirebaseAnalytics.logEvent("open_browser_tienda", bundle);
    }

    /**
     * Overload for a raw URL; there is no null check, so a null url goes into the bundle as is.
     */
    public synchronized void logOpenBrowser(final String url) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        mFirebaseAnalytics.logEvent("open_browser_url", bundle);
    }


    /**
     * Payload matches logViewProduct, plus the openby flag stored as the boolean external_open,
     * under the custom event add_to_wishlist.
     */
    public void logAddProduct(final Producto producto, boolean openby) {
        if(producto==null)
            return;
        TiendaInterface tienda = tiendasService.getTienda(TiendasEnum.fromCodigo(producto.tienda));
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, producto.getId().toString());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, producto.nombre);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, tienda.getNombre());
        if(producto.price!=null)
            bundle.putDouble(FirebaseAnalytics.Param.PRICE, producto.price);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, producto.moneda);
        bundle.putBoolean("external_open", openby);
        mFirebaseAnalytics.logEvent("add_to_wishlist", bundle);
    }

    /**
     * Logs only the shared URL, under add_from_external_share.
     */
    public void logAddProductFromExternal(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        mFirebaseAnalytics.logEvent("add_from_external_share", bundle);
    }

    /**
     * Same shape as logAddProductFromExternal, under add_from_extension.
     */
    public void logAddProductFromExtension(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        mFirebaseAnalytics.logEvent("add_from_extension", bundle);
    }

    public void logShareProducto(final Producto producto, TipoAlerta tipoAlerta){

    }

    /**
     * Unlike the view and buy events, no item_id is sent. alert_type carries the enum constant's
     * name, for example the string "PRECIO_OBJETIVO".
     */
    public void logAddAlerta(final Producto producto, TipoAlerta tipoAlerta){
        if(producto == null || tipoAlerta == null)
            return;
        Bundle bundle = new Bundle();
        TiendaInterface tienda = tiendasService.getTienda(TiendasEnum.fromCodigo(producto.tienda));
        bundle.putString("alert_type", tipoAlerta.name());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, producto.nombre);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, tienda.getNombre());
        if(producto.price!=null)
            bundle.putDouble(FirebaseAnalytics.Param.PRICE, producto.price);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, producto.moneda);
        mFirebaseAnalytics.logEvent("add_alert", bundle);
    }

    /**
     * Same payload as logAddAlerta, under send_alert, so added and sent alerts can be compared by
     * alert_type.
     */
    public void logSendAlerta(final Producto producto, TipoAlerta tipoAlerta){
        if(producto == null || tipoAlerta == null)
            return;
        Bundle bundle = new Bundle();
        TiendaInterface tienda = tiendasService.getTienda(TiendasEnum.fromCodigo(producto.tienda));
        bundle.putString("alert_type", tipoAlerta.name());
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, producto.nombre);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, tienda.getNombre());
        if(producto.price!=null)
            bundle.putDouble(FirebaseAnalytics.Param.PRICE, producto.price);
        bundle.putString(FirebaseAnalytics.Param.CURRENCY, producto.moneda);
        mFirebaseAnalytics.logEvent("send_alert", bundle);
    }


    /**
     * Only the list's name is sent, under the key lista.
     */
    public void logCreateLista(final Lista lista){
        if(lista==null)
            return;

        Bundle bundle = new Bundle();
        bundle.putString("lista", lista.nombre);
        mFirebaseAnalytics.logEvent("create_list", bundle);
    }

    /**
     * Sends item name, shop name and list name, without price, currency or id.
     */
    public void logAssociateLista(final Producto producto, final Lista lista){
        if(producto==null || lista == null)
            return;

        TiendaInterface tienda = tiendasService.getTienda(TiendasEnum.fromCodigo(producto.tienda));
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, producto.nombre);
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, tienda.getNombre());
        bundle.putString("lista", lista.nombre);
        mFirebaseAnalytics.logEvent("assoc_list", bundle);
    }
}
