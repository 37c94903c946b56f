/*
 * Drives the stores list of MainActivity_ as a user would and reads it back through layout.
 * openStores selects the drawer item and returns the list's RecyclerView, and names lays that view
 * out and reads each row's name in child order. row and searchField find views by name or by type
 * so the test can click and type. The single test chains country filtering, alphabetical order,
 * search, a favourite kept across a restart through the saved prefs file, and opening a store.
 */
package com.mirobex.zokea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.mirobex.zokea.services.tiendas.TiendaInterface;
import com.mirobex.zokea.utils.Prefs_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The stores screen, opened from the drawer's "add" item. */
@RunWith(RobolectricTestRunner.class)
public class StoreListTest {

    /**
     * Calls the activity's navigation listener directly instead of tapping the drawer, then idles
     * the looper so the screen it switches to is in place before the RecyclerView is looked up.
     */
    private static RecyclerView openStores(MainActivity_ activity) {
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_add));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = activity.findViewById(R.id.recycler_view_tiendas);
        rv.setItemAnimator(null); // rows leave at once instead of fading out
        return rv;
    }

    /** The rows laid out on a screen tall enough for every store. */
    private static List<String> names(RecyclerView rv) {
        // Measuring and laying out here makes the RecyclerView bind rows for its current data;
        // only rows that fit in 5000 pixels become children, so only those are read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 5000);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            names.add(((TextView) rv.getChildAt(i).findViewById(R.id.tienda_nombre)).getText().toString());
        }
        return names;
    }

    private static View row(RecyclerView rv, String name) {
        // Called for its layout side effect, so the children searched below match the current
        // adapter contents; the thrown error lists the names that were shown.
        names(rv);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tienda_nombre)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(name + " not shown in " + names(rv));
    }

    /**
     * Returns the first EditText found depth-first, or null when the tree has none; a child group
     * that holds one is searched a second time to return it.
     */
    private static EditText searchField(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) {
                return (EditText) child;
            }
            if (child instanceof ViewGroup && searchField((ViewGroup) child) != null) {
                return searchField((ViewGroup) child);
            }
        }
        return null;
    }

    /** Whether the prefs file lists Zavvi España as favourite, once it says so (writes are queued). */
    private static boolean savedFavourite(File file, boolean expected) throws Exception {
        boolean saved = false;
        // With expected true, the file is reread every 100 ms, at most 30 times (about 3 s), and
        // the loop stops at the first read that finds the ZAVVI key.
        for (int i = 0; i < 30 && saved != expected; i++) {
            Thread.sleep(100);
            saved = file.exists() && new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).contains(">ZAVVI<");
        }
        return saved;
    }

    @Test
    public void storesOfMyCountryFilterFavouriteKeptAtNextStartAndOpen() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // UserRun.start gets the country code ES; the assertions below expect the Spanish stores
        // and neither the UK nor the US ones.
        MainActivity_ activity = UserRun.start("ES");
        RecyclerView rv = openStores(activity);

        List<String> shown = names(rv);
        assertTrue(shown.toString(), shown.contains("Amazon España") && shown.contains("PcComponentes"));
        assertFalse(shown.toString(), shown.contains("Zavvi UK") || shown.contains("ebay US"));
        // A case-insensitive sort of the shown names must leave their order unchanged, so the list
        // is alphabetical whatever the capital letters.
        List<String> sorted = new ArrayList<>(shown);
        sorted.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(sorted, shown);

        // Filter by name through the search bar of the toolbar.
        shadowOf(activity).clickMenuItem(R.id.action_search);
        // Typing ebay must leave exactly one row, and clearing the field must restore the full
        // list in its original order.
        searchField(activity.findViewById(R.id.sv)).setText("ebay");
        assertEquals("[ebay España]", names(rv).toString());
        searchField(activity.findViewById(R.id.sv)).setText("");
        assertEquals(shown, names(rv));

        // Mark the last store as favourite: it moves first and is saved.
        String last = "Zavvi España";
        // Zavvi España sorts last, so seeing it first after the click shows that a favourite is
        // placed ahead of the alphabetical order.
        assertEquals(last, shown.get(shown.size() - 1));
        row(rv, last).findViewById(R.id.tienda_star).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(last, names(rv).get(0));

        // Next start: still favourite and first.
        ShadowLooper.idleMainLooper();
        // The favourite must reach the app's Prefs.xml on disk before the restart, so that the
        // next start can read it back.
        File file = new File(context.getDataDir(), "shared_prefs/Prefs.xml");
        assertTrue(savedFavourite(file, true));
        // The activity from UserRun.restart builds the list again, so the favourite being first
        // again has to come from what was saved.
        activity = UserRun.restart();
        rv = openStores(activity);
        assertEquals(last, names(rv).get(0));

        // Unmark it: back to its place by name, and no longer saved.
        row(rv, last).findViewById(R.id.tienda_star).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(shown, names(rv));
        assertFalse(savedFavourite(file, false));

        // Open a store: with no Custom Tabs browser its home page loads in the in-app browser.
        row(rv, "PcComponentes").findViewById(R.id.cv).performClick();
        // After 300 ms of looper time the browser dialog is taken to be the newest fragment in the
        // support fragment manager; the cast fails if that fragment is not a DialogFragment.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        WebView webview = (WebView) ((DialogFragment) activity.getSupportFragmentManager().getFragments()
                .get(activity.getSupportFragmentManager().getFragments().size() - 1)).getDialog().findViewById(R.id.webview);
        assertTrue(shadowOf(webview).getLastLoadedUrl(), shadowOf(webview).getLastLoadedUrl().contains("www.pccomponentes.com"));
    }
}
