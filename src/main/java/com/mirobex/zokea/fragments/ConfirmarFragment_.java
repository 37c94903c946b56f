/*
 * Subclasses ConfirmarFragment to inject its helpers and arguments, bind its views and click
 * handlers, and move some of its methods onto other threads through AndroidAnnotations executors.
 * onCreate runs init_, which creates prefs, registers for view callbacks, copies the productos and
 * nombre_lista arguments into fields and fetches the three services. onCreateView inflates
 * fragment_confirmar when the superclass supplies no view, and onViewCreated then triggers
 * onViewChanged, which looks up each view, attaches listeners and calls updateUI.
 * associateListaShowDialog and procesarProductos go to a background executor, finalizarProceso is
 * posted to the UI thread, and guardarProducto refuses to run on the main thread.
 */
package com.mirobex.zokea.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.chip.Chip;
import com.varunest.sparkbutton.SparkButton;
import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.services.RemoteDatabaseService_;
import com.mirobex.zokea.services.UtilsService_;
import com.mirobex.zokea.services.tiendas.TiendasService_;
import com.mirobex.zokea.utils.Prefs_;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class ConfirmarFragment_
    extends ConfirmarFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Bundle keys shared by FragmentBuilder_, which writes them, and injectFragmentArguments_,
     * which reads them; changing one string without the other leaves the field unset.
     */
    public final static String PRODUCTOS_ARG = "productos";
    public final static String NOMBRE_LISTA_ARG = "nombre_lista";
    /**
     * Holds this fragment's OnViewChangedListener registration from init_ until onViewCreated
     * fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Root view from onCreateView; null before it and after onDestroyView, which makes
     * internalFindViewById return null at those times.
     */
    private View contentView_;
    /**
     * Backing store for BeanHolder; one value per class key, so a second putBean with the same key
     * replaces the first.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Makes this fragment's notifier the current one so the registration inside init_ lands on
        // it; the previous notifier is restored after super.onCreate so other components keep
        // theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate, so the superclass's onCreate already sees prefs, the
        // services and the argument fields set.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public<T extends View> T internalFindViewById(int id) {
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Lets the superclass supply a view first; only when it returns null is fragment_confirmar
        // inflated, not attached to container because the fragment manager adds it.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_confirmar, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the root and every bound view so detached views are not kept alive; onViewChanged
        // binds them again when a new view is created.
        contentView_ = null;
        chipLista = null;
        btnAnidir = null;
        confirmarListado = null;
        prioritario = null;
        rv = null;
        labelProductos = null;
        confirmarSeguir = null;
    }

    private void init_(Bundle savedInstanceState) {
        prefs = new Prefs_(getActivity());
        // Registers with the notifier installed by onCreate, so notifyViewChanged in onViewCreated
        // reaches onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // Copies arguments on every onCreate, so a recreated fragment rereads them from its
        // arguments Bundle.
        injectFragmentArguments_();
        utilsService = UtilsService_.getInstance_(getActivity());
        tiendasService = TiendasService_.getInstance_(getActivity());
        remoteDatabaseService = RemoteDatabaseService_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged with this fragment as the view source; contentView_ is already set
        // by onCreateView at this point.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Typical use: builder().productos(array).nombreLista(name).build() yields a
     * ConfirmarFragment_ whose arguments init_ later reads.
     */
    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public<T> T getBean(Class<T> key) {
        return ((T) beans_.get(key));
    }

    @Override
    public<T> void putBean(Class<T> key, T value) {
        beans_.put(key, value);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Any lookup may return null if the layout lacks that id, so listeners below are attached
        // only to views that were found.
        chipLista = ((Chip) hasViews.internalFindViewById(R.id.confirmar_lista));
        btnAnidir = ((Button) hasViews.internalFindViewById(R.id.btn_aniadir));
        confirmarListado = hasViews.internalFindViewById(R.id.confirmar_listado);
        prioritario = ((SparkButton) hasViews.internalFindViewById(R.id.switch_prioritario));
        rv = ((RecyclerView) hasViews.internalFindViewById(R.id.rv));
        labelProductos = ((TextView) hasViews.internalFindViewById(R.id.label_productos));
        confirmarSeguir = hasViews.internalFindViewById(R.id.confirmar_seguir);
        View btnCancelar = hasViews.internalFindViewById(R.id.btn_cancelar);
        View btnIrZokea = hasViews.internalFindViewById(R.id.btn_ir_zokea);
        View btnSeguir = hasViews.internalFindViewById(R.id.btn_seguir);
        if (chipLista!= null) {
            chipLista.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ConfirmarFragment_.this.asociarListaClick();
                }

            }
            );
        }
        if (btnCancelar!= null) {
            btnCancelar.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ConfirmarFragment_.this.cancelar();
                }

            }
            );
        }
        if (btnIrZokea!= null) {
            btnIrZokea.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ConfirmarFragment_.this.irAZokea();
                }

            }
            );
        }
        if (btnSeguir!= null) {
            btnSeguir.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ConfirmarFragment_.this.seguirNavegador();
                }

            }
            );
        }
        if (btnAnidir!= null) {
            btnAnidir.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    ConfirmarFragment_.this.anadir();
                }

            }
            );
        }
        // Runs after every view is bound and every listener attached, so updateUI can use the
        // fields just assigned; it runs again each time the view is recreated.
        updateUI();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        if (args_!= null) {
            // A missing key leaves the field untouched rather than nulling it, so whatever
            // ConfirmarFragment holds by default survives when the builder skipped that argument.
            if (args_.containsKey(PRODUCTOS_ARG)) {
                productos = ((Producto[] ) args_.getSerializable(PRODUCTOS_ARG));
            }
            if (args_.containsKey(NOMBRE_LISTA_ARG)) {
                nombreLista = args_.getString(NOMBRE_LISTA_ARG);
            }
        }
    }

    @Override
    void finalizarProceso(final Set<Producto> productosSelected) {
        // Posts the superclass body to the UI thread with no delay, so this method can be called
        // from a background thread and still touch views.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ConfirmarFragment_.super.finalizarProceso(productosSelected);
            }

        }
        , 0);
    }

    @Override
    public void associateListaShowDialog() {
        // Runs the superclass body on a background executor and returns at once; anything it
        // throws is handed to the default uncaught exception handler instead of vanishing inside
        // the executor.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ConfirmarFragment_.super.associateListaShowDialog();
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void procesarProductos(final Set<Producto> productosSelected) {
        // Same pattern: the work runs off the main thread, the call returns immediately, and the
        // caller gets no result or exception back.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0, "") {


            @Override
            public void execute() {
                try {
                    ConfirmarFragment_.super.procesarProductos(productosSelected);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void guardarProducto(Producto p) {
        // Throws if called on the main thread, so callers must already be on a background thread.
        BackgroundExecutor.checkBgThread();
        super.guardarProducto(p);
    }

    /**
     * Accumulates arguments in the inherited args Bundle and hands it to the new fragment in
     * build.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<FragmentBuilder_, ConfirmarFragment>
    {


        @Override
        public ConfirmarFragment build() {
            ConfirmarFragment_ fragment_ = new ConfirmarFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ productos(Producto[] productos) {
            // Stored with putSerializable, matching the getSerializable read and Producto[] cast
            // in injectFragmentArguments_.
            args.putSerializable(PRODUCTOS_ARG, productos);
            return this;
        }

        public FragmentBuilder_ nombreLista(String nombreLista) {
            args.putString(NOMBRE_LISTA_ARG, nombreLista);
            return this;
        }

    }

}
