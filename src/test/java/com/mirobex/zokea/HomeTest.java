/*
 * Runs the phone home screen with Robolectric against four stored products and two lists, started
 * with Spain as country. startWithProducts waits until the adapter holds six items, and the tests
 * read rows through names, which joins only product names with bars, so offer cards never appear
 * in it. The tests cover row contents, shipping per country, sorting and its persistence across
 * starts, the list spinner and text filter, multi-selection from the toolbar, the row popup menu,
 * opening the detail and the empty state.
 */
package com.mirobex.zokea;

import static com.mirobex.zokea.ScreensRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.google.android.material.chip.Chip;
import com.jaredrummler.materialspinner.MaterialSpinner;
import com.mirobex.zokea.entities.Lista;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.fragments.BrowserFragment;
import com.mirobex.zokea.fragments.DetalleFragment;
import com.mirobex.zokea.fragments.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The home list of followed products, as a user with products and Spain as country sees it. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Set anew by startWithProducts in each test; the list-assignment checks compare a product's
     * stored list with these objects.
     */
    private Lista casa;
    private Lista oficina;

    /** Four products: one priority Amazon one with an alert, a list and shipping; one unavailable. */
    private MainActivity_ startWithProducts() {
        // Casa and Oficina each get one product; Bicicleta and Cafetera start with no list.
        casa = lista("Casa");
        oficina = lista("Oficina");
        Producto auriculares = producto("Auriculares", "AMAZONES", 49.99, true, casa);
        // Flags and shipping costs are set on the object and then written by save; the row shows
        // the cost of the country the activity was started with.
        auriculares.prioritario = true;
        auriculares.alertaBajadaPrecio = true;
        auriculares.addGastosEnvio(Pais.ESPANA, 3.5);
        auriculares.addGastosEnvio(Pais.UK, 9.0);
        auriculares.save();
        producto("Bicicleta", "PCCOMPONENTES", 199, true, null);
        // Price 0 and false make Cafetera the unavailable product.
        producto("Cafetera", "FNAC", 0, false, null);
        producto("Dron", "MEDIAMARKT", 20, true, oficina);
        MainActivity_ activity = start("ES");
        // Spain's new offers come first as cards above the products.
        waitFor(() -> list(activity).getAdapter().getItemCount() == 6);
        return activity;
    }

    private static RecyclerView list(MainActivity_ activity) {
        return activity.findViewById(R.id.home_productos);
    }

    /**
     * Product names in adapter order, bar-separated; the empty string when no product row is
     * shown.
     */
    private static String names(MainActivity_ activity) {
        return texts(list(activity), R.id.producto_nombre);
    }

    @Test
    public void rowsShowPriceStoreLogoTimeShippingListAndMarks() {
        MainActivity_ activity = startWithProducts();
        RecyclerView rv = list(activity);
        // The offer cards carry Spain's two sample offers, in this order.
        assertEquals("Auriculares inalambricos de ejemplo|Teclado mecanico de ejemplo", texts(rv, R.id.oferta_titular));

        View auriculares = row(rv, R.id.producto_nombre, "Auriculares");
        // Amounts use a decimal comma and two decimals: 49.99 prints as 49,99 € and the Spanish
        // cost 3.5 as + 3,50 €.
        assertEquals("49,99 €", ((TextView) auriculares.findViewById(R.id.producto_precio)).getText().toString());
        assertEquals("+ 3,50 € de envío", ((TextView) auriculares.findViewById(R.id.producto_gastosenvio)).getText().toString());
        assertTrue(((TextView) auriculares.findViewById(R.id.producto_update)).getText().toString().startsWith("Actualizado: "));
        // The store logo is checked by the drawable resource it was created from.
        assertEquals(R.drawable.icon_amazones, shadowOf(((ImageView) auriculares.findViewById(R.id.producto_tienda)).getDrawable()).getCreatedFromResId());
        // Casa shows as a visible chip, and the alert and priority marks are visible because both
        // flags were set.
        Chip chip = auriculares.findViewById(R.id.producto_lista);
        assertEquals(View.VISIBLE, chip.getVisibility());
        assertEquals("Casa", chip.getText().toString());
        assertEquals(View.VISIBLE, auriculares.findViewById(R.id.producto_notification_on).getVisibility());
        assertEquals(View.VISIBLE, auriculares.findViewById(R.id.producto_prioritario).getVisibility());

        View bicicleta = row(rv, R.id.producto_nombre, "Bicicleta");
        // With no Spanish shipping cost added, the row reads shipping included and shows no chip
        // and no marks.
        assertEquals("Envío incluido", ((TextView) bicicleta.findViewById(R.id.producto_gastosenvio)).getText().toString());
        assertEquals(View.GONE, bicicleta.findViewById(R.id.producto_lista).getVisibility());
        assertEquals(View.GONE, bicicleta.findViewById(R.id.producto_notification_on).getVisibility());
        assertEquals(View.GONE, bicicleta.findViewById(R.id.producto_prioritario).getVisibility());
        // An unavailable product has no shipping line.
        assertEquals(View.GONE, row(rv, R.id.producto_nombre, "Cafetera").findViewById(R.id.producto_gastosenvio).getVisibility());
        // With products present, the empty layer stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.home_no_data).getVisibility());
    }

    @Test
    public void shippingFollowsTheChosenCountry() {
        MainActivity_ activity = startWithProducts();
        // A second start with EN shows the UK cost; 9.0 prints as + 9 €, as a whole amount loses
        // its decimals.
        activity.finish();
        MainActivity_ uk = start("EN");
        View auriculares = row(list(uk), R.id.producto_nombre, "Auriculares");
        assertEquals("+ 9 € de envío", ((TextView) auriculares.findViewById(R.id.producto_gastosenvio)).getText().toString());
    }

    @Test
    public void sortsByNameListPriceAlertAndStore() {
        MainActivity_ activity = startWithProducts();
        // The first order is by name.
        assertEquals("Auriculares|Bicicleta|Cafetera|Dron", names(activity));

        shadowOf(activity).clickMenuItem(R.id.action_sort_precio);
        settle();
        // By price, Dron at 20 comes first and Cafetera, stored at 0 and unavailable, comes after
        // Bicicleta at 199.
        assertEquals("Dron|Auriculares|Bicicleta|Cafetera", names(activity));

        shadowOf(activity).clickMenuItem(R.id.action_sort_tienda);
        settle();
        // By store, rows follow the store codes given to producto in alphabetical order.
        assertEquals("Auriculares|Cafetera|Dron|Bicicleta", names(activity));

        shadowOf(activity).clickMenuItem(R.id.action_sort_lista);
        settle();
        // By list, Casa's product comes before Oficina's, then the two without a list by name.
        assertEquals("Auriculares|Dron|Bicicleta|Cafetera", names(activity));

        shadowOf(activity).clickMenuItem(R.id.action_sort_alertas);
        settle();
        // By alert, Auriculares, the only product with the price-drop alert, leads and the rest
        // keep name order.
        assertEquals("Auriculares|Bicicleta|Cafetera|Dron", names(activity));

        // The order chosen is kept for the next start.
        shadowOf(activity).clickMenuItem(R.id.action_sort_precio);
        settle();
        activity.finish();
        // A fresh start for the same country must show the price order again.
        assertEquals("Dron|Auriculares|Bicicleta|Cafetera", names(start("ES")));
    }

    @Test
    public void filtersByPriorityListAllAndText() {
        MainActivity_ activity = startWithProducts();
        // The empty list is added after start, so loadListas is called to rebuild the spinner
        // entries.
        lista("Vacia");
        HomeFragment home = (HomeFragment) visible(activity);
        home.loadListas();
        MaterialSpinner spinner = activity.findViewById(R.id.spinner);

        // Entries are labelled with the list name and its product count in brackets; picking
        // Oficina shows only its product.
        pick(spinner, "Oficina (1)");
        assertEquals("Dron", names(activity));
        pick(spinner, "Prioritarios (1)");
        assertEquals("Auriculares", names(activity));
        pick(spinner, "Todos (4)");
        assertEquals("Auriculares|Bicicleta|Cafetera|Dron", names(activity));

        // The text filter, opened from the search action, matches part of the name in any case.
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_search, 0);
        EditText query = searchText(activity.findViewById(R.id.material_search_view));
        // AFET matches inside Cafetera in another case; settle lets the filter apply before
        // reading.
        query.setText("AFET");
        settle();
        assertEquals("Cafetera", names(activity));
        // Clearing the text brings every row back before the spinner is used again.
        query.setText("");
        settle();

        // A list with no products shows none of the others.
        pick(spinner, "Vacia (0)");
        // No product rows remain, and the empty layer shows.
        assertEquals("", names(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_no_data).getVisibility());
    }

    /**
     * Depth-first search for the first EditText under root, root included; null when there is
     * none.
     */
    private static EditText searchText(View root) {
        if (root instanceof EditText) {
            return (EditText) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            EditText found = searchText(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void longPressSelectsRowsToRemoveAlertsAssignAListAndDelete() {
        MainActivity_ activity = startWithProducts();
        RecyclerView rv = list(activity);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // A long press selects the first row and a plain tap then adds the next; the badge on the
        // unselect action reads 2 and is shown.
        row(rv, R.id.producto_nombre, "Auriculares").findViewById(R.id.cv).performLongClick();
        row(rv, R.id.producto_nombre, "Bicicleta").findViewById(R.id.cv).performClick();
        settle();
        TextView count = toolbar.getMenu().findItem(R.id.action_multi_unselect).getActionView().findViewById(R.id.notif_count);
        assertEquals("2", count.getText().toString());
        assertTrue(count.isShown());
        // Below the offer cards, the selected rows are the ones highlighted.
        assertTrue(row(rv, R.id.producto_nombre, "Auriculares").findViewById(R.id.cv).isSelected());
        assertTrue(row(rv, R.id.producto_nombre, "Bicicleta").findViewById(R.id.cv).isSelected());
        assertTrue(toolbar.getMenu().findItem(R.id.action_multi_delete).isVisible());

        // Removing alerts needs the confirm dialog; afterwards product 1 has no alert and the
        // delete action is hidden again.
        shadowOf(activity).clickMenuItem(R.id.action_multi_remove_alerts);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        assertFalse(Producto.findById(Producto.class, 1L).alertaBajadaPrecio);
        assertFalse(toolbar.getMenu().findItem(R.id.action_multi_delete).isVisible());

        row(rv, R.id.producto_nombre, "Bicicleta").findViewById(R.id.cv).performLongClick();
        row(rv, R.id.producto_nombre, "Cafetera").findViewById(R.id.cv).performClick();
        // The list dialog's choice at index 1 must be Oficina for both selected rows.
        shadowOf(activity).clickMenuItem(R.id.action_multi_addlist);
        choose(dialog(), 1);
        assertEquals(oficina, Producto.find(Producto.class, "nombre = ?", "Bicicleta").get(0).lista);
        assertEquals(oficina, Producto.find(Producto.class, "nombre = ?", "Cafetera").get(0).lista);

        row(rv, R.id.producto_nombre, "Bicicleta").findViewById(R.id.cv).performLongClick();
        row(rv, R.id.producto_nombre, "Dron").findViewById(R.id.cv).performClick();
        // Deleting the selected Bicicleta and Dron leaves two products, in the list and in the
        // table.
        shadowOf(activity).clickMenuItem(R.id.action_multi_delete);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        assertEquals("Auriculares|Cafetera", names(activity));
        assertEquals(2, Producto.count(Producto.class));
    }

    @Test
    public void rowMenuSetsPriorityListBuysAndDeletes() {
        MainActivity_ activity = startWithProducts();
        RecyclerView rv = list(activity);

        // Marking Dron priority moves it right after Auriculares: priority products first, then by
        // name.
        row(rv, R.id.producto_nombre, "Dron").findViewById(R.id.producto_menu).performClick();
        clickPopup(activity.getString(R.string.ui_popup_add_prioritario));
        assertTrue(Producto.find(Producto.class, "nombre = ?", "Dron").get(0).prioritario);
        assertEquals("Auriculares|Dron|Bicicleta|Cafetera", names(activity));

        row(rv, R.id.producto_nombre, "Bicicleta").findViewById(R.id.producto_menu).performClick();
        clickPopup(activity.getString(R.string.ui_popup_listas));
        // Index 0 of the list choice is Casa, which the row's chip then shows.
        choose(dialog(), 0);
        assertEquals("Casa", ((TextView) row(rv, R.id.producto_nombre, "Bicicleta").findViewById(R.id.producto_lista)).getText().toString());

        row(rv, R.id.producto_nombre, "Bicicleta").findViewById(R.id.producto_menu).performClick();
        clickPopup(activity.getString(R.string.ui_popup_comprar));
        // With no Custom Tabs browser on the device, the page opens in the app's own browser.
        BrowserFragment browser = (BrowserFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // The fragment is found by its dialog tag, and its url_init argument is the product's
        // stored page.
        assertEquals("https://www.example.com/Bicicleta", browser.getArguments().getSerializable("url_init"));

        row(rv, R.id.producto_nombre, "Cafetera").findViewById(R.id.producto_menu).performClick();
        clickPopup(activity.getString(R.string.ui_popup_borrar));
        // After confirming, Cafetera is gone from the rows and from the table.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        assertEquals("Auriculares|Dron|Bicicleta", names(activity));
        assertTrue(Producto.find(Producto.class, "nombre = ?", "Cafetera").isEmpty());
    }

    @Test
    public void tappingARowOrItsDetailsEntryOpensTheDetail() {
        MainActivity_ activity = startWithProducts();
        // The wait ends only once the detail fragment is visible and its title reads Bicicleta.
        row(list(activity), R.id.producto_nombre, "Bicicleta").findViewById(R.id.cv).performClick();
        waitFor(() -> visible(activity) instanceof DetalleFragment && activity.findViewById(R.id.detalle_title) != null
                && "Bicicleta".contentEquals(((TextView) activity.findViewById(R.id.detalle_title)).getText()));
        assertTrue(visible(activity) instanceof DetalleFragment);

        // Back returns to the list, where the Dron popup's details entry opens the same detail.
        activity.onBackPressed();
        settle();
        View dron = row(list(activity), R.id.producto_nombre, "Dron");
        dron.findViewById(R.id.producto_menu).performClick();
        clickPopup(activity.getString(R.string.ui_popup_masinfo));
        waitFor(() -> activity.findViewById(R.id.detalle_title) != null
                && "Dron".contentEquals(((TextView) activity.findViewById(R.id.detalle_title)).getText()));
        // The title takes the shared name the row gave it, so the two are animated as one.
        assertEquals(dron.findViewById(R.id.producto_nombre).getTransitionName(),
                activity.findViewById(R.id.detalle_title).getTransitionName());
    }

    @Test
    public void emptyStateWhenNothingIsFollowed() {
        // No product is stored before this start.
        MainActivity_ activity = start("ES");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_no_data).getVisibility());
        // Only Spain's two offer cards stay, over the empty layer.
        assertEquals("", names(activity));
        assertEquals(2, list(activity).getAdapter().getItemCount());
    }
}
