/*
 * Runs whole flows of adding a product by web address through MainActivity and its fragments under
 * Robolectric. The flows cover Home's dialog, a shared link, the extension's extra and broadcast,
 * a cancelled analysis and an address no store accepts. Each step polls with await until a
 * fragment with a view, a stored Producto or a shown text appears, because these results arrive
 * asynchronously. The small static helpers locate fragments, text and clickable labels in the view
 * tree.
 */
package com.mirobex.zokea;

import static com.mirobex.zokea.JobsDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.fragments.ConfirmarFragment;
import com.mirobex.zokea.fragments.ProcesandoURLFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.Supplier;

/** Adding a product by its address: Home's "add url" dialog, a share, and an unknown store. */
@RunWith(RobolectricTestRunner.class)
public class AddByUrlTest {

    @Before
    public void setUp() throws Exception {
        // Each test starts from the same seeded state, so nothing stored by an earlier test leaks
        // in.
        freshInstall();
    }

    /**
     * A fresh install as a user sets it up: the app's singletons cleared (they outlive
     * Robolectric's per-test application), Spain chosen in the settings, and the device token
     * the seeded remote database links a browser to.
     */
    static void freshInstall() throws Exception {
        standin.StandIns.start();
        Context app = RuntimeEnvironment.getApplication();
        NewProcess.start(app);
        // The "pais" key of the "Prefs" file holds the country code, so the app starts as if Spain
        // had been picked.
        app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("pais", "ES").commit();
        app.getSharedPreferences("firebase_iid_standin", Context.MODE_PRIVATE).edit().putString("token", "FAKE-DEVICE-TOKEN-0000").commit();
    }

    @Test
    public void homeDialogAndShareAddProductsAndAnUnknownStoreShowsTheError() throws Exception {
        // setup runs create, start and resume; idle then lets JobsDriver run what the launch
        // queued.
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        idle();

        // Home's speed dial -> "add url" -> type the address of a PcComponentes product.
        ViewGroup dial = activity.findViewById(R.id.fabMenu);
        dial.getChildAt(1).performClick();
        clickText(dial, activity.getString(R.string.ui_fab_menu_url));
        MaterialDialog input = (MaterialDialog) ShadowDialog.getLatestDialog();
        input.getInputEditText().setText("https://www.pccomponentes.com/teclado-mecanico-tecla-k1");
        input.getActionButton(DialogAction.POSITIVE).performClick();
        // fragment() skips fragments without a view, so this wait ends only once the confirm
        // screen is actually built.
        ConfirmarFragment confirmar = await(() -> fragment(activity, ConfirmarFragment.class));
        confirmar.getView().findViewById(R.id.btn_aniadir).performClick();
        // Waits until the product is saved in the local database, found through its store column.
        Producto teclado = await(() -> first(Producto.find(Producto.class, "tienda = ?", "PCCOMPONENTES")));
        assertEquals("Teclado mecanico Tecla K1", teclado.nombre);
        assertEquals(79.90, teclado.price, 0.001);
        // Shipping is priced per country, so it is read for Spain, the country set in
        // freshInstall.
        assertEquals(4.99, teclado.getGastosEnvio(Pais.ESPANA), 0.001);
        // Home lists the offers above the products, so the lists are scrolled to the end before
        // the name is searched; the ternary turns false into null so that await keeps polling.
        await(() -> textShown(scrolledToEnd(activity.getWindow().getDecorView()), "Teclado mecanico Tecla K1") ? true : null);

        // A share of an Amazon product with variations: the variants to pick from, the first one added.
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://www.amazon.es/dp/B0STANDES1");
        MainActivity_ shared = Robolectric.buildActivity(MainActivity_.class, share).setup().get();
        // The fragment exists before its variants list is filled, so the wait lasts until that
        // list is visible.
        ProcesandoURLFragment procesando = await(() -> {
            ProcesandoURLFragment f = fragment(shared, ProcesandoURLFragment.class);
            return f != null && f.getView().findViewById(R.id.procesando_url_listado).getVisibility() == View.VISIBLE ? f : null;
        });
        assertTrue(textShown(procesando.getView(), "Auriculares inalambricos Sonora Azul"));
        procesando.getView().findViewById(R.id.btnAniadirProductos).performClick();
        Producto rojo = await(() -> first(Producto.find(Producto.class, "id_logico = ?", "B0STANDES2")));
        assertEquals("AMAZONES", rojo.tienda);
        assertEquals(49.99, rojo.price, 0.001);

        // From the browser extension: MainActivity's send_from_extension extra, and its broadcast.
        String mediamarkt = "https://www.mediamarkt.es/es/product/_teclado-mecanico-tecla-k1-1400001.html";
        // The intent has no action, so only these extras tell MainActivity that the address came
        // from the extension.
        Intent extension = new Intent().putExtra("send_from_extension", true).putExtra("url", mediamarkt);
        MainActivity_ fromExtension = Robolectric.buildActivity(MainActivity_.class, extension).setup().get();
        await(() -> fragment(fromExtension, ConfirmarFragment.class)).getView().findViewById(R.id.btn_aniadir).performClick();
        assertEquals(92.00, await(() -> first(Producto.find(Producto.class, "url = ?", mediamarkt))).price, 0.001);
        // The broadcast is limited to the app's own package; the assertions then expect it to
        // start AddFromBrowserActivity_ with the same url.
        fromExtension.sendBroadcast(new Intent("RECEIVED_URL_FROM_EXTENSION").setPackage(fromExtension.getPackageName()).putExtra("url", mediamarkt));
        idle();
        // getNextStartedActivity gives null if nothing was started, and the next line would then
        // fail on the null.
        Intent toAdd = shadowOf(fromExtension).getNextStartedActivity();
        assertEquals(AddFromBrowserActivity_.class.getName(), toAdd.getComponent().getClassName());
        assertEquals(mediamarkt, toAdd.getStringExtra("url"));

        // The analysis cancelled while the page is read: the browser's add window closes; in the
        // app the dialog goes, Home says so, and the product read meanwhile is not offered.
        AddFromBrowserActivity_ adding = Robolectric.buildActivity(AddFromBrowserActivity_.class, toAdd).create().start().get();
        // The activity is only created and started, and cancelling finishes it at once, so
        // isFinishing is already true without idling.
        fragment(adding, ProcesandoURLFragment.class).getView().findViewById(R.id.cancelarProceso).performClick();
        assertTrue(adding.isFinishing());
        // The earlier activities' LENGTH_LONG snackbars end first: the process-wide SnackbarManager
        // holds a queued snackbar only weakly, so one queued behind them may be dropped.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
        // Only create and start run here, so the cancel is clicked before resume, and the activity
        // becomes visible after the analysis is already cancelled.
        ActivityController<MainActivity_> sharing = Robolectric.buildActivity(MainActivity_.class, new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, mediamarkt)).create().start();
        MainActivity_ cancelled = sharing.get();
        fragment(cancelled, ProcesandoURLFragment.class).getView().findViewById(R.id.cancelarProceso).performClick();
        sharing.resume().visible();
        // The cancellation notice is searched in the whole window; false becomes null so that
        // await keeps polling.
        await(() -> textShown(cancelled, cancelled.getString(R.string.procesando_analisis_cancelado)) ? true : null);
        // The real sleep lets background work that was already running finish, and idle runs
        // whatever it posted. The two null checks then show that a late result did not bring back
        // either fragment.
        Thread.sleep(1000);
        idle();
        assertNull(fragment(cancelled, ProcesandoURLFragment.class));
        assertNull(fragment(cancelled, ConfirmarFragment.class));

        // An address no store accepts.
        Intent unknown = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "https://www.example.org/product/1");
        // An unknown address yields a dialog rather than a fragment, so every shown dialog is
        // scanned by title.
        MainActivity_ unknownShared = Robolectric.buildActivity(MainActivity_.class, unknown).setup().get();
        idle();
        String title = unknownShared.getString(R.string.procesando_no_tienda_encontrada);
        boolean shown = false;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // The |= keeps any earlier match, so one showing MaterialDialog with this title is
            // enough even when other dialogs are open.
            shown |= d instanceof MaterialDialog && d.isShowing() && title.equals(((MaterialDialog) d).getTitleView().getText().toString());
        }
        assertTrue(shown);
    }

    /** Idles the main looper until the supplier gives a value (at most 20 s). */
    static <T> T await(Supplier<T> what) throws InterruptedException {
        // Each of the 200 rounds advances the looper's clock by 100 ms and sleeps 100 ms of real
        // time so that other threads can progress. The first non-null value is returned.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            T value = what.get();
            if (value != null) {
                return value;
            }
            Thread.sleep(100);
        }
        // A supplier that never yields a value fails the test here instead of hanging it.
        throw new AssertionError("Timed out");
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            // Fragments not yet built or already destroyed have no view and are skipped, so a null
            // result also covers a fragment still being created.
            if (type.isInstance(f) && f.getView() != null) {
                return type.cast(f);
            }
        }
        return null;
    }

    static <T> T first(List<T> list) {
        // Null for a null or empty list, so await keeps polling while a query finds no rows.
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    static boolean textShown(FragmentActivity activity, String text) {
        return textShown(activity.getWindow().getDecorView(), text);
    }

    static boolean textShown(View view, String text) {
        return ScreensRun.find(view, text) != null;
    }

    /** Scrolls every list to its last row (Home lists the day's offers above the products). */
    static View scrolledToEnd(View view) {
        // A RecyclerView's own children are not visited, because this branch does not recurse into
        // them.
        if (view instanceof androidx.recyclerview.widget.RecyclerView) {
            androidx.recyclerview.widget.RecyclerView rv = (androidx.recyclerview.widget.RecyclerView) view;
            if (rv.getAdapter() != null && rv.getAdapter().getItemCount() > 0) {
                rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                scrolledToEnd(((ViewGroup) view).getChildAt(i));
            }
        }
        return view;
    }

    static void clickText(View view, String text) {
        // Every matching TextView in the subtree is clicked, not just the first, since the return
        // ends only the branch that matched.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            view.performClick();
            return;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                clickText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
