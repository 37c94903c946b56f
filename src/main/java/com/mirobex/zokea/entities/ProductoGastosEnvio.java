package com.mirobex.zokea.entities;

import com.orm.SugarRecord;

import java.io.Serializable;

/**
 * Shipping cost of one producto for one country code; rewritten on every Producto.save().
 */
public class ProductoGastosEnvio extends SugarRecord implements Serializable {
    public Producto producto;
    public String pais;
    public Double gastosEnvio;
}
