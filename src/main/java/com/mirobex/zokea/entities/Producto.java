/*
 * Keeps one tracked product row, caches its shipping costs and records price history as
 * ProductoPrecio rows. Shipping costs sit lazily in lGastosEnvio: getGastosEnvio and
 * addGastosEnvio fill it from the table on first use. save() writes the row first, so the id
 * exists before it rewrites the child rows. create(pais) starts a new product: it copies the
 * current price into the best-price fields, saves, and may add a first price entry. associateLista
 * opens dialogs that set or clear the product's list, then saves and requests a backup.
 */
package com.mirobex.zokea.entities;

import android.content.Context;
import android.text.TextUtils;

import com.afollestad.materialdialogs.MaterialDialog;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.mirobex.zokea.R;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.services.UtilsService_;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Persisted product. Shipping costs per country and variants live in their own tables, keyed by
 * this product's id. save() rewrites those it holds and delete() removes them.
 */
public class Producto extends SugarRecord implements Serializable {
    public String nombre;
    public String categoria;
    public String fabricante;
    public String url;
    public String idLogico;
    public String imagenUrl;
    public String tienda;
    public Double price;
    public String moneda;
    public String disponibilidad;
    public boolean disponible;
    public boolean premium;
    /**
     * Not a column; save() rewrites the variant rows from this list, while getVariantes reads the
     * table and leaves this field untouched.
     */
    @Ignore
    public List<ProductoVariante> variantes;

    public String vendidoPor;

    /**
     * These four best-price fields are set by create() from price, moneda and the shipping cost
     * for the country it is given.
     */
    public Double priceBest;
    public Date fechaBestPrice;
    public String monedaBest;
    public Double gastosEnvioBest;

    public Date lastTimeChecked;

    public String errorMensaje;
    public boolean errorParseo;

    public boolean prioritario;
    public Lista lista;
    public Double alertaPrecio;
    public boolean alertaPorPrecio;
    public boolean alertaDisponibilidad;
    public boolean alertaBajadaPrecio;
    public Double precioAlertaBajadaPrecio;
    public String nombreEditado;

    /**
     * Reads stored price entries by this product's id, so the product must already have been
     * saved; getId().toString() on a null id throws.
     */
    public List<ProductoPrecio> getPrecios() {
        return ProductoPrecio.find(ProductoPrecio.class, "producto = ?", getId().toString());
    }

    public List<ProductoVariante> getVariantes() {
        return ProductoVariante.find(ProductoVariante.class, "producto = ?", getId().toString());
    }

    /**
     * Lazy cache of shipping rows: null means not loaded yet, or no id to load them by.
     */
    @Ignore
    private List<ProductoGastosEnvio> lGastosEnvio;

    /**
     * Replaces the cache with the stored rows, which drops any unsaved changes held in memory;
     * with no id it leaves the cache as it is.
     */
    public void fillGastosEnvio() {
        if (getId() != null) {
            lGastosEnvio = ProductoGastosEnvio.find(ProductoGastosEnvio.class, "producto = ?", getId().toString());
        }
    }

    /**
     * Loads the cache on first use, then returns the first row whose country matches, ignoring
     * case. A null pais means ESPANA, and no match or no id gives 0.0. Example: with rows FR 3.0
     * and ES 5.0, pais null returns 5.0.
     */
    public Double getGastosEnvio(Pais pais) {
        if (lGastosEnvio == null) {
            fillGastosEnvio();
        }
        // Sin id todavia no hay gastos de envio cargados
        if (lGastosEnvio == null) {
            return 0.0;
        }
        for (ProductoGastosEnvio p : lGastosEnvio) {
            // A row without a country is taken as ESPANA and written back at once, so this read
            // can save rows.
            if (p.pais == null) {
                p.pais = Pais.ESPANA.getCodigo();
                p.save();
            }
            if (pais == null) {
                pais = Pais.ESPANA;
            }
            if (p.pais.equalsIgnoreCase(pais.getCodigo())) {
                return p.gastosEnvio;
            }
        }
        return 0.0;
    }

    /**
     * Loads the stored rows first so that an existing country is updated, not duplicated. Every
     * row matching the code, ignoring case, gets the new value; with no match, one row linked to
     * this product is appended. Nothing is written until save(), and pais must be non-null.
     */
    public void addGastosEnvio(Pais pais, Double gastosEnvio) {
        if (lGastosEnvio == null) {
            fillGastosEnvio();
        }
        if (lGastosEnvio == null) {
            lGastosEnvio = new ArrayList<>();
        }

        boolean actualizado = false;
        for (ProductoGastosEnvio p : lGastosEnvio) {
            if (p.pais.equalsIgnoreCase(pais.getCodigo())) {
                p.gastosEnvio = gastosEnvio;
                actualizado = true;
            }
        }
        if (!actualizado) {
            ProductoGastosEnvio p = new ProductoGastosEnvio();
            p.producto = this;
            p.pais = pais.getCodigo();
            p.gastosEnvio = gastosEnvio;
            lGastosEnvio.add(p);
        }
    }

    @Override
    public boolean delete() {
        // Both child deletes use getId(), so the product must have been saved.
        ProductoGastosEnvio.deleteAll(ProductoGastosEnvio.class, "producto = ?", getId().toString());
        ProductoVariante.deleteAll(ProductoVariante.class, "producto = ?", getId().toString());

        return super.delete();
    }

    /**
     * True when any stored product has this url, including this one once it is saved.
     */
    public boolean exists() {
        return count(Producto.class, "url = ?", new String[]{url}) != 0;
    }

    public String getNombreFinal() {
        return !TextUtils.isEmpty(nombreEditado) ? nombreEditado : nombre;
    }

    /**
     * Always returns true. priceBest is copied before save(), so a null price leaves priceBest
     * null while save() turns price into 0.0.
     */
    public boolean create(Pais pais) {
        priceBest = price;
        fechaBestPrice = new Date();
        monedaBest = moneda;
        // Computed before save(), so for a product with no id yet it comes from the in-memory
        // cache.
        gastosEnvioBest = getGastosEnvio(pais);

        // save() must come first: it turns a null price into 0.0 with disponible false, so the
        // next check fails instead of unboxing null, and it gives the id that the price entry
        // links to.
        save();

        //@NF Se salva el producto y sus gastos de envio, y el precio.
        if (disponible && Double.compare(price, 0.0) > 0) {
            ProductoPrecio productoPrecio = new ProductoPrecio();
            productoPrecio.producto = this;

            //Se añaden los gastos de envio para los 3 paises para poder consultarlos despues
            productoPrecio.addGastosEnvio(Pais.ESPANA, getGastosEnvio(Pais.ESPANA));
            productoPrecio.addGastosEnvio(Pais.UK, getGastosEnvio(Pais.UK));
            productoPrecio.addGastosEnvio(Pais.USA, getGastosEnvio(Pais.USA));

            productoPrecio.fecha = new Date();
            productoPrecio.precio = price;
            // Saving the entry also writes its three shipping rows.
            productoPrecio.save();
        }
        return true;
    }

    @Override
    public long save() {
        // A null price is stored as 0.0 and marks the product unavailable.
        if (price == null) {
            price = 0.0;
            disponible = false;
        }
        // The row is saved before the children because their deletes are keyed by getId().
        long saveId = super.save();

        // Children held in memory replace the stored rows wholesale; an empty list leaves none. A
        // null list (not set, or not read since the product was loaded) leaves them as they are.
        if (variantes != null) {
            ProductoVariante.deleteAll(ProductoVariante.class, "producto = ?", getId().toString());
            // The loop does not set p.producto, so each variant keeps whatever product link it
            // already carries.
            for (ProductoVariante p : variantes) {
                p.save();
            }
        }

        if (lGastosEnvio != null) {
            ProductoGastosEnvio.deleteAll(ProductoGastosEnvio.class, "producto = ?", getId().toString());
            for (ProductoGastosEnvio p : lGastosEnvio) {
                p.save();
            }
        }

        return saveId;
    }

    /**
     * With no lists, offers to create one and then calls itself again to show the picker.
     * Otherwise it lists them: picking one assigns it, saves, requests a backup, calls back with
     * this product and closes; the positive button creates a new list and reopens the picker.
     */
    public void associateLista(final Context context, final UtilsService.Callback callback) {
        final List<Lista> listas = Lista.listAll(Lista.class);

        final UtilsService utilsService = UtilsService_.getInstance_(context);

        if (listas == null || listas.isEmpty()) {
            new MaterialDialog.Builder(context)
                    .theme(utilsService.getDialogTheme(context))
                    .title(R.string.producto_asociar_lista_title)
                    .content(R.string.producto_asociar_lista_content)
                    .positiveText(R.string.producto_asociar_lista_positive)
                    .onPositive((dialog, which) -> Lista.crearLista(context, o -> {
                        associateLista(context, callback);
                        utilsService.requestBackup(context);
                    })).show();
        } else {
            final MaterialDialog.Builder dialog = new MaterialDialog.Builder(context)
                    .theme(utilsService.getDialogTheme(context)
                    ).title(R.string.producto_asociar_lista_title)
                    .items(listas)
                    .itemsCallback((materialDialog, itemView, position, text) -> {
                        //Assoc, save and closing dialog
                        lista = listas.get(position);
                        save();
                        utilsService.requestBackup(context);

                        if (callback != null) {
                            callback.callback(this);
                        }

                        materialDialog.dismiss();
                    })
                    .positiveColor(context.getResources().getColor(R.color.colorPrimary))
                    .positiveText(R.string.producto_asociar_lista_positive)
                    .onPositive((materialDialog, which) -> {
                        Lista.crearLista(context, o -> associateLista(context, callback));
                    });
            // The remove option appears only when a list is already set; it shows that list's
            // name, clears the link, saves and calls back.
            if (lista != null) {
                dialog.negativeText(context.getString(R.string.producto_asociar_quitar_lista, lista.nombre))
                        .onNegative((materialDialog, which) -> {
                            lista = null;
                            save();
                            utilsService.requestBackup(context);
                            if (callback != null) {
                                callback.callback(this);
                            }
                        });
            }
            dialog.show();
        }
    }

    /**
     * Snapshot with one country's shipping cost, dated now; a null pais gives ESPANA's cost
     * through getGastosEnvio.
     */
    public ProductoReducido getProductoReducido(Pais pais) {
        ProductoReducido result = new ProductoReducido();
        result.nombre = nombre;
        result.url = url;
        result.imagenUrl = imagenUrl;
        result.idLogico = idLogico;
        result.tienda = tienda;
        result.moneda = moneda;
        result.price = price;
        result.gastosEnvio = getGastosEnvio(pais);
        result.disponibilidad = disponibilidad;
        result.disponible = disponible;
        result.fecha = new Date();

        return result;
    }

    /**
     * Holds only the four identifying fields, not prices or state.
     */
    public Map<String, Object> getDatabaseMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("nombre", nombre);
        map.put("url", url);
        map.put("idLogico", idLogico);
        map.put("tienda", tienda);
        return map;
    }

    public static class ProductoReducido {
        public String nombre;
        public String url;
        public String imagenUrl;
        public String idLogico;
        public String tienda;
        public String moneda;
        public Double price;
        public Double gastosEnvio;
        public String disponibilidad;
        public boolean disponible;
        public Date fecha;
    }

    @Override
    public String toString() {
        return MessageFormat.format("Producto[{0}], url[{1}] categoria[{2}] fabricante[{3}] precio[{4}] disponibilidad[{5}] premium[{6}]",
                nombre, url, categoria, fabricante, price, disponibilidad, premium);
    }

    @Override
    public boolean equals(Object o) {
        // Identity is the database id alone, so two unsaved products, both with null ids, are
        // equal.
        return (o instanceof Producto && Objects.equals(((Producto) o).getId(), this.getId()));
    }

    public static long countAllProductos() {
        return Producto.count(Producto.class);
    }

    public static long countProductosPrioritarios() {
        // Booleans are stored as 1 and 0, hence the literal 1.
        return Producto.count(Producto.class, "prioritario = 1", new String[]{});
    }

    public static long countProductosLista(Lista lista) {
        // The list's id is passed as text; lista must be non-null.
        return Producto.count(Producto.class, "lista = ?", new String[]{lista.getId() + ""});
    }

    /**
     * Same fields as Producto, but dates are held as Long values and there is one gastosEnvio
     * instead of per-country rows; no method here converts between the two.
     */
    public static class ProductoDatabase {
        public String nombre;
        public String categoria;
        public String fabricante;
        public String url;
        public String imagenUrl;
        public String idLogico;
        public String tienda;
        public Double price;
        public Double gastosEnvio;
        public String moneda;
        public String disponibilidad;
        public boolean disponible;
        public boolean premium;

        public String vendidoPor;

        public Double priceBest;
        public Long fechaBestPrice;
        public String monedaBest;
        public Double gastosEnvioBest;

        public Long lastTimeChecked;

        public String errorMensaje;
        public boolean errorParseo;

        public boolean prioritario;
        public Lista lista;
        public Double alertaPrecio;
        public boolean alertaPorPrecio;
        public boolean alertaDisponibilidad;
        public boolean alertaBajadaPrecio;
        public Double precioAlertaBajadaPrecio;
    }
}
