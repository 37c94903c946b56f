package com.mirobex.zokea.entities;

import com.orm.SugarRecord;

import java.io.Serializable;

/**
 * Variant rows are deleted and rewritten by every Producto.save() that holds its variantes.
 */
public class ProductoVariante extends SugarRecord implements Serializable {
    public Producto producto;
    public String variante; //Ejemplo: Talla, Color
    public String valor; //Ejemplo: S, M, L
}
