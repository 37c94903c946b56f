/*
 * Dialog that lists one product's price history as table rows, each holding a date-time and a
 * formatted price. onCreate reads the product id and gets the formatting service and preferences.
 * onCreateDialog wraps the inflated table layout in a MaterialDialog and starts loadData. loadData
 * reads the product and its prices on a background thread, then hands them to udpateTable, which
 * appends one TableRow per price on the UI thread.
 */
package com.mirobex.zokea.fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.entities.ProductoPrecio;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.services.UtilsService_;
import com.mirobex.zokea.utils.Prefs_;

import java.util.List;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;

public class DetalleHistoricoPreciosFragment extends DialogFragment {
    /**
     * Product whose history is shown, taken from the "id_producto" argument.
     */
    Long idProducto;

    TableLayout tabla;
    private List<ProductoPrecio> precios;
    Producto p;
    UtilsService utilsService;
    private Prefs_ prefs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Uses the same key that newInstance writes.
        if (args != null && args.containsKey("id_producto")) {
            idProducto = (Long) args.getSerializable("id_producto");
        }
        utilsService = UtilsService_.getInstance_(getActivity());
        prefs = new Prefs_(getActivity());
    }

    public static DetalleHistoricoPreciosFragment newInstance(Long idProducto) {
        DetalleHistoricoPreciosFragment frag = new DetalleHistoricoPreciosFragment();
        Bundle args = new Bundle();
        // putLong unboxes idProducto, so a null id throws here; getSerializable in onCreate reads
        // the value back as a boxed Long.
        args.putLong("id_producto", idProducto);
        frag.setArguments(args);
        //No dejar que al rotar el dispositivo se reinstancie el objeto
        frag.setRetainInstance(true);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No view comes from here; the content is the custom view built in onCreateDialog.
        return null;
    }

    void loadData(){
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try{
                    //get producto precios
                    p = Producto.findById(Producto.class, idProducto);
                    precios = p.getPrecios();
                    // Called from the background thread; udpateTable moves the table work onto the
                    // UI thread itself.
                    udpateTable();
                }catch (Throwable e){
                    // A failed lookup, including a product not found that makes p.getPrecios
                    // throw, is passed to the default uncaught exception handler.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    void udpateTable(){
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                // The dialog may have been closed while the prices were read.
                if(!isAdded()){
                    return;
                }
                // tabla is normally already set by onCreateDialog; the lookup in the fragment view
                // is only a fallback.
                if(tabla == null){
                    tabla = (TableLayout)getView().findViewById(R.id.historico_tabla);
                }
                // Rows are appended in list order after any rows already in the table.
                for (ProductoPrecio pp : precios) {
                    TableRow tr = new TableRow(getActivity());
                    TextView col1 = new TextView(getActivity());
                    col1.setPadding(10, 10, 10, 10);
                    col1.setGravity(Gravity.LEFT);
                    // The first column shows the price's timestamp as the formatted date followed
                    // by a space and the formatted time.
                    col1.setText(utilsService.formatDateDDMMYYYY(pp.fecha) + " " + utilsService.formatTimeHHMM(pp.fecha));
                    tr.addView(col1);

                    TextView col2 = new TextView(getActivity());
                    col2.setPadding(10, 10, 10, 10);
                    col2.setGravity(Gravity.LEFT);
                    // The price is formatted with the product's currency, not one stored per
                    // entry.
                    col2.setText(utilsService.formatPrice(pp.precio, p.moneda));
                    tr.addView(col2);

                    tabla.addView(tr);
                }
            }
        }, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        View mView = getActivity().getLayoutInflater().inflate(R.layout.fragment_detalle_historico_precios, null);
        // Keeping this reference lets udpateTable add rows to the table inside the dialog's custom
        // view.
        tabla = (TableLayout)mView.findViewById(R.id.historico_tabla);
        builder.customView(mView, false)
                .positiveText(getString(R.string.cerrar).toUpperCase())
                .title(R.string.detalle_precios_historico)
                .onPositive((dialog, which) ->{
                    dialog.dismiss();
                });
        // Loading starts before the dialog is shown; the rows arrive later on the UI thread, and
        // the isAdded check skips them if the dialog is gone by then.
        loadData();
        return builder.show();
    }


}
