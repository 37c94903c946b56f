/*
 * Carries a search result in memory and converts to and from Producto. Shipping costs live in the
 * public lGastosEnvio list, one entry per country code with no product link. Both conversions copy
 * only the ESPANA, UK and USA costs. Equality and hash use the store and url, ignoring case, so
 * equal results hash alike.
 */
package com.mirobex.zokea.entities;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Esta clase sirve para almacenar en memoria la información de un producto que se obtiene en una búsqueda
 */
public class ProductoBusqueda {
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
    public List<ProductoVariante> variantes;

    public String vendidoPor;

    public List<ProductoGastosEnvio> lGastosEnvio;

    public boolean prioritario;
    public Lista lista;

    public ProductoBusqueda() {
    }

    /**
     * Copies fields from a stored product; prioritario and lista are not copied, and variantes is
     * the same list object, not a copy. Reading the costs may load and cache the product's
     * shipping rows.
     */
    public ProductoBusqueda(Producto producto) {
        this.nombre = producto.nombre;
        this.url = producto.url;
        this.tienda = producto.tienda;
        this.fabricante = producto.fabricante;
        this.categoria = producto.categoria;
        this.url = producto.url;
        this.imagenUrl = producto.imagenUrl;
        this.idLogico = producto.idLogico;
        this.tienda = producto.tienda;
        this.moneda = producto.moneda;
        this.price = producto.price;
        this.addGastosEnvio(Pais.ESPANA, producto.getGastosEnvio(Pais.ESPANA));
        this.addGastosEnvio(Pais.UK, producto.getGastosEnvio(Pais.UK));
        this.addGastosEnvio(Pais.USA, producto.getGastosEnvio(Pais.USA));
        this.premium = producto.premium;
        this.disponibilidad = producto.disponibilidad;
        this.disponible = producto.disponible;
        this.variantes = producto.variantes;
        this.vendidoPor = producto.vendidoPor;
    }

    /**
     * Unlike Producto's version, a null pais is not defaulted and every entry needs a country; a
     * missing list or country gives 0.0.
     */
    public Double getGastosEnvio(Pais pais) {
        if (lGastosEnvio == null) {
            return .0;
        }
        for (ProductoGastosEnvio p : lGastosEnvio) {
            if (p.pais.equalsIgnoreCase(pais.getCodigo())) {
                return p.gastosEnvio;
            }
        }
        return 0.0;
    }

    /**
     * Updates every entry matching the code, ignoring case, or else appends one; entries carry no
     * product until toProducto hands the values over.
     */
    public void addGastosEnvio(Pais pais, Double gastosEnvio) {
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
            p.pais = pais.getCodigo();
            p.gastosEnvio = gastosEnvio;
            lGastosEnvio.add(p);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ProductoBusqueda) {
            ProductoBusqueda producto = (ProductoBusqueda) o;
            // The other object's tienda and url must be non-null.
            if (producto.tienda.equalsIgnoreCase(this.tienda) && producto.url.equalsIgnoreCase(this.url)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Built from the fields equals compares, lower-cased as equals ignores case.
        return (tienda + url).toLowerCase(Locale.ROOT).hashCode();
    }

    /**
     * Builds an unsaved Producto. With no id, its addGastosEnvio starts a fresh list, so the three
     * costs become rows linked to the new product that its first save() writes. Variants are
     * shared, not copied.
     */
    public Producto toProducto() {
        Producto producto = new Producto();
        producto.nombre = this.nombre;
        producto.url = this.url;
        producto.tienda = this.tienda;
        producto.fabricante = this.fabricante;
        producto.categoria = this.categoria;
        producto.url = this.url;
        producto.imagenUrl = this.imagenUrl;
        producto.idLogico = this.idLogico;
        producto.tienda = this.tienda;
        producto.moneda = this.moneda;
        producto.price = this.price;
        producto.addGastosEnvio(Pais.ESPANA, this.getGastosEnvio(Pais.ESPANA));
        producto.addGastosEnvio(Pais.UK, this.getGastosEnvio(Pais.UK));
        producto.addGastosEnvio(Pais.USA, this.getGastosEnvio(Pais.USA));
        producto.premium = this.premium;
        producto.disponibilidad = this.disponibilidad;
        producto.disponible = this.disponible;
        producto.variantes = this.variantes;
        producto.vendidoPor = this.vendidoPor;
        return producto;
    }
}
