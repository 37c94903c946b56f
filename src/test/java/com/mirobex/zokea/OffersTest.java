/*
 * Robolectric tests of the offers read from the Firestore "ofertas" collection. Each test starts
 * from a fresh install set up for Spain with a token. Offers are written with their start, end and
 * added times, and the app is then started through FirebaseDriver. The tests check the offers
 * screen, the new-offer cards on Home and their popup actions, the timer thread each open activity
 * holds, the idea of "new since the last visit" kept in Prefs_, and the restriction of offers to
 * Spain.
 */
package com.mirobex.zokea;

import static com.mirobex.zokea.FirebaseDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.mirobex.zokea.fragments.BrowserFragment;
import com.mirobex.zokea.utils.Prefs_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/** Offers from the remote database: the offers screen and the new-offer cards on Home. */
@RunWith(RobolectricTestRunner.class)
public class OffersTest {

    /**
     * One day in milliseconds, used to place offer dates before or after now.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private Context app;

    @Before
    public void setUp() throws Exception {
        app = freshInstall();
        spainWithToken(app);
    }

    /**
     * Times are epoch milliseconds, turned into Firestore Timestamps. desde and hasta bound when
     * the offer is valid, and alta is when it was added. The id is both the document id and the
     * end of the Amazon product URL.
     */
    private static void addOferta(String id, String titulo, long desde, long hasta, long alta) {
        Map<String, Object> oferta = new HashMap<>();
        oferta.put("tienda", "AMAZONES");
        oferta.put("titulo", titulo);
        oferta.put("descripcion", "-");
        oferta.put("url", "https://www.amazon.es/dp/" + id);
        oferta.put("desde", new Timestamp(new Date(desde)));
        oferta.put("hasta", new Timestamp(new Date(hasta)));
        oferta.put("alta", new Timestamp(new Date(alta)));
        FirebaseFirestore.getInstance().collection("ofertas").document(id).set(oferta);
    }

    private static String titleAt(RecyclerView list, int index) {
        return ((TextView) list.getChildAt(index).findViewById(R.id.oferta_titular)).getText().toString();
    }

    /** Picks the item titled title in the popup menu on screen. */
    private void choose(String title) throws Exception {
        // The popup's content view is either the ListView itself or a group whose first child is
        // the list, so both shapes are handled.
        android.view.View content = shadowOf((android.app.Application) app).getLatestPopupWindow().getContentView();
        android.widget.ListView items = content instanceof android.widget.ListView
                ? (android.widget.ListView) content : (android.widget.ListView) ((android.view.ViewGroup) content).getChildAt(0);
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            // Each item is compared by its string form. The first match is clicked and settled. If
            // no item matches, an AssertionError names the missing title.
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, 0);
                settle();
                return;
            }
        }
        throw new AssertionError("No menu item " + title);
    }

    @Test
    public void offersScreenListsCurrentOffersByEndDateAndOpensTheStoreLink() throws Exception {
        long now = System.currentTimeMillis();
        // The three offers are current, expired and not yet started. The current one, ending in
        // one day, must head the list.
        addOferta("B0SOON", "Acaba pronto", now - DAY, now + DAY, now - DAY);
        addOferta("B0OLD", "Caducada", now - 3 * DAY, now - DAY, now - 3 * DAY);
        addOferta("B0LATER", "Todavia no", now + DAY, now + 3 * DAY, now - DAY);
        MainActivity_ activity = start();

        open(activity, R.id.nav_ofertas);

        RecyclerView list = activity.findViewById(R.id.rv);
        layout(list);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Acaba pronto", titleAt(list, 0));
        // Tapping "oferta_ver" on the first card must start an ACTION_VIEW activity. Its URI
        // begins with that offer's store link; only the prefix is checked.
        list.getChildAt(0).findViewById(R.id.oferta_ver).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().startsWith("https://www.amazon.es/dp/B0SOON"));
    }

    @Test
    public void homeCardsShowNewOffersAndViewHideAndNeverShowAct() throws Exception {
        MainActivity_ activity = start();
        RecyclerView home = activity.findViewById(R.id.home_productos);
        layout(home);
        // No offer is added in this test, so both home cards come from offers already present
        // after setUp. One of them links to B0SEED0001.
        assertEquals(2, home.getAdapter().getItemCount());

        home.getChildAt(0).findViewById(R.id.oferta_menu).performClick();
        choose("Ver oferta");
        settle();
        BrowserFragment page = (BrowserFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertTrue(page.getArguments().getString("url_init").startsWith("https://www.amazon.es/dp/B0SEED0001"));
        // The main looper is run 300 ms ahead before the page is dismissed.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        page.dismiss();
        settle();

        home.getChildAt(0).findViewById(R.id.oferta_menu).performClick();
        // "Ocultar" hides only the first card, leaving one.
        choose("Ocultar");
        settle();
        layout(home);
        assertEquals(1, home.getAdapter().getItemCount());

        home.getChildAt(0).findViewById(R.id.oferta_menu).performClick();
        // This choice opens a confirmation dialog. Its positive button clears every card and turns
        // off the home-offers preference.
        choose("No mostrar más ofertas");
        settle();
        ((com.afollestad.materialdialogs.MaterialDialog) ShadowDialog.getLatestDialog())
                .getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
        settle();
        assertEquals(0, home.getAdapter().getItemCount());
        assertFalse(new Prefs_(app).mostrarPromocionesNuevaEnHome().get());
    }

    @Test
    public void bothHomeCardsHideOneAfterTheOther() throws Exception {
        MainActivity_ activity = start();
        RecyclerView home = activity.findViewById(R.id.home_productos);
        for (String title : new String[]{"Auriculares inalambricos de ejemplo", "Teclado mecanico de ejemplo"}) {
            // Each card is found by its title rather than its position, because hiding one shifts
            // the other. choose settles after each tap.
            ScreensRun.row(home, R.id.oferta_titular, title).findViewById(R.id.oferta_menu).performClick();
            choose("Ocultar");
        }
        layout(home);
        assertEquals(0, home.getAdapter().getItemCount());
    }

    @Test
    public void aClosedHomeStopsReadingOffers() throws Exception {
        ActivityController<MainActivity_> home = Robolectric.buildActivity(MainActivity_.class).setup();
        settle();
        // Counts live threads named with the "Timer-" prefix that java.util.Timer gives its
        // threads by default.
        long timers = timerThreads();
        home.pause().stop().destroy();
        // Polls every 20 ms, at most 100 times (about two seconds), until the count changes after
        // destroy.
        for (int i = 0; i < 100 && timerThreads() == timers; i++) {
            Thread.sleep(20);
        }
        // The next read waited on the closed activity's timer, which goes with it.
        assertEquals(timers - 1, timerThreads());
    }

    private static long timerThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-") && t.isAlive()).count();
    }

    @Test
    public void onlyOffersAddedSinceTheLastVisitAreNew() throws Exception {
        ActivityController<MainActivity_> first = Robolectric.buildActivity(MainActivity_.class).setup();
        settle();
        // Pausing and stopping the first visit stores its timestamp, which is read before the
        // activity is destroyed.
        first.pause().stop();
        long lastVisit = new Prefs_(app).lastOfertaViewTimestamp().get();
        first.destroy();

        MainActivity_ again = start();
        // Nothing was added after the first visit, so the second start finds no new offers and
        // leaves the array null.
        assertNull(again.ofertasNuevas);
        // Added 1 ms after the last visit and valid a day either side of it, this offer is the
        // only one newer than the visit.
        addOferta("B0NEW", "Nueva", lastVisit - DAY, lastVisit + DAY, lastVisit + 1);
        MainActivity_ later = start();

        assertEquals(1, later.ofertasNuevas.length);
        assertEquals("Nueva", later.ofertasNuevas[0].titulo);
    }

    @Test
    public void offersAreOnlyForSpain() throws Exception {
        // With the country set to "EN", offers are never loaded and the drawer hides their entry.
        new Prefs_(app).pais().put("EN");
        MainActivity_ activity = start();

        assertNull(activity.ofertas);
        assertFalse(activity.navigationView.getMenu().findItem(R.id.nav_ofertas).isVisible());
    }
}
