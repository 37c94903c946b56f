/*
 * Generated subclass that does the injection work for ListadoTiendasFragment. In onCreate it fills
 * preferences, services and the embedInHome argument before the parent's onCreate runs. It
 * installs its own notifier as the current one at that point, so this fragment registers as a view
 * listener. onCreateView inflates the store list layout when the parent returns no view, and
 * onViewCreated fires the notifier. onViewChanged then binds every view field, wires the close
 * button and calls updateViews; onDestroyView clears those view references again.
 */
package com.mirobex.zokea.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.mirobex.zokea.R;
import com.mirobex.zokea.services.UtilsService_;
import com.mirobex.zokea.services.tiendas.TiendasService_;
import com.mirobex.zokea.utils.MyRecyclerView;
import com.mirobex.zokea.utils.Prefs_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ListadoTiendasFragment_
        extends ListadoTiendasFragment
        implements BeanHolder, HasViews, OnViewChangedListener {

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;
    private final Map<Class<?>, Object> beans_ = new HashMap<Class<?>, Object>();
    public final static String EMBED_IN_HOME_ARG = "EMBED_HOME";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static notifier is swapped for this instance's own during init_, so
        // registerOnViewChangedListener attaches this fragment to onViewChangedNotifier_. The
        // previous notifier is restored afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // init_ must run before super.onCreate because the parent's onCreate reads utilsService.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null until onCreateView has stored the root view, and again after onDestroyView
        // clears it.
        return contentView_ == null ? null : (T) contentView_.findViewById(id);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_listado_tiendas, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops references to the destroyed views; the fragment is retained across configuration
        // changes, so it would otherwise hold the old view tree. onViewChanged binds the fields
        // again when a new view is created.
        contentView_ = null;
        rvListadoTiendas = null;
        toolbarLayout = null;
        separator = null;
        labelProductos = null;
        toolbarTabletLayout = null;
        toolbarTabletTitle = null;
        toolbarTablet = null;
        toolbar = null;
        toolbarLogo = null;
        btnCerrar = null;
        materialSearchView = null;
        materialSearchViewTablet = null;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        utilsService = UtilsService_.getInstance_(getActivity());
        tiendasService = TiendasService_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged once the view exists; that binds the fields and then calls
        // updateViews.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getBean(Class<T> clazz) {
        return (T) beans_.get(clazz);
    }

    @Override
    public <T> void putBean(Class<T> clazz, T bean) {
        beans_.put(clazz, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any view missing from the inflated layout comes back null, and only btnCerrar is checked
        // for null here before use.
        rvListadoTiendas = (MyRecyclerView) hasViews.internalFindViewById(R.id.recycler_view_tiendas);
        toolbarLayout = hasViews.internalFindViewById(R.id.toolbar_layout);
        separator = hasViews.internalFindViewById(R.id.separator);
        labelProductos = hasViews.internalFindViewById(R.id.label_productos);
        toolbarTabletLayout = hasViews.internalFindViewById(R.id.toolbar_tablet);
        toolbarTabletTitle = (TextView) hasViews.internalFindViewById(R.id.toolbar_tablet_title);
        toolbarTablet = (Toolbar) hasViews.internalFindViewById(R.id.toolbar_tablet_menu);
        toolbar = (Toolbar) hasViews.internalFindViewById(R.id.toolbar);
        toolbarLogo = (ImageView) hasViews.internalFindViewById(R.id.toolbar_logo);
        btnCerrar = (Button) hasViews.internalFindViewById(R.id.btnCerrar);
        materialSearchView = (MaterialSearchView) hasViews.internalFindViewById(R.id.sv);
        materialSearchViewTablet = (MaterialSearchView) hasViews.internalFindViewById(R.id.sv_tablet);
        if (btnCerrar != null) {
            btnCerrar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ListadoTiendasFragment_.this.cerrar();
                }
            });
        }

        updateViews();
    }

    private void injectFragmentArguments_() {
        Bundle args = getArguments();
        // If the arguments or the key are absent, embedInHome keeps its default of false.
        if (args != null) {
            if (args.containsKey(EMBED_IN_HOME_ARG)) {
                embedInHome = args.getBoolean(EMBED_IN_HOME_ARG);
            }
        }
    }

    public static class FragmentBuilder_
            extends FragmentBuilder<FragmentBuilder_, ListadoTiendasFragment> {

        @Override
        public ListadoTiendasFragment build() {
            // The builder passes along whatever was put in args but does not call
            // setRetainInstance, unlike newInstance.
            ListadoTiendasFragment_ fragment_ = new ListadoTiendasFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        /**
         * Chainable setter: it returns this, so more arguments can be set before build.
         */
        public FragmentBuilder_ embedInHome(boolean embedInHome) {
            // Same key as ARG_IS_EMBED_HOME.
            args.putBoolean(EMBED_IN_HOME_ARG, embedInHome);
            return this;
        }
    }
}
