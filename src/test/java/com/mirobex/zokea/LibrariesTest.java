/*
 * Robolectric tests of user tasks built on outside libraries: intro slides and the browser
 * tutorial, the speed-dial menu, search bars, voice search, the price chart, sectioned search
 * results, About links, QR pairing and the priority star. Each test starts MainActivity_ with
 * start() and reaches a screen through the drawer (nav) or toolbar actions. It finds views by text
 * or type with the recursive find helpers, and idles or waits so asynchronous UI settles. Data
 * comes from product(), which writes a Producto and one older ProductoPrecio directly.
 * installCustomTabsBrowser and installRecognizer register package-manager entries that decide
 * which branch the app takes.
 */
package com.mirobex.zokea;

import static com.mirobex.zokea.JobsDriver.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.LimitLine;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.entities.ProductoPrecio;
import com.mirobex.zokea.fragments.ConfirmarFragment_;
import com.mirobex.zokea.fragments.DetalleFragment_;
import com.mirobex.zokea.fragments.HomeFragment;
import com.mirobex.zokea.fragments.ListadoTiendasFragment_;
import com.mirobex.zokea.fragments.ProcesandoURLFragment_;
import com.mirobex.zokea.fragments.SearchFragment_;
import com.mirobex.zokea.fragments.SyncFragment_;
import com.mirobex.zokea.utils.Constantes;
import com.mirobex.zokea.utils.Prefs_;
import com.notbytes.barcode_reader.BarcodeReaderFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The jobs that go through the outside libraries (served packages and the stand-ins in stubs/),
 * each from the app's start as a user does them, then the branches they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class LibrariesTest {

    @Before
    public void setUp() {
        standin.StandIns.start();
        // The user has chosen Spain in the settings.
        new Prefs_(RuntimeEnvironment.getApplication()).pais().put("ES");
    }

    // --- Jobs -----------------------------------------------------------------------------------

    @Test
    public void tutorialPagesThroughItsSlidesAndSkipOpensTheStore() {
        MainActivity_ activity = start();
        // The intent MainActivity_ started on launch is built as a TutorialActivity, so the test
        // relies on that first started intent being the intro.
        TutorialActivity intro = Robolectric.buildActivity(TutorialActivity.class, next(activity)).setup().get();
        View bar = intro.getWindow().getDecorView();
        // Five NEXT presses move from the first slide to the sixth, where NEXT must be gone and
        // DONE finishes the intro.
        for (int slide = 1; slide < 6; slide++) {
            withText(bar, "NEXT").performClick();
            idle();
        }
        assertEquals(View.GONE, withText(bar, "NEXT").getVisibility());
        withText(bar, "DONE").performClick();
        assertTrue(intro.isFinishing());

        // A store opened from the store list, with a Custom Tabs browser: the browser tutorial
        // comes first, and its skip opens the store's page in the browser.
        installCustomTabsBrowser();
        nav(activity, R.id.nav_add);
        // The store list is measured and laid out by hand so that position 0 has a bound view
        // holder whose card can be clicked.
        RecyclerView stores = laidOut(activity.findViewById(R.id.recycler_view_tiendas));
        stores.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cv).performClick();
        Intent browserTutorial = next(activity);
        // The test expects kind 2 for the browser tutorial, while the Help link further down
        // expects 3.
        assertEquals(2, browserTutorial.getIntExtra(Constantes.TUTORIAL_INTENT_PARAMETER, 0));
        String url = browserTutorial.getStringExtra(Constantes.TUTORIAL_URI_PARAMETER);
        assertNotNull(url);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, browserTutorial).setup().get();
        withText(tutorial.getWindow().getDecorView(), "SKIP").performClick();
        Intent tab = next(tutorial);
        assertEquals(url, tab.getDataString());
        // The package must be the one registered by installCustomTabsBrowser, which shows the page
        // was sent to that browser rather than to any handler.
        assertEquals(BROWSER, tab.getPackage());
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void speedDialOpensItsFourActions() {
        MainActivity_ activity = start();
        List<Class<?>> opened = new ArrayList<>();
        // Records the class of each fragment resumed. false means non-recursive, so only fragments
        // of the activity's own manager are counted, not child fragments.
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentResumed(FragmentManager fm, Fragment f) {
                opened.add(f.getClass());
            }
        }, false);
        int[] actions = {R.string.ui_fab_menu_buscador_zokea, R.string.ui_fab_menu_navegador, R.string.ui_fab_menu_url, R.string.ui_fab_menu_desktop};
        // Each pass opens the dial, picks one action and goes back, so the dial starts closed
        // again on the next pass.
        for (int action : actions) {
            View dial = activity.findViewById(R.id.fabMenu);
            List<FloatingActionButton> buttons = find(dial, FloatingActionButton.class);
            // The last FloatingActionButton under the dial is taken as the main toggle; once
            // opened, the dial must hold that toggle plus one button per action, 1 + 4 = 5.
            buttons.get(buttons.size() - 1).performClick();
            idle();
            assertEquals(1 + actions.length, find(dial, FloatingActionButton.class).size());
            withText(dial, activity.getString(action)).performClick();
            idle();
            // Only the URL action asks for a link in a MaterialDialog first; submitting it is what
            // leads to the URL-processing fragment.
            if (action == R.string.ui_fab_menu_url) {
                MaterialDialog input = (MaterialDialog) ShadowDialog.getLatestDialog();
                input.getInputEditText().setText("https://www.pccomponentes.com/teclado-mecanico-tecla-k1");
                input.getActionButton(DialogAction.POSITIVE).performClick();
                idle();
            }
            activity.onBackPressed();
            idle();
        }
        assertTrue(opened.contains(SearchFragment_.class));
        assertTrue(opened.contains(ListadoTiendasFragment_.class));
        assertTrue(opened.contains(ProcesandoURLFragment_.class));
        assertTrue(opened.contains(SyncFragment_.class));
    }

    @Test
    public void homeAndStoreListSearchBarsFilterAsTextIsTyped() throws Exception {
        // Only "Teclado" contains "tecl" if case is ignored, so the count of 1 below also shows
        // that the filter ignores case.
        product("Monitor 27", "PCCOMPONENTES", 200.0, 250.0);
        product("Teclado", "PCCOMPONENTES", 50.0, 60.0);
        MainActivity_ activity = start();
        RecyclerView products = activity.findViewById(R.id.home_productos);
        // The home list fills asynchronously, so the test waits for both rows before searching.
        waitFor(() -> products.getAdapter().getItemCount() == 2);
        clickAction(activity, R.id.action_search);
        MaterialSearchView homeBar = activity.findViewById(R.id.material_search_view);
        assertTrue(homeBar.isSearchOpen());
        // The open search view's elevation must be at least the toolbar's, so it draws over the
        // toolbar.
        assertTrue(homeBar.getZ() >= ((View) activity.findViewById(R.id.toolbar)).getZ());
        type(homeBar, "tecl");
        assertEquals(1, products.getAdapter().getItemCount());
        type(homeBar, "");
        assertEquals(2, products.getAdapter().getItemCount());

        nav(activity, R.id.nav_add);
        RecyclerView stores = activity.findViewById(R.id.recycler_view_tiendas);
        // The full count is taken before filtering, whatever stores the chosen country lists.
        int all = stores.getAdapter().getItemCount();
        clickAction(activity, R.id.action_search);
        // The store list has its own search view and toolbar, found inside the shown fragment's
        // view rather than the activity's.
        MaterialSearchView storeBar = shown(activity).getView().findViewById(R.id.sv);
        assertTrue(storeBar.getZ() >= ((View) shown(activity).getView().findViewById(R.id.toolbar)).getZ());
        type(storeBar, "fnac");
        assertEquals(1, stores.getAdapter().getItemCount());
        type(storeBar, "");
        assertEquals(all, stores.getAdapter().getItemCount());
    }

    @Test
    public void voiceSearchFillsTheQueryFromARecognisedPhrase() {
        Application app = RuntimeEnvironment.getApplication();
        // Both the granted permission and a registered recognition service are needed for the
        // listening path; the branch test below covers each one missing.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        installRecognizer();
        MainActivity_ activity = start();
        nav(activity, R.id.nav_search);
        View search = shown(activity).getView();
        search.findViewById(R.id.microphone).performClick();
        // The shadow keeps the last recognizer the app created; triggering callbacks on it plays
        // the part of the speech service.
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        // The final result replaces the field's text with the recognised phrase.
        shadowOf(recognizer).triggerOnResults(phrase("auriculares inalambricos"));
        idle();
        assertEquals("auriculares inalambricos", ((EditText) search.findViewById(R.id.producto_search_input)).getText().toString());
    }

    @Test
    public void detailShowsPriceHistoryChartWithBestPriceAndTargetLines() throws Exception {
        // Price 200 makes product() set alertaPrecio to 200 − 3 = 197, the target line checked
        // below; the older price of 250 gives the chart a history.
        product("Monitor 27", "PCCOMPONENTES", 200.0, 250.0);
        MainActivity_ activity = start();
        LineChart chart = pricesTab(openDetail(activity, "Monitor 27")).findViewById(R.id.chart);
        // The limit lines appear only after asynchronous loading, best price first and target
        // second.
        waitFor(() -> chart.getAxisLeft().getLimitLines().size() == 2);
        List<LimitLine> lines = chart.getAxisLeft().getLimitLines();
        assertEquals(activity.getString(R.string.detalle_precios_mejor_precio), lines.get(0).getLabel());
        assertEquals(200f, lines.get(0).getLimit(), 0f);
        assertEquals(activity.getString(R.string.detalle_precios_alerta_precio), lines.get(1).getLabel());
        assertEquals(197f, lines.get(1).getLimit(), 0f);
    }

    @Test
    public void searchResultsShowPerStoreWithAHeaderAndACount() throws Exception {
        MainActivity_ activity = start();
        nav(activity, R.id.nav_search);
        View search = shown(activity).getView();
        ((EditText) search.findViewById(R.id.producto_search_input)).setText("tecla k1");
        search.findViewById(R.id.producto_search_btn).performClick();
        // The search runs in the background; the results container becoming visible marks its end,
        // within the five-second wait.
        waitFor(() -> search.findViewById(R.id.search_results).getVisibility() == View.VISIBLE);
        RecyclerView results = search.findViewById(R.id.searchResults);
        // Laid out 4000 px tall so rows are bound as children and can be read by index.
        laidOut(results);
        List<String> stores = new ArrayList<>();
        // inSection counts product rows since the last header: −1 before the first header. Each
        // new header requires the previous section to have held exactly one row, matching the
        // badge "1" every header must show.
        int inSection = -1;
        for (int i = 0; i < results.getChildCount(); i++) {
            View row = results.getChildAt(i);
            TextView label = row.findViewById(R.id.label);
            if (label != null) {
                stores.add(label.getText().toString());
                assertEquals("1", ((TextView) row.findViewById(R.id.badge)).getText().toString());
                assertTrue(inSection == -1 || inSection == 1);
                inSection = 0;
            } else {
                assertEquals("Teclado mecanico Tecla K1", ((TextView) row.findViewById(R.id.producto_nombre)).getText().toString());
                inSection++;
            }
        }
        List<String> sorted = new ArrayList<>(stores);
        // Headers must already be in case-insensitive alphabetical order, so sorting a copy must
        // leave it unchanged.
        sorted.sort(String::compareToIgnoreCase);
        assertEquals(sorted, stores);
        assertTrue(stores.contains("FNAC España") && stores.contains("PcComponentes") && stores.size() > 2);

        // The logo strip has one logo per store, in the same order; a logo scrolls to its store's header.
        ViewGroup logos = search.findViewById(R.id.tiendas_scroll);
        assertEquals(stores.size(), logos.getChildCount());
        String last = stores.get(stores.size() - 1);
        // At the short 600 px height the last store's header is not bound. Clicking its logo must
        // scroll the list so that header is bound on the next layout.
        assertFalse(headers(shortList(results)).contains(last));
        logos.getChildAt(stores.size() - 1).performClick();
        assertTrue(headers(shortList(results)).contains(last));
    }

    @Test
    public void aboutShowsItsCardAndItsLinksAct() {
        MainActivity_ activity = start();
        // Consumes the intent started on launch, so the next() calls below see only intents
        // started by the About links.
        next(activity);
        nav(activity, R.id.nav_help);
        View about = shown(activity).getView();
        withText(about, activity.getString(R.string.about_subtitle));

        // These two links open a MaterialDialog in place instead of starting an activity. Each
        // dialog is dismissed so the next latest dialog belongs to the next link.
        for (int link : new int[]{R.string.about_sugerir_tienda, R.string.about_novedades}) {
            clickable(about, activity.getString(link)).performClick();
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof MaterialDialog && dialog.isShowing());
            dialog.dismiss();
            idle();
        }
        // Each row holds the visible text, the expected action and the expected data string, with
        // null for intents without data.
        String[][] intents = {
                {"Email", Intent.ACTION_SENDTO, "mailto:"},
                {"Zokea en Google Play", Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=com.example.app"},
                {"Share", Intent.ACTION_CHOOSER, null},
                {activity.getString(R.string.about_compartir_sms), "com.google.android.gms.appinvite.ACTION_APP_INVITE", null},
                {activity.getString(R.string.about_compartir_web), Intent.ACTION_VIEW, "http://app.example"},
                {"Feedback", Intent.ACTION_SENDTO, "mailto:"}};
        for (String[] link : intents) {
            // clickable climbs from the text to the nearest ancestor with a click listener, since
            // the listeners sit on the rows, not on their labels.
            clickable(about, link[0]).performClick();
            Intent started = next(activity);
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], link[2], started.getDataString());
        }
        clickable(about, "Help").performClick();
        Intent help = next(activity);
        assertEquals(TutorialActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(3, help.getIntExtra(Constantes.TUTORIAL_INTENT_PARAMETER, 0));
    }

    @Test
    public void pairingShowsTheScannerAndAcceptsACodeHandedToIt() throws Exception {
        MainActivity_ activity = start();
        nav(activity, R.id.nav_sync);
        Fragment sync = shown(activity);
        View camera = sync.getView().findViewById(R.id.qr_layout_camera);
        // The camera container appears only after asynchronous setup.
        waitFor(() -> camera.getVisibility() == View.VISIBLE);
        BarcodeReaderFragment reader = (BarcodeReaderFragment) sync.getChildFragmentManager().findFragmentById(R.id.barcode_fragment);
        assertTrue(reader.getView().isShown());

        // The code is handed straight to the reader's callback, skipping the camera; a value
        // outside the pairing format must show the invalid-code message.
        reader.onBarcodeScanned(barcode("https://example.com/not-a-pairing-code"));
        idle();
        withText(activity.getWindow().getDecorView(), activity.getString(R.string.fragment_sync_qr_invalid));

        reader.onBarcodeScanned(barcode("ZOKEA#browser-1#ZOKEA"));
        // An accepted code returns to HomeFragment and shows the linking message.
        waitFor(() -> shown(activity) instanceof HomeFragment);
        withText(activity.getWindow().getDecorView(), activity.getString(R.string.fragment_sync_linking));
    }

    @Test
    public void priorityStarTogglesAndIsSaved() throws Exception {
        Producto teclado = product("Teclado", "PCCOMPONENTES", 50.0, 60.0);
        MainActivity_ activity = start();
        View star = openDetail(activity, "Teclado").getView().findViewById(R.id.detalle_switch_prioritario);
        // Each click flips prioritario and saves it; rereading the row from the database shows the
        // change was stored, not just shown.
        star.performClick();
        idle();
        assertTrue(Producto.findById(Producto.class, teclado.getId()).prioritario);
        star.performClick();
        idle();
        assertFalse(Producto.findById(Producto.class, teclado.getId()).prioritario);
    }

    // --- Branches the jobs rest on ----------------------------------------------------------------

    @Test
    public void voiceSearchAsksForTheMicrophoneFirstShowsPartialPhrasesAndHidesWithoutARecognizer() {
        MainActivity_ activity = start();
        nav(activity, R.id.nav_search);
        View search = shown(activity).getView();
        EditText query = search.findViewById(R.id.producto_search_input);

        // Not granted yet: the system is asked, and nothing listens.
        search.findViewById(R.id.microphone).performClick();
        // Without RECORD_AUDIO the click only requests the permission with the app's request code,
        // and no recognizer is created.
        assertEquals(Constantes.RECORD_AUDIO_PERMISSION_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer());

        // Granted, but the device has no recognition service: the microphone goes away.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        search.findViewById(R.id.microphone).performClick();
        assertEquals(View.GONE, search.findViewById(R.id.producto_search_microphone_btn).getVisibility());

        // With one, the words show in the field while the user speaks.
        installRecognizer();
        search.findViewById(R.id.microphone).performClick();
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        shadowOf(recognizer).triggerOnReadyForSpeech(new Bundle());
        // Ready-for-speech shows the loading container, and the final result hides it again.
        assertEquals(View.VISIBLE, search.findViewById(R.id.loading_container).getVisibility());
        shadowOf(recognizer).triggerOnPartialResults(phrase("monitor curvo"));
        // A partial phrase is shown with a trailing space; the final result replaces it without
        // one.
        assertEquals("monitor curvo ", query.getText().toString());
        shadowOf(recognizer).triggerOnResults(phrase("monitor curvo 27"));
        assertEquals("monitor curvo 27", query.getText().toString());
        assertEquals(View.GONE, search.findViewById(R.id.loading_container).getVisibility());
    }

    @Test
    public void chartOnlyForNonAmazonStoresAndTheTargetLineOnlyWithAPriceAlert() throws Exception {
        // The first product's store code is one for which the app shows an image instead of a
        // chart. The second product keeps the chart but has its price alert turned off.
        Producto amazon = product("Auriculares", "AMAZONES", 40.0, 45.0);
        Producto sinAlerta = product("Raton", "PCCOMPONENTES", 3.0, 4.0);
        sinAlerta.alertaPorPrecio = false;
        sinAlerta.save();
        MainActivity_ activity = start();

        View prices = pricesTab(openDetail(activity, "Auriculares"));
        // A condition that is always false makes waitFor run its full five seconds, giving
        // background loading time when no view state can be watched.
        waitFor(() -> false);
        assertEquals(View.GONE, prices.findViewById(R.id.cardChart).getVisibility());
        assertEquals(View.VISIBLE, prices.findViewById(R.id.cardChartImage2).getVisibility());
        activity.onBackPressed();
        idle();

        LineChart chart = pricesTab(openDetail(activity, "Raton")).findViewById(R.id.chart);
        waitFor(() -> !chart.getAxisLeft().getLimitLines().isEmpty());
        assertEquals(1, chart.getAxisLeft().getLimitLines().size());
        assertEquals(activity.getString(R.string.detalle_precios_mejor_precio), chart.getAxisLeft().getLimitLines().get(0).getLabel());
        // The axis starts 5 below the best price, never below zero.
        assertEquals(0f, chart.getAxisLeft().getAxisMinimum(), 0f);
        // The first product is used only through this check that it was stored.
        assertNotNull(amazon.getId());
    }

    @Test
    public void theStarOnTheAddScreenMakesTheAddedProductPriority() throws Exception {
        MainActivity_ activity = start();
        View dial = activity.findViewById(R.id.fabMenu);
        List<FloatingActionButton> buttons = find(dial, FloatingActionButton.class);
        // As in the speed-dial test, the last button under the dial is its toggle.
        buttons.get(buttons.size() - 1).performClick();
        idle();
        withText(dial, activity.getString(R.string.ui_fab_menu_url)).performClick();
        idle();
        MaterialDialog input = (MaterialDialog) ShadowDialog.getLatestDialog();
        input.getInputEditText().setText("https://www.pccomponentes.com/teclado-mecanico-tecla-k1");
        input.getActionButton(DialogAction.POSITIVE).performClick();
        // After the link is processed in the background, the confirmation dialog fragment appears
        // under the tag "dialog".
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("dialog") instanceof ConfirmarFragment_);
        View confirm = activity.getSupportFragmentManager().findFragmentByTag("dialog").getView();
        confirm.findViewById(R.id.switch_prioritario).performClick();
        confirm.findViewById(R.id.btn_aniadir).performClick();
        // Adding saves asynchronously. The first stored row is the added product, since this test
        // creates no other.
        waitFor(() -> !Producto.listAll(Producto.class).isEmpty());
        Producto added = Producto.listAll(Producto.class).get(0);
        assertEquals("Teclado mecanico Tecla K1", added.nombre);
        assertTrue(added.prioritario);
    }

    // --- Helpers ----------------------------------------------------------------------------------

    private static final String BROWSER = "com.android.chrome";

    /** Lets background work and animations run until done, for at most five seconds. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 50 rounds: each advances the main looper's clock by 100 ms, running delayed UI
        // tasks and animations, and sleeps 100 ms of real time so background threads progress. It
        // stops as soon as done holds and never fails on timeout; the final idle runs whatever is
        // left due.
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        idle();
    }

    static MainActivity_ start() {
        // Starts with no intent, unlike JobsDriver.start, and returns the activity rather than its
        // controller.
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        idle();
        return activity;
    }

    static Intent next(android.app.Activity activity) {
        // Pops the next started intent from the shadow's queue, so each call consumes one; it
        // gives null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    static Fragment shown(MainActivity_ activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fContent);
    }

    static void nav(MainActivity_ activity, int item) {
        // Uses the activity's navigationView field to find the menu item, then idles so the
        // fragment switch lands.
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(item));
        idle();
    }

    static void clickAction(MainActivity_ activity, int item) {
        // Searches the whole window, because toolbar actions render as ActionMenuItemView. An item
        // kept in the overflow menu has no such view, so the search throws.
        for (ActionMenuItemView view : find(activity.getWindow().getDecorView(), ActionMenuItemView.class)) {
            if (view.getItemData().getItemId() == item) {
                view.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no toolbar action " + item);
    }

    static void type(MaterialSearchView bar, String text) {
        // The first EditText inside the search view is taken as its query field.
        find(bar, EditText.class).get(0).setText(text);
        idle();
    }

    /**
     * Depth-first and pre-order: the root comes before its children, and children come in index
     * order, so callers taking get(0) or the last element depend on that order.
     */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) {
            out.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                out.addAll(find(((ViewGroup) root).getChildAt(i), type));
            }
        }
        return out;
    }

    static TextView withText(View root, String text) {
        for (TextView view : find(root, TextView.class)) {
            // contentEquals compares characters only, so styled text matches a plain string.
            if (text.contentEquals(view.getText())) {
                return view;
            }
        }
        throw new AssertionError("no view shows " + text);
    }

    static View clickable(View root, String text) {
        View view = withText(root, text);
        // Climbs until a view with a click listener is found; if no ancestor View has one, the
        // cast throws ClassCastException.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        return view;
    }

    static RecyclerView laidOut(RecyclerView list) {
        // An exact measure and layout of 1080×4000 px makes the RecyclerView bind its children
        // without a real window layout pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        return list;
    }

    static RecyclerView shortList(RecyclerView list) {
        // At 600 px high only the first rows are bound, so headers() shows which headers are on
        // screen at the current scroll.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 600);
        return list;
    }

    static List<String> headers(RecyclerView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Rows with an R.id.label view are section headers; product rows have none.
            TextView label = list.getChildAt(i).findViewById(R.id.label);
            if (label != null) {
                labels.add(label.getText().toString());
            }
        }
        return labels;
    }

    /** A product as the app stores it, with its first price and one older, higher one. */
    static Producto product(String name, String store, double price, double oldPrice) {
        Producto p = new Producto();
        p.nombre = name;
        p.tienda = store;
        // The path is the lower-cased name with spaces turned to hyphens, e.g. "Monitor 27" gives
        // "monitor-27".
        p.url = "https://www.pccomponentes.com/" + name.replace(' ', '-').toLowerCase();
        p.imagenUrl = "https://www.pccomponentes.com/images/teclado-mecanico-tecla-k1.png";
        p.moneda = "EUR";
        p.price = price;
        p.disponible = true;
        p.lastTimeChecked = new Date();
        p.alertaPorPrecio = true;
        // The target is 3 below the current price, e.g. 200 gives 197.
        p.alertaPrecio = price - 3;
        p.create(Pais.ESPANA);
        ProductoPrecio old = new ProductoPrecio();
        old.producto = p;
        old.precio = oldPrice;
        old.moneda = "EUR";
        // Dated 5 × 24 × 3600 × 1000 = 432,000,000 ms, five days, before now, so it is older than
        // the current price.
        old.fecha = new Date(System.currentTimeMillis() - 5L * 24 * 3600 * 1000);
        old.save();
        return p;
    }

    static DetalleFragment_ openDetail(MainActivity_ activity, String name) throws Exception {
        RecyclerView list = activity.findViewById(R.id.home_productos);
        // The home list fills asynchronously, so the test waits for at least one row before
        // searching it by text.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        View card = withText(laidOut(list), name);
        // Climbs from the name's text view to the card with id cv, whose click opens the detail.
        while (card.getId() != R.id.cv) {
            card = (View) card.getParent();
        }
        card.performClick();
        idle();
        DetalleFragment_ detail = (DetalleFragment_) shown(activity);
        // Waits until the detail fragment is resumed, so its tabs and child pages exist.
        waitFor(detail::isResumed);
        return detail;
    }

    static View pricesTab(DetalleFragment_ detail) {
        ((TabLayout) detail.getView().findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        return detail.getChildFragmentManager().getFragments().get(1).getView();
    }

    static Bundle phrase(String text) {
        ArrayList<String> heard = new ArrayList<>();
        heard.add(text);
        Bundle results = new Bundle();
        // A single candidate under RESULTS_RECOGNITION, the key the app reads for both partial and
        // final results.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, heard);
        return results;
    }

    static Barcode barcode(String value) {
        Barcode code = new Barcode();
        // Both raw and display values are set, so the app gets the value whichever field it reads.
        code.rawValue = value;
        code.displayValue = value;
        return code;
    }

    /** A browser with Custom Tabs, as on a phone with Chrome. */
    static void installCustomTabsBrowser() {
        // Registers two entries under one package. An activity answering ACTION_VIEW of an http
        // URL lets the app find a browser. A service answering Constantes.SERVICE_ACTION in that
        // package makes the browser count as supporting tabs.
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = BROWSER;
        browser.activityInfo.name = "Main";
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), browser);
        ResolveInfo tabs = new ResolveInfo();
        tabs.serviceInfo = new ServiceInfo();
        tabs.serviceInfo.packageName = BROWSER;
        tabs.serviceInfo.name = "Tabs";
        shadowOf(pm).addResolveInfoForIntent(new Intent(Constantes.SERVICE_ACTION).setPackage(BROWSER), tabs);
    }

    /** A speech recognition service, as on a phone with one installed. */
    static void installRecognizer() {
        // Registers a service for RecognitionService.SERVICE_INTERFACE, the lookup
        // SpeechRecognizer.isRecognitionAvailable makes. Without it the app takes the branch that
        // hides the microphone.
        ResolveInfo recognizer = new ResolveInfo();
        recognizer.serviceInfo = new ServiceInfo();
        recognizer.serviceInfo.packageName = "com.google.android.googlequicksearchbox";
        recognizer.serviceInfo.name = "Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), recognizer);
    }
}
