/*
 * Exercises the app's own browser screen, BrowserFragment, through three entry points: the store
 * list, the daily deals menu item, and the Custom Tab buttons handled by ActionBroadcastReceiver.
 * Tests poll with AddByUrlTest's await and fragment until the wanted fragment or view appears.
 * They read the loaded URL through Robolectric's WebView shadow. Page changes are simulated by
 * calling the WebViewClient callbacks directly, after which the floating add button must lead to
 * ConfirmarFragment. findWebView and findRecycler search a view tree depth-first and return the
 * first match.
 */
package com.mirobex.zokea;

import static com.mirobex.zokea.AddByUrlTest.await;
import static com.mirobex.zokea.AddByUrlTest.fragment;
import static com.mirobex.zokea.JobsDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.mirobex.zokea.fragments.BrowserFragment;
import com.mirobex.zokea.fragments.ConfirmarFragment;
import com.mirobex.zokea.fragments.ListadoTiendasFragment;
import com.mirobex.zokea.utils.customtabs.ActionBroadcastReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The in-app browser (no Custom Tabs provider here, so the app's own browser screen) opened from
 * the store list, the daily deals and the Custom Tab's buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserTest {

    @Before
    public void setUp() throws Exception {
        // Shares AddByUrlTest's start state, so both suites begin from the same install.
        AddByUrlTest.freshInstall();
    }

    @Test
    public void storeListSavesTheFavouriteAndOpensTheStoreInTheAppsBrowser() throws Exception {
        // setup() runs create, start and resume, so the drawer and its menu exist before an item
        // is selected.
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_add));
        ListadoTiendasFragment tiendas = await(() -> fragment(activity, ListadoTiendasFragment.class));
        // The lambda returns null until the list has rows, so await keeps waiting for populated
        // rows rather than an empty list.
        RecyclerView list = await(() -> {
            RecyclerView rv = findRecycler(tiendas.getView());
            return rv != null && rv.getChildCount() > 0 ? rv : null;
        });
        // The star and the card are tapped only on the row whose name matches; if no row matches,
        // nothing is clicked and no BrowserFragment opens.
        for (int i = 0; i < list.getChildCount(); i++) {
            android.widget.TextView name = list.getChildAt(i).findViewById(R.id.tienda_nombre);
            if ("Amazon España".equals(name.getText().toString())) {
                list.getChildAt(i).findViewById(R.id.tienda_star).performClick();
                list.getChildAt(i).findViewById(R.id.cv).performClick();
            }
        }
        BrowserFragment browser = await(() -> fragment(activity, BrowserFragment.class));
        // The star saved the store among the favourites.
        assertEquals(java.util.Collections.singleton("AMAZONES"), activity.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getStringSet("tiendasFav", null));
        WebView web = findWebView(browser.getView());
        // The store home URL, with the ES affiliate value appended as its query.
        assertEquals("https://www.amazon.es?AFFILIATE_ID_ES", await(() -> shadowOf(web).getLastLoadedUrl()));

        // On a product page the add button hands the page to the confirm screen.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.amazon.es/dp/B0STANDES4");
        // Lets pending work run so the screen has taken in the product page before the add button
        // reads it.
        idle();
        browser.getView().findViewById(R.id.fab).performClick();
        await(() -> fragment(activity, ConfirmarFragment.class));
    }

    @Test
    public void dailyDealsAndTheCustomTabButtons() throws Exception {
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        NavigationView drawer = activity.findViewById(R.id.navigation_view);
        // For this install the deals page is the .es one, carrying the ES affiliate tag.
        activity.onNavigationItemSelected(drawer.getMenu().findItem(R.id.nav_ofertas_dia));
        BrowserFragment deals = await(() -> fragment(activity, BrowserFragment.class));
        WebView web = findWebView(deals.getView());
        assertEquals("https://www.amazon.es/gp/goldbox?tag=AFFILIATE_ID_ES", await(() -> shadowOf(web).getLastLoadedUrl()));

        // The deals page moving on to a product by itself (no link tapped): the add button takes it.
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://www.amazon.es/dp/B0STANDES4", null);
        // The page is started without shouldOverrideUrlLoading, so the add button must rely on
        // onPageStarted alone.
        idle();
        deals.getView().findViewById(R.id.fab).performClick();
        await(() -> fragment(activity, ConfirmarFragment.class));

        // The Custom Tab's add button: its page goes to AddFromBrowserActivity.
        Context app = RuntimeEnvironment.getApplication();
        // Calls the receiver directly with no PendingIntent; the page URL goes in the intent data,
        // and KEY_ACTION_SOURCE tells which button was pressed.
        new ActionBroadcastReceiver().onReceive(app, new Intent().setData(Uri.parse("https://www.zavvi.com/catalogue/galaxia-collector-figure/21234567.html"))
                .putExtra(ActionBroadcastReceiver.KEY_ACTION_SOURCE, ActionBroadcastReceiver.ACTION_ACTION_BUTTON));
        // The receiver starts the activity on the application context, so the started intent is
        // read from the application's shadow.
        Intent add = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AddFromBrowserActivity_.class.getName(), add.getComponent().getClassName());
        // Replaying that same intent shows AddFromBrowserActivity_ reaches ConfirmarFragment from
        // the URL alone.
        AddFromBrowserActivity_ fromBrowser = Robolectric.buildActivity(AddFromBrowserActivity_.class, add).setup().get();
        await(() -> fragment(fromBrowser, ConfirmarFragment.class));

        // The store button: the change_daily_offer extra asks for the Amazon store, then opens its deals.
        new ActionBroadcastReceiver().onReceive(app, new Intent()
                .putExtra(ActionBroadcastReceiver.KEY_ACTION_SOURCE, ActionBroadcastReceiver.ACTION_ACTION_TIENDA));
        Intent change = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The store button's intent is replayed into a new MainActivity_, which shows the store
        // picker.
        MainActivity_ main = Robolectric.buildActivity(MainActivity_.class, change).setup().get();
        idle();
        com.afollestad.materialdialogs.MaterialDialog pick = (com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Measures and lays out the dialog's list by hand so its rows exist; the asserted URL
        // shows that row 1 opens the .co.uk deals with the UK tag.
        pick.getRecyclerView().measure(0, 0);
        pick.getRecyclerView().layout(0, 0, 1000, 2000);
        pick.getRecyclerView().getChildAt(1).performClick();
        BrowserFragment uk = await(() -> fragment(main, BrowserFragment.class));
        assertEquals("https://www.amazon.co.uk/gp/goldbox?tag=AFFILIATE_ID_UK", await(() -> shadowOf(findWebView(uk.getView())).getLastLoadedUrl()));

        // The help button shows the tutorial.
        new ActionBroadcastReceiver().onReceive(app, new Intent()
                .putExtra(ActionBroadcastReceiver.KEY_ACTION_SOURCE, ActionBroadcastReceiver.ACTION_TOOLBAR));
        // The toolbar button opens TutorialActivity itself, not a generated subclass.
        assertEquals(TutorialActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Depth-first, in child order; a null view, or a tree without a WebView, gives null.
     */
    static WebView findWebView(android.view.View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                WebView w = findWebView(((android.view.ViewGroup) view).getChildAt(i));
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    /**
     * Same search as findWebView; a RecyclerView is returned before its own children are searched,
     * so the outermost match wins.
     */
    static RecyclerView findRecycler(android.view.View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                RecyclerView r = findRecycler(((android.view.ViewGroup) view).getChildAt(i));
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }
}
