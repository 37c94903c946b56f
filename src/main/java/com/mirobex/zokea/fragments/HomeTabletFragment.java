/*
 * Shows a search panel that slides in over the tablet home's right pane, and a list of offers.
 * Once views are bound, updateUI enables the menu and shows any kept offers, and moverFilterSearch
 * hides the panel, fills the filter spinner and sets the store count. The menu item then toggles
 * the panel through showFilter and hideFilter, which set showingFilter when their animation ends.
 * The chosen stores live in the tiendasBusqueda preference, which fillTiendas and the
 * selectTiendas dialog read and write. search turns the text, prices and filter into a
 * SearchFragment.
 */
package com.mirobex.zokea.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.collection.ArraySet;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.mirobex.zokea.MainActivity;
import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.Oferta;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.services.tiendas.TiendaInterface;
import com.mirobex.zokea.services.tiendas.TiendasEnum;
import com.mirobex.zokea.services.tiendas.TiendasService;
import com.mirobex.zokea.utils.Constantes;
import com.mirobex.zokea.utils.Prefs_;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import net.gotev.speech.GoogleVoiceTypingDisabledException;
import net.gotev.speech.Logger;
import net.gotev.speech.Speech;
import net.gotev.speech.SpeechDelegate;
import net.gotev.speech.SpeechRecognitionNotAvailable;
import net.gotev.speech.ui.SpeechProgressView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.OptionsItem;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * Right pane of the tablet home: the quick search panel of HomeFragment, whose search opens
 * SearchFragment in the same pane, and the new offers that HomeFragment hands over.
 */
@EFragment(R.layout.fragment_home_tablet)
public class HomeTabletFragment extends Fragment {

    private static final String TAG = "HomeTabletFragment";

    /**
     * Source of the user's country and of the saved store codes that fillTiendas and selectTiendas
     * share.
     */
    @Pref
    Prefs_ prefs;

    @Bean
    TiendasService tiendasService;

    @Bean
    UtilsService utilsService;

    /**
     * Bound from fragment_home_tablet once the view is created; they are null before then.
     */
    @ViewById(R.id.search_btn_tiendas)
    Button btnTiendas;
    @ViewById(R.id.search_maxp)
    EditText maxP;
    @ViewById(R.id.search_minp)
    EditText minP;
    @ViewById(R.id.search_text)
    EditText searchView;
    @ViewById(R.id.search_filter)
    View searchFilter;
    @ViewById(R.id.search_dim)
    View searchDim;
    @ViewById(R.id.search_microphone)
    ImageView microphoneBtn;
    @ViewById(R.id.progress)
    SpeechProgressView speechProgressView;
    @ViewById(R.id.progressContainer)
    ViewGroup progressContainer;
    @ViewById(R.id.spinner_busqueda)
    AppCompatSpinner buscadorSpinner;

    /**
     * True only after showFilter's animation ends, false again after hideFilter's; buscadorZokea
     * picks the direction from it, so a tap during an animation sees the previous state.
     */
    boolean showingFilter = false;

    /**
     * The last offers received. They may arrive before the view exists, so they are kept and
     * shown once it does.
     */
    Oferta[] ofertas;

    /**
     * The fragment takes no arguments; its content comes from prefs and from loadOfertas.
     */
    public static HomeTabletFragment newInstance() {
        return HomeTabletFragment_.builder().build();
    }

    @AfterViews
    void updateUI() {
        // The toggle for the search panel goes into the activity's menu.
        setHasOptionsMenu(true);
        // Offers passed to loadOfertas before the view existed are shown from here.
        showOfertas();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // An item is added only when none with this id exists yet, so rebuilding the menu never
        // gives two search toggles.
        if (menu.findItem(R.id.action_search_zokea) == null) {
            menu.add(Menu.NONE, R.id.action_search_zokea, Menu.NONE, R.string.home_search_hint)
                    .setIcon(android.R.drawable.ic_menu_search)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }
    }

    /**
     * Parks the panel above its place, transparent and gone, so showFilter can slide it down.
     * Spinner position 0 is the store filter and 1 the price filter, as in HomeFragment.
     */
    @AfterViews
    void moverFilterSearch() {
        if (searchFilter != null) {
            // The panel is moved up by its own measured height; hideFilter reads the height again
            // each time it runs.
            searchFilter.setTranslationY(-searchFilter.getHeight());
            searchFilter.setAlpha(0f);
            searchFilter.setVisibility(View.GONE);
            searchDim.setVisibility(View.GONE);
            showingFilter = false;

            // The order of these labels is what search relies on: position 0 sends the store
            // label, any other position the price label.
            ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_style, new String[]{getString(R.string.search_filter_tienda), getString(R.string.search_filter_precio)});
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            buscadorSpinner.setAdapter(adapter);

            // Sets the store count on btnTiendas, seeding the saved stores first when none exist.
            fillTiendas();
        }
    }

    @OptionsItem(R.id.action_search_zokea)
    void buscadorZokea() {
        // Example: the first tap after start-up finds false and calls showFilter; once that
        // animation ends, the next tap calls hideFilter.
        if (showingFilter) {
            hideFilter();
        } else {
            showFilter();
        }
    }

    /**
     * Called by HomeFragment.loadOfertas on tablets with the activity's new offers.
     */
    public void loadOfertas(Oferta[] ofertas) {
        // The array replaces the previous one as given; null or empty hides the list.
        this.ofertas = ofertas;
        showOfertas();
    }

    /**
     * Shows the offers with HomeFragment's own adapter and offer card, which needs the HomeFragment
     * that holds this pane. Without a view, a parent home or offers, nothing is shown.
     */
    void showOfertas() {
        if (getView() == null) {
            return;
        }
        // Looked up on each call, since this list has no bound field.
        RecyclerView rv = getView().findViewById(R.id.home_tablet_ofertas);
        if (rv == null) {
            return;
        }
        // Example: a call with an empty array, or with this pane outside a HomeFragment, hides the
        // list and leaves its old adapter in place.
        if (ofertas == null || ofertas.length == 0 || !(getParentFragment() instanceof HomeFragment)) {
            rv.setVisibility(View.GONE);
            return;
        }
        // A new adapter replaces any earlier one, so the list shows exactly the last array
        // received.
        HomeFragment.ProductoHomeAdapter adapter = new HomeFragment.ProductoHomeAdapter((HomeFragment) getParentFragment());
        adapter.addOfertas(Arrays.asList(ofertas));
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        rv.setAdapter(adapter);
        rv.setVisibility(View.VISIBLE);
    }

    /**
     * EasyPermissions calls this again once RECORD_AUDIO_PERMISSION_REQUEST_CODE is granted.
     */
    @Click(R.id.search_microphone)
    @AfterPermissionGranted(Constantes.RECORD_AUDIO_PERMISSION_REQUEST_CODE)
    void microphone() {
        // The speech work is handed to utilsService as a callback, leaving the permission check to
        // it.
        utilsService.requestPermissionRecordAudio(getActivity(), (object) -> {
            Logger.setLogLevel(Logger.LogLevel.DEBUG);

            try {
                // With partial results on, onSpeechPartialResults keeps replacing searchView's
                // text while the user talks, and onSpeechResult writes the final text.
                Speech.getInstance().setGetPartialResults(true);
                Speech.getInstance().startListening(speechProgressView, new SpeechDelegate() {

                    @Override
                    public void onStartOfSpeech() {
                        Log.i("speech", "speech recognition is now active");
                        // The progress container appears at the start of speech and is hidden
                        // again only on the final result.
                        progressContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onSpeechRmsChanged(float value) {
                        Log.d("speech", "rms is now: " + value);
                    }

                    @Override
                    public void onSpeechPartialResults(List<String> results) {
                        // Example: partial results ["zapatos", "rojos"] become "zapatos rojos "
                        // with a trailing space.
                        StringBuilder str = new StringBuilder();
                        for (String res : results) {
                            str.append(res).append(" ");
                        }
                        searchView.setText(str);
                    }

                    @Override
                    public void onSpeechResult(String result) {
                        Log.i("speech", "result: " + result);
                        progressContainer.setVisibility(View.GONE);
                        searchView.setText(result);
                    }

                });

            } catch (SpeechRecognitionNotAvailable exc) {
                Log.e("speech", "Speech recognition is not available on this device!");
                // Recognition cannot run here, so the button is hidden and not offered again while
                // this view lives.
                microphoneBtn.setVisibility(View.GONE);
            } catch (GoogleVoiceTypingDisabledException exc) {
                Log.e("speech", "Google voice typing must be enabled!");
                microphoneBtn.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets EasyPermissions match the request code and call the method marked with
        // AfterPermissionGranted for it.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * With no saved stores, the preference is seeded with every store of the user's country. The
     * button shows how many stores are in effect.
     */
    void fillTiendas() {
        List<TiendaInterface> tiendas = new ArrayList<>();

        Set<String> stringSelected = prefs.tiendasBusqueda().get();

        // Example: no saved stores and a country with four stores: all four codes are saved and
        // the button shows a count of 4.
        if ((stringSelected == null) || (stringSelected.isEmpty())) {
            // A new set is written: one changed after it was read would not reach the file.
            Set<String> seleccion = new ArraySet<>();
            for (TiendaInterface ti : tiendasService.getTiendasCountrySort(Pais.fromCodigo(prefs.pais().get()))) {
                seleccion.add(ti.getCodigo().getCodigo());
                tiendas.add(ti);
            }
            prefs.tiendasBusqueda().put(seleccion);
        } else {
            // Each saved code is mapped back to its store, so the count equals the size of the
            // saved set.
            for (String key : stringSelected) {
                tiendas.add(tiendasService.getTienda(TiendasEnum.fromCodigo(key)));
            }
        }

        btnTiendas.setText(getString(R.string.tiendas_count, tiendas.size()));
    }

    /**
     * Multi-choice dialog of the country's stores, as in HomeFragment. It stays open until Aceptar
     * is pressed with at least one store chosen.
     */
    @Click(R.id.search_btn_tiendas)
    void selectTiendas() {
        // Positions in this sorted list are the dialog's indices, so the same list serves the
        // preselection and every callback.
        List<TiendaInterface> tiendasCountry = tiendasService.getTiendasCountrySort(Pais.fromCodigo(prefs.pais().get()));

        List<Integer> tiendasId = new ArrayList<>();
        Set<String> stringSelected = prefs.tiendasBusqueda().get();
        int counter = 0;
        for (TiendaInterface ti : tiendasCountry) {
            // Example: country list [A, B, C] with the codes of C and A saved gives preselected
            // indices [0, 2].
            if (stringSelected.contains(ti.getCodigo().getCodigo())) {
                tiendasId.add(counter);
            }
            counter++;
        }

        // With autoDismiss off, no button closes the dialog by itself; only onPositive calls
        // dismiss.
        new MaterialDialog.Builder(getActivity())
                .theme(utilsService.getDialogTheme(getActivity()))
                .title(R.string.home_search_seleccione_tiendas)
                .items(tiendasCountry)
                .autoDismiss(false)
                .itemsCallbackMultiChoice(tiendasId.toArray(new Integer[]{}),
                        (dialog, which, text) -> {
                            // A fresh set is built from the indices, and null or no indices save
                            // an empty set, which fillTiendas then reseeds with every store of the
                            // country; returning true lets the selection stand.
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
                    Set<String> seleccion = new ArraySet<>();
                    for (TiendaInterface ti : tiendasCountry) {
                        seleccion.add(ti.getCodigo().getCodigo());
                    }
                    prefs.tiendasBusqueda().put(seleccion);
                    dialog.selectAllIndices(true);
                })
                .onNegative((dialog, which) -> {
                    // An empty set saved here counts as no selection for fillTiendas, which would
                    // seed every store again on its next run.
                    prefs.tiendasBusqueda().put(new ArraySet<>());
                    dialog.clearSelectedIndices(false);
                })
                .onPositive((dialog, which) -> {
                    // Example: Ninguno then Aceptar leaves no index selected, so the snackbar
                    // appears and the dialog stays open.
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
     * Opens the search in this pane: in the holding HomeFragment when there is one, otherwise
     * through the activity.
     */
    @Click(R.id.search_btn)
    void search() {
        // The filter argument is the localized label of the chosen spinner entry, not its
        // position.
        SearchFragment fragment = SearchFragment.newInstance(
                searchView.getText().toString(),
                minP.getText().toString(),
                maxP.getText().toString(),
                getString(buscadorSpinner.getSelectedItemPosition() == 0 ? R.string.search_filter_tienda : R.string.search_filter_precio));

        // Inside a HomeFragment the parent places the fragment; otherwise MainActivity does, with
        // null as the second argument.
        if (getParentFragment() instanceof HomeFragment) {
            ((HomeFragment) getParentFragment()).loadFragmentInTablet(fragment);
        } else {
            ((MainActivity) getActivity()).showFragmentInTablet(fragment, null);
        }
    }

    @Click(R.id.search_dim)
    void clickDim() {
        hideFilter();
    }

    /**
     * showingFilter turns false only when the animation ends.
     */
    void hideFilter() {
        // The views are hidden only when the slide up ends, so the exit animation stays visible.
        searchFilter.animate().translationY(-searchFilter.getHeight()).alpha(0).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Both views are hidden together, and only when searchDim is set; the flag below
                // flips either way.
                if (searchDim != null) {
                    searchDim.setVisibility(View.GONE);
                    searchFilter.setVisibility(View.GONE);
                }
                showingFilter = false;
            }
        });
    }

    /**
     * The views become visible before animating, otherwise the slide would not be seen.
     */
    void showFilter() {
        searchDim.setVisibility(View.VISIBLE);
        searchFilter.setVisibility(View.VISIBLE);
        // Slides back to its resting place while fading in; focus moves to the search text once
        // the slide ends.
        searchFilter.animate().translationY(0).alpha(1f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (searchView != null) {
                    searchView.requestFocus();
                }
                showingFilter = true;
            }
        });
    }
}
