/*
 * Shows the user's saved products from the local database in a RecyclerView, filtered by the list
 * picked in a spinner and by a text search, with up to two offer cards above them. The nested
 * adapter holds every loaded product in allProductos and the visible ones in a SortedList whose
 * order comes from the fragment's sort field, so changing the order rebuilds the adapter. Long
 * clicks gather products into productosSelected, which switches the toolbar to a selection menu
 * for bulk delete, alert removal or list assignment. On tablets a child fragment pane shows a
 * product detail or a tablet home panel. A slide-down filter panel with store choice and voice
 * input opens SearchFragment, and refreshes run a background job or per-product store updates
 * before refiltering through updateSpinner.
 */
package com.mirobex.zokea.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.collection.ArraySet;
import androidx.core.view.ViewCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.chip.Chip;
import com.google.android.material.snackbar.Snackbar;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.squareup.picasso.Picasso;
import com.mirobex.zokea.MainActivity;
import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.Lista;
import com.mirobex.zokea.entities.ListaSpinner;
import com.mirobex.zokea.entities.Oferta;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.jobs.BackgroundJobBase;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.services.tiendas.TiendaAmazonAbstract;
import com.mirobex.zokea.services.tiendas.TiendaInterface;
import com.mirobex.zokea.services.tiendas.TiendasEnum;
import com.mirobex.zokea.services.tiendas.TiendasService;
import com.mirobex.zokea.utils.Analytics;
import com.mirobex.zokea.utils.Constantes;
import com.mirobex.zokea.utils.MyRecyclerView;
import com.mirobex.zokea.utils.NpaLinearLayoutManager;
import com.mirobex.zokea.utils.Prefs_;

import io.github.yavski.fabspeeddial.FabSpeedDial;
import io.github.yavski.fabspeeddial.SimpleMenuListenerAdapter;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TreeSet;

import net.gotev.speech.GoogleVoiceTypingDisabledException;
import net.gotev.speech.Logger;
import net.gotev.speech.Speech;
import net.gotev.speech.SpeechDelegate;
import net.gotev.speech.SpeechRecognitionNotAvailable;
import net.gotev.speech.ui.SpeechProgressView;

import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

@EFragment(R.layout.fragment_home)
public class HomeFragment extends Fragment implements SearchView.OnQueryTextListener, Serializable {

    private static final String TAG = "HomeFragment";
    /**
     * Public so the adapter's popup code can reach it through the fragment; sort() replaces it
     * with a fresh adapter, so never hold on to an old reference.
     */
    public ProductoHomeAdapter adapter;
    @ViewById(R.id.home_productos)
    MyRecyclerView recyclerViewProductos;
    @ViewById(R.id.home_no_data)
    View noData;
    @ViewById(R.id.fabMenu)
    FabSpeedDial fabMenu;
    @ViewById(R.id.spinner)
    MaterialSpinner spinner;

    /**
     * Raw Lista rows from the last loadListas query, ordered prioritaria DESC, nombre ASC.
     */
    List<Lista> listasEntities;
    /**
     * Spinner entries; filtrar reads their id, where 0 means all products, -1 means priority
     * products and any other value a Lista id.
     */
    List<ListaSpinner> listas = null;

    @Bean
    UtilsService utilsService;
    @ViewById(R.id.home_swipe_refresh)
    SwipeRefreshLayout swipeRefreshLayout;
    @Bean
    TiendasService tiendasService;

    @Bean
    Analytics analytics;

    @ViewById(R.id.home_appbar)
    AppBarLayout appbarlayout;

    @ViewById(R.id.toolbar_image)
    ImageView toolbarLogo;

    @Pref
    Prefs_ prefs;

    @ViewById(R.id.material_search_view)
    MaterialSearchView materialSearchView;

    @ViewById(R.id.material_search_view_tablet)
    MaterialSearchView materialSearchViewTablet;

    @ViewById(R.id.toolbar)
    Toolbar toolbar;

    @ViewById(R.id.toolbar_tablet)
    Toolbar toolbarHome;

    /**
     * Set only when updateViews finds the recycler without a layout manager; filtrar scrolls
     * through it to reach a newly inserted product.
     */
    NpaLinearLayoutManager llm = null;
    /**
     * Holds the progress dialog opened by the row popup's update action; updateProduct's failure
     * path advances and dismisses whatever dialog this points at.
     */
    WeakReference<MaterialDialog> dialogWeak;
    @ViewById(R.id.progress_container)
    ViewGroup progressContainer;

    @ViewById
    Button btnTiendas;
    @ViewById
    EditText minP;
    @ViewById
    EditText maxP;
    @ViewById
    AppCompatSpinner buscadorSpinner;

    @ViewById
    SpeechProgressView speechProgressView;

    @ViewById
    ImageView microphoneBtn;

    @ViewById
    EditText searchView;

    /**
     * Read by the SortedList comparator through the adapter's weak reference; changing it alone
     * does not reorder rows, which is why sort() rebuilds the adapter.
     */
    private HomeSort sort = HomeSort.NOMBRE;

    /**
     * Keyed by product id so the same product reached through different Producto instances is
     * selected once; bound rows read this to set their highlighted state.
     */
    HashMap<Long, Producto> productosSelected = new HashMap<>();
    /**
     * True while the toolbar shows the selection group; updateButtonsBar compares it with the
     * map's emptiness to pick which transition to make.
     */
    boolean showingSelectionMenu = false;

    /**
     * Badge view inside the action_multi_unselect action view; assigned when selection mode is
     * entered and reused to show the count afterwards.
     */
    TextView notifCount;

    /**
     * Tracks the fragment last placed in the tablet pane; weak so the pane's own lifecycle decides
     * when it goes away.
     */
    WeakReference<Fragment> currentTabletFragment = null;

    boolean executeResume = false;

    @ViewById
    View searchDim;
    @ViewById
    View searchFilter;

    /**
     * Flipped only when the show or hide animation of the filter panel finishes.
     */
    boolean showingFilter = false;

    private List<TiendaInterface> tiendas = null;

    /**
     * Restored in onCreate from the saved bundle; when present, updateViews builds the spinner
     * from it instead of querying the database.
     */
    ListaSpinner[] listasArray;
    Producto[] productosArray;
    /**
     * Survives state saving; set by productInserted and reset to 0 by filtrar once the recycler
     * has scrolled to that product, so the jump happens once.
     */
    @InstanceState
    long idProductoNew;

    // Guardo aquí el fragment actual para tablets
    Fragment currentHomeFragment;

    /**
     * Last search text; updateSpinner and filtrar reapply it after refilling the list so an open
     * search keeps its result.
     */
    String searchValue;

    /**
     * Filled from the "id_lista" argument of newInstance(long); also overwritten when the user
     * picks another spinner entry, so refreshes stay on the same list.
     */
    @FragmentArg("id_lista")
    Long idLista;

    /**
     * Filled from "id_producto"; on tablets a positive value opens that product's detail in the
     * pane at startup.
     */
    @FragmentArg("id_producto")
    Long idProductoInicial;

    /**
     * Cancelled in onPause when set.
     */
    Timer autoUpdate;
    boolean showingTutorialProductos;
    boolean showingTutorialInicial;

    @ViewById(R.id.home_nested_scrollview)
    NestedScrollView nestedScrollView;

    @AfterViews
    public void updateViews() {

        ((MainActivity) getActivity()).updateToolbar(toolbar);

        // Custom para tablets
        if (utilsService.isTablet(getActivity())) {

            // setTint needs API 21, so older devices keep the icon's own color.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                toolbar.getNavigationIcon().setTint(Color.WHITE);
            }
            // Tablets never enable the fragment options menu (see onCreateView), so the same main
            // menu is inflated into the second toolbar and every item gets its listener by hand
            // below.
            getActivity().getMenuInflater().inflate(R.menu.main, toolbarHome.getMenu());
            configureMenu(toolbarHome.getMenu());
            toolbarHome.setTitle(getString(R.string.mis_productos));
            toolbarHome.setTitleTextColor(getResources().getColor(R.color.colorPrimary));

            // Update sort
            toolbarHome.getMenu().findItem(R.id.action_refresh).setOnMenuItemClickListener(menuItem -> {
                // Returning false leaves the click unconsumed, so the menu may still run its
                // normal item dispatch after this listener.
                updateAllProducts();
                return false;
            });

            toolbarHome.getMenu().findItem(R.id.action_sort_alertas).setOnMenuItemClickListener(menuItem -> {
                // Every sort item goes to sort(), which picks the order from the item id.
                sort(menuItem);
                return false;
            });

            toolbarHome.getMenu().findItem(R.id.action_sort_lista).setOnMenuItemClickListener(menuItem -> {
                sort(menuItem);
                return false;
            });

            toolbarHome.getMenu().findItem(R.id.action_sort_nombre).setOnMenuItemClickListener(menuItem -> {
                sort(menuItem);
                return false;
            });

            toolbarHome.getMenu().findItem(R.id.action_sort_precio).setOnMenuItemClickListener(menuItem -> {
                sort(menuItem);
                return false;
            });

            toolbarHome.getMenu().findItem(R.id.action_sort_tienda).setOnMenuItemClickListener(menuItem -> {
                sort(menuItem);
                return false;
            });

            // Multi buttons

            toolbarHome.getMenu().findItem(R.id.action_multi_unselect).setOnMenuItemClickListener(menuItem -> {
                // The multi-selection items call the same methods the phone options menu reaches
                // through @OptionsItem.
                clearSelection();
                return false;
            });

            toolbarHome.getMenu().findItem(R.id.action_multi_delete).setOnMenuItemClickListener(menuItem -> {
                borrarMulti();
                return false;
            });

            toolbarHome.getMenu().findItem(R.id.action_multi_remove_alerts).setOnMenuItemClickListener(menuItem -> {
                quitarAlertasMulti();
                return false;
            });

            toolbarHome.getMenu().findItem(R.id.action_multi_addlist).setOnMenuItemClickListener(menuItem -> {
                asociarListaMulti();
                return false;
            });

            // A positive initial product id opens its detail; null or 0 shows the tablet home
            // panel, which also clears the pane's back stack.
            if (idProductoInicial != null && idProductoInicial > 0) {
                loadFragmentInTablet(DetalleFragment.newInstance(idProductoInicial, null, null));
            } else {
                loadFragmentInTablet(HomeTabletFragment.newInstance());
            }
        }

        // The stored int maps back through HomeSort.fromValue; a stored value outside 1 to 5 gives
        // null, which makes the comparator fall through to 0.
        sort = HomeSort.fromValue(prefs.ordenHome().get());
        // An existing layout manager is kept, for example when views are rebuilt while the
        // recycler still has one.
        if (recyclerViewProductos.getLayoutManager() == null) {
            llm = new NpaLinearLayoutManager(getActivity());
            recyclerViewProductos.setLayoutManager(llm);
        }

        // The fragment is retained (setRetainInstance in every factory), so adapter keeps its
        // products across a configuration change and is attached to the new RecyclerView instead
        // of starting empty.
        if (recyclerViewProductos.getAdapter() == null) {
            if (adapter == null) {
                adapter = new ProductoHomeAdapter(this);
            }
            recyclerViewProductos.setAdapter(adapter);
        } else {
            // When the recycler already has an adapter but the field is empty, the field adopts it
            // so the rest of the class works on the one that is shown.
            if (adapter == null) {
                adapter = (ProductoHomeAdapter) recyclerViewProductos.getAdapter();
            }
        }

        utilsService.applyRecyclerViewAnimations(recyclerViewProductos);

        // Cleared first because updateViews can run again on the same recycler; without it the
        // scroll handling would be added twice.
        recyclerViewProductos.clearOnScrollListeners();
        recyclerViewProductos.setOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Hides the FAB on any downward scroll and on an upward one while it is still
                // shown, for example dy = 12 hides, dy = -5 with the FAB shown hides, dy = 0 does
                // nothing; an open speed-dial menu is closed with it.
                if (dy > 0 ||
                        (dy < 0 && fabMenu != null && fabMenu.isShown())) {
                    fabMenu.hide();
                    if (fabMenu.isMenuOpen()) {
                        fabMenu.closeMenu();
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // The FAB returns only when scrolling stops; in selection mode the app bar is also
                // expanded so the selection toolbar cannot stay scrolled away.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (fabMenu != null) {
                        fabMenu.show();
                    }
                    if (showingSelectionMenu) {
                        if (appbarlayout != null) {
                            appbarlayout.setExpanded(true, true);
                        }
                    }
                }

                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        if (nestedScrollView != null) {
            // When the layout wraps the list in a NestedScrollView the outer view does the
            // scrolling, so the recycler's own nested scrolling is turned off.
            ViewCompat.setNestedScrollingEnabled(recyclerViewProductos, false);
        }

        if (swipeRefreshLayout != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The trigger distance is in pixels, so a pull of just 2 px starts a refresh; only
                // applied from API 21.
                swipeRefreshLayout.setDistanceToTriggerSync(2);
            }
            swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorPrimary),
                    getResources().getColor(R.color.colorPrimaryDark),
                    getResources().getColor(R.color.colorAccent));
            // updateAllProducts is @Background, so the pull gesture returns at once and the
            // spinner is stopped later through stopRefresing.
            swipeRefreshLayout.setOnRefreshListener(() -> updateAllProducts());
        }

        SimpleMenuListenerAdapter fabMenuListener = new SimpleMenuListenerAdapter() {
            @Override
            public boolean onMenuItemSelected(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    // Opens the in-app search on either device type.
                    case R.id.fab_menu_buscador_zokea:
                        SearchFragment fragment = SearchFragment.newInstance();
                        ((MainActivity) getActivity()).showFragmentAnyDevice(fragment, "");
                        break;

                    case R.id.fab_menu_navegador:
                        ListadoTiendasFragment tiendasFragment = ListadoTiendasFragment.newInstance();
                        // Tablets show the store list as a dialog, phones push it as a full
                        // fragment.
                        if (utilsService.isTablet(getActivity())) {
                            ((MainActivity) getActivity()).showDialogFragment(tiendasFragment);
                        } else {
                            ((MainActivity) getActivity()).showFragment(tiendasFragment);
                        }
                        break;
                    case R.id.fab_menu_url:
                        // The dialog's input callback, run when the user confirms, does the work:
                        // it opens ProcesandoURLFragment with the typed address, while onPositive
                        // only logs.
                        new MaterialDialog.Builder(getActivity())
                                .title("Introducir página manualmente")
                                .content("Introduzca a continuacón la página web que desea analizar para incorporar a ZOKEA")
                                .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI)
                                .cancelable(true)
                                .negativeText("Cancelar")
                                .onNegative((materialDialog, dialogAction) -> materialDialog.dismiss())
                                .onPositive((materialDialog, dialogAction) -> Log.d(TAG, "onClick"))
                                .input("Dirección web", null, (materialDialog, charSequence) -> {
                                    Log.d(TAG, "input");
                                    ProcesandoURLFragment urlFragment = ProcesandoURLFragment.newInstance(charSequence.toString(), false);
                                    ((MainActivity) getActivity()).showDialogFragment(urlFragment);
                                })
                                .show();
                        break;
                    case R.id.fab_menu_desktop:
                        // Opens the sync screen on either device type.
                        SyncFragment syncFragment = SyncFragment.newInstance();
                        ((MainActivity) getActivity()).showFragmentAnyDevice(syncFragment, null);
                        break;
                }
                // Returning false leaves the speed-dial to handle closing after a pick.
                return false;
            }
        };

        fabMenu.setMenuListener(fabMenuListener);

        // A restored array skips the database query; otherwise loadListas reads the lists and
        // calls updateSpinner itself.
        if (listasArray != null) {
            listas = Arrays.asList(listasArray);
            updateSpinner();
        } else {
            loadListas();
        }

        showNewVersionDialog();
    }

    /**
     * Shows the what's-new dialog whenever the showUpdate_3_00 preference reads false.
     */
    private void showNewVersionDialog() {
        if (!prefs.showUpdate_3_00().get()) {
            utilsService.showDialogNovedades(getActivity(), false);
        }
    }

    /**
     * Reloads lists from the database and rebuilds the spinner, which in turn re-runs filtrar;
     * callers use it after any change that may alter list membership.
     */
    public void loadListas() {
        listasEntities = Lista.listAll(Lista.class, "prioritaria DESC, nombre ASC");
        listas = ListaSpinner.getListaSpinner(getActivity(), listasEntities);
        updateSpinner();
    }

    /**
     * The first key the HashMap's key set yields picks the list through its dialog; HashMap order
     * is not insertion order, so which product shows the dialog is not the first selected. In the
     * callback every other selected product copies that lista and is saved.
     */
    @OptionsItem(R.id.action_multi_addlist)
    public void asociarListaMulti() {

        if (!productosSelected.isEmpty()) {
            Set<Long> keys = productosSelected.keySet();
            Producto one = productosSelected.get(keys.iterator().next());
            one.associateLista(getActivity(), (object) -> {
                analytics.logAssociateLista(one, one.lista);

                for (Producto p : productosSelected.values()) {
                    if (!p.equals(one)) {
                        p.lista = one.lista;
                        analytics.logAssociateLista(p, p.lista);
                        p.save();
                    }
                }

                // Clearing before updateButtonsBar makes it leave selection mode, and
                // notifyDataSetChanged removes the highlight from every bound row.
                productosSelected.clear();
                updateButtonsBar();
                adapter.notifyDataSetChanged();

                Snackbar.make(getView(), R.string.home_lista_actualizada, Snackbar.LENGTH_SHORT).show();
            });
        }
    }

    /**
     * Reached from the toolbar item and from tapping the count badge.
     */
    @OptionsItem(R.id.action_multi_unselect)
    public void clearSelection() {
        productosSelected.clear();
        updateButtonsBar();
        adapter.notifyDataSetChanged();
    }

    /**
     * Asks for confirmation with the selected count; on accept each product leaves both adapter
     * lists before its database row is deleted, then loadListas refilters the current list.
     */
    @OptionsItem(R.id.action_multi_delete)
    public void borrarMulti() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.home_eliminar)
                .content(R.string.home_confirmar_eliminar_multiple, productosSelected.size())
                .positiveText(R.string.eliminar)
                .positiveColor(getActivity().getResources().getColor(R.color.colorAccent))
                .onPositive((materialDialog, dialogAction) -> {

                    for (Producto p : productosSelected.values()) {
                        adapter.removeProduct(p);
                        p.delete();
                    }

                    productosSelected.clear();
                    updateButtonsBar();
                    Snackbar.make(getView(), R.string.home_eliminar_confirmado, Snackbar.LENGTH_SHORT).show();
                    // Refilters through updateSpinner so list counts and the current filter
                    // reflect the deletions.
                    loadListas();
                })
                .negativeText(R.string.cancelar)
                .onNegative((materialDialog, dialogAction) -> materialDialog.dismiss())
                .show();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Snapshots the loaded products into productosArray before the state is saved; skipped
        // when the adapter has no list yet.
        if (adapter.allProductos != null) {
            productosArray = adapter.allProductos.toArray(new Producto[]{});
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * After confirmation each selected product has all three alert flags cleared and saved; the
     * rows then lose their notification icon on notifyDataSetChanged.
     */
    @OptionsItem(R.id.action_multi_remove_alerts)
    public void quitarAlertasMulti() {
        new MaterialDialog.Builder(getActivity())
                .title(R.string.home_eliminar)
                .content(R.string.home_confirmar_eliminar_alertas_multiple, productosSelected.size())
                .positiveText(R.string.eliminar)
                .positiveColor(getActivity().getResources().getColor(R.color.colorAccent))
                .onPositive((materialDialog, dialogAction) -> {

                    for (Producto p : productosSelected.values()) {
                        p.alertaBajadaPrecio = false;
                        p.alertaDisponibilidad = false;
                        p.alertaPorPrecio = false;
                        p.save();
                    }

                    productosSelected.clear();
                    updateButtonsBar();
                    Snackbar.make(getView(), R.string.productos_actualizados, Snackbar.LENGTH_SHORT).show();
                    adapter.notifyDataSetChanged();
                })
                .negativeText(R.string.cancelar)
                .onNegative((materialDialog, dialogAction) -> materialDialog.dismiss())
                .show();
    }

    /**
     * Moves the toolbar between its normal and selection groups. Three cases: from 0 to 1 selected
     * enters selection mode and shows the badge, from 1 to 2 only updates the badge count, from 2
     * to 0 restores the normal group and logo. Any open FAB menu is closed first.
     */
    void updateButtonsBar() {

        if (fabMenu != null && fabMenu.isMenuOpen()) {
            fabMenu.closeMenu();
        }

        if (!productosSelected.isEmpty() && !showingSelectionMenu) {
            showingSelectionMenu = true;

            // Buscador cerrado
            if (materialSearchView != null) {
                // The search box is hidden while selecting and shown again when selection mode
                // ends.
                materialSearchView.setVisibility(View.GONE);
            }

            if (!utilsService.isTablet(getActivity())) {

                // On phones the single toolbar swaps menu groups and hides the logo, and the app
                // bar is expanded so the selection actions are visible.
                toolbar.getMenu().setGroupVisible(R.id.menu_home_no_selection, false);
                toolbar.getMenu().setGroupVisible(R.id.menu_home_selection, true);
                toolbarLogo.setVisibility(View.GONE);

                // Icono con el número
                notifCount = (TextView) toolbar.getMenu().findItem(R.id.action_multi_unselect).getActionView().findViewById(R.id.notif_count);

                appbarlayout.setExpanded(true, true);


            } else {

                // Tablets swap the groups on the second toolbar and keep the logo.
                toolbarHome.getMenu().setGroupVisible(R.id.menu_home_no_selection, false);
                toolbarHome.getMenu().setGroupVisible(R.id.menu_home_selection, true);

                // Icono con el número
                notifCount = (TextView) toolbarHome.getMenu().findItem(R.id.action_multi_unselect).getActionView().findViewById(R.id.notif_count);

            }

            // Tapping the count badge clears the whole selection.
            notifCount.setOnClickListener(view -> {
                clearSelection();
            });

            notifCount.setText(String.valueOf(productosSelected.size()));


        } else if (productosSelected.isEmpty() && showingSelectionMenu) {

            showingSelectionMenu = false;
            if (!utilsService.isTablet(getActivity())) {
                toolbar.getMenu().setGroupVisible(R.id.menu_home_no_selection, true);
                toolbar.getMenu().setGroupVisible(R.id.menu_home_selection, false);
                toolbarLogo.setVisibility(View.VISIBLE);
                appbarlayout.setExpanded(true, true);
            } else {
                toolbarHome.getMenu().setGroupVisible(R.id.menu_home_no_selection, true);
                toolbarHome.getMenu().setGroupVisible(R.id.menu_home_selection, false);
            }

            if (materialSearchView != null) {
                materialSearchView.setVisibility(View.VISIBLE);
            }

        } else if (!productosSelected.isEmpty() && showingSelectionMenu) {
            // Already in selection mode, so only the count changes.
            notifCount.setText(String.valueOf(productosSelected.size()));
        }
    }

    /**
     * Shows the intro tutorial.
     */
    public void mostrarAyuda() {
        utilsService.showTutorial(getActivity(), Constantes.TUTORIAL_INTRO, null);
    }

    /**
     * Called from background callbacks as well, so it returns early once the fragment is detached.
     */
    public void updateSpinner() {

        if (!isAdded()) {
            return;
        }

        if (spinner != null) {
            // Resets the spinner items, then picks the entry to filter by: the spinner's current
            // index by default, or the entry whose id equals idLista when one is set. For example
            // with idLista 7 and entries of ids 0, -1, 7, index 2 is selected.
            spinner.setItems(listas);

            ListaSpinner spinnerSelectedItem = listas.get(spinner.getSelectedIndex());

            if (idLista != null && idLista > 0) {
                int counter = 0;
                for (ListaSpinner listaSpinner : listas) {
                    if (listaSpinner.id == idLista) {
                        spinner.setSelectedIndex(counter);
                        spinnerSelectedItem = listaSpinner;
                    }
                    counter++;
                }
            }

            // Storing the picked id in idLista keeps later refreshes on the same list.
            spinner.setOnItemSelectedListener((view, position, id, item) -> {
                // Cuando cambia el spinner, actualizo el idLista
                ListaSpinner lista = (ListaSpinner) item;
                idLista = lista.id;

                filtrar(lista);
            });
            // Filters right away with the chosen entry, so each updateSpinner call re-queries the
            // database.
            filtrar(spinnerSelectedItem);
        }

        // If the search is open, the stored text is reapplied over the new list; an open search
        // with no text is closed.
        if (materialSearchView != null && materialSearchView.isSearchOpen()) {
            if (searchValue != null && !searchValue.isEmpty()) {
                onQueryTextChange(searchValue);
            } else {
                materialSearchView.closeSearch();
            }
        }
    }

    /**
     * Loads the products of the chosen entry and merges them into the adapter, then updates
     * toolbar icons, the empty-state layer, the pending scroll to a new product and any open
     * search. Does nothing before the recycler view exists.
     */
    private void filtrar(ListaSpinner listaSpinner) {

        if (recyclerViewProductos == null) {
            return;
        }

        Log.d(TAG, "filtrar: " + listaSpinner);

        // Filtrar por lista

        List<Producto> productosList;

        // Id 0 queries every product, -1 only priority ones, any other id the products of that
        // Lista, all ordered prioritario DESC, nombre ASC.
        if (listaSpinner.id == 0) {
            productosList = Producto.listAll(Producto.class, "prioritario DESC, nombre ASC");
        } else if (listaSpinner.id == -1) {
            productosList = Producto.find(Producto.class, "prioritario = 1", null, null, "prioritario DESC, nombre ASC", null);
        } else {
            productosList = Producto.find(Producto.class, "lista = ?", new String[]{"" + listaSpinner.id}, null, "prioritario DESC, nombre ASC", null);
        }

        // With products already shown the result is merged inside one batched update so SortedList
        // sends fewer, animated notifications; an empty adapter just takes the whole list through
        // setProductos.
        if (productosList != null) {

            // Se actualiza la lista de manera atómica y animada
            if (adapter.allProductos != null && !adapter.allProductos.isEmpty()) {

                Producto[] currentProductos = adapter.allProductos.toArray(new Producto[]{});

                adapter.filterProductos.beginBatchedUpdates();

                // Producto a eliminar que no esté en el currentProductos
                for (Producto deleted : currentProductos) {
                    // Drops shown products missing from the new result, using Producto equality
                    // through contains.
                    if (!productosList.contains(deleted)) {
                        adapter.removeProduct(deleted);
                        continue;
                    }
                }

                // New products are added to both lists; products already loaded are looked up by
                // id in the visible list and replaced only when contentsEquals reports a change,
                // so unchanged cards are not rebound. A product hidden by the current search is
                // not in filterProductos and is left as is.
                for (Producto productNew : productosList) {
                    if (!adapter.allProductos.contains(productNew)) {
                        adapter.addProducto(productNew);
                        adapter.allProductos.add(productNew);
                    } else {
                        // Actualizo los que estén en lost currentProductos
                        boolean found = false;
                        for (int k = 0; !found && k < adapter.filterProductos.size(); k++) {
                            Producto currentProducto = adapter.filterProductos.get(k);
                            if (currentProducto.getId().equals(productNew.getId())) {
                                found = true;
                                if (!adapter.contentsEquals(currentProducto, productNew)) {
                                    adapter.updateProduct(productNew, k);
                                }
                            }
                        }

                    }
                }
                adapter.filterProductos.endBatchedUpdates();
            } else {
                adapter.setProductos(productosList);
            }
        }

        // Oculto los iconos si no hay productos
        Toolbar tb;
        // Tablets keep their menu on toolbarHome, phones on the main toolbar.
        if (utilsService.isTablet(getActivity())) {
            tb = toolbarHome;
        } else {
            tb = toolbar;
        }

        if (tb != null) {
            // Refresh, search and sort are hidden while the loaded list is empty and shown again
            // once it has products.
            if (tb.getMenu().findItem(R.id.action_refresh) != null)
                tb.getMenu().findItem(R.id.action_refresh).setVisible(adapter.allProductos != null && adapter.allProductos.size() > 0);
            if (tb.getMenu().findItem(R.id.action_search) != null)
                tb.getMenu().findItem(R.id.action_search).setVisible(adapter.allProductos != null && adapter.allProductos.size() > 0);
            if (tb.getMenu().findItem(R.id.action_sort) != null)
                tb.getMenu().findItem(R.id.action_sort).setVisible(adapter.allProductos != null && adapter.allProductos.size() > 0);
        }


        // Muestro o escondo la capa vacía de no productos
        if (adapter.allProductos != null && adapter.allProductos.size() > 0) {
            if (recyclerViewProductos.getVisibility() == View.GONE) {
                recyclerViewProductos.setVisibility(View.VISIBLE);
                noData.setVisibility(View.GONE);
            }
        } else {
            if (noData.getVisibility() == View.GONE) {
                recyclerViewProductos.setBackgroundColor(getResources().getColor(R.color.white));
                if (adapter.ofertas != null && adapter.ofertas.size() > 0) {
                    recyclerViewProductos.setBackgroundColor(getResources().getColor(R.color.transparent));
                } else {
                    recyclerViewProductos.setVisibility(View.GONE);
                }
                noData.setVisibility(View.VISIBLE);
            }
        }

        // A product id from productInserted is looked up in the sorted visible list; the recycler
        // scrolls to that index and the id is reset to 0 so later refilters do not jump again.
        if (idProductoNew > 0) {
            for (int k = 0; k < adapter.filterProductos.size(); k++) {
                Producto p = adapter.filterProductos.get(k);
                if (p.getId() == idProductoNew) {

                    llm.scrollToPosition(k);

                    idProductoNew = 0;

                    break;


                }
            }
        }

        if (materialSearchView != null && materialSearchView.isSearchOpen()) {
            if (searchValue != null && !searchValue.isEmpty()) {
                onQueryTextChange(searchValue);
            } else {
                materialSearchView.closeSearch();
            }
        }
    }

    /**
     * Maps the menu item to an order; a null item keeps the current order. The order is persisted,
     * then a new adapter is built from the current product list because a SortedList places items
     * by the comparator only when they are added, so a changed comparator needs every product
     * re-added. Offers from MainActivity are added back to the new adapter.
     */
    @OptionsItem({R.id.action_sort_alertas, R.id.action_sort_lista, R.id.action_sort_nombre, R.id.action_sort_precio, R.id.action_sort_tienda})
    @UiThread
    void sort(MenuItem item) {

        if (item != null) {
            switch (item.getItemId()) {
                case R.id.action_sort_lista:
                    sort = HomeSort.LISTA;
                    break;
                case R.id.action_sort_alertas:
                    sort = HomeSort.ALERTA;
                    break;
                case R.id.action_sort_nombre:
                    sort = HomeSort.NOMBRE;
                    break;
                case R.id.action_sort_precio:
                    sort = HomeSort.PRECIO;
                    break;
                case R.id.action_sort_tienda:
                    sort = HomeSort.TIENDA;
                    break;
            }
        }

        prefs.ordenHome().put(sort.getValue());

        // Kept before the adapter is replaced so the same list object feeds the new one.
        final List<Producto> current = adapter.allProductos;
        adapter = new ProductoHomeAdapter(this);
        adapter.setProductos(current);
        if ((((MainActivity) getActivity()).ofertasNuevas != null) && (((MainActivity) getActivity()).ofertasNuevas.length > 0)) {
            adapter.addOfertas(Arrays.asList(((MainActivity) getActivity()).ofertasNuevas));
        }
        recyclerViewProductos.setAdapter(adapter);
    }

    /**
     * Runs off the UI thread, so every view change goes through runOnUISafe and checks isAdded.
     * Without a connection an indefinite snackbar explains why and the refresh spinner stops; with
     * products a manual background job updates them all synchronously here; with none a message is
     * shown instead.
     */
    @OptionsItem(R.id.action_refresh)
    @Background
    void updateAllProducts() {

        if (!utilsService.dataConnectionAvailable(getActivity())) {
            utilsService.runOnUISafe(getActivity(), activity -> {
                if (isAdded()) {
                    Snackbar snack = Snackbar.make(getView(), R.string.no_data_no_update, Snackbar.LENGTH_INDEFINITE);
                    snack.setAction(R.string.aceptar, view -> snack.dismiss());
                    snack.show();
                    stopRefresing();
                }
            });
            return;
        }

        if (adapter.allProductos != null && !adapter.allProductos.isEmpty()) {
            // The job implementation is read from the jobImplementation preference code.
            BackgroundJobBase bjb = new BackgroundJobBase(getActivity(), "MANUAL_JOB", BackgroundJobBase.JobServiceImplementation.fromCodigo(prefs.jobImplementation().get()));
            boolean success = bjb.executeUpdate();
            if (success) {
                utilsService.runOnUISafe(getActivity(), activity -> {
                    if (isAdded()) {
                        // On success updateSpinner refilters so the merged rows show new prices
                        // and states.
                        updateSpinner();
                        Snackbar.make(getView(), R.string.actualizacion_terminada, Snackbar.LENGTH_LONG).show();
                    }
                });
            }
            // Posted whether or not the job succeeded, so the pull-to-refresh spinner always ends.
            utilsService.runOnUISafe(getActivity(), activity -> stopRefresing());
        } else {
            utilsService.runOnUISafe(getActivity(), activity -> {
                if (isAdded()) {
                    Snackbar.make(getView(), R.string.home_no_productos, Snackbar.LENGTH_LONG).show();
                    stopRefresing();
                }
            });
        }
    }

    /**
     * Updates one product through its store with the caller's success callback. On failure, either
     * reported by the store or thrown here, the shared progress dialog advances by one; when its
     * progress reaches the maximum, for example the third failure of three, it is dismissed, the
     * row is refreshed and the refresh spinner stops.
     */
    @UiThread
    void updateProduct(final Producto p, final boolean showErrors, final UtilsService.Callback callback) {

        if (!utilsService.dataConnectionAvailable(getActivity())) {
            Snackbar snack = Snackbar.make(getView(), R.string.no_data_no_update, Snackbar.LENGTH_INDEFINITE);
            snack.setAction(R.string.aceptar, view -> snack.dismiss());
            snack.show();
            return;
        }

        try {

            Log.d(TAG, "Actualizando " + p.nombre);

            tiendasService.updateProduct(p, callback, (message, t) -> {
                utilsService.runOnUISafe(getActivity(), activity -> {
                    if (isAdded()) {
                        // Logged always; the error dialog appears only when showErrors is set.
                        Log.e(TAG, "ERROR actualizando " + p.nombre + " : " + t.getMessage(), t);

                        if (showErrors) {
                            utilsService.showError(HomeFragment.this, t.getMessage());
                        }

                        MaterialDialog dialog = dialogWeak.get();
                        if (dialog != null && dialog.isShowing()) {
                            dialog.incrementProgress(1);

                            if (dialog.getCurrentProgress() == dialog.getMaxProgress()) {
                                dialog.dismiss();
                                utilsService.runOnUISafe(getActivity(), activity1 -> {
                                    // Refresco el producto en la lista
                                    int index = adapter.filterProductos.indexOf(p);
                                    adapter.filterProductos.updateItemAt(index, p);
                                });
                                stopRefresing();
                            }
                        }
                    }
                });
            });
        } catch (Exception e) {
            // A thrown exception marks the product with a parse error and the time of the attempt,
            // saves it and asks for a backup, so the error icon shows in debug builds.
            p.errorParseo = true;
            p.errorMensaje = e.getMessage();
            p.lastTimeChecked = new Date();
            p.save();
            utilsService.requestBackup(getActivity());

            MaterialDialog dialog = dialogWeak.get();
            if (dialog != null && dialog.isShowing()) {
                dialog.incrementProgress(1);

                if (dialog.getCurrentProgress() == dialog.getMaxProgress()) {
                    dialog.dismiss();
                    utilsService.runOnUISafe(getActivity(), activity -> {
                        // Refresco el producto en la lista
                        int index = adapter.filterProductos.indexOf(p);
                        adapter.filterProductos.updateItemAt(index, p);
                    });
                    stopRefresing();
                }
            }

            Log.e(TAG, "Error parseando " + p.nombre + ": " + e.getMessage(), e);
        }
    }

    /**
     * Stops the pull-to-refresh indicator when the fragment is attached and the indicator is
     * running.
     */
    public void stopRefresing() {
        if (isAdded()) {
            if (swipeRefreshLayout != null) {
                if (swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }
    }

    /**
     * Rebinds every row, offers included, without changing the list.
     */
    public void updateAdapter() {

        if (!isAdded()) {
            return;
        }

        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    /**
     * Matches by id, since the caller may pass a different instance of the same product;
     * updateItemAt replaces the item and lets SortedList move it if its order changed.
     */
    public void updateAdapterByProduct(Producto p) {

        if (!isAdded()) {
            return;
        }

        for (int k = 0; k < adapter.filterProductos.size(); k++) {
            Producto pSearch = adapter.filterProductos.get(k);
            if (pSearch.getId() != null && pSearch.getId().equals(p.getId())) {
                adapter.filterProductos.updateItemAt(k, p);
            }
        }

    }

    /**
     * Removes the product from both adapter lists when the fragment is attached.
     */
    public void updateAdapterByProductRemoved(Producto p) {
        if (!isAdded()) {
            return;
        }
        adapter.removeProduct(p);
    }


    /**
     * After the user creates a list, the spinner is reloaded and the association dialog opens for
     * the product, so the new list can be picked at once.
     */
    public void crearLista(Producto producto) {

        Lista.crearLista(getActivity(), (object) -> {
            analytics.logCreateLista((Lista) object);
            loadListas();
            associateListas(producto);
        });
    }

    /**
     * Once the product's list is chosen, its row and any matching tablet detail are refreshed on
     * the UI thread, and loadListas refilters so the product may leave the current list.
     */
    public void associateListas(Producto p) {
        p.associateLista(getActivity(), (object) -> {

            utilsService.runOnUISafe(getActivity(), a -> {
                int index = adapter.filterProductos.indexOf(p);
                adapter.filterProductos.updateItemAt(index, p);
                updateDetalleInTablet(p.getId());
            });
            loadListas();

            if (p.lista != null) {
                analytics.logAssociateLista(p, p.lista);
            }
        });
    }

    /**
     * Nothing happens on submit; filtering already runs on every change.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * Keeps the text for later reapplying, filters the visible list and jumps to the top so
     * matches are seen first.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        searchValue = newText;
        adapter.filterProductos(newText);
        recyclerViewProductos.scrollToPosition(0);
        return false;
    }

    /**
     * popBackStack only enqueues a pop, so the entry count stays the same during the loop and one
     * pop is queued per entry.
     */
    void clearBackStack() {
        FragmentManager fm = getChildFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
            fm.popBackStack();
        }
    }

    /**
     * Only reached on phones, the only case where setHasOptionsMenu is turned on.
     */
    @Override
    public void onCreateOptionsMenu(Menu m, MenuInflater inflater) {
        super.onCreateOptionsMenu(m, inflater);

        inflater.inflate(R.menu.main, m);
        configureMenu(m);
    }

    /**
     * On tablets the materialSearchView field is pointed at the tablet search view, so every later
     * use of the field works on that one.
     */
    public void configureMenu(Menu m) {
        MenuItem item = m.findItem(R.id.action_search);

        if (utilsService.isTablet(getActivity())) {
            materialSearchView = materialSearchViewTablet;
        }

        if (materialSearchView != null) {
            materialSearchView.setMenuItem(item);

            materialSearchView.setHint(getString(R.string.home_search_hint));
            materialSearchView.setHintTextColor(getResources().getColor(R.color.colorPrimaryLight));

            materialSearchView.setOnQueryTextListener(new MaterialSearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return HomeFragment.this.onQueryTextSubmit(query);
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    return HomeFragment.this.onQueryTextChange(newText);
                }
            });

            materialSearchView.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {
                @Override
                public void onSearchViewShown() {
                    // Offer cards are removed while searching so results start at position 0.
                    if ((adapter.ofertas != null) && (!adapter.ofertas.isEmpty())) {
                        adapter.removeOfertas();
                    }

                    // Outside selection mode the stored search text is reset on open and close.
                    if (!showingSelectionMenu) {
                        searchValue = "";
                    }
                }

                @Override
                public void onSearchViewClosed() {
                    // On close the activity's offers are added back above the products.
                    if ((((MainActivity) getActivity()).ofertasNuevas != null) && (((MainActivity) getActivity()).ofertasNuevas.length > 0)) {
                        adapter.addOfertas(Arrays.asList(((MainActivity) getActivity()).ofertasNuevas));

                    }

                    if (!showingSelectionMenu) {
                        searchValue = "";
                    }
                }
            });
        }
    }

    /**
     * Rebinds all rows on start so texts such as the time since the last check are recomputed.
     */
    @Override
    public void onStart() {
        super.onStart();

        adapter.notifyItemRangeChanged(0, adapter.getItemCount());
    }

    /**
     * Each resume reloads offers, brings the toolbar in line with the current selection and resets
     * the filter panel to its hidden state.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "PREFS :" + prefs.getSharedPreferences().getAll().toString());
        loadOfertas();
        updateButtonsBar();

        moverFilterSearch();
    }

    /**
     * Builds a TreeSet from both sources, so entries that compare equal are kept once and the
     * result comes out in the set's sorted order; for example [A, B] and [B, C] give [A, B, C].
     */
    public Oferta[] unionOfertas(Oferta[] ofertas, List<Oferta> list) {
        TreeSet<Oferta> union = new TreeSet<>(Arrays.asList(ofertas));
        union.addAll(new TreeSet<>(list));

        return union.toArray(new Oferta[]{});
    }

    /**
     * On tablets the activity's offers go to the tablet home panel when it is in the pane. On
     * phones they are merged with any offers already shown and added to the adapter, which keeps
     * at most two; the list scrolls to the top only when no offers were shown before. With no
     * offers from the activity, shown offers are removed.
     */
    public void loadOfertas() {
        Oferta[] ofertas = ((MainActivity) getActivity()).ofertasNuevas;
        if ((ofertas != null) && (ofertas.length > 0)) {
            if (utilsService.isTablet(getActivity())) {

                // currentTabletFragment is set by loadFragmentInTablet, which updateViews calls on
                // tablets.
                Fragment f = currentTabletFragment.get();

                if (f instanceof HomeTabletFragment) {
                    ((HomeTabletFragment) f).loadOfertas(ofertas);
                }

            } else if (!utilsService.isTablet(getActivity())) {

                boolean scroll = true;
                // Si ya hay ofertas actualmente, las añado
                if ((adapter != null)
                        && (adapter.ofertas != null)
                        && (adapter.ofertas.size() > 0)) {
                    scroll = false;
                    ofertas = unionOfertas(ofertas, adapter.ofertas);
                }
                adapter.ofertasLoaded = true;
                adapter.addOfertas(Arrays.asList(ofertas));
                // The empty-state logic may have hidden the recycler; it is shown again on a
                // transparent background so offer cards appear over the noData layer.
                if (recyclerViewProductos.getVisibility() == View.GONE) {
                    recyclerViewProductos.setVisibility(View.VISIBLE);
                    recyclerViewProductos.setBackgroundColor(getResources().getColor(R.color.transparent));
                }

                if (scroll) {
                    recyclerViewProductos.smoothScrollToPosition(0);
                }
            }
        } else {
            if ((adapter.ofertas != null) && (!adapter.ofertas.isEmpty())) {
                adapter.removeOfertas();
            }
        }
    }

    /**
     * Stops the timer, hides the keyboard and closes an open FAB menu before the fragment leaves
     * the foreground.
     */
    @Override
    public void onPause() {

        if (autoUpdate != null) {
            autoUpdate.cancel();
        }

        utilsService.hideKeyboard(toolbar, getActivity());

        if (fabMenu != null && fabMenu.isMenuOpen()) {
            fabMenu.closeMenu();
        }
        super.onPause();
    }

    /**
     * Loading the tablet home panel first queues pops for the whole back stack. Each fragment
     * replaces the home_content pane, is tagged and stacked under its class name, and is
     * remembered in both currentTabletFragment and currentHomeFragment.
     */
    public void loadFragmentInTablet(Fragment fragment) {

        if (fragment instanceof HomeTabletFragment) {
            clearBackStack();
        }

        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

        String className = fragment.getClass().getName();

        currentTabletFragment = new WeakReference<>(fragment);

        transaction.replace(R.id.home_content, fragment, className);
        transaction.addToBackStack(className);

        // Para referencia
        currentHomeFragment = fragment;

        fabMenu.closeMenu();

        transaction.commit();
    }

    /**
     * The generated subclass inflates the layout in super; tablets skip the options menu because
     * their menu lives on toolbarHome.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (!utilsService.isTablet(getActivity())) {
            setHasOptionsMenu(true);
        }
        return v;
    }

    /**
     * Selects and filters by the spinner entry with the given id; an id with no entry changes
     * nothing.
     */
    public void selectList(long idLista) {
        int counter = 0;
        for (ListaSpinner ls : listas) {
            if (ls.id == idLista) {
                spinner.setSelectedIndex(counter);
                filtrar(ls);
            }
            counter++;
        }
    }

    /**
     * Handles a back press by closing the first open item among search, FAB menu and filter panel,
     * returning true; false means nothing was open and the caller should handle back itself.
     */
    public boolean popBackStack() {

        if (materialSearchView != null) {
            if (materialSearchView.isSearchOpen()) {
                materialSearchView.closeSearch();
                return true;
            }
        }

        if (fabMenu != null) {
            if (fabMenu.isMenuOpen()) {
                fabMenu.closeMenu();
                return true;
            }
        }


        if (showingFilter) {
            hideFilter();
            return true;
        }

        return false;
    }

    /**
     * When the tablet pane shows the detail of this product, that detail is popped and reloaded so
     * it shows the saved changes; other panes are left alone.
     */
    public void updateDetalleInTablet(long idProducto) {

        if (utilsService.isTablet(getActivity())) {
            Fragment f = currentTabletFragment.get();
            if (f != null) {
                if (f instanceof DetalleFragment) {

                    DetalleFragment df = ((DetalleFragment) f);

                    if (df.idProducto == idProducto) {
                        // Actualizo el detalle
                        getChildFragmentManager().popBackStack();
                        loadFragmentInTablet(DetalleFragment.newInstance(idProducto, null, null));
                    }
                }
            }
        }
    }

    /**
     * Caches the child views of one producto_principal card; selected mirrors whether the
     * product's id is in productosSelected at bind time.
     */
    static class ProductoHomeViewHolder extends RecyclerView.ViewHolder {

        TextView productoNombre;
        TextView productoPrecio;
        ImageView productoImagen;
        ImageView productoTienda;
        TextView productoUpdate;
        ImageView productoBtnMenu;
        ImageView productoError;
        ImageView productoPrioritario;
        ImageView productoNotification;
        Chip productoLista;
        TextView gastosEnvio;
        ImageView amazonPrime;
        ViewGroup cardView;
        boolean selected;

        public ProductoHomeViewHolder(View itemView) {
            super(itemView);
            productoNombre = (TextView) itemView.findViewById(R.id.producto_nombre);
            productoPrecio = (TextView) itemView.findViewById(R.id.producto_precio);
            productoImagen = (ImageView) itemView.findViewById(R.id.producto_imagen);
            productoTienda = (ImageView) itemView.findViewById(R.id.producto_tienda);
            productoUpdate = (TextView) itemView.findViewById(R.id.producto_update);
            productoBtnMenu = (ImageView) itemView.findViewById(R.id.producto_menu);
            productoError = (ImageView) itemView.findViewById(R.id.producto_error);
            productoPrioritario = (ImageView) itemView.findViewById(R.id.producto_prioritario);
            productoNotification = (ImageView) itemView.findViewById(R.id.producto_notification_on);
            productoLista = (Chip) itemView.findViewById(R.id.producto_lista);
            gastosEnvio = (TextView) itemView.findViewById(R.id.producto_gastosenvio);
            amazonPrime = (ImageView) itemView.findViewById(R.id.producto_info_amazon_prime);
            cardView = (ViewGroup) itemView.findViewById(R.id.cv);
        }
    }

    /**
     * Caches the child views of one oferta_principal card.
     */
    static class OfertaHomeViewHolder extends RecyclerView.ViewHolder {

        TextView ofertaTitular;
        TextView ofertaDescripcion;
        ImageView ofertaImagen;
        ImageView ofertaTienda;
        ImageView ofertaBtnMenu;
        ViewGroup cardView;
        boolean selected;

        OfertaHomeViewHolder(View itemView) {
            super(itemView);
            ofertaTitular = (TextView) itemView.findViewById(R.id.oferta_titular);
            ofertaDescripcion = (TextView) itemView.findViewById(R.id.oferta_desc);
            ofertaImagen = (ImageView) itemView.findViewById(R.id.oferta_imagen);
            ofertaTienda = (ImageView) itemView.findViewById(R.id.oferta_tienda);
            ofertaBtnMenu = (ImageView) itemView.findViewById(R.id.oferta_menu);
            cardView = (ViewGroup) itemView.findViewById(R.id.cv);
        }
    }

    /**
     * Shows offers at positions 0 to n-1 and products after them. For example with 2 offers and 5
     * products getItemCount is 7 and position 4 shows filterProductos item 2.
     */
    static class ProductoHomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private static final int TIPO_PRODUCTO = 1;
        private static final int TIPO_OFERTA = 0;
        /**
         * Every product loaded for the current list, whether or not it matches the search;
         * filterProductos holds the sorted subset actually shown.
         */
        private List<Producto> allProductos;
        List<Oferta> ofertas;
        boolean ofertasLoaded;
        SortedList<Producto> filterProductos;
        int lastPosition = -1;
        /**
         * Weak so the adapter does not keep the fragment alive; once it is gone the comparator
         * returns 0 and binding stops.
         */
        WeakReference<HomeFragment> fWeak;

        ProductoHomeAdapter(HomeFragment fragment) {
            fWeak = new WeakReference<>(fragment);
            filterProductos = new SortedList<>(Producto.class, new SortedListAdapterCallback<Producto>(this) {

                // Orders products by the fragment's current sort.
                @Override
                public int compare(Producto o1, Producto o2) {
                    HomeFragment fragment = fWeak.get();
                    if (fragment == null) {
                        return 0;
                    }

                    switch (fragment.sort) {
                        case ALERTA:
                            // ALERTA puts products with any of the three alerts before those with
                            // none, for example o1 with alertaPorPrecio against o2 with no alert
                            // gives -1; otherwise names decide, ignoring case.
                            if (o1.alertaPorPrecio || o1.alertaDisponibilidad || o1.alertaBajadaPrecio) {
                                if (!o2.alertaPorPrecio && !o2.alertaDisponibilidad && !o2.alertaBajadaPrecio) {
                                    return -1;
                                }
                            } else if (!o1.alertaPorPrecio && !o1.alertaDisponibilidad && !o1.alertaBajadaPrecio) {
                                if (o2.alertaPorPrecio || o2.alertaDisponibilidad || o2.alertaBajadaPrecio) {
                                    return 1;
                                }
                            }

                            return o1.nombre.compareToIgnoreCase(o2.nombre);
                        case NOMBRE: // A-Z
                            // NOMBRE puts priority products first, then compares names ignoring
                            // case.
                            if (o1.prioritario && !o2.prioritario) {
                                return -1;
                            } else if (!o1.prioritario && o2.prioritario) {
                                return 1;
                            } else {
                                return o1.nombre.compareToIgnoreCase(o2.nombre);
                            }
                        case LISTA: // Por lista
                            // LISTA puts products with a list before those without, orders
                            // different lists by list name and products of the same list, or both
                            // without one, by product name.
                            if ((o1.lista != null) && (o2.lista == null)) {
                                return -1;
                            } else if ((o1.lista == null) && (o2.lista != null)) {
                                return 1;
                            } else if ((o1.lista != null) && (o2.lista != null) && (o2.lista.getId() != o1.lista.getId())) {
                                return o1.lista.nombre.compareToIgnoreCase(o2.lista.nombre);
                            } else if (((o1.lista != null) && (o2.lista != null)) && (o2.lista.getId() == o1.lista.getId())) {
                                return o1.nombre.compareToIgnoreCase(o2.nombre);
                            } else {
                                return o1.nombre.compareToIgnoreCase(o2.nombre);
                            }
                        case TIENDA:

                            // TIENDA orders products of the same store code by name, others by the
                            // stores' display names.
                            if (o1.tienda.equalsIgnoreCase(o2.tienda)) {
                                return o1.nombre.compareToIgnoreCase(o2.nombre);
                            } else {

                                TiendaInterface t1 = fragment.tiendasService.getTienda(TiendasEnum.fromCodigo(o1.tienda));
                                TiendaInterface t2 = fragment.tiendasService.getTienda(TiendasEnum.fromCodigo(o2.tienda));

                                return t1.getNombre().compareToIgnoreCase(t2.getNombre());
                            }

                        case PRECIO:
                            // PRECIO puts positive prices before zero or negative ones and sorts
                            // positive prices ascending, for example 5.0 against 0 gives -1 and
                            // 3.0 against 7.0 a negative value; two non-positive prices compare as
                            // equal.
                            if ((Double.compare(o1.price, 0d) <= 0) && (Double.compare(o2.price, 0d) > 0)) {
                                return 1;
                            } else if ((Double.compare(o1.price, 0d) > 0) && (Double.compare(o2.price, 0d) <= 0)) {
                                return -1;
                            } else if ((Double.compare(o1.price, 0d) <= 0) && (Double.compare(o2.price, 0d) <= 0)) {
                                return 0;
                            } else {
                                return o1.price.compareTo(o2.price);
                            }
                    }

                    // Reached when sort is null.
                    return 0;
                }

                @Override
                public boolean areContentsTheSame(Producto a, Producto b) {
                    // Decides whether an update sends onChanged and rebinds the card.
                    return contentsEquals(a, b);
                }

                @Override
                public boolean areItemsTheSame(Producto a, Producto b) {
                    // Items are the same product when their ids match, whatever the instance.
                    return a.getId().longValue() == b.getId().longValue();
                }

                // The offer cards sit above the products, so list positions reach the adapter
                // shifted by their count.
                private int offset() {
                    return ofertas != null ? ofertas.size() : 0;
                }

                @Override
                public void onInserted(int position, int count) {
                    notifyItemRangeInserted(position + offset(), count);
                }

                @Override
                public void onRemoved(int position, int count) {
                    notifyItemRangeRemoved(position + offset(), count);
                }

                @Override
                public void onMoved(int fromPosition, int toPosition) {
                    notifyItemMoved(fromPosition + offset(), toPosition + offset());
                }

                @Override
                public void onChanged(int position, int count, Object payload) {
                    notifyItemRangeChanged(position + offset(), count, payload);
                }
            });
        }

        /**
         * Compares only the fields a card shows, stopping at the first difference: name, priority,
         * price when both have one, availability, premium, seller, list, and whether any alert is
         * on. For example a with only alertaPorPrecio and b with only alertaDisponibilidad still
         * count as equal.
         */
        public boolean contentsEquals(Producto a, Producto b) {
            boolean equals = true;
            equals = a.getNombreFinal().equals(b.getNombreFinal());
            if (equals) {
                equals = a.prioritario == b.prioritario;
            }
            if (equals && (a.price != null) && (b.price != null)) {
                equals = a.price.equals(b.price);
            }
            if (equals) {
                equals = a.disponible == b.disponible;
            }
            if (equals) {
                equals = a.premium == b.premium;
            }
            if (equals) {
                equals = TextUtils.equals(a.vendidoPor, b.vendidoPor);
            }
            if (equals) {
                if ((a.lista != null) && (b.lista != null)) {
                    equals = a.lista.equals(b.lista);
                } else if (((a.lista != null) && (b.lista == null) || ((a.lista == null) && (b.lista != null)))) {
                    equals = false;
                }
            }
            if (equals) {

                boolean alertasContentEquals = false;
                boolean aAlerta = a.alertaBajadaPrecio || a.alertaDisponibilidad || a.alertaPorPrecio;
                boolean bAlerta = b.alertaBajadaPrecio || b.alertaDisponibilidad || b.alertaPorPrecio;
                alertasContentEquals = aAlerta == bAlerta;
                equals = alertasContentEquals;
            }

            return equals;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions below the offer count are offer cards, the rest products.
            if ((ofertas != null) && (position < ofertas.size())) {
                return TIPO_OFERTA;
            } else {
                return TIPO_PRODUCTO;
            }
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {

            // Inflates the card layout for the view type.
            switch (type) {
                case TIPO_OFERTA:
                    View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.oferta_principal, viewGroup, false);
                    return new OfertaHomeViewHolder(v);
                case TIPO_PRODUCTO:
                    View v2 = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.producto_principal, viewGroup, false);
                    return new ProductoHomeViewHolder(v2);
            }
            return null;
        }

        /**
         * Replaces the offers: shown ones are removed first, then at most the first two are
         * inserted at the top; for example five offers insert positions 0 and 1.
         */
        void addOfertas(List<Oferta> ofertasExterno) {

            this.removeOfertas();

            if (ofertasExterno.size() > 2) {
                this.ofertas = new ArrayList<>(2);
                this.ofertas.addAll(ofertasExterno.subList(0, 2));
                this.notifyItemRangeInserted(0, 2);
            } else {
                this.ofertas = new ArrayList<>(ofertasExterno.size());
                this.ofertas.addAll(ofertasExterno);
                this.notifyItemRangeInserted(0, ofertasExterno.size());
            }
        }

        /**
         * The list is cleared before the removal is notified so getItemCount already matches; the
         * list object itself is kept.
         */
        void removeOfertas() {

            if ((this.ofertas != null) && (!this.ofertas.isEmpty())) {

                int size = this.ofertas.size();
                this.ofertas.clear();
                this.notifyItemRangeRemoved(0, size);
            }
        }

        /**
         * Case-insensitive substring match on the final name: matches not shown are added and
         * shown non-matches removed. An empty text matches every product, so clearing the search
         * shows all again; "tv" matches "Smart TV".
         */
        void filterProductos(String newText) {

            if ((allProductos != null) && (!allProductos.isEmpty())) {
                for (Producto p : allProductos) {
                    if (p.getNombreFinal().toUpperCase().contains(newText.toUpperCase())) {
                        if (filterProductos.indexOf(p) == -1) {
                            filterProductos.add(p);
                        }
                        continue;
                    }

                    if (filterProductos.indexOf(p) != -1) {
                        filterProductos.remove(p);
                    }
                }
            }
        }

        /**
         * Looks for a shown product with the same id; a match is replaced in place, otherwise the
         * product is added at its sorted position.
         */
        public void addProducto(Producto p) {
            boolean found = false;
            int foundIndex = -1;
            for (int k = filterProductos.size() - 1; k >= 0; k--) {
                Producto currentProducto = filterProductos.get(k);
                if (currentProducto.getId() != null && currentProducto.getId().equals(p.getId())) {
                    found = true;
                    foundIndex = k;
                }
            }

            if (found) {
                filterProductos.updateItemAt(foundIndex, p);
            } else {
                filterProductos.add(p);
            }
        }

        /**
         * Adopts the given list as allProductos without copying, adds or updates each product,
         * then removes shown products no longer in it, walking backwards so removals do not shift
         * entries still to be checked.
         */
        public void setProductos(List<Producto> allProductos) {

            this.allProductos = allProductos;

            if (allProductos != null) {

                for (Producto p : allProductos) {
                    addProducto(p);
                }

                // Buscar productos que se borraron
                if (filterProductos.size() > 0) {

                    for (int k = filterProductos.size() - 1; k >= 0; k--) {
                        Producto pSearch = filterProductos.get(k);
                        if (!allProductos.contains(pSearch)) {
                            filterProductos.removeItemAt(k);
                        }
                    }
                }
            }
        }


        @Override
        public int getItemCount() {
            // Counts products and offers, treating a missing list as empty.
            int productosSize = filterProductos != null ? filterProductos.size() : 0;
            int ofertasSize = ofertas != null ? ofertas.size() : 0;
            return productosSize + ofertasSize;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Binding stops when the fragment is gone.
            final HomeFragment fragment = fWeak.get();

            if (fragment == null) {
                return;
            }

            if (holder.getItemViewType() == TIPO_PRODUCTO) {
                final ProductoHomeViewHolder pHolder = (ProductoHomeViewHolder) holder;
                // Offers come first, so their count is subtracted to reach the product index.
                final Producto p = filterProductos.get(position - (ofertas != null ? ofertas.size() : 0));

                // Transition names carry the product id so showDetailFragment can match shared
                // elements with the detail screen.
                ViewCompat.setTransitionName(pHolder.productoImagen, "image" + p.getId());
                ViewCompat.setTransitionName(pHolder.productoNombre, "nombre" + p.getId());
                ViewCompat.setTransitionName(pHolder.productoPrecio, "precio" + p.getId());
                ViewCompat.setTransitionName(pHolder.productoTienda, "tienda" + p.getId());
                ViewCompat.setTransitionName(pHolder.productoLista, "lista" + p.getId());
                ViewCompat.setTransitionName(pHolder.amazonPrime, "prime" + p.getId());


                // A store code with no store leaves the logo unset.
                TiendaInterface tienda = fragment.tiendasService.getTienda(TiendasEnum.fromCodigo(p.tienda));

                pHolder.productoNombre.setText(p.getNombreFinal());
                pHolder.productoPrecio.setText(fragment.utilsService.formatPrice(p));
                if (tienda != null) {
                    pHolder.productoTienda.setImageResource(tienda.getResourceIdLogo());
                }
                pHolder.productoUpdate.setText(fragment.getString(R.string.home_ult_actualizacion, fragment.utilsService.formatDateSince(p.lastTimeChecked)));
                // Available products show the price in the accent color, unavailable ones in light
                // gray.
                pHolder.productoPrecio.setTextColor(p.disponible
                        ? fragment.getResources().getColor(R.color.colorAccent)
                        : Color.LTGRAY);

                // The parse error icon shows only in debug builds.
                if (fragment.utilsService.isDebug()) {
                    pHolder.productoError.setVisibility(p.errorParseo ? View.VISIBLE : View.GONE);
                } else {
                    pHolder.productoError.setVisibility(View.GONE);
                }

                pHolder.productoNotification.setVisibility(p.alertaBajadaPrecio || p.alertaDisponibilidad || p.alertaPorPrecio ? View.VISIBLE : View.GONE);
                if (fragment.utilsService.isDarkMode(fragment.getActivity())) {
                    ImageViewCompat.setImageTintList(pHolder.productoNotification, ColorStateList.valueOf(fragment.getResources().getColor(R.color.colorSecondaryText)));
                }
                pHolder.productoPrioritario.setVisibility(p.prioritario ? View.VISIBLE : View.GONE);

                // Available products show the shipping cost for the country in the pais preference
                // when it is above 0, otherwise the shipping included text; unavailable ones hide
                // the line.
                if (p.disponible) {
                    pHolder.gastosEnvio.setVisibility(View.VISIBLE);

                    if ((p.getGastosEnvio(Pais.fromCodigo(fragment.prefs.pais().get())) != null) && (Double.compare(p.getGastosEnvio(Pais.fromCodigo(fragment.prefs.pais().get())), 0d) > 0)) {
                        pHolder.gastosEnvio.setText(fragment.getString(R.string.gastos_envio_precio, fragment.utilsService.formatPrice(p.getGastosEnvio(Pais.fromCodigo(fragment.prefs.pais().get())), p.moneda)));
                    } else {
                        pHolder.gastosEnvio.setText(fragment.getString(R.string.envio_incluido));
                    }
                } else {
                    pHolder.gastosEnvio.setVisibility(View.GONE);
                }

                // Highlight selected
                pHolder.selected = fragment.productosSelected.containsKey(p.getId());

                // The card's selected state drives the highlight of selected products.
                pHolder.cardView.setSelected(pHolder.selected);

                if (p.lista != null) {
                    pHolder.productoLista.setVisibility(View.VISIBLE);
                    pHolder.productoLista.setText(p.lista.nombre);
                    pHolder.productoLista.setChipBackgroundColorResource(R.color.chip_on);
                } else {
                    pHolder.productoLista.setVisibility(View.GONE);
                }

                // Picasso loads the image into the card asynchronously.
                Picasso.with(fragment.getActivity()).load(p.imagenUrl).into(pHolder.productoImagen);

                // Long click (seleccionar producto para otras acciones)
                pHolder.cardView.setOnLongClickListener(view -> {
                    // A long click adds or removes the product from the selection, updates the
                    // toolbar and rebinds only this row, adding the offer count to reach its
                    // adapter position.
                    if (fragment.productosSelected.containsKey(p.getId())) {
                        fragment.productosSelected.remove(p.getId());
                    } else {
                        fragment.productosSelected.put(p.getId(), p);
                    }

                    fragment.updateButtonsBar();
                    this.notifyItemChanged(filterProductos.indexOf(p) + (ofertas != null ? ofertas.size() : 0));

                    return true;
                });

                pHolder.cardView.setOnClickListener(view -> {

                    // In selection mode a tap toggles selection like a long click; otherwise it
                    // opens the detail with the card's views as shared elements.
                    if (fragment.showingSelectionMenu) {
                        if (fragment.productosSelected.containsKey(p.getId())) {
                            fragment.productosSelected.remove(p.getId());
                        } else {
                            fragment.productosSelected.put(p.getId(), p);
                        }

                        fragment.updateButtonsBar();
                        this.notifyItemChanged(filterProductos.indexOf(p) + (ofertas != null ? ofertas.size() : 0));

                    } else {
                        DetalleFragment df = DetalleFragment.newInstance(p.getId(), p.getId().intValue(), p);

                        ((MainActivity) fragment.getActivity()).showDetailFragment(df, pHolder.cardView, pHolder.productoImagen,
                                pHolder.productoNombre, pHolder.productoPrecio, pHolder.productoTienda, pHolder.productoLista, pHolder.amazonPrime);
                    }


                });

                // Stores of type TiendaAmazonAbstract show the premium badge; when a seller is
                // known and shipping is missing or 0, the shipping line shows the seller instead.
                if (tienda instanceof TiendaAmazonAbstract) {
                    pHolder.amazonPrime.setVisibility(p.premium ? View.VISIBLE : View.GONE);

                    if (p.premium && fragment.utilsService.isDarkMode(fragment.getActivity())) {
                        ImageViewCompat.setImageTintList(pHolder.amazonPrime, ColorStateList.valueOf(fragment.getResources().getColor(R.color.colorSecondaryText)));
                    }

                    if ((p.vendidoPor != null) && (!p.vendidoPor.isEmpty())) {

                        if ((p.getGastosEnvio(Pais.fromCodigo(fragment.prefs.pais().get())) == null) || (p.getGastosEnvio(Pais.fromCodigo(fragment.prefs.pais().get())) == 0d)) {
                            pHolder.gastosEnvio.setText(fragment.getString(R.string.vendido_por, p.vendidoPor));
                        }
                    }

                } else {
                    pHolder.amazonPrime.setVisibility(View.GONE);
                }


                // The button icon switches while the popup is open and returns when it is
                // dismissed.
                pHolder.productoBtnMenu.setOnClickListener(view -> {
                    pHolder.productoBtnMenu.setImageResource(R.drawable.ic_action_contract);

                    PopupMenu popupMenu = new PopupMenu(fragment.getActivity(), pHolder.productoBtnMenu);
                    popupMenu.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
                    popupMenu.getMenuInflater().inflate(R.menu.menu_popup, popupMenu.getMenu());
                    popupMenu.setOnDismissListener(popup -> pHolder.productoBtnMenu.setImageResource(R.drawable.ic_action_expand));

                    // Only the priority action that applies is shown.
                    popupMenu.getMenu().findItem(R.id.popup_add_prioritario).setVisible(!p.prioritario);
                    popupMenu.getMenu().findItem(R.id.popup_remove_prioritario).setVisible(p.prioritario);

                    popupMenu.setOnMenuItemClickListener(menuItem -> {
                        switch (menuItem.getItemId()) {
                            case R.id.popup_update:

                                // Without a connection an indefinite snackbar explains why and
                                // nothing is updated.
                                if (!fragment.utilsService.dataConnectionAvailable(fragment.getActivity())) {
                                    Snackbar snack = Snackbar.make(fragment.getView(), R.string.no_data_no_update, Snackbar.LENGTH_INDEFINITE);
                                    snack.setAction(R.string.aceptar, view1 -> snack.dismiss());
                                    snack.show();
                                    return true;
                                }

                                // The progress dialog is posted to the UI thread and stored in
                                // dialogWeak, where the success callback finds it to dismiss it.
                                fragment.utilsService.runOnUISafe(fragment.getActivity(), activity -> {
                                    MaterialDialog dialog = new MaterialDialog.Builder(fragment.getActivity())
                                            .title(R.string.home_actualizando)
                                            .content(fragment.getString(R.string.home_actualizando_producto, p.getNombreFinal()))
                                            .progressIndeterminateStyle(true)
                                            .progress(true, 0)
                                            .show();

                                    fragment.dialogWeak = new WeakReference<>(dialog);
                                });

                                fragment.tiendasService.updateProduct(p, (object) -> {
                                    MaterialDialog dialog = fragment.dialogWeak.get();
                                    if ((dialog != null) && (fragment != null)) {
                                        fragment.utilsService.runOnUISafe(fragment.getActivity(), activity -> {
                                            dialog.dismiss();
                                            Snackbar.make(fragment.getView(), R.string.actualizacion_terminada, Snackbar.LENGTH_SHORT).show();
                                            fragment.updateDetalleInTablet(p.getId());
                                        });
                                    }
                                    // The row index is taken when the update finishes, then the
                                    // row is replaced on the UI thread.
                                    int index = filterProductos.indexOf(p);
                                    fragment.utilsService.runOnUISafe(fragment.getActivity(), a -> filterProductos.updateItemAt(index, p));
                                }, (object, t) -> {
                                    t.printStackTrace();
                                    fragment.utilsService.runOnUISafe(fragment.getActivity(), activity -> {
                                        fragment.utilsService.showError(fragment, t.getMessage());
                                    });
                                });

                                return true;

                            case R.id.popup_remove_prioritario:
                            case R.id.popup_add_prioritario:


                                // Flips and saves the priority and moves the product to the end of
                                // allProductos. On the UI thread the row is replaced, rebound and
                                // recalculated so the NOMBRE order can move it into or out of the
                                // priority group, then the list scrolls to its new index.
                                p.prioritario = !p.prioritario;
                                p.save();
                                allProductos.remove(p);
                                allProductos.add(p);

                                fragment.utilsService.runOnUISafe(fragment.getActivity(), activity -> {

                                    Snackbar.make(fragment.getView(), p.prioritario ? R.string.add_priority : R.string.remove_priority, Snackbar.LENGTH_SHORT).show();
                                    for (int k = 0; k < filterProductos.size(); k++) {
                                        if (filterProductos.get(k).getId() == p.getId()) {
                                            filterProductos.updateItemAt(k, p);
                                            fragment.adapter.notifyItemChanged(k + (ofertas != null ? ofertas.size() : 0));
                                            filterProductos.recalculatePositionOfItemAt(k);
                                        }
                                    }
                                    fragment.recyclerViewProductos.smoothScrollToPosition(filterProductos.indexOf(p));

                                    fragment.updateDetalleInTablet(p.getId());

                                });


                                return true;

                            case R.id.popup_masinfo:

                                // Same detail screen and shared elements as a plain tap.
                                DetalleFragment df = DetalleFragment.newInstance(p.getId(), p.getId().intValue(), p);
                                ((MainActivity) fragment.getActivity()).showDetailFragment(df, pHolder.cardView, pHolder.productoImagen,
                                        pHolder.productoNombre, pHolder.productoPrecio, pHolder.productoTienda, pHolder.productoLista, pHolder.amazonPrime);

                                return true;


                            case R.id.popup_borrar:
                                fragment.utilsService.runOnUISafe(fragment.getActivity(), a ->
                                        new MaterialDialog.Builder(fragment.getActivity())
                                                .title(R.string.home_eliminar)
                                                .content(fragment.getString(R.string.home_eliminar_content, p.getNombreFinal(), (tienda != null ? tienda.getNombre() : "")))
                                                .positiveText(R.string.eliminar)
                                                .positiveColor(fragment.getActivity().getResources().getColor(R.color.colorAccent))
                                                .onPositive((materialDialog, dialogAction) -> {
                                                    // After confirmation the product leaves both lists
                                                    // and the database, loadListas refilters, and on
                                                    // tablets a detail of this product in the pane is
                                                    // replaced by the home panel.
                                                    filterProductos.remove(p);
                                                    allProductos.remove(p);
                                                    p.delete();
                                                    fragment.loadListas();

                                                    if (fragment.utilsService.isTablet(fragment.getActivity())) {

                                                        // Saco el fragment actual de la pantalla. Si es un detalle del producto borrado, muestro el vacío
                                                        Fragment f = fragment.currentTabletFragment.get();
                                                        if ((f != null) && (f instanceof DetalleFragment) && p.getId() != null && p.getId().equals(((DetalleFragment) f).idProducto)) {
                                                            fragment.loadFragmentInTablet(HomeTabletFragment.newInstance());
                                                        }
                                                    }

                                                })
                                                .negativeText(R.string.cancelar)
                                                .onNegative((materialDialog, dialogAction) -> materialDialog.dismiss())
                                                .show());

                                return true;

                            case R.id.popup_comprar:
                                // Opens the product's address in the in-app browser.
                                fragment.utilsService.openInternalBrowser(fragment.getActivity(), p.url);

                                return true;

                            case R.id.popup_listas:
                                fragment.associateListas(p);
                                return true;
                        }

                        // Any other item also counts as handled.
                        return true;
                    });

                    popupMenu.show();
                });


            } else {

                final OfertaHomeViewHolder ofertaHolder = (OfertaHomeViewHolder) holder;
                // Offers come first, so the adapter position is the offer index.
                final Oferta o = ofertas.get(position);
                TiendaInterface tienda = fragment.tiendasService.getTienda(TiendasEnum.fromCodigo(o.tienda));

                ofertaHolder.ofertaTitular.setText(o.titulo);
                ofertaHolder.ofertaDescripcion.setText(o.descripcion);

                if (tienda != null) {
                    ofertaHolder.ofertaTienda.setImageResource(tienda.getResourceIdLogo());
                }

                Picasso.with(fragment.getActivity()).load(o.urlImage).into(ofertaHolder.ofertaImagen);

                // The card and its menu button open the same popup.
                ofertaHolder.cardView.setOnClickListener(view -> showPopupOfertas(ofertaHolder, o, position, fragment));

                ofertaHolder.ofertaBtnMenu.setOnClickListener(view -> showPopupOfertas(ofertaHolder, o, position, fragment));

            }
        }

        /**
         * Offers a popup to open the offer through the store's affiliate address, hide this card,
         * or stop showing offers after confirming.
         */
        void showPopupOfertas(OfertaHomeViewHolder pHolder, Oferta oferta, int position, HomeFragment fragment) {
            pHolder.ofertaBtnMenu.setImageResource(R.drawable.ic_action_contract);

            PopupMenu popupMenu = new PopupMenu(fragment.getActivity(), pHolder.ofertaBtnMenu);
            popupMenu.setGravity(Gravity.BOTTOM | Gravity.RIGHT);
            popupMenu.getMenuInflater().inflate(R.menu.menu_popup_ofertas, popupMenu.getMenu());
            popupMenu.setOnDismissListener(popup -> pHolder.ofertaBtnMenu.setImageResource(R.drawable.ic_action_expand));

            popupMenu.setOnMenuItemClickListener(item -> {
                switch (item.getItemId()) {
                    case R.id.popup_oferta_ver:
                        TiendaInterface tienda = fragment.tiendasService.getTienda(TiendasEnum.fromCodigo(oferta.tienda));
                        fragment.utilsService.openInternalBrowser(fragment.getActivity(), tienda.getURLAff(oferta.url));
                        break;
                    case R.id.popup_oferta_ocultar:
                        // The offer's index now, not the position captured at bind time, which a
                        // card hidden above it has shifted. Offers sit at the top of the adapter,
                        // so the index is also the adapter position.
                        int index = ofertas.indexOf(oferta);
                        ofertas.remove(index);
                        notifyItemRemoved(index);
                        break;
                    case R.id.popup_oferta_no_mostrar:

                        new MaterialDialog.Builder(fragment.getActivity())
                                .title(R.string.home_no_mostrar_promos_title)
                                .content(R.string.home_no_mostrar_promos_summary)
                                .positiveText(fragment.getString(R.string.aceptar).toUpperCase())
                                .negativeText(fragment.getString(R.string.cancelar).toUpperCase())
                                .onPositive((dialog, action) -> {
                                    // Stops offers in the preference, drops the activity's offers
                                    // and reloads, so loadOfertas removes the shown cards.
                                    fragment.prefs.mostrarPromocionesNuevaEnHome().put(false);
                                    ((MainActivity) fragment.getActivity()).ofertasNuevas = null;
                                    fragment.loadOfertas();
                                }).show();
                        break;
                }
                return true;
            });

            popupMenu.show();
        }

        /**
         * Removes the product from both lists; the SortedList removal notifies the recycler.
         */
        public void removeProduct(Producto p) {
            allProductos.remove(p);
            filterProductos.remove(p);
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        /**
         * Moves the product to the end of allProductos and replaces the shown item at the given
         * index, where SortedList may move it again if its order changed.
         */
        public void updateProduct(Producto product, int index) {
            allProductos.remove(product);
            allProductos.add(product);
            filterProductos.updateItemAt(index, product);
        }
    }

    /**
     * The numbers are what the ordenHome preference stores; fromValue maps them back and returns
     * null for anything else.
     */
    public enum HomeSort {

        NOMBRE(1),
        LISTA(2),
        PRECIO(3),
        ALERTA(4),
        TIENDA(5);

        private final int value;

        HomeSort(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static HomeSort fromValue(int value) {
            switch (value) {
                case 1:
                    return NOMBRE;
                case 2:
                    return LISTA;
                case 3:
                    return PRECIO;
                case 4:
                    return ALERTA;
                case 5:
                    return TIENDA;
            }

            return null;
        }
    }

    /**
     * Toggles the search filter panel.
     */
    @Click
    public void buscadorZokea() {
        if (showingFilter) {
            hideFilter();
        } else {
            showFilter();
        }
    }

    /**
     * Resets the filter panel to hidden: moved up by its own height, transparent and gone, the
     * start point showFilter slides from. The local ArrayAdapter fills the filter spinner with the
     * store and price options, where search() treats index 0 as store; the product adapter field
     * is not touched.
     */
    @UiThread
    void moverFilterSearch() {
        if (searchFilter != null) {
            searchFilter.setTranslationY(-searchFilter.getHeight());
            searchFilter.setAlpha(0f);
            searchFilter.setVisibility(View.GONE);

            ArrayAdapter adapter = new ArrayAdapter(getActivity(), R.layout.spinner_style, new String[]{getString(R.string.search_filter_tienda), getString(R.string.search_filter_precio)});
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            buscadorSpinner.setAdapter(adapter);

            fillTiendas();
        }
    }

    /**
     * EasyPermissions calls this again once RECORD_AUDIO_PERMISSION_REQUEST_CODE is granted.
     * onRequestPermissionsResult forwards the results to it.
     */
    @Click(R.id.microphoneBtn)
    @AfterPermissionGranted(Constantes.RECORD_AUDIO_PERMISSION_REQUEST_CODE)
    void microphone() {

        // The speech session starts only from the permission callback; start of speech shows the
        // progress area, partial results fill the search box as they come and the final result
        // replaces them and hides the progress area.
        utilsService.requestPermissionRecordAudio(getActivity(), (object) -> {
            Logger.setLogLevel(Logger.LogLevel.DEBUG);

            try {
                Speech.getInstance().setGetPartialResults(true);
                Speech.getInstance().startListening(speechProgressView, new SpeechDelegate() {

                    @Override
                    public void onStartOfSpeech() {
                        Log.i("speech", "speech recognition is now active");
                        progressContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSpeechRmsChanged(float value) {
                        Log.d("speech", "rms is now: " + value);
                    }

                    @Override
                    public void onSpeechPartialResults(List<String> results) {
                        // Partial results are joined with spaces, which leaves a trailing space in
                        // the field.
                        StringBuilder str = new StringBuilder();
                        for (String res : results) {
                            str.append(res).append(" ");
                        }


                        searchView.setText(str);

                        Log.i("speech", "partial result: " + str.toString().trim());
                    }

                    @Override
                    public void onSpeechResult(String result) {
                        Log.i("speech", "result: " + result);
                        progressContainer.setVisibility(View.GONE);
                        searchView.setText(result);
                    }

                });

            } catch (SpeechRecognitionNotAvailable exc) {
                // When recognition cannot run on this device the microphone button is hidden.
                Log.e("speech", "Speech recognition is not available on this device!");
                microphoneBtn.setVisibility(View.GONE);
            } catch (GoogleVoiceTypingDisabledException exc) {
                Log.e("speech", "Google voice typing must be enabled!");
                microphoneBtn.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Rebuilds the chosen stores from the tiendasBusqueda preference. With no stored choice every
     * store of the user's country is chosen and persisted; otherwise each stored code is mapped to
     * its store. The button shows how many stores are chosen.
     */
    void fillTiendas() {
        tiendas = new ArrayList<>();

        Set<String> stringSelected = prefs.tiendasBusqueda().get();

        if ((stringSelected == null) || (stringSelected.isEmpty())) {

            // A new set is written: one changed after it was read would not reach the file.
            Set<String> seleccion = new ArraySet<>();
            List<TiendaInterface> tiendasCountry = tiendasService.getTiendasCountrySort(Pais.fromCodigo(prefs.pais().get()));
            for (TiendaInterface ti : tiendasCountry) {
                seleccion.add(ti.getCodigo().getCodigo());
                tiendas.add(ti);
            }
            prefs.tiendasBusqueda().put(seleccion);
        } else {
            for (String key : stringSelected) {
                TiendaInterface tienda = tiendasService.getTienda(TiendasEnum.fromCodigo(key));
                tiendas.add(tienda);
            }
        }

        btnTiendas.setText(getString(R.string.tiendas_count, tiendas.size()));
    }

    @Click(R.id.btnTiendas)
    void selectTiendas() {

        // Pre-checks the country's stores whose codes are stored, by their index in the country
        // list.
        List<TiendaInterface> tiendasCountry = tiendasService.getTiendasCountrySort(Pais.fromCodigo(prefs.pais().get()));

        List<Integer> tiendasId = new ArrayList<>();

        int counter = 0;
        for (TiendaInterface ti : tiendasCountry) {
            Set<String> stringSelected = prefs.tiendasBusqueda().get();
            if (stringSelected.contains(ti.getCodigo().getCodigo())) {
                tiendasId.add(counter);
            }
            counter++;
        }

        MaterialDialog.Builder builder = new MaterialDialog.Builder(getActivity());
        builder
                .title(R.string.home_search_seleccione_tiendas)
                .items(tiendasCountry)
                .autoDismiss(false)
                .itemsCallbackMultiChoice(tiendasId.toArray(new Integer[]{}),
                        (dialog, which, text) -> {
                            // The checked indexes are turned into store codes, stored and shown as
                            // a count through fillTiendas.
                            Set<String> seleccion = new ArraySet<>();

                            if ((which != null) && (which.length > 0)) {
                                for (Integer item : which) {
                                    seleccion.add(tiendasCountry.get(item).getCodigo().getCodigo());
                                }
                            }
                            prefs.tiendasBusqueda().put(seleccion);

                            fillTiendas();
                            return true;
                        })
                .onNeutral((dialog, which) -> {
                    // The all button stores every store code and checks every row.
                    Set<String> seleccion = new ArraySet<>();
                    for (TiendaInterface ti : tiendasCountry) {
                        seleccion.add(ti.getCodigo().getCodigo());
                    }
                    prefs.tiendasBusqueda().put(seleccion);

                    dialog.selectAllIndices(true);
                })
                .onNegative((dialog, which) -> {
                    // The none button stores an empty set and unchecks every row.
                    prefs.tiendasBusqueda().put(new ArraySet<>());
                    dialog.clearSelectedIndices(false);
                })
                .onPositive((dialog, which) -> {
                    // autoDismiss is off, so accepting with nothing checked shows a message and
                    // keeps the dialog open; with a choice it closes.
                    if (dialog.getSelectedIndices() == null || dialog.getSelectedIndices().length == 0) {
                        Snackbar.make(getView(), R.string.home_search_no_tiendas_selected, Snackbar.LENGTH_LONG).show();
                    } else {
                        dialog.dismiss();
                    }
                })
                .negativeText(R.string.ninguno)
                .neutralText(R.string.todos)
                .positiveText(R.string.aceptar)
                .show();


    }

    /**
     * Opens the search with the text, both price limits as typed and the filter label picked in
     * the spinner.
     */
    @Click(R.id.btnBuscar)
    void search() {
        ((MainActivity) getActivity()).showFragment(SearchFragment.newInstance(
                searchView.getText().toString(),
                minP.getText().toString(),
                maxP.getText().toString(),
                getString(buscadorSpinner.getSelectedItemPosition() == 0 ? R.string.search_filter_tienda : R.string.search_filter_precio)));
    }

    /**
     * Tapping the dimmed background closes the filter panel.
     */
    @Click(R.id.searchDim)
    void clickDim() {
        hideFilter();
    }

    /**
     * Slides the panel up by its height while fading it; only at the end are the dim and panel
     * hidden, the flag cleared and the FAB shown.
     */
    void hideFilter() {
        searchFilter.animate().translationY(-searchFilter.getHeight()).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                searchDim.setVisibility(View.GONE);
                searchFilter.setVisibility(View.GONE);
                showingFilter = false;
                fabMenu.show();
            }
        });
    }

    /**
     * Panel and dim are made visible before animating so the slide can be seen; at the end the
     * search box gets focus, the flag is set and the FAB is hidden.
     */
    void showFilter() {
        searchDim.setVisibility(View.VISIBLE);
        searchFilter.setVisibility(View.VISIBLE);
        searchFilter.animate().translationY(0).alpha(1f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                searchView.requestFocus();
                showingFilter = true;
                fabMenu.hide();

            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, HomeFragment.this);
    }

    /**
     * Reads the saved arrays back with the same keys; updateViews then uses listasArray instead of
     * querying the lists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            listasArray = utilsService.getArrayFromBundle(savedInstanceState, "listasArray", ListaSpinner.class);
            productosArray = utilsService.getArrayFromBundle(savedInstanceState, "productosArray", Producto.class);
        }
    }

    /**
     * Builds the generated subclass with empty arguments and retains the instance so the adapter,
     * selection and other fields survive configuration changes.
     */
    public static HomeFragment newInstance() {
        HomeFragment_ frag = new HomeFragment_();
        Bundle args = new Bundle();
        frag.setArguments(args);
        frag.setRetainInstance(true);
        return frag;
    }


    /**
     * The "id_lista" argument is injected into idLista, so updateSpinner starts on that list.
     */
    public static HomeFragment newInstance(long idLista) {
        HomeFragment_ frag = new HomeFragment_();
        Bundle args = new Bundle();
        args.putLong("id_lista", idLista);
        frag.setArguments(args);
        frag.setRetainInstance(true);
        return frag;
    }

    /**
     * The "id_producto" argument is injected into idProductoInicial, so tablets open that
     * product's detail at startup.
     */
    public static HomeFragment newInstanceWithInitialProducto(long id) {
        HomeFragment_ frag = new HomeFragment_();
        Bundle args = new Bundle();
        args.putLong("id_producto", id);
        frag.setArguments(args);
        frag.setRetainInstance(true);
        return frag;
    }

    /**
     * The next filtrar call scrolls to this product and clears the id.
     */
    public void productInserted(long id) {
        this.idProductoNew = id;
    }
}
