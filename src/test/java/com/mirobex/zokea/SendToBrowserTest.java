/*
 * Starts from a fresh install holding one Amazon product, opens it from Home and taps the detail's
 * menu_comprar item. After spainWithToken, a picker dialog lists browsers. Choosing the first must
 * write one unread page document under that browser's pages collection and show a confirmation
 * text. With only the country set, an offer dialog appears instead, and its positive button leads
 * to SyncFragment.
 */
package com.mirobex.zokea;

import static com.mirobex.zokea.FirebaseDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.firestore.DocumentSnapshot;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.fragments.SyncFragment;
import com.mirobex.zokea.utils.Prefs_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

/** A product's detail sends its page to a paired browser ("Abrir en el ordenador"). */
@RunWith(RobolectricTestRunner.class)
public class SendToBrowserTest {

    /**
     * The application that freshInstall returns, used by the tests to set preferences before the
     * activity starts.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = freshInstall();
        Producto producto = new Producto();
        producto.nombre = "Cafetera express";
        producto.url = "https://www.amazon.es/dp/B0CAFE0001";
        producto.tienda = "AMAZONES";
        producto.price = 59.99;
        producto.moneda = "EUR";
        producto.disponible = true;
        // Stored before any activity starts, so Home lists it when a test opens the app.
        producto.create(Pais.ESPANA);
    }

    /** Opens the product's detail from Home and picks "Abrir en el ordenador". */
    private static MainActivity_ sendFromDetail() throws Exception {
        MainActivity_ activity = start();
        RecyclerView home = activity.findViewById(R.id.home_productos);
        // Rows exist only after layout, so the list is laid out before the product is clicked by
        // its name.
        layout(home);
        click(home, "Cafetera express");
        shadowOf(activity).clickMenuItem(R.id.menu_comprar);
        settle();
        return activity;
    }

    @Test
    public void theDetailSendsItsPageToAPairedBrowser() throws Exception {
        spainWithToken(app);
        MainActivity_ activity = sendFromDetail();

        MaterialDialog picker = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The picker's list is laid out the same way before its first row is tapped.
        layout(picker.getRecyclerView());
        picker.getRecyclerView().getChildAt(0).performClick();
        settle();

        List<DocumentSnapshot> pages = collection("extension/" + BROWSER + "/pages");
        assertEquals(1, pages.size());
        Map<String, Object> page = pages.get(0).getData();
        assertEquals("Cafetera express", page.get("nombre"));
        // Only the prefix is checked, so the stored URL may carry more after the product page's
        // address.
        assertTrue(((String) page.get("url")).startsWith("https://www.amazon.es/dp/B0CAFE0001"));
        assertEquals(false, page.get("leido"));
        assertNotNull(findText(activity.getWindow().getDecorView(), "Producto enviado al navegador"));
    }

    @Test
    public void withoutAPairedBrowserPairingIsOffered() throws Exception {
        // Country only, without spainWithToken, which sends this run to the pairing offer rather
        // than the picker.
        new Prefs_(app).pais().put("ES");
        MainActivity_ activity = sendFromDetail();

        MaterialDialog offer = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Ningún navegador vinculado", offer.getTitleView().getText().toString());
        offer.getActionButton(DialogAction.POSITIVE).performClick();
        settle();

        assertTrue(activity.getVisibleFragment() instanceof SyncFragment);
    }
}
