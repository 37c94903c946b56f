/*
 * Persists a user-created product list through Sugar ORM; products refer to it through their lista
 * column. Deleting a list detaches its products instead of deleting them. Both creating and
 * deleting a list request a backup afterwards. count and key are left out of the table and hold
 * runtime-only values.
 */
package com.mirobex.zokea.entities;

import android.content.Context;
import android.text.InputType;

import com.afollestad.materialdialogs.MaterialDialog;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.mirobex.zokea.R;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.services.UtilsService_;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Lista extends SugarRecord implements Serializable {
    public String nombre;
    public boolean prioritaria, actualizable;

    @Ignore
    public long count;
    @Ignore
    public String key;

    /**
     * Queries products by this list's id, so the list must already be saved; before save getId()
     * is null and the toString call fails.
     */
    public List<Producto> getProductos() {
        return Producto.find(Producto.class, "lista = ?", getId().toString());
    }

    /**
     * Holds only the three user fields; id, count and key are left out.
     */
    public Map<String, Object> getDatabaseMap() {
        Map<String, Object> map = new HashMap<>();
        map.put("nombre", this.nombre);
        map.put("prioritaria", this.prioritaria);
        map.put("actualizable", this.actualizable);

        return map;
    }

    /**
     * Each product is saved with a null list before the list itself is deleted, so the products
     * outlive it.
     */
    public void borrar(Context context) {
        List<Producto> lProductos = getProductos();
        if (lProductos != null) {
            for (Producto producto : lProductos) {
                producto.lista = null;
                producto.save();
            }
        }
        delete();

        UtilsService_.getInstance_(context).requestBackup(context);
    }

    public void updateCount() {
        // Fills the runtime-only count field with this list's product count; the value goes stale
        // when products move, until this is called again.
        count = Producto.count(Producto.class, "lista = ?", new String[]{getId().toString()});
    }

    @Override
    public String toString() {
        return nombre;
    }

    @Override
    public boolean equals(Object obj) {
        // Lists are equal when their ids are equal, including two unsaved lists whose ids are both
        // null. Names and flags are not compared.
        if (obj instanceof Lista) {
            Long otherId = ((Lista) obj).getId();
            return otherId == null ? this.getId() == null : otherId.equals(this.getId());
        }
        return false;
    }

    /**
     * Opens a dialog for a name of 3 to 32 characters. On confirm it saves a new list, requests a
     * backup, dismisses the dialog and passes the list to callback when one is given. The neutral
     * button only closes the dialog.
     */
    public static void crearLista(Context ctx, final UtilsService.Callback callback) {
        UtilsService_ utilsService = UtilsService_.getInstance_(ctx);
        new MaterialDialog.Builder(ctx)
                .theme(utilsService.getDialogTheme(ctx))
                .title(R.string.listas_nueva_lista)
                .inputRangeRes(3, 32, R.color.orange)
                .content(R.string.listas_crear_content)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(ctx.getString(R.string.listas_crear_nombre), null, (materialDialog, charSequence) -> {
                    Lista lista = new Lista();
                    lista.nombre = charSequence.toString();
                    lista.save();

                    utilsService.requestBackup(ctx);

                    materialDialog.dismiss();
                    if (callback != null) {
                        callback.callback(lista);
                    }
                })
                .neutralText(R.string.cerrar)
                .onNeutral((dialog, which) -> dialog.dismiss())
                .show();
    }
}
