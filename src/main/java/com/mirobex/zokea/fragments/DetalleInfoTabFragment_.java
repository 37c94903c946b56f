/*
 * Subclass of DetalleInfoTabFragment that does the wiring the AndroidAnnotations runtime API
 * expects. It injects preferences, services and the "producto" argument in onCreate, and inflates
 * fragment_detalle_info_tab when the superclass returns no view. After onViewCreated it binds
 * every view field and calls updateUI. The binding depends on call order: onCreate registers this
 * object with its notifier, onCreateView stores the root view, and onViewCreated fires
 * onViewChanged, which reads views from that root. onDestroyView clears the fields, and they are
 * bound again for each new view.
 */
package com.mirobex.zokea.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.services.UtilsService_;
import com.mirobex.zokea.services.tiendas.TiendasService_;
import com.mirobex.zokea.utils.Analytics_;
import com.mirobex.zokea.utils.Prefs_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DetalleInfoTabFragment_ extends DetalleInfoTabFragment implements BeanHolder, HasViews, OnViewChangedListener {


    /**
     * Receives the registration made in init_ and triggers onViewChanged from onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root of the tab's view hierarchy; it is null outside the onCreateView to onDestroyView
     * window, and lookups then return null.
     */
    private View contentView_;
    private final Map<Class<?>, Object> beans_ = new HashMap<>();
    /**
     * Bundle key for the product, used by both FragmentBuilder_.producto and
     * injectFragmentArguments_.
     */
    public static final String PRODUCTO_ARG = "producto";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier the active one while init_ registers the listener, then
        // restores the previous notifier after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so that producto, preferences and services are set before any
        // superclass code uses them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only when the superclass builds no view, with attachToRoot false
        // so the fragment manager attaches it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_detalle_info_tab, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops every bound view with the destroyed hierarchy; updateUI must not run until
        // onViewChanged binds them again.
        contentView_ = null;
        titulo = null;
        updatetime = null;
        gastosenvio = null;
        tiendaText = null;
        precio = null;
        disponibilidad = null;
        tiendaLogo = null;
        disponibilidadIcon = null;
        vendidoPorCard = null;
        premiumCard = null;
        variantesCard = null;
        vendidoPor = null;
        variantesText = null;
        primeText = null;
        primeImg = null;
        errorBlock = null;
        errorText = null;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // The product comes only from the arguments and is not saved in onSaveInstanceState, so
        // recreation relies on the arguments bundle.
        injectFragmentArguments_();
        analytics = Analytics_.getInstance_(getActivity());
        utilsService = UtilsService_.getInstance_(getActivity());
        tiendasService = TiendasService_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged with this fragment as the view source, now that contentView_ is set.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public <T> T getBean(Class<T> key) {
        return (T) beans_.get(key);
    }

    @Override
    public <T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Every lookup returns null when its id is missing from the layout, and updateUI calls
        // methods on these fields without null checks.
        titulo = hasViews.internalFindViewById(R.id.detalle_info_titulo);
        updatetime = hasViews.internalFindViewById(R.id.detalle_info_updatetime);
        gastosenvio = hasViews.internalFindViewById(R.id.detalle_info_gastos_envio);
        tiendaText = hasViews.internalFindViewById(R.id.detalle_info_tienda_text);
        precio = hasViews.internalFindViewById(R.id.detalle_info_precio);
        disponibilidad = hasViews.internalFindViewById(R.id.detalle_info_disponibilidad);
        tiendaLogo = hasViews.internalFindViewById(R.id.detalle_info_tienda_image);
        disponibilidadIcon = hasViews.internalFindViewById(R.id.detalle_info_disponibilidad_icon);
        vendidoPorCard = hasViews.internalFindViewById(R.id.detalle_info_vendido_por_card);
        premiumCard = hasViews.internalFindViewById(R.id.detalle_info_premium_card);
        variantesCard = hasViews.internalFindViewById(R.id.detalle_info_variantes_card);
        vendidoPor = hasViews.internalFindViewById(R.id.detalle_info_vendido_por_text);
        variantesText = hasViews.internalFindViewById(R.id.detalle_info_variantes_text);
        primeText = hasViews.internalFindViewById(R.id.detalle_info_premium_text);
        primeImg = hasViews.internalFindViewById(R.id.detalle_info_premium_image);
        errorBlock = hasViews.internalFindViewById(R.id.detalle_error_block);
        errorText = hasViews.internalFindViewById(R.id.detalle_error_block_text);
        // Fills the views right after binding; updateUI itself returns early if the fragment is
        // detached or has no product.
        updateUI();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // The product is injected only when the key is present; otherwise producto keeps its
        // current value.
        if ((args_ != null) && (args_.containsKey(PRODUCTO_ARG))) {
            producto = ((Producto) args_.getSerializable(PRODUCTO_ARG));
        }
    }

    /**
     * Fluent builder: producto stores the product in the args bundle, and build attaches that
     * bundle to a new DetalleInfoTabFragment_.
     */
    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, DetalleInfoTabFragment> {

        @Override
        public DetalleInfoTabFragment build() {
            DetalleInfoTabFragment_ fragment_ = new DetalleInfoTabFragment_();
            // This bundle is what injectFragmentArguments_ reads during onCreate.
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ producto(Producto producto) {
            args.putSerializable(PRODUCTO_ARG, producto);
            return this;
        }

    }

}
