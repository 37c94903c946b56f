package com.mirobex.zokea.entities;

import com.orm.SugarRecord;

import java.io.Serializable;

/**
 * Shipping cost of one producto for one country code; rewritten by every Producto.save() that
 * holds the producto's shipping costs.
 */
public class ProductoGastosEnvio extends SugarRecord implements Serializable {
    public Producto producto;
    public String pais;
    public Double gastosEnvio;
}
