/*
 * Subclass that supplies the wiring the base class's annotated fields and methods depend on.
 * onCreate creates prefs and services, reads producto from the arguments and registers for view
 * binding; onViewCreated then triggers onViewChanged, which binds every view field and the button
 * click before onResume calls updateUI. getData and updateChart are overridden to run the base
 * methods on a background thread and on the UI thread. onDestroyView drops every view reference,
 * and the nested builder creates instances carrying the product argument.
 */
package com.mirobex.zokea.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.entities.ProductoPrecio;
import com.mirobex.zokea.services.UtilsService_;
import com.mirobex.zokea.services.tiendas.TiendasService_;
import com.mirobex.zokea.utils.Prefs_;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DetallePreciosTabFragment_
        extends DetallePreciosTabFragment
        implements BeanHolder, HasViews, OnViewChangedListener {

    /**
     * Must match the base class key, since newInstance writes with one and
     * injectFragmentArguments_ reads with the other.
     */
    public static final String PRODUCTO_ARG = "producto";
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This fragment's notifier is swapped in while init_ runs, so
        // registerOnViewChangedListener attaches to it; the previous notifier is restored
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so fields and the argument are set before the base lifecycle
        // continues.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, when no content view is held.
        return (contentView_ == null ? null : (T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the parent produces no view, the layout is inflated here without attaching it,
        // since the framework adds the returned view to the container.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_detalle_precios_tab, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        // Clearing the view fields lets the old view hierarchy be released; onViewChanged binds
        // them again when a new view is created.
        super.onDestroyView();
        contentView_ = null;
        updatetime = null;
        gastosenvio = null;
        precio = null;
        gastosenvioBest = null;
        precioBestFecha = null;
        precioBest = null;
        chart = null;
        chartImageWebView = null;
        cardChart = null;
        cardChartImage2 = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Uses getActivity, so this needs the fragment attached, which holds during onCreate.
        prefs = new Prefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        utilsService = UtilsService_.getInstance_(getActivity());
        tiendasService = TiendasService_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binding happens here, after the view exists and before onResume calls updateUI.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    @Override
    public <T> T getBean(Class<T> clazz) {
        // Beans are keyed by class; a class never stored returns null.
        return (T) beans_.get(clazz);
    }

    @Override
    public <T> void  putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        updatetime = (TextView) hasViews.internalFindViewById(R.id.detalle_precio_updatetime);
        gastosenvio = (TextView) hasViews.internalFindViewById(R.id.detalle_precio_gastoenvio);
        precio = (TextView) hasViews.internalFindViewById(R.id.detalle_precio_precio);
        gastosenvioBest = (TextView) hasViews.internalFindViewById(R.id.detalle_info_precio_gastosenvio);
        precioBestFecha = (TextView) hasViews.internalFindViewById(R.id.detalle_info_precio_masbarato_fecha);
        precioBest = (TextView) hasViews.internalFindViewById(R.id.detalle_info_precio_masbarato);
        chart = (LineChart) hasViews.internalFindViewById(R.id.chart);
        chartImageWebView = (WebView) hasViews.internalFindViewById(R.id.chartImageWebView);
        cardChart = (ViewGroup) hasViews.internalFindViewById(R.id.cardChart);
        cardChartImage2 = (ViewGroup) hasViews.internalFindViewById(R.id.cardChartImage2);
        // The button has no field of its own; a click is forwarded to verHistorico, and a layout
        // without it simply gets no listener.
        View view_detalle_info_precio_btn = hasViews.internalFindViewById(R.id.detalle_info_precio_btn);
        if (view_detalle_info_precio_btn!= null) {
            view_detalle_info_precio_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    DetallePreciosTabFragment_.this.verHistorico();
                }
            });
        }
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            // producto is assigned only when the key is present; otherwise it stays null.
            if (args_.containsKey(PRODUCTO_ARG)) {
                producto = (Producto) args_.getSerializable(PRODUCTO_ARG);
            }
        }
    }

    @Override
    void updateChart(final List<ProductoPrecio> precios) {
        // Posts the base updateChart to the UI thread with no delay, so it can be called from the
        // background task.
        UiThreadExecutor.runTask("", new Runnable() {

            @Override
            public void run() {
                DetallePreciosTabFragment_.super.updateChart(precios);
            }
        }, 0L);
    }

    @Override
    void getData() {
        // Runs the base getData on the background executor; any Throwable goes to the default
        // uncaught-exception handler instead of being lost on the worker thread.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {

            @Override
            public void execute() {
                try {
                    DetallePreciosTabFragment_.super.getData();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * producto stores the product under PRODUCTO_ARG, and build attaches those arguments to a new
     * instance of the subclass.
     */
    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, DetallePreciosTabFragment> {

        @Override
        public DetallePreciosTabFragment build() {
            DetallePreciosTabFragment_ fragment_ = new DetallePreciosTabFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ producto(Producto producto) {
            args.putSerializable(PRODUCTO_ARG, producto);
            return this;
        }
    }
}
