/*
 * Drives the search screen through the real activity under Robolectric. It checks that a short
 * query and bad price bounds put errors on their fields. It checks that a valid search, filled to
 * four results, shows one product name, and that adding a row stores a product priced within the
 * bounds. It then goes Home, opens the quick-search panel and checks that its query lands on the
 * search screen with results. A second test picks stores in the store dialog, from the search
 * screen and from Home's panel, and reads the saved codes back from the preferences XML file.
 */
package com.mirobex.zokea;

import static com.mirobex.zokea.AddByUrlTest.await;
import static com.mirobex.zokea.AddByUrlTest.first;
import static com.mirobex.zokea.AddByUrlTest.fragment;
import static com.mirobex.zokea.JobsDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.fragments.SearchFragment;
import com.mirobex.zokea.services.tiendas.TiendasService_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The search screen: the chosen stores queried, results by price within the bounds, the selected
 * one added; and Home's quick-search panel.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Before
    public void setUp() throws Exception {
        // Called before each test; both tests rely on starting with no stored product and no saved
        // store choice.
        AddByUrlTest.freshInstall();
    }

    @Test
    public void searchShowsResultsWithinTheBoundsAndAddsTheSelectedOne() throws Exception {
        // setup() takes the activity through create, start and resume, so its drawer and views
        // exist before navigating.
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_search));
        // The fragment may not be attached right after the navigation call, so it is awaited
        // rather than read at once.
        SearchFragment search = await(() -> fragment(activity, SearchFragment.class));
        View v = search.getView();
        EditText query = v.findViewById(R.id.producto_search_input);
        EditText min = v.findViewById(R.id.producto_precio_min_input);
        EditText max = v.findViewById(R.id.producto_precio_max_input);

        // A two-letter query: the click must leave an error on the query's layout instead of
        // searching.
        query.setText("te");
        v.findViewById(R.id.producto_search_btn).performClick();
        assertNotNull(((TextInputLayout) v.findViewById(R.id.producto_search_text_input)).getError());
        query.setText("teclado mecanico");
        // Minimum 90 above maximum 10: the error goes on the minimum's layout, not the maximum's.
        min.setText("90");
        max.setText("10");
        v.findViewById(R.id.producto_search_btn).performClick();
        assertNotNull(((TextInputLayout) v.findViewById(R.id.producto_precio_min_text_input)).getError());
        // A lone decimal point is no price, with the other bound or alone.
        min.setText(".");
        // With no click in between, this check passes whether the field's error is kept or set
        // again on the text change.
        assertNotNull(((TextInputLayout) v.findViewById(R.id.producto_precio_min_text_input)).getError());
        // With the maximum emptied, "." is judged on its own, and the search click must still flag
        // the minimum.
        max.setText("");
        v.findViewById(R.id.producto_search_btn).performClick();
        assertNotNull(((TextInputLayout) v.findViewById(R.id.producto_precio_min_text_input)).getError());

        min.setText("80");
        max.setText("90");
        ((Spinner) v.findViewById(R.id.search_filter_spinner)).setSelection(1);
        // Spinner selection callbacks arrive through the main looper, so idling before the click
        // lets the new filter take effect for this search.
        idle();
        v.findViewById(R.id.producto_search_btn).performClick();
        RecyclerView results = v.findViewById(R.id.searchResults);
        // Within 80..90: Amazon 89.90, FNAC 87.99, Base 84.50 and Electrocosto 81.25.
        await(() -> results.getAdapter() != null && results.getAdapter().getItemCount() == 4 && results.getChildCount() > 0 ? true : null);
        // Only laid-out rows are read, and every one must show the same product name, so the set
        // collapses to a single entry.
        Set<String> names = new HashSet<>();
        for (int i = 0; i < results.getChildCount(); i++) {
            names.add(((TextView) results.getChildAt(i).findViewById(R.id.producto_nombre)).getText().toString());
        }
        assertEquals(1, names.size());
        assertTrue(names.contains("Teclado mecanico Tecla K1"));

        // Adds the first laid-out row, whichever store's offer it is, then confirms with the
        // aniadir button; since the row isn't fixed, the price is checked only against the 80..90
        // bounds.
        results.getChildAt(0).findViewById(R.id.producto_add).performClick();
        v.findViewById(R.id.aniadir).performClick();
        // Takes the first stored product, so this relies on the table being empty before the add.
        Producto added = await(() -> first(Producto.listAll(Producto.class)));
        assertEquals("Teclado mecanico Tecla K1", added.nombre);
        assertTrue(added.price >= 80 && added.price <= 90);

        // Home's quick-search panel hands its query to the search screen, which searches at once.
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_productos));
        // Home's panel view exists only once Home is shown again, hence the wait.
        View home = await(() -> activity.findViewById(R.id.buscadorZokea));
        home.performClick();
        // Gives the main looper a second so delayed work posted by the tap has run before the
        // panel's fields are touched.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        ((EditText) activity.findViewById(R.id.searchView)).setText("galaxia");
        activity.findViewById(R.id.btnBuscar).performClick();
        // The fragment is looked up again on each poll rather than reusing search, and is returned
        // only once its results list has an adapter with items.
        SearchFragment quick = await(() -> {
            SearchFragment f = fragment(activity, SearchFragment.class);
            RecyclerView rv = f == null ? null : f.getView().findViewById(R.id.searchResults);
            return rv != null && rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0 ? f : null;
        });
        View rows = AddByUrlTest.scrolledToEnd(quick.getView().findViewById(R.id.searchResults));
        // Passes if either Galaxia product is shown among the rows after scrolling the list to its
        // end.
        await(() -> AddByUrlTest.textShown(rows, "Juego de mesa Galaxia") || AddByUrlTest.textShown(rows, "Figura Galaxia edicion coleccionista") ? true : null);
    }

    @Test
    public void storesChosenToSearchInAreSaved() throws Exception {
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_search));
        SearchFragment search = await(() -> fragment(activity, SearchFragment.class));
        // Opens the store dialog from the search screen; noneThenOnly then drives it and returns
        // the code it picked.
        search.getView().findViewById(R.id.search_select_tiendas_btn).performClick();
        // Exactly that one code: the None click cleared the other selections before index 1 was
        // picked.
        assertEquals(Collections.singleton(noneThenOnly(1)), savedStores());

        // The same choice from Home's quick-search panel.
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_productos));
        // The panel is awaited and tapped open, then given a second of looper time before its
        // store button is used.
        await(() -> activity.<View>findViewById(R.id.buscadorZokea)).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        activity.findViewById(R.id.btnTiendas).performClick();
        // Index 2 this time, so a match shows the panel's choice replaced the one saved from the
        // search screen instead of adding to it.
        assertEquals(Collections.singleton(noneThenOnly(2)), savedStores());
    }

    /** In the store dialog: "None", then the store at index, then OK; gives the store's code. */
    private static String noneThenOnly(int index) {
        // The most recent dialog must be the store picker that the caller just opened, so this is
        // called right after that click.
        MaterialDialog dialog = JobsDriver.latestDialog();
        // The negative button acts as None and clears the selections; setSelectedIndices then
        // marks only the wanted one before OK.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        dialog.setSelectedIndices(new Integer[]{index});
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // Lets the OK click's work finish, so the choice is stored before the caller reads it.
        idle();
        Context app = RuntimeEnvironment.getApplication();
        // Maps the index back to a code through Spain's store list in country order, which assumes
        // the dialog lists stores in that order; index 1 gives the second store's code.
        return TiendasService_.getInstance_(app).getTiendasCountrySort(Pais.ESPANA).get(index).getCodigo().getCodigo();
    }

    /** The store codes in the settings file, which is what the app's next start reads. */
    private static Set<String> savedStores() throws Exception {
        // QueuedWork.waitToFinish blocks until pending SharedPreferences apply() writes reach
        // disk, so the read below sees the latest choice; it is hidden API, reached by reflection.
        ReflectionHelpers.callStaticMethod(Class.forName("android.app.QueuedWork"), "waitToFinish");
        // Reads the Prefs file as Android writes it, so the test checks what the next start would
        // load, not the in-memory values.
        File file = new File(RuntimeEnvironment.getApplication().getDataDir(), "shared_prefs/Prefs.xml");
        // DOTALL lets the set span lines, and the lazy group stops at the first closing tag, so
        // only the tiendasBusqueda set is read.
        Matcher set = Pattern.compile("<set name=\"tiendasBusqueda\">(.*?)</set>", Pattern.DOTALL)
                .matcher(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        Set<String> codes = new HashSet<>();
        // With no such set in the file, the loop runs over an empty string and the result is
        // empty; repeated codes collapse in the HashSet.
        for (Matcher code = Pattern.compile("<string>([^<]*)</string>").matcher(set.find() ? set.group(1) : ""); code.find(); ) {
            codes.add(code.group(1));
        }
        return codes;
    }
}
