/*
 * Wraps ProcesandoURLFragment so that its preferences, services and url argument are set in init_
 * before the base onCreate runs. Once the view exists, it binds the views and click handlers and
 * starts the work. Control runs from onCreate into init_, then through onCreateView and
 * onViewCreated, which fires onViewChanged through this instance's own notifier and from there
 * calls initializeView and process. The base processListado runs on a background task, and the
 * base updateList is posted back to the UI thread. FragmentBuilder_ stores the url in the
 * arguments bundle that init_ reads during onCreate.
 */
package com.mirobex.zokea.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.varunest.sparkbutton.SparkButton;
import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.services.RemoteDatabaseService_;
import com.mirobex.zokea.services.UtilsService_;
import com.mirobex.zokea.services.tiendas.TiendaInterface;
import com.mirobex.zokea.services.tiendas.TiendasService_;
import com.mirobex.zokea.utils.Analytics_;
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

/**
 * Subclass of ProcesandoURLFragment that injects services and the url argument, binds the dialog
 * views and buttons, starts processing once the views are bound, and runs the store extraction
 * off the UI thread. The newInstance factories build this class.
 */
public final class ProcesandoURLFragment_ extends ProcesandoURLFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Bundle key shared by FragmentBuilder_.url and injectFragmentArguments_; if the two differ,
     * the url is never delivered to the field.
     */
    public static final String URL_ARG = "url";
    /**
     * Receives the registration made in init_ and calls onViewChanged back when onViewCreated
     * fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Class-keyed store behind getBean and putBean, holding one bean per class; a second putBean
     * for the same class replaces the first.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();
    /**
     * Root view from onCreateView; it is null before that call and after onDestroyView, and then
     * internalFindViewById returns null.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier the current one, so the registerOnViewChangedListener
        // call in init_ lands on it; the notifier it replaces is kept so it can be put back.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Puts the earlier notifier back after super.onCreate, so the switch lasts only for this
        // call.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Looks views up only under the content view; with no content view every lookup returns
        // null, and the null checks in onViewChanged then skip that view.
        return (contentView_ == null)?null:((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout becomes the content of the dialog built in onCreateDialog.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Inflates the layout only when the base class supplies no view; attachToRoot is false, so
        // the view is not added to container here.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_procesando_url, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After the base teardown, drops the root and every bound view so the fragment keeps no
        // reference to a destroyed hierarchy; the next onViewCreated binds them again.
        contentView_ = null;
        procesandoView = null;
        procesandoListView = null;
        rv = null;
        tiendaLogo = null;
        confirmarSeguir = null;
        prioritario = null;
        btnAniadir = null;
        btnCancelar = null;
        chipLista = null;
    }

    /**
     * Runs once per onCreate, before super.onCreate, so prefs, the url and the four services are
     * already set when base lifecycle code reads them.
     */
    private void init_(Bundle savedInstanceState) {
        this.prefs = new Prefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        this.tiendasService = TiendasService_.getInstance_(getActivity());
        this.remoteDatabaseService = RemoteDatabaseService_.getInstance_(getActivity());
        this.analytics = Analytics_.getInstance_(getActivity());
        this.utilsService = UtilsService_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // By now contentView_ holds the inflated tree, so the lookups in onViewChanged find the
        // real views.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Chained entry point: for example, builder().url(u).build() gives a fragment whose url field
     * is u once onCreate has run.
     */
    public static ProcesandoURLFragment_.FragmentBuilder_ builder() {
        return new ProcesandoURLFragment_.FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getBean(java.lang.Class<T> beanClass) {
         // Returns null for a class never passed to putBean; the cast is unchecked, so a bean of
         // the wrong type fails with a ClassCastException at the caller.
         return ((T) beans_.get(beanClass));
    }

    @Override
    public <T> void putBean(java.lang.Class<T> beanClass, T bean) {
         beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is looked up by id and stays null if that id is absent from the layout.
        procesandoView = hasViews.internalFindViewById(R.id.procesando_url);
        procesandoListView = hasViews.internalFindViewById(R.id.procesando_url_listado);
        rv = ((RecyclerView) hasViews.internalFindViewById(R.id.recycler_view));
        tiendaLogo = ((ImageView) hasViews.internalFindViewById(R.id.tiendaLogo));
        confirmarSeguir = hasViews.internalFindViewById(R.id.confirmarseguir);
        prioritario = ((SparkButton) hasViews.internalFindViewById(R.id.prioritario));
        btnAniadir = ((Button) hasViews.internalFindViewById(R.id.btnAniadirProductos));
        btnCancelar = ((Button) hasViews.internalFindViewById(R.id.btnCancelarCerrar));
        chipLista = ((Chip) hasViews.internalFindViewById(R.id.lista_asociada));
        // These three views are needed only for their click handlers, so they stay local instead
        // of becoming fields that onDestroyView would have to clear.
        View view_irAZokea = hasViews.internalFindViewById(R.id.irAZokea);
        View view_seguirNavegador = hasViews.internalFindViewById(R.id.seguirNavegador);
        View view_cancelarProceso = hasViews.internalFindViewById(R.id.cancelarProceso);
        // Each listener is attached only when its view was found, so a layout lacking one of these
        // ids still binds the rest.
        if (btnCancelar!= null) {
            btnCancelar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ProcesandoURLFragment_.this.cancelar();
                }

            }
            );
        }
        if (chipLista!= null) {
            chipLista.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ProcesandoURLFragment_.this.asociarListaClick();
                }

            }
            );
        }
        if (btnAniadir!= null) {
            btnAniadir.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ProcesandoURLFragment_.this.aniadir();
                }

            }
            );
        }
        if (view_irAZokea!= null) {
            view_irAZokea.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ProcesandoURLFragment_.this.irAZokea();
                }

            }
            );
        }
        if (view_seguirNavegador!= null) {
            view_seguirNavegador.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ProcesandoURLFragment_.this.seguirNavegador();
                }

            }
            );
        }
        if (view_cancelarProceso!= null) {
            view_cancelarProceso.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ProcesandoURLFragment_.this.cancelarProceso();
                }

            }
            );
        }
        // Both @AfterViews methods, in declaration order: the list and the priority button are
        // set up before processing starts.
        this.initializeView();
        this.process();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // Only an entry under the url key overwrites the field; with no bundle or no such key, url
        // keeps the value it already had.
        if ((args_ != null)&&(args_.containsKey(URL_ARG))) {
            url = args_.getString(URL_ARG);
        }
    }

    @Override
    public void processListado(final String url, final TiendaInterface tienda) {
        // The id lets cancelarProceso cancel it; the serial key runs these tasks one at a time.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("processListado", 0L, "processListado") {


            @Override
            public void execute() {
                try {
                    // Runs the base extraction on the executor thread with the same url and store.
                    ProcesandoURLFragment_.super.processListado(url, tienda);
                } catch (Throwable e) {
                    // A failure is handed to the default uncaught-exception handler instead of
                    // staying inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    public void updateList(final List<Producto> productos) {
        // processListado calls this from its background task; the panels and the list are views,
        // so the base method is posted to the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // Runs on the main thread with the same list; with an empty id and zero delay it
                // is simply queued behind whatever the UI thread already has.
                ProcesandoURLFragment_.super.updateList(productos);
            }

        }
        , 0L);
    }

    /**
     * Setters only write to the shared arguments bundle, so their order does not matter; the
     * values reach the fields in onCreate.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<ProcesandoURLFragment_.FragmentBuilder_, ProcesandoURLFragment>
    {


        @Override
        public ProcesandoURLFragment build() {
            ProcesandoURLFragment_ fragment_ = new ProcesandoURLFragment_();
            // The bundle is attached before the fragment is added anywhere, so
            // injectFragmentArguments_ can read it during onCreate.
            fragment_.setArguments(args);
            return fragment_;
        }

        public ProcesandoURLFragment_.FragmentBuilder_ url(String url) {
            // A null url is still stored under the key, so injectFragmentArguments_ finds the key
            // and copies null into the field.
            args.putString(URL_ARG, url);
            return this;
        }

    }

}
