/*
 * Runs the home screen with landscape qualifiers and a smallest width of 800dp, where HomeFragment
 * hosts a child pane in home_content beside the product list. startWithProducts stores three
 * products, starts the activity for Spain and waits until the pane holds a fragment. The tests
 * check which fragment fills the pane: the search pane with the offers at first, the detail after
 * a row tap, the search pane again once that product is deleted, and the lists screen when picked
 * from the drawer. Multi-selection is checked through the tablet toolbar.
 */
package com.mirobex.zokea;

import static com.mirobex.zokea.ScreensRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.mirobex.zokea.entities.Lista;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.fragments.DetalleFragment;
import com.mirobex.zokea.fragments.HomeFragment;
import com.mirobex.zokea.fragments.HomeTabletFragment;
import com.mirobex.zokea.fragments.ListasFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The home on a 10" tablet in landscape: the list on the left, a side pane on the right. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw800dp-w1280dp-h800dp-land")
public class HomeTabletTest {

    /**
     * The fragment in HomeFragment's home_content container, or null before one is added; the cast
     * fails if the visible fragment is not HomeFragment.
     */
    private static Fragment pane(MainActivity_ activity) {
        return ((HomeFragment) visible(activity)).getChildFragmentManager().findFragmentById(R.id.home_content);
    }

    private static MainActivity_ startWithProducts() {
        // Only the first product belongs to Casa, so picking that list later leaves a single row.
        Lista casa = lista("Casa");
        producto("Auriculares", "AMAZONES", 49.99, true, casa);
        // A product a store gave no image for.
        Producto bicicleta = producto("Bicicleta", "PCCOMPONENTES", 199, true, null);
        // Cleared after creation and saved again so the stored row itself has no image URL.
        bicicleta.imagenUrl = null;
        bicicleta.save();
        // Price 0 and false make this the unavailable product.
        producto("Cafetera", "FNAC", 0, false, null);
        MainActivity_ activity = start("ES");
        // start can return before the pane is added; the wait ends once home_content holds a
        // fragment.
        waitFor(() -> pane(activity) != null);
        return activity;
    }

    @Test
    public void sidePaneShowsSearchThenTheDetailOfTheTappedRowInThreeColumns() {
        MainActivity_ activity = startWithProducts();
        assertTrue(pane(activity) instanceof HomeTabletFragment);
        // The new offers go to the side pane rather than above the list.
        waitFor(() -> !texts(activity.findViewById(R.id.home_tablet_ofertas), R.id.oferta_titular).isEmpty());
        // Offer titles are read in order and joined with a bar, from the side pane's offer list
        // only.
        assertEquals("Auriculares inalambricos de ejemplo|Teclado mecanico de ejemplo",
                texts(activity.findViewById(R.id.home_tablet_ofertas), R.id.oferta_titular));
        // The product list stays in name order and holds no offer cards.
        assertEquals("Auriculares|Bicicleta|Cafetera", texts(activity.findViewById(R.id.home_productos), R.id.producto_nombre));

        // Tapping the row's card puts its detail in the pane; a whole price of 199 prints as 199 €
        // with no decimals.
        row(activity.findViewById(R.id.home_productos), R.id.producto_nombre, "Bicicleta").findViewById(R.id.cv).performClick();
        waitFor(() -> activity.findViewById(R.id.detalle_info_precio) != null
                && "199 €".contentEquals(((TextView) activity.findViewById(R.id.detalle_info_precio)).getText()));
        assertTrue(pane(activity) instanceof DetalleFragment);
        // The price-drop alert card is shown for this product.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.detalle_alerta_bajaprecio_card).getVisibility());
        waitFor(() -> "199 €".contentEquals(((TextView) activity.findViewById(R.id.detalle_precio_precio)).getText()));
        assertEquals("199 €", ((TextView) activity.findViewById(R.id.detalle_precio_precio)).getText().toString());

        // Deleting the product shown beside the list brings the search pane back.
        row(activity.findViewById(R.id.home_productos), R.id.producto_nombre, "Bicicleta").findViewById(R.id.producto_menu).performClick();
        // The popup item is matched by its string, and the delete happens only on the confirm
        // dialog's positive button.
        clickPopup(activity.getString(R.string.ui_popup_borrar));
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        assertTrue(pane(activity) instanceof HomeTabletFragment);
        assertEquals("Auriculares|Cafetera", texts(activity.findViewById(R.id.home_productos), R.id.producto_nombre));
    }

    @Test
    public void selectionActionsSitInTheListToolbar() {
        MainActivity_ activity = startWithProducts();
        RecyclerView rv = activity.findViewById(R.id.home_productos);
        Toolbar toolbar = activity.findViewById(R.id.toolbar_tablet);

        // A long press starts selection and a plain tap then adds the second row, so the counter
        // on the unselect action reads 2.
        row(rv, R.id.producto_nombre, "Bicicleta").findViewById(R.id.cv).performLongClick();
        row(rv, R.id.producto_nombre, "Cafetera").findViewById(R.id.cv).performClick();
        settle();
        assertEquals("2", ((TextView) toolbar.getMenu().findItem(R.id.action_multi_unselect).getActionView()
                .findViewById(R.id.notif_count)).getText().toString());
        // Deleting the selection from the tablet toolbar and confirming leaves one product, in the
        // list and in the table.
        toolbar.getMenu().performIdentifierAction(R.id.action_multi_delete, 0);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        assertEquals("Auriculares", texts(rv, R.id.producto_nombre));
        assertEquals(1, Producto.count(Producto.class));
    }

    @Test
    public void listsOpenBesideTheHomeAndPickOneThere() {
        MainActivity_ activity = startWithProducts();
        // Choosing lists in the drawer puts ListasFragment in the side pane rather than replacing
        // the home; its title in the tablet toolbar becomes visible.
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_listas));
        waitFor(() -> pane(activity) instanceof ListasFragment && activity.findViewById(R.id.rv) != null);
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_tablet_title).getVisibility());

        // Picking Casa there filters the home list beside it down to that list's only product.
        row(activity.findViewById(R.id.rv), R.id.lista_item_nombre, "Casa").findViewById(R.id.cv).performClick();
        settle();
        assertEquals("Auriculares", texts(activity.findViewById(R.id.home_productos), R.id.producto_nombre));
    }
}
