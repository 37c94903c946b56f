/*
 * Binds ImportarListaDeseosFragment to its layout and moves its load steps between threads.
 * onCreate creates the preferences and services and registers this object on its own notifier.
 * onViewCreated then fires onViewChanged, which looks up the views in the root kept by
 * onCreateView, attaches the help, create-link and import handlers, and calls updateUI.
 * loadWishlist, showEmptyWishlist and showPantallaConfirmarWishlist are each handed to the
 * main-thread executor. loadProductosWishlist, which asks the store for the list's products, runs
 * on a background executor. A load therefore goes main thread, then background, then back to the
 * main thread for the result.
 */
package com.mirobex.zokea.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.ListaDeseos;
import com.mirobex.zokea.entities.Producto;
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

public final class ImportarListaDeseosFragment_ extends ImportarListaDeseosFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Per-instance notifier so that the registration in init_ targets this fragment; it is current
     * only for the length of onCreate.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private final Map<Class<?>, Object> beans_ = new HashMap<>();
    /**
     * Root view from onCreateView; lookups return null before it is set and after onDestroyView.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ runs while this notifier is current and before super.onCreate, so services exist
        // before the parent's code runs. The previous notifier is put back afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (contentView_ == null)?null:((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Inflates the import layout only when the parent returns no view. It is not attached to
        // the container, since the fragment manager does that.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_importar_lista_deseos, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops all bound views so the old hierarchy can be freed; onViewChanged binds them again
        // on the next view creation.
        contentView_ = null;
        toolbar = null;
        toolbarTablet = null;
    tabletTitle = null;
    toolbarContainer = null;
    logoTienda = null;
    mensajeError = null;
    button = null;
    buttonVerLista = null;
    direccionWebLayout = null;
    direccionWeb = null;
    filtro = null;
    errorContainer = null;
    }

    private void init_(Bundle savedInstanceState) {
        this.prefs = new Prefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        this.utilsService = UtilsService_.getInstance_(getActivity());
        this.tiendasService = TiendasService_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Called after onCreateView has stored the root, so the lookups in onViewChanged succeed.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static ImportarListaDeseosFragment_.FragmentBuilder_ builder() {
        return new ImportarListaDeseosFragment_.FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getBean(java.lang.Class<T> beanClass) {
         return ((T) beans_.get(beanClass));
    }

    @Override
    public <T> void putBean(java.lang.Class<T> beanClass, T bean) {
         beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views missing from the layout come back null; the three click targets are checked before
        // a listener is attached.
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        toolbarTablet = hasViews.internalFindViewById(R.id.toolbar_tablet);
        tabletTitle = ((TextView) hasViews.internalFindViewById(R.id.toolbar_tablet_title));
        toolbarContainer = hasViews.internalFindViewById(R.id.toolbar_container);
        logoTienda = ((ImageView) hasViews.internalFindViewById(R.id.procesando_logo));
        mensajeError = ((TextView) hasViews.internalFindViewById(R.id.lista_deseos_mensaje_error));
        button = ((Button) hasViews.internalFindViewById(R.id.lista_deseos_btn));
        buttonVerLista = ((Button) hasViews.internalFindViewById(R.id.lista_deseos_btn_ver_lista));
        direccionWebLayout = ((TextInputLayout) hasViews.internalFindViewById(R.id.lista_deseos_web_layout));
        direccionWeb = ((EditText) hasViews.internalFindViewById(R.id.lista_deseos_web));
        filtro = ((AppCompatSpinner) hasViews.internalFindViewById(R.id.lista_deseos_filtro));
        errorContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.lista_deseos_error_container));
        // The help and create-link buttons stay locals because only their listeners are needed.
        View view_lista_ayuda_btn = hasViews.internalFindViewById(R.id.lista_ayuda_btn);
        View view_lista_crearurl_btn = hasViews.internalFindViewById(R.id.lista_crearurl_btn);
        if (view_lista_ayuda_btn!= null) {
            view_lista_ayuda_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ImportarListaDeseosFragment_.this.mostrarAyuda();
                }

            }
            );
        }
        if (view_lista_crearurl_btn!= null) {
            view_lista_crearurl_btn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ImportarListaDeseosFragment_.this.crearURL();
                }

            }
            );
        }
        if (button!= null) {
            button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    ImportarListaDeseosFragment_.this.clickButton();
                }

            }
            );
        }
        // updateUI runs only after all fields above are bound, since it may start a load straight
        // away when an address was given.
        this.updateUI();
    }

    @Override
    void loadWishlist(ListaDeseos listaDeseos, boolean appear) {
        // Hands the parent's loadWishlist to the main-thread executor with no delay and an empty
        // task id, because it builds dialogs and touches views.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ImportarListaDeseosFragment_.super.loadWishlist(listaDeseos, appear);
            }

        }
        , 0L);
    }

    @Override
    void showEmptyWishlist(ListaDeseos deseos) {
        // The result screens change views and dialogs, so after the background fetch they are
        // handed back to the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ImportarListaDeseosFragment_.super.showEmptyWishlist(deseos);
            }

        }
        , 0L);
    }

    @Override
    void showPantallaConfirmarWishlist(List<Producto> products) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                ImportarListaDeseosFragment_.super.showPantallaConfirmarWishlist(products);
            }

        }
        , 0L);
    }

    @Override
    void loadProductosWishlist(ListaDeseos listaDeseos) {
        // Runs the parent's fetch on a background executor so the store's loadWishlist call stays
        // off the main thread. Its result calls come back through the overrides above.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    ImportarListaDeseosFragment_.super.loadProductosWishlist(listaDeseos);
                } catch (Throwable e) {
                    // Any throwable, not only the ParserException the parent handles, is passed to
                    // the default uncaught exception handler instead of ending silently inside the
                    // executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<ImportarListaDeseosFragment_ .FragmentBuilder_, ImportarListaDeseosFragment>
    {


        @Override
        public ImportarListaDeseosFragment build() {
            // Builds the wiring subclass and passes on the arguments collected by the builder.
            ImportarListaDeseosFragment_ fragment_ = new ImportarListaDeseosFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
