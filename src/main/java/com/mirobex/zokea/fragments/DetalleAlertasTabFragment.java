/*
 * Shows and edits a product's three alert settings: availability, price drop and target price.
 * updateUI shows the availability card only when the product is unavailable, and the two price
 * cards only when it is available with a positive price. It then sets the switches and the
 * target-price seek bar from the Producto. Each switch or seek-bar handler writes the changed flag
 * or value back into that same Producto, saves it and shows a confirmation snackbar. On tablets it
 * also asks MainActivity to refresh its product list. The view fields and producto must be set
 * before onResume, because updateUI dereferences them all.
 */
package com.mirobex.zokea.fragments;

import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.mirobex.zokea.MainActivity;
import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.utils.Analytics;

public class DetalleAlertasTabFragment extends Fragment {
    /**
     * The product whose alert flags this fragment reads and changes; every handler saves this same
     * instance.
     */
    Producto producto;
    ViewGroup disponibilidadCard;
    ViewGroup bajaPrecioCard;
    ViewGroup precioCard;
    SwitchCompat disponibilidadSwitch;
    SwitchCompat bajaPrecioSwitch;
    SwitchCompat precioObjetivoSwitch;
    RelativeLayout precioBlock;
    TextView precioAlerta;
    SeekBar precioSeekBar;
    UtilsService utilsService;

    Analytics analytics;

    @Override
    public void onResume() {
        super.onResume();
        updateUI();
    }

    /**
     * Runs on every resume, and also once after the views are bound. The click listener on the
     * price label is replaced each time rather than added again.
     */
    void updateUI() {
        disponibilidadCard.setVisibility(producto.disponible ? View.GONE : View.VISIBLE);
        disponibilidadSwitch.setChecked(producto.alertaDisponibilidad);
        // A price of zero or below hides both price cards even when the product is available.
        bajaPrecioCard.setVisibility(producto.disponible && Double.compare(producto.price, 0d) > 0 ? View.VISIBLE : View.GONE);
        bajaPrecioSwitch.setChecked(producto.alertaBajadaPrecio);
        precioCard.setVisibility(producto.disponible && Double.compare(producto.price, 0d) > 0 ? View.VISIBLE : View.GONE);
        precioObjetivoSwitch.setChecked(producto.alertaPorPrecio);
        updatePrecioObjetivo();

        precioAlerta.setOnClickListener(view -> mostrarDialogPrecioManual());
    }

    /**
     * Opens a numeric input dialog prefilled with the current seek-bar value. Its text ends with
     * the highest allowed target, floor(price) - 1, so a price of 49.99 shows 48.
     */
    private void mostrarDialogPrecioManual() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.detalle_alerta_nuevo_valor)
                .content(getString(R.string.detalle_alerta_nuevo_valor_content) + ((int) Math.floor(producto.price) - 1) + ")")
                .inputType(InputType.TYPE_CLASS_NUMBER)
                .input(getString(R.string.detalle_alerta_nuevo_valor_input), "" + precioSeekBar.getProgress(),
                        (dialog, sequence) -> {
                            int valor;
                            try {
                                valor = Integer.parseInt(sequence.toString());
                            } catch (NumberFormatException e) {
                                // Empty or out-of-range input leaves the alert unchanged
                                return;
                            }
                            // SeekBar clamps the value to its range, so typing 500 when the max is
                            // 48 stores 48.
                            precioSeekBar.setProgress(valor);
                            // setProgress notifies the listener only when the value changes, so
                            // the label is refreshed explicitly. The finish step then saves the
                            // value, as if the user had released the bar.
                            changeSeekPrecio();
                            changeSeekPrecioFinish();
                        })
                .show();
    }

    /**
     * The max is one unit below the floored price, so the target range sits under the current
     * price. With no saved target the bar starts at that max: a price of 49.99 gives max 48 and
     * initial progress 48.
     */
    void updatePrecioObjetivo() {
        precioBlock.setVisibility(precioObjetivoSwitch.isChecked() ? View.VISIBLE : View.GONE);
        precioSeekBar.setMax((int) Math.floor(producto.price) - 1);
        // alertaPrecio is a Double, and intValue truncates it, so a saved 30.5 shows as 30.
        precioSeekBar.setProgress(producto.alertaPrecio != null ? producto.alertaPrecio.intValue() : precioSeekBar.getMax());
        changeSeekPrecio();
    }

    void changeSeekPrecio() {
        precioAlerta.setText(utilsService.formatPrice((double) precioSeekBar.getProgress(), producto.moneda));
    }

    /**
     * Saves the bar's position as the target price. It runs when a drag ends and after the manual
     * dialog.
     */
    void changeSeekPrecioFinish() {
        producto.alertaPrecio = (double) precioSeekBar.getProgress();
        producto.save();

        showSnackbarUpdate();

        if (utilsService.isTablet(getActivity())) {
            ((MainActivity) getActivity()).updateProductList(producto);
        }
    }

    private void showSnackbarUpdate() {
        Snackbar.make((((MainActivity) getActivity()).drawer), R.string.detalle_alerta_alertas_actualizadas, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * When enabled, the current bar position is stored as the target. When disabled,
     * alertaPorPrecio is cleared but the old alertaPrecio value stays. Analytics records only the
     * enabling.
     */
    void clickAlertaPrecioObjetico() {
        precioBlock.setVisibility(precioObjetivoSwitch.isChecked() ? View.VISIBLE : View.GONE);
        producto.alertaPorPrecio = precioObjetivoSwitch.isChecked();
        if (producto.alertaPorPrecio) {
            producto.alertaPrecio = (double) precioSeekBar.getProgress();
        }
        producto.save();

        showSnackbarUpdate();

        if (precioObjetivoSwitch.isChecked()) {
            analytics.logAddAlerta(producto, Analytics.TipoAlerta.PRECIO_OBJETIVO);
        }
        if (utilsService.isTablet(getActivity())) {
            ((MainActivity) getActivity()).updateProductList(producto);
        }
    }

    /**
     * Mirrors the switch into alertaDisponibilidad and saves; analytics records only the switch
     * being turned on.
     */
    void clickDisponibildad() {
        producto.alertaDisponibilidad = disponibilidadSwitch.isChecked();
        producto.save();

        showSnackbarUpdate();

        if (disponibilidadSwitch.isChecked()) {
            analytics.logAddAlerta(producto, Analytics.TipoAlerta.DISPONIBILIDAD);
        }
        if (utilsService.isTablet(getActivity())) {
            ((MainActivity) getActivity()).updateProductList(producto);
        }
    }

    void clickBajaPrecio() {
        producto.alertaBajadaPrecio = bajaPrecioSwitch.isChecked();
        // Every toggle, on or off, clears precioAlertaBajadaPrecio before saving.
        producto.precioAlertaBajadaPrecio = null;
        producto.save();

        showSnackbarUpdate();

        if (bajaPrecioSwitch.isChecked()) {
            analytics.logAddAlerta(producto, Analytics.TipoAlerta.BAJADA_PRECIO);
        }
        if (utilsService.isTablet(getActivity())) {
            ((MainActivity) getActivity()).updateProductList(producto);
        }
    }

    /**
     * Instantiates the subclass DetalleAlertasTabFragment_, which reads the "producto" argument
     * back into producto and binds the views. This base class sets neither on its own.
     */
    public static DetalleAlertasTabFragment newInstance(Producto producto) {

        Bundle args = new Bundle();
        args.putSerializable("producto", producto);

        DetalleAlertasTabFragment_ fragment = new DetalleAlertasTabFragment_();
        fragment.setArguments(args);
        return fragment;
    }
}
