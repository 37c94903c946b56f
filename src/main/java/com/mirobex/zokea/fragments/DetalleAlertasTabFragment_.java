/*
 * Supplies the fragment's wiring. In onCreate it restores producto from the arguments and fetches
 * the UtilsService and Analytics instances, and it inflates the alerts layout when the base class
 * returns no view. Binding goes through OnViewChangedNotifier: onCreate registers this fragment on
 * its own notifier, and onViewCreated fires it. That calls onViewChanged, which looks up every
 * widget, attaches the switch and seek-bar listeners, then calls updateUI. onDestroyView clears
 * the widget references, and they are looked up again when the next view is created.
 */
package com.mirobex.zokea.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.services.UtilsService_;
import com.mirobex.zokea.utils.Analytics_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DetalleAlertasTabFragment_ extends DetalleAlertasTabFragment implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Same key as the literal used by newInstance, so both creation paths are read by
     * injectFragmentArguments_.
     */
    public final static String PRODUCTO_ARG = "producto";

    private View contentView_;
    /**
     * A notifier for this fragment alone, so listeners registered during its init fire only for
     * its view.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // registerOnViewChangedListener targets the notifier currently installed, so this
        // fragment's notifier is swapped in around init_ and the previous one is put back
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so producto and the services are set before any view is
        // created.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, so every lookup in
        // onViewChanged can yield null.
        return (contentView_ == null ? null : (T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The base Fragment returns null unless it was given a layout. In that case the layout is
        // inflated without attaching, and the FragmentManager adds it to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_detalle_alertas_tab, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the references to the destroyed views; onViewChanged sets them again for the next
        // view.
        contentView_ = null;
        disponibilidadCard = null;
        disponibilidadSwitch = null;
        bajaPrecioCard = null;
        precioCard = null;
        bajaPrecioSwitch = null;
        precioBlock = null;
        precioObjetivoSwitch = null;
        precioSeekBar = null;
        precioAlerta = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        utilsService = UtilsService_.getInstance_(getActivity());
        analytics = Analytics_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Calls onViewChanged on every listener registered with this notifier, which here is this
        // fragment.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public <T> T getBean(Class<T> beanClass) {
        // Returns null for any class never passed to putBean.
        return (T) beans_.get(beanClass);
    }

    @Override
    public <T> void putBean(Class<T> beanClass, T bean) {
        beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        disponibilidadCard = (ViewGroup) hasViews.internalFindViewById(R.id.detalle_alerta_disponibilidad_card);
        disponibilidadSwitch = (SwitchCompat) hasViews.internalFindViewById(R.id.detalle_alerta_disponibilidad_switch);
        bajaPrecioCard = (ViewGroup) hasViews.internalFindViewById(R.id.detalle_alerta_bajaprecio_card);
        precioCard = (ViewGroup) hasViews.internalFindViewById(R.id.detalle_alerta_precio_card);
        bajaPrecioSwitch = (SwitchCompat) hasViews.internalFindViewById(R.id.detalle_alerta_bajaprecio_switch);
        precioBlock = (RelativeLayout) hasViews.internalFindViewById(R.id.detalle_alerta_precio_block);
        precioObjetivoSwitch = (SwitchCompat) hasViews.internalFindViewById(R.id.detalle_alerta_precio_switch);
        precioSeekBar = (SeekBar) hasViews.internalFindViewById(R.id.detalle_alerta_precio_seekBar);
        precioAlerta = (TextView) hasViews.internalFindViewById(R.id.detalle_alerta_precio);
        // Click listeners are used rather than checked-change listeners, so the handlers run only
        // on user taps and not when updateUI calls setChecked.
        if (precioObjetivoSwitch != null) {
            precioObjetivoSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DetalleAlertasTabFragment_.this.clickAlertaPrecioObjetico();
                }
            });
        }
        if (disponibilidadSwitch != null) {
            disponibilidadSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DetalleAlertasTabFragment_.this.clickDisponibildad();
                }
            });
        }
        if (bajaPrecioSwitch != null) {
            bajaPrecioSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DetalleAlertasTabFragment_.this.clickBajaPrecio();
                }
            });
        }
        if (precioSeekBar != null) {
            precioSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Fires for programmatic setProgress calls too, so the label also follows
                    // updatePrecioObjetivo and the manual dialog.
                    DetalleAlertasTabFragment_.this.changeSeekPrecio();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // Saves once per drag, when the finger lifts, rather than for every
                    // intermediate value.
                    DetalleAlertasTabFragment_.this.changeSeekPrecioFinish();
                }
            });
        }
        // Initial fill of the widgets right after binding; onResume repeats it.
        updateUI();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // With no arguments or no key, producto keeps its current value.
        if (args_ != null) {
            if (args_.containsKey(PRODUCTO_ARG)) {
                producto = ((Producto) args_.getSerializable(PRODUCTO_ARG));
            }
        }
    }

    /**
     * Collects arguments in the inherited args Bundle. build() returns a
     * DetalleAlertasTabFragment_ carrying them, so builder().producto(p).build() gives the same
     * result as newInstance(p).
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, DetalleAlertasTabFragment> {

        @Override
        public DetalleAlertasTabFragment build() {
            DetalleAlertasTabFragment_ fragment_ = new DetalleAlertasTabFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ producto(Producto producto) {
            args.putSerializable(DetalleAlertasTabFragment_.PRODUCTO_ARG, producto);
            return this;
        }

    }

}
