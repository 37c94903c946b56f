/*
 * Records one dated price of a product, with shipping costs per country in their own table keyed
 * by this entry's id. lGastosEnvio is filled only through addGastosEnvio and is not read back from
 * storage here; save() rewrites the stored rows from it and delete() removes them.
 */
package com.mirobex.zokea.entities;

import com.orm.SugarRecord;
import com.orm.dsl.Ignore;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ProductoPrecio extends SugarRecord implements Serializable {
    public Producto producto;
    public Date fecha;
    public Double precio;
    public String moneda;

    /**
     * Not a column; stays null until addGastosEnvio is called.
     */
    @Ignore
    List<ProductoPrecioGastosEnvio> lGastosEnvio;

    @Override
    public String toString() {
        // fecha must be set before this is called.
        return MessageFormat.format("-- PRECIO : fecha[{0}] precio[{1}] gastosenvio[{2}]", fecha.toLocaleString(),
                (this.precio != null ? this.precio.toString() : "null"), (this.lGastosEnvio != null ? this.lGastosEnvio.toString() : "null"));
    }

    /**
     * Needs lGastosEnvio filled by addGastosEnvio first; returns the first matching country's
     * cost, or 0.0.
     */
    public Double getGastosEnvio(Pais pais) {
        for (ProductoPrecioGastosEnvio p : lGastosEnvio) {
            if (p.pais.equalsIgnoreCase(pais.getCodigo())) {
                return p.gastosEnvio;
            }
        }
        return 0.0;
    }

    public void addGastosEnvio(Pais pais, Double gastosEnvio) {
        if (lGastosEnvio == null) {
            lGastosEnvio = new ArrayList<ProductoPrecioGastosEnvio>();
        }

        boolean actualizado = false;
        for (ProductoPrecioGastosEnvio p : lGastosEnvio) {
            if (p.pais.equalsIgnoreCase(pais.getCodigo())) {
                p.gastosEnvio = gastosEnvio;
                actualizado = true;
            }
        }
        if (!actualizado) {
            ProductoPrecioGastosEnvio p = new ProductoPrecioGastosEnvio();
            p.pais = pais.getCodigo();
            p.gastosEnvio = gastosEnvio;
            p.productoPrecio = this;
            lGastosEnvio.add(p);
        }
    }

    /**
     * Saved first so getId() exists for the delete. A null or empty list leaves the stored rows as
     * they are, unlike Producto.save(), where an empty list clears them.
     */
    @Override
    public long save() {
        long saveId = super.save();

        //Borrar los antiguos y grabar los nuevos
        if (lGastosEnvio != null && !lGastosEnvio.isEmpty()) {
            ProductoPrecioGastosEnvio.deleteAll(ProductoPrecioGastosEnvio.class, "producto_precio = ?", getId().toString());
            for (ProductoPrecioGastosEnvio p : lGastosEnvio) {
                // Sets the link on every entry, not only on those appended by addGastosEnvio.
                p.productoPrecio = this;
                p.save();
            }
        }

        return saveId;
    }

    /**
     * Shipping rows go first, found by this entry's id, before the entry itself is removed.
     */
    @Override
    public boolean delete() {
        //Limpiar los gastos de envio
        ProductoPrecioGastosEnvio.deleteAll(ProductoPrecioGastosEnvio.class, "producto_precio = ?", getId().toString());

        return super.delete();
    }
}
