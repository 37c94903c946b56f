/*
 * Describes a remote wishlist by id and host, and builds its web link, with or without a
 * purchased-state filter.
 */
package com.mirobex.zokea.entities;

import java.io.Serializable;

public class ListaDeseos implements Serializable {
    public final static int FILTRAR_COMPRADOS = 1;
    public final static int FILTRAR_NO_COMPRADOS = 0;
    public final static int FILTRAR_TODOS = 2;

    public String nombre;
    public String id;

    public String host;


    public ListaDeseos() {

    }

    public ListaDeseos(String id, String nombre) {
        this.id = id;
        this.nombre = nombre;
    }

    /**
     * Placeholder list with a null id and an empty name.
     */
    public static ListaDeseos getEmptyLista() {
        return new ListaDeseos(null, "");
    }

    public String getLink(int filtrar) {
        String link = "https://" + host + "/hz/wishlist/ls/" + id + "?";
        switch (filtrar) {
            case FILTRAR_COMPRADOS:
                link += "filter=purchased";
                break;
            case FILTRAR_NO_COMPRADOS:
                link += "filter=unpurchased";
                break;
            case FILTRAR_TODOS:
                link += "filter=all";
                break;
        }
        return link;
    }

    public String getLink() {
        return "https://" + host + "/hz/wishlist/ls/" + id;
    }

    @Override
    public String toString() {
        return nombre;
    }
}
