/*
 * Subclass of DetalleFragment that does the wiring the AndroidAnnotations runtime API expects. In
 * onCreate it injects preferences, services, the product id argument and any saved product. It
 * inflates fragment_detalle when the superclass supplies no view, binds the views and click
 * listeners once the view exists, and routes menu items to the superclass actions. The order
 * matters: onCreate registers this object with its notifier, onCreateView stores the root view,
 * and onViewCreated fires onViewChanged, which reads views from that root and then starts
 * loadProducto and the animations. Some superclass methods are wrapped so that they run on the UI
 * thread or on a background executor.
 */
package com.mirobex.zokea.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.services.RemoteDatabaseService_;
import com.mirobex.zokea.services.UtilsService_;
import com.mirobex.zokea.services.tiendas.TiendasService_;
import com.mirobex.zokea.utils.Analytics_;
import com.mirobex.zokea.utils.Prefs_;

import java.util.HashMap;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DetalleFragment_ extends DetalleFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Collects the listeners registered during onCreate and notifies them from onViewCreated, once
     * contentView_ is set.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root of the fragment's view hierarchy. It is null before onCreateView and after
     * onDestroyView, and internalFindViewById then returns null for every id.
     */
    private View contentView_;
    /**
     * Backing store for getBean and putBean, keyed by class, so each class holds at most one
     * object.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();
    /**
     * Bundle key for the product id, used by both FragmentBuilder_.idProducto and
     * injectFragmentArguments_.
     */
    public final static String ID_PRODUCTO_ARG = "id_producto";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier the active one so that the registerOnViewChangedListener
        // call inside init_ lands on it; the previous notifier is put back after super.onCreate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so that preferences, services, idProducto and a restored
        // producto are already set when the superclass code runs.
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
        // The superclass may build its own view; the layout is inflated only when it returns null,
        // with attachToRoot false so that the fragment manager attaches the view.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_detalle, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the root and every bound view drops references to the destroyed hierarchy;
        // onViewChanged binds them again when a new view is created.
        contentView_ = null;
        collapsingToolbarLayout = null;
        toolbar = null;
        imageView = null;
        prioritario = null;
        imageblurView = null;
        titulo = null;
        viewpager = null;
        tabs = null;
        lista = null;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Arguments are read before the services are fetched, and the saved state is applied last,
        // so a saved producto replaces nothing set earlier in init_.
        injectFragmentArguments_();
        tiendasService = TiendasService_.getInstance_(getActivity());
        utilsService = UtilsService_.getInstance_(getActivity());
        remoteDatabaseService = RemoteDatabaseService_.getInstance_(getActivity());
        analytics = Analytics_.getInstance_(getActivity());
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged with this fragment as the view source, which now has contentView_
        // set.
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
        // Each lookup returns null when the id is not in the current layout, so a field can stay
        // null.
        collapsingToolbarLayout = hasViews.internalFindViewById(R.id.collapsing_toolbar);
        toolbar = hasViews.internalFindViewById(R.id.toolbar_detalle);
        imageView = hasViews.internalFindViewById(R.id.image);
        prioritario = hasViews.internalFindViewById(R.id.detalle_switch_prioritario);
        imageblurView = hasViews.internalFindViewById(R.id.imageblur);
        titulo = hasViews.internalFindViewById(R.id.detalle_title);
        viewpager = hasViews.internalFindViewById(R.id.viewpager);
        tabs = hasViews.internalFindViewById(R.id.tabs);
        lista = hasViews.internalFindViewById(R.id.detalle_lista);
        View view_btnComprar = hasViews.internalFindViewById(R.id.btnComprar);
        // The click listener is attached only when the layout contains the buy button.
        if (view_btnComprar!= null) {
            view_btnComprar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    comprar();
                }

            }
            );
        }
        if (lista!= null) {
            lista.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    asociarLista();
                }

            }
            );
        }
        // Loading starts only after every view field is bound; loadProducto hands the superclass
        // work to a background thread.
        loadProducto();
        initializeAnimations();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // The id is injected only when the key is present; otherwise idProducto keeps its current
        // value.
        if ((args_ != null)&&(args_.containsKey(ID_PRODUCTO_ARG))) {
            idProducto = ((Long) args_.getSerializable(ID_PRODUCTO_ARG));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true to consume the event; any other id falls through to the
        // superclass.
        switch (item.getItemId()) {
            case R.id.menu_item_edit:
                edit();
                return true;
            case R.id.menu_comprar:
                compartirNavegador();
                return true;
            case R.id.menu_item_share:
                share();
                return true;
            case R.id.menu_borrar:
                borrar();
                return true;
            case R.id.menu_listas:
                listas();
                return true;
            case R.id.menu_update:
                update();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The product is saved under the key "producto", which restoreSavedInstanceState_ reads
        // back on recreation.
        savedInstanceState.putSerializable("producto", producto);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // On first creation there is no bundle, so producto is left untouched.
        if (savedInstanceState == null) {
            return ;
        }
        producto = ((Producto) savedInstanceState.getSerializable("producto"));
    }

    @Override
    void initializeUI() {
        // Posts the superclass initializeUI to the UI thread with no delay, so that callers on any
        // thread, background tasks included, get the UI work done on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DetalleFragment_.super.initializeUI();
            }
        }, 0);
    }

    @Override
    public void updateLista() {
        UiThreadExecutor.runTask("", new Runnable() {
            @Override
            public void run() {
                DetalleFragment_.super.updateLista();
            }
        }, 0);
    }

    @Override
     void loadProducto() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    // Runs the superclass load off the main thread; any Throwable is passed to the
                    // default uncaught exception handler rather than being lost inside the
                    // executor.
                    DetalleFragment_.super.loadProducto();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
     void compartirNavegador() {
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {
            @Override
            public void execute() {
                try {
                    // Same background pattern as loadProducto, for the item that opens the product
                    // in the browser.
                    DetalleFragment_.super.compartirNavegador();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    /**
     * Fluent builder: calls such as idProducto fill the shared args bundle, and build attaches
     * that bundle to a new DetalleFragment_.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, DetalleFragment>
    {


        @Override
        public DetalleFragment build() {
            DetalleFragment_ fragment_ = new DetalleFragment_();
            // The bundle set here is what injectFragmentArguments_ reads in onCreate.
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ idProducto(Long idProducto) {
            args.putSerializable(ID_PRODUCTO_ARG, idProducto);
            return this;
        }

    }

}
