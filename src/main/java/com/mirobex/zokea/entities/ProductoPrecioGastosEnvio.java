/*
 * Stores one country's shipping cost for a ProductoPrecio, whose save() rewrites these rows.
 */
package com.mirobex.zokea.entities;

import com.orm.SugarRecord;

import java.io.Serializable;

public class ProductoPrecioGastosEnvio extends SugarRecord implements Serializable {
    public ProductoPrecio productoPrecio;
    public String pais;
    public Double gastosEnvio;
}
