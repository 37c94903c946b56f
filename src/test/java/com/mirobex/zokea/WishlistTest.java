/*
 * Checks Amazon wishlist handling three ways: sharing a wishlist link, building one from the
 * import screen's store and list-id dialogs, and calling the Amazon store's address and list
 * methods directly. Both UI tests confirm through ConfirmarFragment's add button and wait for
 * exactly three stored products, the three items the direct test loads from the list over two
 * pages. The exact count relies on setUp's fresh install before each test.
 */
package com.mirobex.zokea;

import static com.mirobex.zokea.AddByUrlTest.await;
import static com.mirobex.zokea.AddByUrlTest.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.fragments.ConfirmarFragment;
import com.mirobex.zokea.fragments.ImportarListaDeseosFragment;
import com.mirobex.zokea.services.tiendas.TiendaAmazonAbstract;
import com.mirobex.zokea.services.tiendas.TiendasService;
import com.mirobex.zokea.services.tiendas.TiendasService_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.net.URL;
import java.util.List;

/** Importing an Amazon wishlist, and the Amazon address rules it and adding by URL rest on. */
@RunWith(RobolectricTestRunner.class)
public class WishlistTest {

    @Before
    public void setUp() throws Exception {
        AddByUrlTest.freshInstall();
    }

    @Test
    public void sharedWishlistListsItsProductsToConfirmAndAdd() throws Exception {
        // The shared link keeps its ?ref_=wl_share query, and it must still be recognised as a
        // wishlist.
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://www.amazon.es/hz/wishlist/ls/2STANDINWISH1?ref_=wl_share");
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class, share).setup().get();
        ConfirmarFragment confirmar = await(() -> fragment(activity, ConfirmarFragment.class));
        confirmar.getView().findViewById(R.id.btn_aniadir).performClick();
        // Waits until exactly three products exist, and only then lists them.
        List<Producto> added = await(() -> Producto.count(Producto.class) == 3 ? Producto.listAll(Producto.class) : null);
        for (Producto p : added) {
            // Every imported product is stored under the amazon.es store code.
            assertEquals("AMAZONES", p.tienda);
        }
    }

    /**
     * A 360×640 dp screen with native graphics, so the button's width and line count below come
     * from real text measurement.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void importScreenBuildsTheListFromStoreAndIdAndListsItsProducts() throws Exception {
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        // Calls the activity's drawer listener directly instead of opening the drawer.
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_import));
        ImportarListaDeseosFragment importar = await(() -> fragment(activity, ImportarListaDeseosFragment.class));
        ScreensRun.settle();
        TextView boton = importar.getView().findViewById(R.id.lista_deseos_btn);
        // The message carries the right edge, the parent width and the line count, so a failure
        // shows the numbers. The label must fit its parent on one line.
        assertTrue(boton.getRight() + "/" + ((View) boton.getParent()).getWidth() + " " + boton.getLineCount(),
                boton.getRight() <= ((View) boton.getParent()).getWidth() && boton.getLineCount() == 1);
        importar.getView().findViewById(R.id.lista_crearurl_btn).performClick();
        MaterialDialog store = ScreensRun.dialog();
        // The dialog's list is measured and laid out by hand (1000×2000 px) so that its item views
        // exist; otherwise getChildAt(0) has nothing to return.
        store.getRecyclerView().measure(0, 0);
        store.getRecyclerView().layout(0, 0, 1000, 2000);
        // Picks the first store in the list, which opens the list-id dialog read on the next
        // lines.
        store.getRecyclerView().getChildAt(0).performClick();
        ScreensRun.settle();
        MaterialDialog id = ScreensRun.dialog();
        // The id is typed in lower case, unlike the shared link's 2STANDINWISH1, yet the same
        // three products must follow.
        id.getInputEditText().setText("2standinwish1");
        id.getActionButton(DialogAction.POSITIVE).performClick();
        ConfirmarFragment confirmar = await(() -> fragment(activity, ConfirmarFragment.class));
        confirmar.getView().findViewById(R.id.btn_aniadir).performClick();
        await(() -> Producto.count(Producto.class) == 3 ? true : null);
    }

    @Test
    public void amazonAddressRulesAndWishlistPages() throws Exception {
        TiendasService service = TiendasService_.getInstance_(RuntimeEnvironment.getApplication());
        // The cast relies on amazon.es addresses resolving to an Amazon store.
        TiendaAmazonAbstract es = (TiendaAmazonAbstract) service.getTiendaByURL("http://www.amazon.es/hz/wishlist/ls/2STANDINWISH1");
        assertEquals("2STANDINWISH1", es.extractWishlistID("http://www.amazon.es/hz/wishlist/ls/2STANDINWISH1"));
        // The mobile /gp/aw/ls address carries the list id in its lid parameter.
        assertEquals("2STANDINWISH1", es.extractWishlistID("https://www.amazon.es/gp/aw/ls?lid=2STANDINWISH1&ty=wishlist"));
        // A wishlist address has no product id, so it gives null.
        assertNull(es.extractASIN(new URL("https://www.amazon.es/hz/wishlist/ls/2STANDINWISH1")));
        // The ASIN is taken after /dp/, whatever slug comes before it and whether or not a /ref
        // part follows.
        assertEquals("B0STANDES4", es.extractId("https://www.amazon.es/Keyboard10F/dp/B0STANDES4/ref=sr_1_1"));
        assertEquals("B0STANDES4", es.extractId("https://www.amazon.es/Headphones3/dp/B0STANDES4"));
        // A /gp/product/ address must resolve to the very same store instance.
        assertSame(es, service.getTiendaByURL("https://www.amazon.es/gp/product/B0STANDES4?th=1"));

        // Three items over two pages, the second reached through the page's "load more" address.
        assertEquals(3, es.loadWishlist("https://www.amazon.es/hz/wishlist/ls/2STANDINWISH1?filter=all").size());
        // An unknown list gives an empty list.
        assertEquals(0, es.loadWishlist("https://www.amazon.es/hz/wishlist/ls/NOSUCHLIST123").size());
    }
}
