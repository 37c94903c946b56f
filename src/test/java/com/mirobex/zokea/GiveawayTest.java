/*
 * Runs the giveaway screen with Robolectric after AddByUrlTest.freshInstall(). The suppliers
 * handed to await return null while the awaited state is absent and a value once it is reached.
 * The same entry is sent three times: the first must get the created title, the repeat the error
 * title, and the third, made with every proxied connection sent to an unresolvable host, a toast
 * saying it was not sent.
 */
package com.mirobex.zokea;

import static com.mirobex.zokea.AddByUrlTest.await;
import static com.mirobex.zokea.AddByUrlTest.fragment;
import static com.mirobex.zokea.AddByUrlTest.textShown;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.widget.EditText;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.navigation.NavigationView;
import com.mirobex.zokea.fragments.SorteoMirobexFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.ProxySelector;

/** The giveaway: with a linked browser, an entry gets the server's answer, a repeated one its error, one sent offline a notice. */
@RunWith(RobolectricTestRunner.class)
public class GiveawayTest {

    @Before
    public void setUp() throws Exception {
        // Each test begins from AddByUrlTest's fresh install.
        AddByUrlTest.freshInstall();
    }

    @Test
    public void entryIsAcceptedOnceAndRefusedWhenRepeated() throws Exception {
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_mirobex));
        // Finding the fragment is not enough: the wait also needs the text saying the user may
        // take part to be shown.
        SorteoMirobexFragment sorteo = await(() -> {
            SorteoMirobexFragment f = fragment(activity, SorteoMirobexFragment.class);
            return f != null && textShown(f.getView(), "Puede participar en el sorteo") ? f : null;
        });
        ((EditText) sorteo.getView().findViewById(R.id.sorteo_email)).setText("ana@correo.example");
        ((EditText) sorteo.getView().findViewById(R.id.sorteo_pwd)).setText("clave");

        sorteo.getView().findViewById(R.id.sorteo_btn_enviar).performClick();
        // The second click sends the same address and password again.
        await(() -> title("Participación creada"));
        sorteo.getView().findViewById(R.id.sorteo_btn_enviar).performClick();
        await(() -> title("Error en la participación"));

        // Offline, no answer comes: the wait closes and the user is told the entry was not sent.
        ProxySelector online = ProxySelector.getDefault();
        // The real selector is kept first; connections that ask the default ProxySelector now get
        // a proxy whose host cannot be resolved, so they fail.
        ProxySelector.setDefault(ProxySelector.of(InetSocketAddress.createUnresolved("offline.invalid", 80)));
        try {
            sorteo.getView().findViewById(R.id.sorteo_btn_enviar).performClick();
            await(() -> ShadowToast.showedToast("No se ha podido enviar la participación") ? true : null);
        } finally {
            // Restored in finally, as the selector is process-wide and a failed wait would
            // otherwise leave it offline for later tests.
            ProxySelector.setDefault(online);
        }
        // The latest dialog must no longer be showing once the toast is out.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * True when the latest dialog is a showing MaterialDialog whose title equals title, else null
     * so the await keeps waiting; a dialog without a title view counts as no match.
     */
    private static Boolean title(String title) {
        android.app.Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof MaterialDialog && d.isShowing() && ((MaterialDialog) d).getTitleView() != null
                && title.equals(((MaterialDialog) d).getTitleView().getText().toString()) ? true : null;
    }
}
