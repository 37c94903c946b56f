/*
 * Wraps SearchFragment so that preferences, services and the four launch arguments are set in
 * init_ before the base onCreate runs. Once the view exists, it binds every view field, wires the
 * buttons, text inputs, sort spinner and search menu item to base methods, and calls updateUI.
 * Store queries run through retrieveAllData and retrieveTiendaProductos, each on its own
 * background task, and their progress is posted back through updateProgress on the UI thread.
 * procesarProductos likewise runs in the background, and finalizarProceso is posted back to the UI
 * thread. onCreate installs this instance's notifier for the registration made in init_, and
 * onViewCreated fires it.
 */
package com.mirobex.zokea.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.textfield.TextInputLayout;
import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.services.RemoteDatabaseService_;
import com.mirobex.zokea.services.UtilsService_;
import com.mirobex.zokea.services.tiendas.TiendaInterface;
import com.mirobex.zokea.services.tiendas.TiendasService_;
import com.mirobex.zokea.utils.Analytics_;
import com.mirobex.zokea.utils.MyRecyclerView;
import com.mirobex.zokea.utils.Prefs_;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.gotev.speech.ui.SpeechProgressView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass of SearchFragment that injects services and arguments, binds the views, wires the
 * form (buttons, text changes, order spinner, menu item), runs updateUI once the views are bound,
 * and moves the store queries and the saving of products off the UI thread.
 * SearchFragment.newInstance builds this class.
 */
public final class SearchFragment_ extends SearchFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Bundle keys named after the fields they fill; each builder setter writes one and
     * injectFragmentArguments_ reads the same one back, so renaming a key on one side drops that
     * argument.
     */
    public static final String SHOW_IN_HOME_TABLET_ARG = "showInHomeTablet";
    public static final String QUERY_BUSQUEDA_ARG = "queryBusqueda";
    public static final String MIN_PBUSQUEDA_ARG = "minPBusqueda";
    public static final String MAX_PBUSQUEDA_ARG = "maxPBusqueda";
    /**
     * Holds the listener registered in init_ and calls onViewChanged when onViewCreated fires it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Class-keyed store behind getBean and putBean.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();
    /**
     * Set in onCreateView and cleared in onDestroyView; every view lookup goes through it.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ runs before super.onCreate, which already reads utilsService.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Restores the notifier that was current before, so the switch lasts only for this
        // onCreate.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null whenever there is no content view, in which case onViewChanged binds
        // nothing and attaches no listener.
        return (contentView_ == null)?null:((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        // Inflates the layout only when the base onCreateView returns null; the view is not
        // attached to container here.
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_search, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After the base teardown, drops the root and all bound views so no destroyed view
        // outlives the view lifecycle; onViewChanged binds them again for the next view.
        contentView_ = null;
        textInputLayout = null;
        maxpInputLayout = null;
        minpInputLayout = null;
        searchView = null;
        minP = null;
        maxP = null;
        searchBtn = null;
        microphoneBtn = null;
        rv = null;
        searchTitle = null;
        noData = null;
        btnTiendas = null;
        materialSpinner = null;
        searchFilter = null;
        tiendasScroll = null;
        tiendasScrollParent = null;
        toolbarLayout = null;
        toolbarTablet = null;
        toolbarTabletTitle = null;
        toolbarTabletMenu = null;
        searhResults = null;
        searchDim = null;
        searchSeparator = null;
        progressContainer = null;
        speechProgressView = null;
        microphone = null;
        btnAniadir = null;
        toolbar = null;
    }

    /**
     * Sets prefs, the listener registration and the arguments first, then the four services, all
     * before any base lifecycle code runs.
     */
    private void init_(Bundle savedInstanceState) {
        this.prefs = new Prefs_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        this.utilsService = UtilsService_.getInstance_(getActivity());
        this.tiendasService = TiendasService_.getInstance_(getActivity());
        this.analytics = Analytics_.getInstance_(getActivity());
        this.remoteDatabaseService = RemoteDatabaseService_.getInstance_(getActivity());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fires onViewChanged with this fragment as the view source once contentView_ holds the
        // inflated tree.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * For example, builder().queryBusqueda(q).minPBusqueda("10").build() gives a fragment whose
     * queryBusqueda and minPBusqueda are set in onCreate, while the other argument fields keep the
     * values they already had.
     */
    public static SearchFragment_.FragmentBuilder_ builder() {
        return new SearchFragment_.FragmentBuilder_();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getBean(java.lang.Class<T> beanClass) {
         // Returns null for a class that was never stored.
         return ((T) beans_.get(beanClass));
    }

    @Override
    public <T> void putBean(java.lang.Class<T> beanClass, T bean) {
         beans_.put(beanClass, bean);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Each field is looked up by id under the content view and stays null if the id is absent;
        // a cast fails with ClassCastException if an id belongs to a view of another type.
        textInputLayout = ((TextInputLayout) hasViews.internalFindViewById(R.id.producto_search_text_input));
        maxpInputLayout = ((TextInputLayout) hasViews.internalFindViewById(R.id.producto_precio_max_text_input));
        minpInputLayout = ((TextInputLayout) hasViews.internalFindViewById(R.id.producto_precio_min_text_input));
        searchView = ((EditText) hasViews.internalFindViewById(R.id.producto_search_input));
        minP = ((EditText) hasViews.internalFindViewById(R.id.producto_precio_min_input));
        maxP = ((EditText) hasViews.internalFindViewById(R.id.producto_precio_max_input));
        searchBtn = ((Button) hasViews.internalFindViewById(R.id.producto_search_btn));
        microphoneBtn = ((ImageView) hasViews.internalFindViewById(R.id.producto_search_microphone_btn));
        rv = ((MyRecyclerView) hasViews.internalFindViewById(R.id.searchResults));
        searchTitle = ((TextView) hasViews.internalFindViewById(R.id.search_title));
        noData = hasViews.internalFindViewById(R.id.noData);
        btnTiendas = ((Button) hasViews.internalFindViewById(R.id.search_select_tiendas_btn));
        materialSpinner = ((AppCompatSpinner) hasViews.internalFindViewById(R.id.search_filter_spinner));
        searchFilter = hasViews.internalFindViewById(R.id.producto_search_filter);
        tiendasScroll = ((LinearLayout) hasViews.internalFindViewById(R.id.tiendas_scroll));
        tiendasScrollParent = hasViews.internalFindViewById(R.id.tiendas_scroll_parent);
        toolbarLayout = hasViews.internalFindViewById(R.id.toolbar_layout);
        toolbarTablet = hasViews.internalFindViewById(R.id.toolbar_tablet);
        toolbarTabletTitle = ((TextView) hasViews.internalFindViewById(R.id.toolbar_tablet_title));
        toolbarTabletMenu = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar_tablet_menu));
        searhResults = hasViews.internalFindViewById(R.id.search_results);
        searchDim = hasViews.internalFindViewById(R.id.search_producto);
        searchSeparator = hasViews.internalFindViewById(R.id.separator);
        progressContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.loading_container));
        speechProgressView = ((SpeechProgressView) hasViews.internalFindViewById(R.id.progress_view));
        microphone = ((ImageView) hasViews.internalFindViewById(R.id.microphone));
        btnAniadir = ((Button) hasViews.internalFindViewById(R.id.aniadir));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        // This view is needed only for its click handler, so it stays local and is not cleared in
        // onDestroyView.
        View view_cancelar = hasViews.internalFindViewById(R.id.cancelar);
        // Each handler is set only if its view was found, so a missing view leaves nothing to
        // wire.
        if (microphone!= null) {
            microphone.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    SearchFragment_.this.microphone();
                }

            }
            );
        }
        if (view_cancelar!= null) {
            view_cancelar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    SearchFragment_.this.cancelar();
                }

            }
            );
        }
        if (searchDim!= null) {
            searchDim.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    SearchFragment_.this.clickDim();
                }

            }
            );
        }
        if (searchBtn!= null) {
            searchBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    SearchFragment_.this.search();
                }

            }
            );
        }
        if (btnTiendas!= null) {
            btnTiendas.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    SearchFragment_.this.selectTiendas();
                }

            }
            );
        }
        if (btnAniadir!= null) {
            btnAniadir.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    SearchFragment_.this.aniadir();
                }

            }
            );
        }
        // Each of the three inputs revalidates the form once it has been validated.
        TextWatcher onChangeTextWatcher_ = new TextWatcher() {

            // Only onTextChanged does anything; the other two callbacks exist because the
            // interface requires them.
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires on every change to any of the three fields, including setText calls from
                // code, so onChangeText can run many times while a single word is typed.
                SearchFragment_.this.onChangeText();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        };
        // One watcher instance is shared by all three inputs, so onChangeText is not told which
        // field changed.
        if (searchView!= null) {
            searchView.addTextChangedListener(onChangeTextWatcher_);
        }
        if (minP!= null) {
            minP.addTextChangedListener(onChangeTextWatcher_);
        }
        if (maxP!= null) {
            maxP.addTextChangedListener(onChangeTextWatcher_);
        }
        if (materialSpinner!= null) {
            materialSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Re-sorts on each selection; position and id are not passed on to
                    // changeListSort.
                    SearchFragment_.this.changeListSort();
                }

                // Clearing the selection does nothing.
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }

            }
            );
        }
        // Runs last, with every field bound and every listener set.
        this.updateUI();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // The keys are the field names, as newInstance writes them. "spinnerValue" is not read.
        if (args_!= null) {
            // Each field is written only when its key is present; showInHomeTablet comes back as a
            // Serializable cast to Boolean, so a stored null yields a null Boolean.
            if (args_.containsKey(SHOW_IN_HOME_TABLET_ARG)) {
                showInHomeTablet = ((Boolean) args_.getSerializable(SHOW_IN_HOME_TABLET_ARG));
            }
            if (args_.containsKey(QUERY_BUSQUEDA_ARG)) {
                queryBusqueda = args_.getString(QUERY_BUSQUEDA_ARG);
            }
            if (args_.containsKey(MIN_PBUSQUEDA_ARG)) {
                minPBusqueda = args_.getString(MIN_PBUSQUEDA_ARG);
            }
            if (args_.containsKey(MAX_PBUSQUEDA_ARG)) {
                maxPBusqueda = args_.getString(MAX_PBUSQUEDA_ARG);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the search menu item is handled here: it opens the search and returns true to
        // consume the event, while any other item goes to the base class.
        if (item.getItemId() == R.id.menu_search) {
            showSearch();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    void retrieveAllData(final String query) {
        // The id matches BackgroundExecutor.cancelAll("retrieveAllData", true) in search().
        BackgroundExecutor.execute(new BackgroundExecutor.Task("retrieveAllData", 0L, "") {


            @Override
            public void execute() {
                try {
                    // Runs the base query with the same string on the executor thread; the empty
                    // serial key puts no ordering between these tasks.
                    SearchFragment_.super.retrieveAllData(query);
                } catch (Throwable e) {
                    // A thrown error goes to the default uncaught-exception handler rather than
                    // staying inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void retrieveTiendaProductos(final String query, final TiendaInterface tiendaInterface) {
        // One task per store; the id matches cancelAll("retrieveTiendaProductos", true).
        BackgroundExecutor.execute(new BackgroundExecutor.Task("retrieveTiendaProductos", 0L, "") {


            @Override
            public void execute() {
                try {
                    // Each call schedules its own task, so queries for different stores may run at
                    // the same time and the base method can be on several threads at once.
                    SearchFragment_.super.retrieveTiendaProductos(query, tiendaInterface);
                } catch (Throwable e) {
                    // Errors are reported the same way as in retrieveAllData.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void updateProgress() {
        // Reached from the store tasks; the dialog, the filter and the results are views, so the
        // base method is posted to the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // Several store tasks can queue several posts, and each runs the base method in
                // turn on the main thread.
                SearchFragment_.super.updateProgress();
            }

        }
        , 0L);
    }

    @Override
    void procesarProductos(final Set<Producto> productos) {
        // The base method waits up to a minute for its save threads, so it runs off the UI
        // thread, as ConfirmarFragment_ does for its twin.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    // With an empty id, this task is not matched by the cancelAll calls for the
                    // query tasks, and it is not ordered after them.
                    SearchFragment_.super.procesarProductos(productos);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    @Override
    void finalizarProceso(final Set<Producto> productos) {
        // Dismisses the dialog and navigates, so it is posted back to the UI thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // Runs on the main thread with the same set, after whatever the UI thread had
                // already queued.
                SearchFragment_.super.finalizarProceso(productos);
            }

        }
        , 0L);
    }

    /**
     * Carries the four arguments in one bundle; setters may be called in any order or skipped, and
     * build hands that bundle to a new SearchFragment_.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<SearchFragment_.FragmentBuilder_, SearchFragment>
    {


        @Override
        public SearchFragment build() {
            SearchFragment_ fragment_ = new SearchFragment_();
            // injectFragmentArguments_ reads these values during onCreate.
            fragment_.setArguments(args);
            return fragment_;
        }

        public SearchFragment_.FragmentBuilder_ showInHomeTablet(Boolean showInHomeTablet) {
            // Stored as a Serializable to match the getSerializable read; passing null keeps the
            // key, so the field becomes null in onCreate.
            args.putSerializable(SHOW_IN_HOME_TABLET_ARG, showInHomeTablet);
            return this;
        }

        public SearchFragment_.FragmentBuilder_ queryBusqueda(String queryBusqueda) {
            // Each string setter overwrites any earlier value under its key, so the last call
            // wins.
            args.putString(QUERY_BUSQUEDA_ARG, queryBusqueda);
            return this;
        }

        public SearchFragment_.FragmentBuilder_ minPBusqueda(String minPBusqueda) {
            args.putString(MIN_PBUSQUEDA_ARG, minPBusqueda);
            return this;
        }

        public SearchFragment_.FragmentBuilder_ maxPBusqueda(String maxPBusqueda) {
            args.putString(MAX_PBUSQUEDA_ARG, maxPBusqueda);
            return this;
        }

    }

}
