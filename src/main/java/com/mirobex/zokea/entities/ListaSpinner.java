/*
 * Builds entries for list pickers. Each entry wraps either a saved Lista, labelled with its
 * product count, or a pseudo-entry with a fixed id. The filter picker starts with "all" and
 * "priority" entries; the add picker starts with a "no list" entry. The given lists follow in
 * their original order.
 */
package com.mirobex.zokea.entities;

import android.content.Context;

import com.mirobex.zokea.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ListaSpinner implements Serializable {
    /**
     * Pseudo ids for entries that do not wrap a Lista.
     */
    public static final long ID_TODOS = 0;
    public static final long ID_PRIORITARIOS = -1;

    public String nombre;
    public long id;

    public boolean actualizable;
    public boolean prioritario;

    /**
     * The label is the name plus the product count, for example "Books (4)". The list must be
     * saved, because getId() is unboxed into the primitive id.
     */
    public ListaSpinner(Lista lista) {
        this.id = lista.getId();
        long totalProductos = Producto.countProductosLista(lista);
        this.nombre = lista.nombre + " (" + totalProductos + ')';
        this.prioritario = lista.prioritaria;
        this.actualizable = lista.actualizable;
    }

    public ListaSpinner(long id, String nombre) {
        this.id = id;
        this.nombre = nombre;
    }

    @Override
    public String toString() {
        return nombre;
    }

    public static List<ListaSpinner> getListaSpinner(Context context, List<Lista> lListas) {
        // Capacity covers the given lists plus the two fixed entries.
        List<ListaSpinner> sListas = new ArrayList<>((lListas != null ? lListas.size() : 0) + 2);

        Long totalProductos = Producto.countAllProductos();
        // The string resource receives the total product count as its format argument.
        sListas.add(new ListaSpinner(ListaSpinner.ID_TODOS, context.getString(R.string.listas_spinner_todos, totalProductos)));

        Long productosPrioritarios = Producto.countProductosPrioritarios();
        sListas.add(new ListaSpinner(ListaSpinner.ID_PRIORITARIOS, context.getString(R.string.listas_spinner_prioritarios, productosPrioritarios)));


        if (lListas != null && lListas.isEmpty() == false) {
            for (Lista lista : lListas) {
                sListas.add(new ListaSpinner(lista));
            }
        }
        return sListas;
    }

    /**
     * Here ID_TODOS (0) means "no list" rather than "all", so the meaning of a selected id depends
     * on which picker produced it.
     */
    public static List<ListaSpinner> getListaSpinnerForAdd(Context context, List<Lista> lListas) {
        List<ListaSpinner> sListas = new ArrayList<>((lListas != null ? lListas.size() : 0) + 2);

        sListas.add(new ListaSpinner(ListaSpinner.ID_TODOS, context.getString(R.string.listas_spinner_no_lista)));

        if (lListas != null && lListas.isEmpty() == false) {
            for (Lista lista : lListas) {
                sListas.add(new ListaSpinner(lista));
            }
        }
        return sListas;
    }
}
