/*
 * Robolectric tests of the lists screen. Each test starts the app for Spain ("ES") and opens the
 * drawer's lists entry. It then taps rows, their menus and their dialogs. It checks both the row
 * texts, compared as joined strings such as "Oficina|casa", and the Lista and Producto records
 * saved in the database. The ScreensRun helpers create the records, find a row by the text of one
 * of its views and read dialogs and popups.
 */
package com.mirobex.zokea;

import static com.mirobex.zokea.ScreensRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mirobex.zokea.entities.Lista;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.entities.ProductoVariante;
import com.mirobex.zokea.fragments.HomeFragment;
import com.mirobex.zokea.fragments.ListasFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** The lists screen, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ListasTest {

    /**
     * Selects the lists menu item the same way a drawer tap does, then polls until the visible
     * fragment is a ListasFragment whose recycler has an adapter. Reading rows any earlier would
     * find none. settle() then lets pending work finish before the test reads or taps anything.
     */
    private static MainActivity_ openListas() {
        MainActivity_ activity = start("ES");
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_listas));
        waitFor(() -> visible(activity) instanceof ListasFragment && activity.findViewById(R.id.rv) != null
                && ((RecyclerView) activity.findViewById(R.id.rv)).getAdapter() != null);
        settle();
        return activity;
    }

    private static RecyclerView rv(MainActivity_ activity) {
        return activity.findViewById(R.id.rv);
    }

    /**
     * Finds the row whose name view shows lista and taps that row's own menu button, so the popup
     * belongs to that list. It then picks the popup entry whose text is the string resource entry.
     * The popup must already be open when clickPopup looks for it.
     */
    private static void menu(MainActivity_ activity, String lista, int entry) {
        row(rv(activity), R.id.lista_item_nombre, lista).findViewById(R.id.lista_item_menu).performClick();
        clickPopup(activity.getString(entry));
    }

    @Test
    public void showsTheListsWithTheirCountsPriorityFirst() {
        // The lowercase "casa" is created first and is not a priority list, yet the priority list
        // "Oficina" must still come first.
        Lista casa = lista("casa");
        Lista oficina = lista("Oficina");
        oficina.prioritaria = true;
        // lista() has already stored the record, so the flag set afterwards only reaches the
        // screen once save() runs again.
        oficina.save();
        producto("Auriculares", "AMAZONES", 49.99, true, casa);
        producto("Bicicleta", "PCCOMPONENTES", 199, true, casa);
        MainActivity_ activity = openListas();

        assertEquals("Oficina|casa", texts(rv(activity), R.id.lista_item_nombre));
        // Each badge counts its list's products: none in Oficina, Auriculares and Bicicleta in
        // casa.
        assertEquals("0|2", texts(rv(activity), R.id.lista_item_badge));
        assertEquals(View.GONE, activity.findViewById(R.id.home_nodata).getVisibility());
    }

    @Test
    public void createsAListOfThreeToThirtyTwoCharacters() {
        MainActivity_ activity = openListas();
        // With no lists yet, the empty-state view is shown.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_nodata).getVisibility());

        activity.findViewById(R.id.fab).performClick();
        MaterialDialog dialog = dialog();
        // Two characters is one below the minimum of three.
        dialog.getInputEditText().setText("ab");
        // Too short: the accept button cannot be tapped.
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        // Thirty-three characters is one over the maximum of thirty-two, so accept stays disabled
        // here too.
        dialog.getInputEditText().setText("123456789012345678901234567890123");
        assertFalse(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());

        dialog.getInputEditText().setText("Regalos");
        assertTrue(dialog.getActionButton(DialogAction.POSITIVE).isEnabled());
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        // get(0) is enough because this is the only list in the database.
        assertEquals("Regalos", Lista.listAll(Lista.class).get(0).nombre);
        assertEquals("Regalos", texts(rv(activity), R.id.lista_item_nombre));
        assertEquals(View.GONE, activity.findViewById(R.id.home_nodata).getVisibility());
    }

    @Test
    public void renamesPrioritisesAndDeletesKeepingItsProducts() {
        Lista casa = lista("Casa");
        lista("Oficina");
        // The Casa product is given a variant and a Spanish shipping cost, so the test can later
        // check that deleting its list loses neither.
        Producto enCasa = producto("Auriculares", "AMAZONES", 49.99, true, casa);
        ProductoVariante color = new ProductoVariante();
        color.producto = enCasa;
        color.variante = "Color";
        color.valor = "Rojo";
        enCasa.variantes = Arrays.asList(color);
        enCasa.addGastosEnvio(Pais.ESPANA, 3.5);
        enCasa.save();
        MainActivity_ activity = openListas();

        menu(activity, "Oficina", R.string.ui_popup_listas_renombrar);
        MaterialDialog rename = dialog();
        rename.getInputEditText().setText("Despacho");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        assertEquals("Casa|Despacho", texts(rv(activity), R.id.lista_item_nombre));
        // Ids follow creation order in the fresh database, Casa 1 and Oficina 2, so 2L is the
        // renamed list.
        assertEquals("Despacho", Lista.findById(Lista.class, 2L).nombre);

        // Tapping the row's star marks the list as priority, which moves it to the top.
        row(rv(activity), R.id.lista_item_nombre, "Despacho").findViewById(R.id.lista_item_destacado).performClick();
        settle();
        assertTrue(Lista.findById(Lista.class, 2L).prioritaria);
        assertEquals("Despacho|Casa", texts(rv(activity), R.id.lista_item_nombre));

        menu(activity, "Casa", R.string.ui_popup_listas_borrar);
        // Deleting asks for confirmation, and the positive button confirms it.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        assertEquals("Despacho", texts(rv(activity), R.id.lista_item_nombre));
        assertNull(Lista.findById(Lista.class, 1L));
        Producto auriculares = Producto.findById(Producto.class, 1L);
        // The product outlives its deleted list: its link becomes null, and its shipping cost and
        // single variant are kept.
        assertNull(auriculares.lista);
        assertEquals(3.5, auriculares.getGastosEnvio(Pais.ESPANA), 0.001);
        assertEquals(1, auriculares.getVariantes().size());
    }

    @Test
    public void tappingAListShowsItsProductsInTheHome() {
        Lista casa = lista("Casa");
        producto("Auriculares", "AMAZONES", 49.99, true, casa);
        // Bicicleta belongs to no list, so it must not appear when the home filters by Casa.
        producto("Bicicleta", "PCCOMPONENTES", 199, true, null);
        MainActivity_ activity = openListas();

        row(rv(activity), R.id.lista_item_nombre, "Casa").findViewById(R.id.cv).performClick();
        waitFor(() -> visible(activity) instanceof HomeFragment && activity.findViewById(R.id.home_productos) != null);
        settle();
        assertEquals("Auriculares", texts(activity.findViewById(R.id.home_productos), R.id.producto_nombre));
        // The home's spinner shows the list that was tapped.
        assertTrue(((TextView) activity.findViewById(R.id.spinner)).getText().toString().startsWith("Casa"));
    }
}
