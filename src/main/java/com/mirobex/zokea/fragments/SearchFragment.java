/*
 * Lets the user search for a product across the stores selected in preferences, narrow the results
 * by an optional price range, and pick results to save as products. updateUI sets up the toolbar,
 * both result adapters and the store list, then either slides the search form in (phone) or fills
 * it from the fragment arguments and searches at once (tablet). search validates the form and
 * queues one background task per store; each task stores its non-empty results in the shared
 * allProduct map and advances the progress dialog, and once the dialog reaches one step per store,
 * showData feeds every stored list to both adapters, which apply the price bounds. The spinner
 * decides whether results appear grouped under sticky store headers or as one list ordered by
 * price. Each add button toggles a result in productosSelected, from which aniadir builds products
 * that procesarProductos saves on a two-thread pool before finalizarProceso hands control back to
 * MainActivity.
 */
package com.mirobex.zokea.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.collection.ArraySet;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.codewaves.stickyheadergrid.StickyHeaderGridAdapter;
import com.codewaves.stickyheadergrid.StickyHeaderGridLayoutManager;
import com.google.android.material.chip.Chip;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.squareup.picasso.Picasso;
import com.mirobex.zokea.MainActivity;
import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.entities.ProductoBusqueda;
import com.mirobex.zokea.exceptions.ParserException;
import com.mirobex.zokea.services.RemoteDatabaseService;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.services.tiendas.TiendaInterface;
import com.mirobex.zokea.services.tiendas.TiendasEnum;
import com.mirobex.zokea.services.tiendas.TiendasService;
import com.mirobex.zokea.utils.Analytics;
import com.mirobex.zokea.utils.Constantes;
import com.mirobex.zokea.utils.MyRecyclerView;
import com.mirobex.zokea.utils.Prefs_;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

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
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.androidannotations.api.BackgroundExecutor;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Fragmento para la búsqueda de productos entre las tiendas
 * El fragmento puede utilizarse en un intento global de búsqueda
 * En este caso, un formulario renderiza una lista de tiendas y las trata de buscar
 * <p>
 * Otro uso del fragmento es dentro de el modo tablet
 * En este caso, se recibe un query y unos parámetros previos (máximo y mínimo) y directamente se busca la consulta
 */
@EFragment(R.layout.fragment_search)
public class SearchFragment extends Fragment {

    private static final String TAG = "SearchFragment";

    /**
     * Injected by AndroidAnnotations in the generated SearchFragment_ subclass, which is why every
     * newInstance overload builds that subclass and not this class.
     */
    @Bean
    UtilsService utilsService;

    @Bean
    TiendasService tiendasService;

    @Bean
    Analytics analytics;

    @Bean
    RemoteDatabaseService remoteDatabaseService;

    /**
     * Shared preferences read here for the country code, the saved store codes used for searching
     * and the search-results tutorial flag.
     */
    @Pref
    Prefs_ prefs;

    @ViewById(R.id.producto_search_text_input)
    TextInputLayout textInputLayout;

    @ViewById(R.id.producto_precio_max_text_input)
    TextInputLayout maxpInputLayout;

    @ViewById(R.id.producto_precio_min_text_input)
    TextInputLayout minpInputLayout;

    @ViewById(R.id.producto_search_input)
    EditText searchView;

    /**
     * The price bounds are free text; an empty field means no bound on that side, and the adapters
     * parse a non-empty one again for every result they filter.
     */
    @ViewById(R.id.producto_precio_min_input)
    EditText minP;

    @ViewById(R.id.producto_precio_max_input)
    EditText maxP;

    @ViewById(R.id.producto_search_btn)
    Button searchBtn;

    @ViewById(R.id.producto_search_microphone_btn)
    ImageView microphoneBtn;

    /**
     * Shows one of the two adapters at a time; changeListSort swaps both the adapter and the
     * layout manager on it.
     */
    @ViewById(R.id.searchResults)
    MyRecyclerView rv;

    @ViewById(R.id.search_title)
    TextView searchTitle;

    @ViewById(R.id.noData)
    View noData;

    @ViewById(R.id.search_select_tiendas_btn)
    Button btnTiendas;

    /**
     * Position 0 groups results by store and position 1 lists them by price; updateUI fills it
     * with those two labels in that order.
     */
    @ViewById(R.id.search_filter_spinner)
    AppCompatSpinner materialSpinner;

    @ViewById(R.id.producto_search_filter)
    View searchFilter;

    /**
     * Strip of store logos rebuilt by showData; it is visible only in the by-store view, where
     * each logo scrolls the list to its store's section.
     */
    @ViewById(R.id.tiendas_scroll)
    LinearLayout tiendasScroll;

    @ViewById(R.id.tiendas_scroll_parent)
    View tiendasScrollParent;

    @ViewById(R.id.toolbar_layout)
    View toolbarLayout;

    @ViewById(R.id.toolbar_tablet)
    View toolbarTablet;

    @ViewById(R.id.toolbar_tablet_title)
    TextView toolbarTabletTitle;

    @ViewById(R.id.toolbar_tablet_menu)
    Toolbar toolbarTabletMenu;

    /**
     * Results container, shown by showData when the grouped adapter has items and hidden when
     * noData is shown because nothing was found.
     */
    @ViewById(R.id.search_results)
    View searhResults;

    /**
     * Dim overlay behind the search form; showFilter shows it, hideFilter hides it once its
     * animation ends, and clickDim closes the form when it is tapped.
     */
    @ViewById(R.id.search_producto)
    View searchDim;

    @ViewById(R.id.separator)
    View searchSeparator;

    /**
     * Loading area shown while speech is being recognised, from onStartOfSpeech until
     * onSpeechResult.
     */
    @ViewById(R.id.loading_container)
    ViewGroup progressContainer;

    @ViewById(R.id.progress_view)
    SpeechProgressView speechProgressView;

    @ViewById(R.id.microphone)
    ImageView microphone;

    /**
     * Its enabled state and the count in its label follow productosSelected and are updated by the
     * add buttons in both adapters.
     */
    @ViewById(R.id.aniadir)
    Button btnAniadir;

    @ViewById
    Toolbar toolbar;

    // Flag para indicar si tablet o móvil
    @FragmentArg
    Boolean showInHomeTablet;

    /**
     * Filled from the argument keys of the same names written by the tablet newInstance overloads;
     * in phone mode they are not set and the form starts empty.
     */
    @FragmentArg
    String queryBusqueda;

    @FragmentArg
    String minPBusqueda;

    @FragmentArg
    String maxPBusqueda;

    String spinnerValue; //Ahora mismo no se maneja


    /**
     * Groups results under one sticky header per store; it and adapterByPrice are rebuilt in
     * updateUI and filled together by showData.
     */
    private ProductoSearchAdapter adapter;

    /**
     * Productos seleccionados desde el fragmento de búsqueda que se pueden añadir
     */
    private List<ProductoBusqueda> productosSelected = new ArrayList<>();

    /**
     * Adapter para visualizar por precio
     */
    private ProductoSearchByPriceAdapter adapterByPrice;

    /**
     * LLista de tiendas seleccionadas para la búsqueda
     */
    private List<TiendaInterface> tiendas = null;

    /**
     * Indica si se está mostrando el filtro de la búsqueda
     */
    boolean showingFilter;

    /**
     * Mapa con todos los productos encontrados en una búsqueda, ordenados por tienda
     */
    Map<TiendaInterface, List<ProductoBusqueda>> allProduct = new ConcurrentHashMap<>();

    /**
     * Diálogo que indica el progreso de una búsqueda
     * Al mismo tiempo que se actualizan los productos en la lista se actualiza el progreso
     * Se podrá cancelar la búsqueda en cualquier momento
     */
    MaterialDialog dialog;

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Forwards the result to EasyPermissions so that @AfterPermissionGranted can run
        // microphone() again once the permission is granted.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    // Clics
    @Click(R.id.microphone)
    @AfterPermissionGranted(Constantes.RECORD_AUDIO_PERMISSION_REQUEST_CODE)
    void microphone() {
        // The callback starts a speech session after the permission check in UtilsService. Partial
        // results keep overwriting the query field and the final result replaces it. If
        // recognition is not available on the device or voice typing is disabled, microphoneBtn is
        // hidden.
        utilsService.requestPermissionRecordAudio(getActivity(), (granted) -> {
            // you must have android.permission.RECORD_AUDIO granted at this point
            Logger.setLogLevel(Logger.LogLevel.DEBUG);
            try {
                // Partial results make onSpeechPartialResults fire while the user is still
                // speaking, so the query field fills in as they talk.
                Speech.getInstance().setGetPartialResults(true);
                int[] defaultBarHeights = {22, 30, 21, 32, 19};
                speechProgressView.setBarMaxHeightsInDp(defaultBarHeights);
                Speech.getInstance().startListening(speechProgressView, new SpeechDelegate() {
                    @Override
                    public void onStartOfSpeech() {
                        Log.i("speech", "speech recognition is now active");
                        // Shown when speech begins and hidden again in onSpeechResult.
                        progressContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSpeechRmsChanged(float value) {
                        Log.d("speech", "rms is now: " + value);
                    }

                    @Override
                    public void onSpeechPartialResults(List<String> results) {
                        // Joins every partial hypothesis followed by a space, so ["red", "shoes"]
                        // becomes "red shoes " with the trailing space kept in the field, while
                        // the log line trims it.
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
                        // The final string replaces whatever partial text was written before it.
                        searchView.setText(result);
                    }
                });
            } catch (SpeechRecognitionNotAvailable exc) {
                Log.e("speech", "Speech recognition is not available on this device!");
                microphoneBtn.setVisibility(View.GONE);
            } catch (GoogleVoiceTypingDisabledException exc) {
                Log.e("speech", "Google voice typing must be enabled!");
                microphoneBtn.setVisibility(View.GONE);
            }
        });
    }

    /**
     * true si el formulario ha sido verificado y es correcto
     * Al ir tecleando se verifica hasta que se pulsa "Consultar" y en este caso ya se mantiene
     * pendiente el chequeo en cada cambios del texto
     */
    boolean hasBeenValidated;

    /**
     * Phone entry point: only showInHomeTablet=false is set, so updateUI leaves the form empty and
     * slides it in for the user to fill.
     */
    public static SearchFragment newInstance() {
        SearchFragment fragment = new SearchFragment_();
        Bundle bundle = new Bundle();
        bundle.putBoolean("showInHomeTablet", false);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Tablet entry point: the query and both bounds travel as strings, and updateUI copies them
     * into the form and searches straight away; an empty bound means no limit on that side.
     */
    public static SearchFragment newInstance(String query, String minPBusqueda, String maxPBusqueda) {
        SearchFragment fragment = new SearchFragment_();
        Bundle bundle = new Bundle();
        bundle.putBoolean("showInHomeTablet", true);
        bundle.putString("queryBusqueda", query);
        bundle.putString("minPBusqueda", minPBusqueda);
        bundle.putString("maxPBusqueda", maxPBusqueda);
        fragment.setArguments(bundle);
        return fragment;
    }


    /**
     * Same as the three-argument overload, plus the spinnerValue argument key.
     */
    public static SearchFragment newInstance(String query, String minPBusqueda, String maxPBusqueda, String spinnerValue) {
        SearchFragment fragment = new SearchFragment_();
        Bundle bundle = new Bundle();
        bundle.putBoolean("showInHomeTablet", true);
        bundle.putString("queryBusqueda", query);
        bundle.putString("minPBusqueda", minPBusqueda);
        bundle.putString("maxPBusqueda", maxPBusqueda);
        bundle.putString("spinnerValue", spinnerValue);
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only phones get the options menu; on tablets updateUI inflates the same menu into
        // toolbarTabletMenu instead.
        if (!utilsService.isTablet(getActivity())) {
            setHasOptionsMenu(true);
        }
    }

    /**
     * Indica si la búsqueda de productos está en proceso
     */
    boolean isSearching = false;

    /**
     * Valida la entrada, el query de la búsqueda y los parámetros
     *
     * @return true si el formulario es correcto
     */
    boolean validateInput() {
        String query = searchView.getText().toString();

        boolean isValid = true;
        // All three errors are cleared first, so a message goes away as soon as its field is
        // corrected; only the checks that fail on this call set errors again.
        textInputLayout.setError(null);
        maxpInputLayout.setError(null);
        minpInputLayout.setError(null);

        // Query
        if (query.trim().isEmpty() || query.trim().length() < 3) {
            isValid = false;
            textInputLayout.setError(getString(R.string.search_texto_no_valido));
            // Focus moves to the query field, the one in error.
            searchView.requestFocus();
        }

        // Parámetros
        // A bound that is not a number, such as a lone ".", is refused: the results' price
        // filter parses every bound given.
        for (TextInputLayout precioInputLayout : new TextInputLayout[]{minpInputLayout, maxpInputLayout}) {
            // Each non-empty bound is tried with Double.parseDouble and the value is discarded:
            // "12.5" passes, while "12,5" or "abc" throw NumberFormatException and get the
            // greater-than-zero message. Empty fields are skipped, so a missing bound is valid.
            try {
                String precio = precioInputLayout.getEditText().getText().toString();
                if (!precio.isEmpty()) {
                    Double.parseDouble(precio);
                }
            } catch (NumberFormatException e) {
                isValid = false;
                precioInputLayout.setError(getString(R.string.search_mayor_cero));
            }
        }
        if (minpInputLayout.getError() == null && maxpInputLayout.getError() == null
                && !maxP.getText().toString().isEmpty() && !minP.getText().toString().isEmpty()) {
            // The price bounds are checked only when both are filled in. A single bound that is a
            // number is accepted as typed. Query rule: at least 3 characters after trimming, so
            // "ab " fails.
            Double maxP = Double.parseDouble(this.maxP.getText().toString());
            Double minP = Double.parseDouble(this.minP.getText().toString());

            // Worked cases: min 30 with max 20 puts the must-be-lower-than-max error on min; min
            // -5 gets the greater-than-zero error; min 20 with max 20 passes, since only a
            // strictly larger min is refused.
            if (minP < 0) {
                minpInputLayout.setError(getString(R.string.search_mayor_cero));
                isValid = false;
            }

            if (maxP < 0) {
                maxpInputLayout.setError(getString(R.string.search_mayor_cero));
                isValid = false;
            }

            // The order check runs only when both bounds are non-negative, so a negative bound
            // reports just its own error and the min field never receives two messages.
            if (minP >= 0 && maxP >= 0 && minP > maxP) {
                isValid = false;
                minpInputLayout.setError(getString(R.string.search_inferior_precio_max));
            }
        }

        // Set on every call, valid or not; from then on onChangeText re-validates each edit, while
        // before the first check typing shows no errors.
        hasBeenValidated = true;
        return isValid;
    }

    /**
     * Inicializa la UI con los parámetros
     */
    public void updateUI() {
        // Phone mode moves the form up by its own height and makes it fully transparent, so the
        // later showFilter animation slides it down into place; tablet mode leaves it where the
        // layout puts it.
        if (!showInHomeTablet) {
            // Ocultar filtro
            searchFilter.setTranslationY(-searchFilter.getHeight()); // Ocultar
            searchFilter.setAlpha(0f);
        }

        // Renderizar toolbar
        if (utilsService.isTablet(getActivity())) {
            // Tablets use their own toolbar and hide the standalone title and separator; search
            // later replaces this toolbar title with the query.
            toolbarTablet.setVisibility(View.VISIBLE);
            toolbarLayout.setVisibility(View.GONE);
            toolbarTabletTitle.setText(R.string.search_title_tablet);
            toolbarTabletMenu.setVisibility(View.VISIBLE);
            searchTitle.setVisibility(View.GONE);
            searchSeparator.setVisibility(View.GONE);

            // Add menu
            getActivity().getMenuInflater().inflate(R.menu.menu_search, toolbarTabletMenu.getMenu());
            // The search menu item toggles the form through showSearch; returning false leaves the
            // click unconsumed.
            toolbarTabletMenu.getMenu().findItem(R.id.menu_search).setOnMenuItemClickListener(item -> {
                showSearch();
                return false;
            });
        } else {
            toolbarLayout.setVisibility(View.VISIBLE);
            toolbarTablet.setVisibility(View.GONE);
            ((MainActivity) getActivity()).updateToolbar(toolbar);

            // Add menu
            getActivity().getMenuInflater().inflate(R.menu.menu_search, toolbar.getMenu());
        }

        // Definir items
        ArrayAdapter<String> adapterList = new ArrayAdapter<String>(getActivity(), R.layout.spinner_style,
                new String[]{getString(R.string.search_filter_tienda), getString(R.string.search_filter_precio)});
        // Labels are added in the order changeListSort depends on: index 0 by store, index 1 by
        // price.
        adapterList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        materialSpinner.setAdapter(adapterList);

        // Animations
        utilsService.applyRecyclerViewAnimations(rv);

        // Renderizar adaptador
        adapter = new ProductoSearchAdapter(this);
        // Both adapters are created fresh and hold only a weak reference to this fragment;
        // changeListSort then attaches the one that matches the spinner.
        adapterByPrice = new ProductoSearchByPriceAdapter(this);
        changeListSort();

        // Renderizar tiendas
        fillTiendas();

        // Estado de conexión
        if (!utilsService.dataConnectionAvailable(getActivity())) {
            // Without a data connection the form is closed and an indefinite snackbar offers to
            // rebuild the screen through MainActivity.initializeFragment; the rest of the setup
            // still runs.
            hideFilter();
            Snackbar snackbar = Snackbar.make(getView(), R.string.search_no_internet, BaseTransientBottomBar.LENGTH_INDEFINITE);
            snackbar.setAction(R.string.aceptar, (v) -> {
                ((MainActivity) getActivity()).initializeFragment();
            });
            snackbar.show();
        }

        // Phone mode marks the form as shown at once and starts its slide-in animation a moment
        // later on the main looper.
        if (!showInHomeTablet) {
            // Modo móvil: mostrar el filtro
            showingFilter = true;
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                showFilter();
            }, 250);
        } else {
            // Modo tablet. Rellenar formulario. Lanzar búsqueda directamente
            searchView.setText(queryBusqueda);
            // Tablet mode copies the arguments into the form before validating, so any error hints
            // appear on the fields; search validates again and returns before any network work
            // when the form fails.
            minP.setText(minPBusqueda);
            maxP.setText(maxPBusqueda);
            validateInput();
            if (hasBeenValidated) {
                search();
            } else {
                showingFilter = true;
                showFilter();
            }
        }
    }

    /**
     * Define el layout manager según la vista
     * - Renderiza el sticky
     * - Muestra los badges
     */
    void changeListSort() {
        // Position 0 attaches the grouped adapter with a one-column sticky-header grid and shows
        // the logo strip; any other position attaches the price adapter with a plain vertical list
        // and hides the strip. In both branches the adapter is detached before the layout manager
        // is swapped and attached again afterwards.
        if (materialSpinner.getSelectedItemPosition() == 0) {
            // Tiendas
            rv.setAdapter(null);
            StickyHeaderGridLayoutManager lm = new StickyHeaderGridLayoutManager(1);
            rv.setLayoutManager(lm);
            rv.setAdapter(adapter);
            tiendasScrollParent.setVisibility(View.VISIBLE);
        } else {
            // Precio
            rv.setAdapter(null);
            LinearLayoutManager llm = new LinearLayoutManager(getActivity());
            rv.setLayoutManager(llm);
            rv.setAdapter(adapterByPrice);
            tiendasScrollParent.setVisibility(View.GONE);
        }
    }

    /**
     * Muestra el tutorial de búsqueda en resultados
     */
    void showTutorialBusquedaResultados() {
        // After the early returns for disabled tutorials, an already-seen tutorial or an empty
        // list, the method looks up the view at adapter position 1, which in the grouped list is
        // the first product card after the first store header, and checks that it has both the add
        // and the buy buttons.
        if (!utilsService.showTutorials()) {
            return;
        }

        if (prefs.tutorialBusquedaResultadosVisto().get() || rv.getAdapter().getItemCount() == 0) {
            return;
        }
        View view = rv.getLayoutManager().findViewByPosition(1);

        if (view == null) {
            return;
        }

        View buttonAdd = view.findViewById(R.id.producto_add);

        if (buttonAdd == null) {
            return;
        }

        View buttonGoToShop = view.findViewById(R.id.producto_buy);

        if (buttonGoToShop == null) {
            return;
        }
    }

    /**
     * Rellena el lanzador de recursos de las tiendas para la búsqueda
     */
    void fillTiendas() {
        // The local Set named tiendas shadows the field, so the field is reached as this.tiendas
        // throughout the method.
        tiendas = new ArrayList<>();
        Set<String> tiendas = prefs.tiendasBusqueda().get();
        // With no saved selection, every store of the current country is selected, and its codes
        // are written as a new preference set (one changed after it was read would not reach the
        // file).
        if (tiendas == null || tiendas.isEmpty()) {
            // For example, with five stores for the saved country, all five codes are saved in
            // country order and the button shows a count of five on first use.
            Set<String> seleccion = new ArraySet<>();

            for (TiendaInterface tiendaInterface : tiendasService.getTiendasCountrySort(Pais.fromCodigo(prefs.pais().get()))) {
                seleccion.add(tiendaInterface.getCodigo().getCodigo());
                this.tiendas.add(tiendaInterface);
            }
            prefs.tiendasBusqueda().put(seleccion);
        } else {
            // Saved codes are mapped back to stores in the iteration order of the stored set, not
            // in the country order.
            for (String codigo : tiendas) {
                this.tiendas.add(tiendasService.getTienda(TiendasEnum.fromCodigo(codigo)));
            }
        }

        // The count shown is the size of this.tiendas, which search also uses as the progress
        // maximum and in the dialog text.
        btnTiendas.setText(getString(R.string.tiendas_count, this.tiendas.size()));
    }

    /**
     * Se ha pulsado una tecla en el formulario de búsqueda
     * Si previamente se ha validado, repetir y volver a validar
     */
    void onChangeText() {
        if (hasBeenValidated) {
            validateInput();
        }
    }

    /**
     * Buscar en todas las tiendas seleccionadas
     */
    void search() {
        // The titles are set from the raw text before validation, so they change even when the
        // query is then refused.
        String query = searchView.getText().toString();
        Log.d(TAG, "search:" + query);
        searchTitle.setText(getString(R.string.search_productos_encontrados_count, query));
        toolbarTabletTitle.setText(getString(R.string.search_productos_encontrados_count, query));
        if (!validateInput()) {
            return;
        }

        // A new map replaces the old one and both adapters are emptied, so the previous query's
        // results are gone even when the connection check below stops the search.
        allProduct = new ConcurrentHashMap<>();
        adapter.clear();
        adapterByPrice.clear();
        utilsService.hideKeyboard(searchView, getActivity());

        // Estado de conexión
        if (!utilsService.dataConnectionAvailable(getActivity())) {
            // With no connection the form closes and nothing is fetched; the emptied lists stay as
            // they are.
            hideFilter();
            return;
        }

        // The query and the selected stores are written to the remote database before any store is
        // searched.
        this.remoteDatabaseService.writeBusqueda(query, this.tiendas);

        // Mostrar diálogo de progreso
        dialog = new MaterialDialog.Builder(getActivity())
            .theme(utilsService.getDialogTheme(getActivity()))
            .content(getString(R.string.search_obteniendo_productos, this.tiendas.size()))
            .progress(false, this.tiendas.size(), true)
            .cancelable(true)
            .canceledOnTouchOutside(true)
            .show();
        // The progress maximum is the number of selected stores, one step per store task; for
        // example, four stores finish after four increments from updateProgress. Cancelling stops
        // both background task ids, interrupting running ones, then shows whatever allProduct
        // holds so far.
        dialog.setOnCancelListener((di) -> {
            di.dismiss();
            BackgroundExecutor.cancelAll("retrieveAllData", true);
            BackgroundExecutor.cancelAll("retrieveTiendaProductos", true);
            hideFilter();
            showData(); // Para mostrar lo que haya
        });

        // changeListSort attaches the adapter for the current spinner position before fetching;
        // retrieveAllData is queued in the background and returns at once, and checkTimeout runs
        // right after it.
        changeListSort();
        retrieveAllData(query);

        // Comprobar si hay que mostrar la opción de cancelar
        checkTimeout();
    }

    /**
     * Checkea si todavía estamos buscando
     * Se muestra al usuario la opción de cancelar
     */
    void checkTimeout() {
        // Adds the cancel option only while isSearching is set, the dialog is open and the
        // fragment is visible.
        if (isSearching && dialog.isShowing() && isVisible()) {
            showCancelMessage();
        }
    }

    /**
     * Muestra un mensaje indicando al usuario que se permite cancelar
     */
    void showCancelMessage() {
        // Adds a negative button labelled cancel and appends the slow-search note to the dialog's
        // current text after a blank line.
        dialog.setActionButton(DialogAction.NEGATIVE, R.string.cancelar);
        dialog.getContentView().setText(dialog.getContentView().getText() + "\n\n" + getString(R.string.search_busqueda_slow));
    }

    /**
     * Lanza el proceso de obtención de los datos de las tiendas seleccionadas
     *
     * @param query Query que se debe pasar a la tienda
     */
    @Background(id = "retrieveAllData")
    void retrieveAllData(String query) {
        // Runs on the AndroidAnnotations background executor under the id that the dialog's cancel
        // listener cancels. Each call to retrieveTiendaProductos goes through the generated
        // subclass and is queued as its own background task, so this loop only enqueues work, and
        // isSearching is cleared as soon as queuing ends.
        isSearching = true;
        Log.d(TAG, "Iniciando búsqueda");
        for (TiendaInterface tiendaInterface : tiendas) {
            if (tiendaInterface != null) {
                Log.d(TAG, "Encolando búsqueda en " + tiendaInterface.getNombre());
                retrieveTiendaProductos(query, tiendaInterface);
            }
        }

        isSearching = false;
    }

    /**
     * Obtiene los datos de una tienda y luego se procesa para mostrar los resultados
     *
     * @param query           Query que se debe pasar a la tienda
     * @param tiendaInterface tienda para la búsqueda
     */
    @Background(id = "retrieveTiendaProductos")
    void retrieveTiendaProductos(String query, TiendaInterface tiendaInterface) {
        // A ParserException is logged locally and to Crashlytics with the store name and query,
        // and the store is then recorded as having no products. The finally block advances the
        // progress for every outcome, unchecked exceptions included, so a failing store still
        // counts toward the dialog's maximum.
        try {
            Log.d(TAG, "retrieveTiendaProductos: " + tiendaInterface.getNombre());
            List<ProductoBusqueda> productos = tiendasService.buscarEnTienda(query, tiendaInterface.getCodigo());
            updateAdapter(productos, tiendaInterface);
        } catch (ParserException e) {
            Log.e(TAG, "Error obtiendo datos de la tienda " + tiendaInterface.getNombre(), e);
            FirebaseCrashlytics.getInstance().log("Error obtiendo datos de la tienda " + tiendaInterface.getNombre() + " con query " + query);
            FirebaseCrashlytics.getInstance().recordException(e);
            updateAdapter(null, tiendaInterface);
        } finally {
            updateProgress();
        }
    }

    /**
     * Incrementa el progreso indicando el proceso de obtención de datos
     */
    void updateProgress() {
        // Returns when the fragment is detached. Otherwise one step is added, and when the count
        // equals the maximum the dialog closes, the form slides away and showData renders; for
        // example, with three stores the third finished task triggers showData.
        if (!isAdded()) {
            return;
        }
        dialog.incrementProgress(1);
        if (dialog.getCurrentProgress() == dialog.getMaxProgress()) {
            dialog.dismiss();
            hideFilter();
            showData();
        }
    }

    /**
     * Guarda los productos encontrados en una tienda
     *
     * @param productosBusqueda productos encontrados
     * @param tiendaInterface   tienda de los productos
     */
    void updateAdapter(List<ProductoBusqueda> productosBusqueda, TiendaInterface tiendaInterface) {
        // ConcurrentHashMap lets the store tasks write from their own background threads; a failed
        // store arrives with null and leaves no entry, just as a store with an empty list does.
        if (productosBusqueda != null && !productosBusqueda.isEmpty()) { // Se ignoran las tiendas sin productos para la búsqueda
            allProduct.put(tiendaInterface, productosBusqueda);
        }
    }

    /**
     * Muestra los datos en el adaptador y renderiza la tabalet de las tiendas
     */
    void showData() {
        // Returns when detached; with no stored results, the result area is replaced by the
        // empty-data view.
        if (!isAdded()) {
            return;
        }

        if (allProduct.isEmpty()) {
            searhResults.setVisibility(View.GONE);
            noData.setVisibility(View.VISIBLE);
            return;
        }

        // Tiendas ordenadas por nombre
        Set<TiendaInterface> tiendasProductos = allProduct.keySet();
        // Stores are ordered by name ignoring case, so "alpha" comes before "Beta"; both adapters
        // receive sections and items in this order.
        List<TiendaInterface> tiendas = new ArrayList<>(tiendasProductos);
        Collections.sort(tiendas, (t1, t2) -> t1.getNombre().compareToIgnoreCase(t2.getNombre()));

        // The logo strip is emptied first, so a second showData call does not duplicate the logos.
        tiendasScroll.removeAllViews();

        for (TiendaInterface tiendaInterface : tiendas) {
            List<ProductoBusqueda> productos = allProduct.get(tiendaInterface);

            if (productos == null || productos.isEmpty()) {
                continue;
            }

            ImageView logosTiendas = new ImageView(getActivity());
            logosTiendas.setImageResource(tiendaInterface.getResourceIdLogo());

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
            // Margins are in pixels, eight on each side; each logo is a new ImageView that fills
            // the strip's height and keeps its image inside.
            params.setMargins(8, 8, 8, 8);
            logosTiendas.setLayoutParams(params);
            logosTiendas.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            logosTiendas.setOnClickListener((View v) -> {
                // Scrolls to the store's header in the grouped adapter; the position is -1 when
                // the price bounds filtered out all of that store's products, and the tap then
                // does nothing.
                int position = adapter.getSectionHeaderPosition(tiendaInterface);
                if (position >= 0) {
                    rv.scrollToPosition(position);
                }
            });

            tiendasScroll.addView(logosTiendas);

            // Both adapters get the same unfiltered list, and each applies the current price
            // bounds on its own.
            adapter.addProducts(productos, tiendaInterface);
            // Productos ordenados por precio
            adapterByPrice.addProducts(productos);
        }

        // Comprobar si se renderiza la vista con productos o sin ellos
        if (adapter != null && adapter.getItemCount() > 0) {
            // The results are made visible only when the grouped adapter kept at least one item
            // after filtering.
            if (searhResults.getVisibility() != View.VISIBLE) {
                searhResults.setVisibility(View.VISIBLE);
            }
            if (noData.getVisibility() != View.GONE) {
                noData.setVisibility(View.GONE);
            }
        }
        //   - Tutorial de resultados de búsqueda
        if (adapter != null && adapter.getItemCount() > 0 && !prefs.tutorialBusquedaResultadosVisto().get()) {
            // Waits for the next layout pass so that showTutorialBusquedaResultados can find a
            // card by position; the flag limits it to one run, and the listener removes itself
            // afterwards.
            rv.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (!showingTutorialBusquedaResultados) {
                        showingTutorialBusquedaResultados = true;
                        showTutorialBusquedaResultados();
                        rv.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                }
            });
        }
    }

    /**
     * Flag para indicar que se está mostrando al usuario el tutorial, para evitar doble visualización
     */
    private boolean showingTutorialBusquedaResultados;


    /**
     * Oculta el filtro de búsqueda
     */
    void hideFilter() {
        // Returns while the view is not bound. The form slides up by its height and fades out;
        // showingFilter turns false and the dim goes away only when the animation ends, so
        // showSearch still treats the form as shown during the slide.
        if (searchFilter == null) {
            return;
        }
        searchFilter.animate()
            .translationY(-searchFilter.getHeight())
            .alpha(0.0f)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    searchDim.setVisibility(View.GONE);
                    showingFilter = false;
                }
            });
    }

    /**
     * Renderiza el filtro de búsqueda
     */
    void showFilter() {
        // The dim appears at once while the form slides down and fades in; when the animation
        // ends, the query field takes focus only if the fragment is still attached, and
        // showingFilter becomes true.
        searchDim.setVisibility(View.VISIBLE);
        searchFilter.animate()
            .translationY(0)
            .alpha(1.0f)
            .setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    if (isAdded() && searchView != null) {
                        searchView.requestFocus();
                    }
                    showingFilter = true;
                }
            });
    }

    /**
     * Muestra el diálogo para seleccionar las tiendas para la búsqueda
     */
    void selectTiendas() {
        // Lists the country's stores in order and preselects the indices whose code is in the
        // saved set; for example, stores [A, B, C] with {C} saved preselect index 2.
        List<TiendaInterface> tiendasListReference = tiendasService.getTiendasCountrySort(Pais.fromCodigo(prefs.pais().get()));
        List<Integer> selectedIndices = new ArrayList<>();
        int i = 0;
        for (TiendaInterface tiendaInterface : tiendasListReference) {
            if (prefs.tiendasBusqueda().get().contains(tiendaInterface.getCodigo().getCodigo())) {
                selectedIndices.add(i);
            }
            i++;
        }

        // autoDismiss(false) keeps the dialog open whichever button is pressed, so only the
        // positive handler's explicit dismiss closes it.
        new MaterialDialog.Builder(getActivity())
            .theme(utilsService.getDialogTheme(getActivity()))
            .title(R.string.home_search_seleccione_tiendas)
            .items(tiendasListReference)
            .autoDismiss(false)
            .itemsCallbackMultiChoice(selectedIndices.toArray(new Integer[0]), (materialDialog, integers, charSequence) -> {
                // The checked indices are turned back into codes and saved as a new set, then
                // fillTiendas refreshes the store list and the button count; no selection saves an
                // empty set, and returning true accepts the choice.
                Set<String> seleccion = new ArraySet<>();

                if (integers != null && integers.length > 0) {
                    for (Integer index : integers) {
                        seleccion.add(tiendasListReference.get(index).getCodigo().getCodigo());
                    }
                }
                prefs.tiendasBusqueda().put(seleccion);

                fillTiendas();
                return true;
            })
            .onNeutral((materialDialog, dialogAction) -> {
                // "All" saves every code and checks every item. "None" clears both.
                Set<String> seleccion = new ArraySet<>();
                for (TiendaInterface tiendaInterface : tiendasListReference) {
                    seleccion.add(tiendaInterface.getCodigo().getCodigo());
                }
                prefs.tiendasBusqueda().put(seleccion);

                materialDialog.selectAllIndices(true);
            })
            .onNegative((materialDialog, dialogAction) -> {
                prefs.tiendasBusqueda().put(new ArraySet<>());

                materialDialog.clearSelectedIndices(false);
            })
            .onPositive((materialDialog, dialogAction) -> {
                // Accept closes the dialog only when at least one store is checked; otherwise a
                // snackbar asks for a store and the dialog stays open.
                if (materialDialog.getSelectedIndices() == null || materialDialog.getSelectedIndices().length == 0) {
                    Snackbar.make(getView(), R.string.home_search_no_tiendas_selected, BaseTransientBottomBar.LENGTH_LONG).show();
                } else {
                    materialDialog.dismiss();
                }
            })
            .negativeText(R.string.ninguno)
            .neutralText(R.string.todos)
            .positiveText(R.string.aceptar)
            .show();
    }

    // Añadir productos
    // --------------------------

    /**
     * El usuario no quiere añadir ningún producto
     */
    @Click(R.id.cancelar)
    void cancelar() {
        // Pops the top back stack entry to leave the search.
        getFragmentManager().popBackStack();
    }

    void aniadir() {
        // Selected results are converted to products and collected in a set before saving; with
        // nothing selected, a confirmation dialog is shown instead and nothing is saved.
        if (productosSelected != null && productosSelected.size() > 0) {
            Set<Producto> productos = new ArraySet<>();
            for (ProductoBusqueda productoBusqueda : this.productosSelected) {
                productos.add(productoBusqueda.toProducto());
            }
            procesarProductos(productos);
        } else {
            new MaterialDialog.Builder(getActivity())
                .theme(utilsService.getDialogTheme(getActivity()))
                .title(R.string.confirmar_aniadir_dialog_title)
                .content(R.string.confirmar_aniadir_dialog_content)
                .positiveText(R.string.aceptar)
                .onPositive((materialDialog, dialogAction) -> materialDialog.dismiss())
                .show();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Reached only on phones, where onCreate enabled the options menu.
        inflater.inflate(R.menu.menu_search, menu);
    }

    /**
     * Muestra u oculta la vista de búsqueda
     * Se lanza desde el botón del menú
     */
    void showSearch() {
        // Toggles according to showingFilter, which changes only when an animation ends.
        if (showingFilter) {
            hideFilter();
        } else {
            showFilter();
        }
    }

    /**
     * Clic en el oscurecedor sobre la búsqueda
     */
    @Click(R.id.search_producto)
    void clickDim() {
        hideFilter();
    }

    /**
     * El primer producto procesado, que se abrirá al terminar
     */
    Producto productoFirst = null;

    /**
     * Contar el número de productos añadidos
     */
    int added = 0;

    /**
     * Procesa en multi hilo el guardado de productos en la base de datos remota
     */
    void procesarProductos(Set<Producto> productos) {
        // Two worker threads save the products in parallel; the first task to run sets
        // productoFirst, then every task clears the priority flag and saves its product. The
        // calling thread blocks in awaitTermination for up to one minute; on timeout shutdownNow
        // interrupts the workers, and finalizarProceso runs in every case.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        productoFirst = null;
        // Both counters are reset here because these fields outlive a single call.
        added = 0;

        for (Producto p : productos) {
            pool.execute(() -> {
                if (productoFirst == null) {
                    productoFirst = p;
                }

                p.prioritario = false;
                Log.d(TAG, "Guardando " + p.nombre);
                guardarProducto(p);
            });
        }

        pool.shutdown();
        try {
            // Esperar a que acaben todos los hilos
            Log.d(TAG, "Esperando finalización de los hilos");
            if (!pool.awaitTermination(1L, TimeUnit.MINUTES)) {
                Log.w(TAG, "Finalización no correcta de hilos");
                pool.shutdownNow();
            } else {
                Log.d(TAG, "Hilos finalizados");
            }
        } catch (InterruptedException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            Log.e(TAG, "Error esperando finalización de los hilos", e);
        }

        finalizarProceso(productos);
    }

    /**
     * Comprobar si el producto está o no en la base de datos y guardarlo
     */
    void guardarProducto(Producto producto) {
        // A product that already exists only shows a snackbar with its name cut to 20 characters
        // (a 25-character name shows its first 20) and still advances the dialog through
        // runOnUISafe. A new one is created for the saved country, counted in added and advances
        // the dialog; updateProduct is then called, and its callback writes the reduced product to
        // the remote database.
        TiendaInterface tiendaInterface = tiendasService.getTienda(producto);
        if (producto.exists()) {
            Log.d(TAG, "Producto " + producto.nombre + " ya existe en " + producto.tienda);
            Snackbar.make(getView(), getString(R.string.confirmar_producto_duplicado, (producto.nombre.length() > 20) ? TextUtils.substring(producto.nombre, 0, 20) : producto.nombre, tiendaInterface.getNombre()), BaseTransientBottomBar.LENGTH_LONG).show();
            utilsService.runOnUISafe(getActivity(), (Object... params) -> {
                dialog.incrementProgress(1);
            });
        } else {
            Log.d(TAG, "Creando " + producto.nombre + " en " + tiendaInterface.getNombre());

            producto.create(Pais.fromCodigo(prefs.pais().get()));
            added++;
            utilsService.runOnUISafe(getActivity(), (Object... params) -> {
                dialog.incrementProgress(1);
            });

            tiendasService.updateProduct(producto, (response) -> {
                // Escribir en la base de datos remota
                remoteDatabaseService.writeProducto(producto.getProductoReducido(Pais.fromCodigo(prefs.pais().get())), null);
            }, null);
        }
    }

    /**
     * Finaliza el proceso y vuelve al fragmento principal
     */
    void finalizarProceso(Set<Producto> productos) {
        // Returns when the fragment is detached or has no activity. If at least one product was
        // created and the first one has an id, MainActivity gets a message plus that id; the
        // plural text is chosen by the number submitted but shows the created count, so three
        // submitted with two created gives the plural text with 2. Otherwise
        // MainActivity.initializeFragment is called.
        if (!isAdded() || getActivity() == null) {
            return;
        }

        dialog.dismiss();

        if (getActivity() != null) {
            if (added > 0 && productoFirst != null && productoFirst.getId() != null) {
                // Mostrar el mensaje en el home indicando el producto agregado
                ((MainActivity) getActivity()).initializeFragmentProductAdded(
                    productos.size() > 1 ? getString(R.string.confirmar_confirmacion_plural, added) : getString(R.string.confirmar_confirmacion_singular, productoFirst.nombre)
                    , productoFirst.getId());
            } else {
                // Simplemente iniciar el fragmento home
                ((MainActivity) getActivity()).initializeFragment();
            }
        }
    }

    /**
     * Adaptador para mostrar los productos encontrados ordenados por precio
     */
    static class ProductoSearchByPriceAdapter extends RecyclerView.Adapter<ProductoSearchByPriceViewHolder> {

        /**
         * Lista para mostrar los productos encontrados ordenados por precio
         */
        SortedList<ProductoBusqueda> filterProductos;

        /**
         * Held weakly so that the adapter does not keep the fragment reachable; binding stops when
         * it is gone.
         */
        WeakReference<SearchFragment> fragmentRef;

        ProductoSearchByPriceAdapter(SearchFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);

            // The callback forwards the sorted list's insertions and removals to this adapter's
            // notify methods, so the list updates as products are added.
            filterProductos = new SortedList<>(ProductoBusqueda.class,
                new SortedListAdapterCallback<ProductoBusqueda>(this) {
                    @Override
                    public int compare(ProductoBusqueda o1, ProductoBusqueda o2) {
                        // Lista de menor a mayor (los que tienen 0 o null se ponen los primeros)
                        if ((o1.price != null && Double.compare(o1.price, 0) != 0) || (o2.price != null && Double.compare(o2.price, 0) != 0)) {
                            // Worked cases: null against 5 returns -1, 5 against 0 returns 1, 3
                            // against 5 compares the values, and two null or zero prices compare
                            // equal.
                            if ((o1.price == null || Double.compare(o1.price, 0) == 0) && o2.price != null && Double.compare(o2.price, 0) > 0) {
                                return -1;
                            } else if ((o2.price == null || Double.compare(o2.price, 0) == 0) && o1.price != null && Double.compare(o1.price, 0) > 0) {
                                return 1;
                            } else if (o1.price != null && Double.compare(o1.price, 0) > 0 && o2.price != null && Double.compare(o2.price, 0) > 0) {
                                return o1.price.compareTo(o2.price);
                            }
                        }

                        return 0;
                    }

                    // SortedList consults these when an added item compares equal to one already
                    // listed; a matching url then replaces that entry instead of adding a second
                    // one.
                    @Override
                    public boolean areContentsTheSame(ProductoBusqueda oldItem, ProductoBusqueda newItem) {
                        // return true if the contents of the items are the same or false if they are different
                        return oldItem.url.equals(newItem.url);
                    }

                    @Override
                    public boolean areItemsTheSame(ProductoBusqueda item1, ProductoBusqueda item2) {
                        // return true if the items represent the same object or false if they are different
                        return item1.url.equals(item2.url);
                    }
                });
        }

        public void clear() {
            if (filterProductos != null) {
                // The size is read before clearing, since it is zero afterwards.
                int size = filterProductos.size();
                filterProductos.clear();
                notifyItemRangeRemoved(0, size);
            }
        }

        public void addProducts(List<ProductoBusqueda> productos) {
            // Price filter per item: no bounds keeps everything, including null or zero prices;
            // any bound keeps only positive prices within it, inclusive at both ends. For example,
            // min 10 with max 20 keeps 10, 15 and 20 and drops 25 and 0, and min 10 alone keeps
            // 30.
            SearchFragment fragment = fragmentRef.get();
            if (productos != null && !productos.isEmpty()) {
                for (ProductoBusqueda productoBusqueda : productos) {
                    if (fragment.minP.getText().toString().isEmpty() && fragment.maxP.getText().toString().isEmpty()) {
                        filterProductos.add(productoBusqueda);
                    } else {
                        if (!fragment.minP.getText().toString().isEmpty() && !fragment.maxP.getText().toString().isEmpty()) {
                            if (productoBusqueda.price != null && Double.compare(productoBusqueda.price, 0) > 0 && Double.compare(productoBusqueda.price, Double.parseDouble(fragment.maxP.getText().toString())) <= 0 && (Double.compare(productoBusqueda.price, Double.parseDouble(fragment.minP.getText().toString())) >= 0)) {
                                filterProductos.add(productoBusqueda);
                            }
                        } else if (!fragment.minP.getText().toString().isEmpty()) {
                            if (productoBusqueda.price != null && Double.compare(productoBusqueda.price, 0) > 0 && (Double.compare(productoBusqueda.price, Double.parseDouble(fragment.minP.getText().toString())) >= 0)) {
                                filterProductos.add(productoBusqueda);
                            }
                        } else if (!fragment.maxP.getText().toString().isEmpty()) {
                            if (productoBusqueda.price != null && Double.compare(productoBusqueda.price, 0) > 0 && Double.compare(productoBusqueda.price, Double.parseDouble(fragment.maxP.getText().toString())) <= 0) {
                                filterProductos.add(productoBusqueda);
                            }
                        }
                    }
                }
            }
        }

        @Override
        public ProductoSearchByPriceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.producto_busqueda, parent, false);

            // Vincular producto
            return new ProductoSearchByPriceViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ProductoSearchByPriceViewHolder holder, int position) {
            // Returns when the fragment is gone; the selected state is read from
            // productosSelected, so a recycled holder shows the mark of the result it now holds.
            SearchFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // Recuperar producto
            ProductoBusqueda productoBusqueda = filterProductos.get(position);
            holder.selected = fragment.productosSelected.contains(productoBusqueda);

            // Renderizar tienda
            TiendaInterface tienda = fragment.tiendasService.getTienda(TiendasEnum.fromCodigo(productoBusqueda.tienda));

            // Nombre
            holder.productoNombre.setText(productoBusqueda.nombre);

            // Precio
            if (productoBusqueda.price != null && Double.compare(productoBusqueda.price, 0) > 0) {
                // A null or non-positive price shows the unavailable text and also sets disponible
                // to false on the result itself, which turns the price light grey below.
                holder.productoPrecio.setText(fragment.utilsService.formatPrice(productoBusqueda.price, productoBusqueda.moneda));
            } else {
                holder.productoPrecio.setText(R.string.no_disponible);
                productoBusqueda.disponible = false;
            }

            // Logo tienda
            holder.productoTienda.setImageResource(tienda.getResourceIdLogo());

            // Disponible
            holder.productoPrecio.setTextColor(productoBusqueda.disponible ? fragment.getResources().getColor(R.color.colorAccent) : Color.LTGRAY);

            // CardView personalizado
            fragment.utilsService.applyCardBackgroundSelected(fragment.getActivity(), holder.cardView);
            holder.cardView.setSelected(holder.selected);

            // Buy clic
            holder.buyIcon.setOnClickListener((v) -> {
                productoBusqueda.toProducto();
                // Opens, in the browser, the URL that the result's store builds from the result's
                // url with getURLAff.
                String urlProducto = fragment.tiendasService.getTienda(TiendasEnum.fromCodigo(productoBusqueda.tienda)).getURLAff(productoBusqueda.url);
                fragment.utilsService.openBrowserURL(fragment.getActivity(), urlProducto);
            });

            // Imagen producto
            if (productoBusqueda.imagenUrl != null && !productoBusqueda.imagenUrl.isEmpty()) {
                // The image is loaded only when the result has an image URL.
                Picasso.with(fragment.getActivity()).load(productoBusqueda.imagenUrl).into(holder.productoImagen);
            }

            // Clic
            holder.cardView.setSelected(holder.selected);
            holder.addIcon.setOnClickListener((v) -> {
                // Toggles this result in productosSelected and refreshes the add button: disabled
                // with the plain upper-cased label when the list is empty, otherwise that label
                // followed by the count, so two selections append " (2)".
                holder.selected = !holder.selected;
                holder.cardView.setSelected(holder.selected);
                if (holder.selected) {
                    // Añadir producto
                    fragment.productosSelected.add(productoBusqueda);
                } else {
                    // Eliminar producto
                    fragment.productosSelected.remove(productoBusqueda);
                }

                // Actualizar botón informar del estado de la acción
                fragment.btnAniadir.setEnabled(!fragment.productosSelected.isEmpty());
                fragment.btnAniadir.setText(fragment.productosSelected.isEmpty() ? fragment.getString(R.string.aniadir).toUpperCase() : fragment.getString(R.string.aniadir).toUpperCase() + " (" + fragment.productosSelected.size() + ")");
            });

            // Icono detalle
            if (tienda.is(TiendasEnum.AMAZON_ESPANA)) {
                // Only the store matching TiendasEnum.AMAZON_ESPANA shows the extra row: the prime
                // mark follows premium, and the seller line appears only when vendidoPor is
                // non-empty.
                holder.infoAmazon.setVisibility(View.VISIBLE);
                holder.amazonPrime.setVisibility(productoBusqueda.premium ? View.VISIBLE : View.GONE);

                if (productoBusqueda.vendidoPor != null && !productoBusqueda.vendidoPor.isEmpty()) {
                    holder.amazonVendidoPor.setVisibility(View.VISIBLE);
                    holder.amazonVendidoPor.setText(fragment.getString(R.string.vendido_por, productoBusqueda.vendidoPor));
                } else {
                    holder.amazonVendidoPor.setVisibility(View.GONE);
                }
            } else {
                holder.infoAmazon.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return filterProductos.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }
    }

    /**
     * Holds the card's views, looked up once per holder; selected mirrors whether the bound result
     * is in productosSelected.
     */
    static class ProductoSearchByPriceViewHolder extends RecyclerView.ViewHolder {
        TextView productoNombre;
        TextView productoPrecio;
        ImageView productoImagen;
        ImageView productoTienda;
        Button buyIcon;
        Button addIcon;
        CardView cardView;

        boolean selected;

        View infoAmazon;

        ImageView amazonPrime;
        TextView amazonVendidoPor;

        ProductoSearchByPriceViewHolder(View itemView) {
            super(itemView);
            productoNombre = itemView.findViewById(R.id.producto_nombre);
            productoPrecio = itemView.findViewById(R.id.producto_precio);
            productoImagen = itemView.findViewById(R.id.producto_imagen);
            productoTienda = itemView.findViewById(R.id.producto_tienda);
            buyIcon = itemView.findViewById(R.id.producto_buy);
            addIcon = itemView.findViewById(R.id.producto_add);
            cardView = itemView.findViewById(R.id.cv);
            infoAmazon = itemView.findViewById(R.id.producto_info_amazon);
            amazonPrime = itemView.findViewById(R.id.producto_info_amazon_prime);
            amazonVendidoPor = itemView.findViewById(R.id.producto_info_amazon_vendido_por);
        }
    }

    /**
     * Sections by store: productos.get(i) holds the filtered results shown under tiendas.get(i),
     * and both lists grow and clear together.
     */
    static class ProductoSearchAdapter extends StickyHeaderGridAdapter {
        private List<List<ProductoBusqueda>> productos = new ArrayList<>();
        private List<TiendaInterface> tiendas = new ArrayList<>();

        WeakReference<SearchFragment> fragmentRef;

        ProductoSearchAdapter(SearchFragment fragment) {
            fragmentRef = new WeakReference<>(fragment);
        }

        void clear() {
            // Empties both parallel lists and tells the grid that every section changed.
            productos.clear();
            tiendas.clear();
            notifyAllSectionsDataSetChanged();
        }

        void addProducts(List<ProductoBusqueda> productos, TiendaInterface tiendaInterface) {
            SearchFragment fragment = fragmentRef.get();
            if (productos != null && !productos.isEmpty()) {
                // The new section's index is the current section count; for example, with two
                // sections, a third store keeping five items becomes section 2 with items 0 to 4.
                int tamanio = tiendas.size();
                List<ProductoBusqueda> productosFiltrados = new ArrayList<>();
                for (ProductoBusqueda productoBusqueda : productos) {
                    // Same bounds rule as ProductoSearchByPriceAdapter.addProducts, applied to one
                    // store's list before its section is created.
                    if (fragment.minP.getText().toString().isEmpty() && fragment.maxP.getText().toString().isEmpty()) {
                        productosFiltrados.add(productoBusqueda);
                    } else {
                        if (!fragment.minP.getText().toString().isEmpty() && !fragment.maxP.getText().toString().isEmpty()) {
                            if (productoBusqueda.price != null && Double.compare(productoBusqueda.price, 0) > 0 && Double.compare(productoBusqueda.price, Double.parseDouble(fragment.maxP.getText().toString())) <= 0 && (Double.compare(productoBusqueda.price, Double.parseDouble(fragment.minP.getText().toString())) >= 0)) {
                                productosFiltrados.add(productoBusqueda);
                            }
                        } else if (!fragment.minP.getText().toString().isEmpty()) {
                            if (productoBusqueda.price != null && Double.compare(productoBusqueda.price, 0) > 0 && (Double.compare(productoBusqueda.price, Double.parseDouble(fragment.minP.getText().toString())) >= 0)) {
                                productosFiltrados.add(productoBusqueda);
                            }
                        } else if (!fragment.maxP.getText().toString().isEmpty()) {
                            if (productoBusqueda.price != null && Double.compare(productoBusqueda.price, 0) > 0 && Double.compare(productoBusqueda.price, Double.parseDouble(fragment.maxP.getText().toString())) <= 0) {
                                productosFiltrados.add(productoBusqueda);
                            }
                        }
                    }
                }

                // A store whose products are all filtered out gets no section and so has no header
                // position.
                if (!productosFiltrados.isEmpty()) {
                    this.productos.add(productosFiltrados);
                    this.tiendas.add(tiendaInterface);
                    notifySectionInserted(tamanio);
                    notifySectionItemRangeInserted(tamanio, 0, productosFiltrados.size());
                }
            }
        }

        @Override
        public int getSectionCount() {
            return tiendas.size();
        }

        @Override
        public int getSectionItemCount(int section) {
            // Number of filtered products kept for that store, also shown in the header chip.
            return productos.get(section).size();
        }

        @Override
        public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.search_cell_header, parent, false);
            return new SearchHeaderViewHolder(view);
        }

        @Override
        public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int itemType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.producto_busqueda, parent, false);

            // Vincular producto
            return new ProductoSearchViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int section) {
            // The header shows the store name and a chip with its item count.
            SearchHeaderViewHolder searchHeaderViewHolder = (SearchHeaderViewHolder) viewHolder;
            searchHeaderViewHolder.labelView.setText(tiendas.get(section).getNombre());
            searchHeaderViewHolder.badge.setText(String.valueOf(getSectionItemCount(section)));
            searchHeaderViewHolder.badge.setChipBackgroundColorResource(R.color.colorPrimaryLight);
        }

        @Override
        public void onBindItemViewHolder(ItemViewHolder holder, int section, int position) {
            // Binding mirrors the price adapter, except that unavailable prices use the
            // secondary-text colour instead of light grey.
            SearchFragment fragment = fragmentRef.get();
            if (fragment == null) {
                return;
            }
            // Recuperar producto
            ProductoBusqueda productoBusqueda = productos.get(section).get(position);
            ProductoSearchViewHolder productoHolder = (ProductoSearchViewHolder) holder;
            productoHolder.selected = fragment.productosSelected.contains(productoBusqueda);

            // Renderizar tienda
            TiendaInterface tienda = fragment.tiendasService.getTienda(TiendasEnum.fromCodigo(productoBusqueda.tienda));

            // Nombre
            productoHolder.productoNombre.setText(productoBusqueda.nombre);

            // Precio
            if (productoBusqueda.price != null && Double.compare(productoBusqueda.price, 0) > 0) {
                productoHolder.productoPrecio.setText(fragment.utilsService.formatPrice(productoBusqueda.price, productoBusqueda.moneda));
            } else {
                productoHolder.productoPrecio.setText(R.string.no_disponible);
                productoBusqueda.disponible = false;
            }

            // Logo tienda
            productoHolder.productoTienda.setImageResource(tienda.getResourceIdLogo());

            // Disponible
            productoHolder.productoPrecio.setTextColor(productoBusqueda.disponible ? fragment.getResources().getColor(R.color.colorAccent) : fragment.getResources().getColor(R.color.colorSecondaryText));

            // CardView background
            fragment.utilsService.applyCardBackgroundSelected(fragment.getActivity(), productoHolder.cardView);
            productoHolder.cardView.setSelected(productoHolder.selected);

            // Buy clic
            productoHolder.buyIcon.setOnClickListener((v) -> {
                productoBusqueda.toProducto();
                String urlProducto = fragment.tiendasService.getTienda(TiendasEnum.fromCodigo(productoBusqueda.tienda)).getURLAff(productoBusqueda.url);
                fragment.utilsService.openBrowserURL(fragment.getActivity(), urlProducto);
            });

            // Imagen producto
            if (productoBusqueda.imagenUrl != null && !productoBusqueda.imagenUrl.isEmpty()) {
                Picasso.with(fragment.getActivity()).load(productoBusqueda.imagenUrl).into(productoHolder.productoImagen);
            }

            // Clic
            productoHolder.cardView.setSelected(productoHolder.selected);
            // Same toggle as in the price list; both write to fragment.productosSelected, so a
            // result picked in one view shows as selected in the other when it is bound again.
            productoHolder.addIcon.setOnClickListener((v) -> {
                productoHolder.selected = !productoHolder.selected;
                productoHolder.cardView.setSelected(productoHolder.selected);
                if (productoHolder.selected) {
                    // Añadir producto
                    fragment.productosSelected.add(productoBusqueda);
                } else {
                    // Eliminar producto
                    fragment.productosSelected.remove(productoBusqueda);
                }

                // Actualizar botón informar del estado de la acción
                fragment.btnAniadir.setEnabled(!fragment.productosSelected.isEmpty());
                fragment.btnAniadir.setText(fragment.productosSelected.isEmpty() ? fragment.getString(R.string.aniadir).toUpperCase() : fragment.getString(R.string.aniadir).toUpperCase() + " (" + fragment.productosSelected.size() + ")");
            });

            // Icono detalle
            if (tienda.is(TiendasEnum.AMAZON_ESPANA)) {
                productoHolder.infoAmazon.setVisibility(View.VISIBLE);
                productoHolder.amazonPrime.setVisibility(productoBusqueda.premium ? View.VISIBLE : View.GONE);

                if (productoBusqueda.vendidoPor != null && !productoBusqueda.vendidoPor.isEmpty()) {
                    productoHolder.amazonVendidoPor.setVisibility(View.VISIBLE);
                    productoHolder.amazonVendidoPor.setText(fragment.getString(R.string.vendido_por, productoBusqueda.vendidoPor));
                } else {
                    productoHolder.amazonVendidoPor.setVisibility(View.GONE);
                }
            } else {
                productoHolder.infoAmazon.setVisibility(View.GONE);
            }
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        /**
         * Finds the store's section by its index in tiendas and asks the grid library for that
         * header's adapter position; returns -1 when the store has no section.
         */
        public int getSectionHeaderPosition(TiendaInterface tiendaInterface) {
            int sectionIndex = tiendas.indexOf(tiendaInterface);
            if (sectionIndex < 0) {
                return -1;
            }
            return getSectionHeaderPosition(sectionIndex);
        }
    }

    /**
     * Header cell holding the store name and the count chip.
     */
    static class SearchHeaderViewHolder extends StickyHeaderGridAdapter.HeaderViewHolder {
        TextView labelView;
        Chip badge;

        SearchHeaderViewHolder(View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.label);
            badge = itemView.findViewById(R.id.badge);
        }
    }

    /**
     * Item cell for the grouped list, with the same views as the price list's holder.
     */
    static class ProductoSearchViewHolder extends StickyHeaderGridAdapter.ItemViewHolder {
        TextView productoNombre;
        TextView productoPrecio;
        ImageView productoImagen;
        ImageView productoTienda;
        Button buyIcon;
        Button addIcon;
        CardView cardView;

        boolean selected;

        View infoAmazon;

        ImageView amazonPrime;
        TextView amazonVendidoPor;

        ProductoSearchViewHolder(View itemView) {
            super(itemView);
            productoNombre = itemView.findViewById(R.id.producto_nombre);
            productoPrecio = itemView.findViewById(R.id.producto_precio);
            productoImagen = itemView.findViewById(R.id.producto_imagen);
            productoTienda = itemView.findViewById(R.id.producto_tienda);
            buyIcon = itemView.findViewById(R.id.producto_buy);
            addIcon = itemView.findViewById(R.id.producto_add);
            cardView = itemView.findViewById(R.id.cv);
            infoAmazon = itemView.findViewById(R.id.producto_info_amazon);
            amazonPrime = itemView.findViewById(R.id.producto_info_amazon_prime);
            amazonVendidoPor = itemView.findViewById(R.id.producto_info_amazon_vendido_por);
        }
    }
}
