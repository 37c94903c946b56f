/*
 * Carries parsed product data together with a per-country list of shipping costs, read and updated
 * by the country code of a Pais, ignoring case.
 */
package com.mirobex.zokea.entities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DatosParseoBean implements Serializable {
    public boolean disponible;
    public String nombre;
    public Double precio;
    public String moneda;
    public String disponibilidad;
    public String idLogico;
    public String url;
    public String id;
    public boolean premium = false;
    public String urlPortada;
    public String vendidoPor;
    public List<ProductoGastosEnvio> lGastosEnvio;

    /**
     * Returns the cost of the first entry whose country code matches. A null list, an empty list
     * or no match all give 0, so callers cannot tell a missing cost from a zero cost.
     */
    public Double getGastosEnvio(Pais pais) {
        if (lGastosEnvio != null && lGastosEnvio.isEmpty() == false) {
            for (ProductoGastosEnvio gasto : lGastosEnvio) {
                if (gasto.pais.equalsIgnoreCase(pais.getCodigo())) {
                    return gasto.gastosEnvio;
                }
            }
        }
        return 0d;
    }

    /**
     * Sets the cost on every matching entry, because the loop does not stop at the first match. A
     * new entry is appended only when none matched, so repeated calls for one country keep a
     * single entry.
     */
    public void addGastosEnvio(Pais pais, Double gastos) {
        if (lGastosEnvio == null) lGastosEnvio = new ArrayList<>();
        boolean actualizado = false;
        for (ProductoGastosEnvio gasto : lGastosEnvio) {
            if (gasto.pais.equalsIgnoreCase(pais.getCodigo())) {
                gasto.gastosEnvio = gastos;
                actualizado = true;
            }
        }

        if (!actualizado) {
            ProductoGastosEnvio gasto = new ProductoGastosEnvio();
            gasto.pais = pais.getCodigo();
            gasto.gastosEnvio = gastos;
            lGastosEnvio.add(gasto);
        }
    }
}
