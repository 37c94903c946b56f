/*
 * Builds a HomeFragment whose dependencies exist before its own code runs. onCreate installs this
 * fragment's notifier, then init_ fills prefs, the three services, the two id arguments and
 * idProductoNew ahead of HomeFragment.onCreate. onCreateView inflates fragment_home when the
 * parent gives no view, and onViewCreated fires the notifier so onViewChanged binds views and
 * click listeners and ends with updateViews; onDestroyView clears those bindings. Menu items are
 * routed to HomeFragment methods; three methods are posted to the main thread and
 * updateAllProducts runs on a background thread.
 */
package com.mirobex.zokea.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.services.UtilsService_;
import com.mirobex.zokea.services.tiendas.TiendasService_;
import com.mirobex.zokea.utils.Analytics_;
import com.mirobex.zokea.utils.MyRecyclerView;
import com.mirobex.zokea.utils.Prefs_;

import io.github.yavski.fabspeeddial.FabSpeedDial;

import java.util.HashMap;
import java.util.Map;

import net.gotev.speech.ui.SpeechProgressView;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.bean.BeanHolder;
import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * Subclass of HomeFragment that injects services, arguments and saved state, binds the views and
 * click handlers, and moves the annotated methods onto the UI thread or a background thread.
 * newInstance builds this class, so the wiring always takes place.
 */
public final class HomeFragment_ extends HomeFragment
    implements BeanHolder, HasViews, OnViewChangedListener
{

    /**
     * Bundle keys shared by FragmentBuilder_, which writes the ids, and injectFragmentArguments_,
     * which reads them back into idLista and idProductoInicial.
     */
    public static final String ID_LISTA_ARG = "id_lista";
    public static final String ID_PRODUCTO_INICIAL_ARG = "id_producto";
    /**
     * Receives the listener registration made in init_, because onCreate swaps it in as the
     * current notifier first; onViewCreated then calls notifyViewChanged on it.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    /**
     * Backs getBean and putBean: one object per class key, a second put for the same class
     * replaces the first, and an unknown class yields null.
     */
    private final Map<Class<?>, Object> beans_ = new HashMap<>();
    /**
     * The view returned from onCreateView; it is null until then and again after onDestroyView.
     */
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // init_ runs before super.onCreate, because HomeFragment.onCreate reads saved arrays
        // through utilsService.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        // Putting the previous notifier back keeps registrations made later by other components
        // from landing on this fragment.
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null instead of throwing when no view exists.
        return (contentView_ == null)?null:((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // HomeFragment.onCreateView only sets the options menu flag and returns the superclass
        // view, which is null, so fragment_home is inflated here.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Inflated with attachToRoot false; the fragment manager adds the returned view to the
            // container itself.
            contentView_ = inflater.inflate(R.layout.fragment_home, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The fragment is retained, so the view references are dropped here and bound again in
        // onViewChanged for the next view.
        contentView_ = null;
        recyclerViewProductos = null;
        noData = null;
        fabMenu = null;
        spinner = null;
        swipeRefreshLayout = null;
        appbarlayout = null;
        toolbarLogo = null;
        materialSearchView = null;
        materialSearchViewTablet = null;
        toolbar = null;
        toolbarHome = null;
        progressContainer = null;
        btnTiendas = null;
        minP = null;
        maxP = null;
        buscadorSpinner = null;
        speechProgressView = null;
        microphoneBtn = null;
        searchView = null;
        searchDim = null;
        searchFilter = null;
        nestedScrollView = null;
    }

    private void init_(Bundle savedInstanceState) {
        // Every dependency is built on the host activity, which is attached before onCreate runs,
        // so getActivity is not null here.
        this.prefs = new Prefs_(getActivity());
        // Registers on the notifier installed by onCreate, so this fragment's own onViewCreated is
        // what triggers onViewChanged.
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        injectFragmentArguments_();
        this.utilsService = UtilsService_.getInstance_(getActivity());
        this.tiendasService = TiendasService_.getInstance_(getActivity());
        this.analytics = Analytics_.getInstance_(getActivity());
        // Done last; it only restores idProductoNew and returns at once when there is no saved
        // state, as on a first creation.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // After the superclass has seen the view, the notifier calls onViewChanged with this
        // fragment, whose internalFindViewById searches contentView_.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    /**
     * Entry point for FragmentBuilder_: chain idLista and idProductoInicial, then call build.
     */
    public static HomeFragment_.FragmentBuilder_ builder() {
        return new HomeFragment_.FragmentBuilder_();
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
        // An id absent from the layout (phone or tablet variant) leaves its field null and gets
        // no listener.
        recyclerViewProductos = ((MyRecyclerView) hasViews.internalFindViewById(R.id.home_productos));
        noData = hasViews.internalFindViewById(R.id.home_no_data);
        fabMenu = ((FabSpeedDial) hasViews.internalFindViewById(R.id.fabMenu));
        spinner = ((MaterialSpinner) hasViews.internalFindViewById(R.id.spinner));
        swipeRefreshLayout = ((SwipeRefreshLayout) hasViews.internalFindViewById(R.id.home_swipe_refresh));
        appbarlayout = ((AppBarLayout) hasViews.internalFindViewById(R.id.home_appbar));
        toolbarLogo = ((ImageView) hasViews.internalFindViewById(R.id.toolbar_image));
        materialSearchView = ((MaterialSearchView) hasViews.internalFindViewById(R.id.material_search_view));
        materialSearchViewTablet = ((MaterialSearchView) hasViews.internalFindViewById(R.id.material_search_view_tablet));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        toolbarHome = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar_tablet));
        progressContainer = ((ViewGroup) hasViews.internalFindViewById(R.id.progress_container));
        btnTiendas = ((Button) hasViews.internalFindViewById(R.id.btnTiendas));
        minP = ((EditText) hasViews.internalFindViewById(R.id.minP));
        maxP = ((EditText) hasViews.internalFindViewById(R.id.maxP));
        buscadorSpinner = ((AppCompatSpinner) hasViews.internalFindViewById(R.id.buscadorSpinner));
        speechProgressView = ((SpeechProgressView) hasViews.internalFindViewById(R.id.speechProgressView));
        microphoneBtn = ((ImageView) hasViews.internalFindViewById(R.id.microphoneBtn));
        searchView = ((EditText) hasViews.internalFindViewById(R.id.searchView));
        searchDim = hasViews.internalFindViewById(R.id.searchDim);
        searchFilter = hasViews.internalFindViewById(R.id.searchFilter);
        nestedScrollView = ((NestedScrollView) hasViews.internalFindViewById(R.id.home_nested_scrollview));
        // These two views are only click targets, so they are kept in locals rather than fields.
        View view_buscadorZokea = hasViews.internalFindViewById(R.id.buscadorZokea);
        View view_btnBuscar = hasViews.internalFindViewById(R.id.btnBuscar);
        if (view_buscadorZokea!= null) {
            view_buscadorZokea.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    HomeFragment_.this.buscadorZokea();
                }

            }
            );
        }
        if (microphoneBtn!= null) {
            microphoneBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    HomeFragment_.this.microphone();
                }

            }
            );
        }
        if (btnTiendas!= null) {
            btnTiendas.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    HomeFragment_.this.selectTiendas();
                }

            }
            );
        }
        if (view_btnBuscar!= null) {
            view_btnBuscar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    HomeFragment_.this.search();
                }

            }
            );
        }
        if (searchDim!= null) {
            searchDim.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    HomeFragment_.this.clickDim();
                }

            }
            );
        }
        // Runs last, so updateViews sees every field bound and every listener set.
        this.updateViews();
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // newInstance stores both ids with putLong; an absent key leaves the field as it is.
        if (args_!= null) {
            if (args_.containsKey(ID_LISTA_ARG)) {
                // Example: builder().idLista(7L).build() stores 7 under "id_lista", so idLista
                // becomes 7 here; a null stored by the builder leaves idLista null.
                idLista = ((Long) args_.getSerializable(ID_LISTA_ARG));
            }
            if (args_.containsKey(ID_PRODUCTO_INICIAL_ARG)) {
                // Read the same way as idLista, with a null value giving a null field.
                idProductoInicial = ((Long) args_.getSerializable(ID_PRODUCTO_INICIAL_ARG));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle bundle_) {
        super.onSaveInstanceState(bundle_);
        // The key must match restoreSavedInstanceState_; idProductoNew is the only field this
        // class saves, and it is written as a primitive long.
        bundle_.putLong("idProductoNew", idProductoNew);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return ;
        }
        // getLong returns 0 when the key is missing from the bundle.
        idProductoNew = savedInstanceState.getLong("idProductoNew");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // HomeFragment inflates R.menu.main itself; only the annotated items are consumed here.
        switch (item.getItemId()) {
            // All five sort items share one handler; sort receives the item itself, so it sees
            // which one was chosen.
            case R.id.action_sort_alertas:
            case R.id.action_sort_lista:
            case R.id.action_sort_nombre:
            case R.id.action_sort_precio:
            case R.id.action_sort_tienda:
                sort(item);
                return true;
            // updateAllProducts returns at once here; its work runs on a background thread.
            case R.id.action_refresh:
                updateAllProducts();
                return true;
            case R.id.action_multi_addlist:
                asociarListaMulti();
                return true;
            case R.id.action_multi_unselect:
                clearSelection();
                return true;
            case R.id.action_multi_delete:
                borrarMulti();
                return true;
            case R.id.action_multi_remove_alerts:
                quitarAlertasMulti();
                return true;
        }
        // Any other id goes on to HomeFragment's own onOptionsItemSelected.
        return super.onOptionsItemSelected(item);
    }

    @Override
    void sort(final MenuItem item) {
        // Posted to the main looper with no delay, so the sort runs after the current call
        // returns, even when called on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                // HomeFragment_.super reaches HomeFragment's body; calling sort on this would post
                // the task again without end.
                HomeFragment_.super.sort(item);
            }

        }
        , 0L);
    }

    @Override
    void updateProduct(final Producto p, final boolean showErrors, final UtilsService.Callback callback) {
        // The arguments are final so the posted Runnable can capture them; callers on any thread
        // get the body run on the main thread.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                HomeFragment_.super.updateProduct(p, showErrors, callback);
            }

        }
        , 0L);
    }

    @Override
    void moverFilterSearch() {
        // Posted, so the spinner adapter and the store count are set after the current pass.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                HomeFragment_.super.moverFilterSearch();
            }

        }
        , 0L);
    }

    @Override
    void updateAllProducts() {
        // Empty id and serial and a zero delay: the task starts as soon as the executor can run
        // it.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {


            @Override
            public void execute() {
                try {
                    HomeFragment_.super.updateAllProducts();
                } catch (Throwable e) {
                    // A failure here is passed to the default handler as an uncaught exception
                    // instead of vanishing inside the executor.
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }

        }
        );
    }

    /**
     * Collects arguments in the args Bundle inherited from FragmentBuilder; build hands them to a
     * new fragment.
     */
    public static class FragmentBuilder_
        extends FragmentBuilder<HomeFragment_.FragmentBuilder_, HomeFragment>
    {


        @Override
        public HomeFragment build() {
            // Creating HomeFragment_ rather than HomeFragment is what makes init_ and the view
            // binding run; the caller sees it as a HomeFragment.
            HomeFragment_ fragment_ = new HomeFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public HomeFragment_.FragmentBuilder_ idLista(Long idLista) {
            // Stored as Serializable, so a null id is kept as a null value and read back as null
            // by injectFragmentArguments_.
            args.putSerializable(ID_LISTA_ARG, idLista);
            return this;
        }

        public HomeFragment_.FragmentBuilder_ idProductoInicial(Long idProductoInicial) {
            args.putSerializable(ID_PRODUCTO_INICIAL_ARG, idProductoInicial);
            return this;
        }

    }

}
