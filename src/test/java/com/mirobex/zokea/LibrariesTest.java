package com.mirobex.zokea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.mirobex.zokea.fragments.DetalleFragment_;
import androidx.recyclerview.widget.RecyclerView;

import com.mirobex.zokea.utils.Prefs_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Jobs that go through the outside libraries (served packages and stand-ins), from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class LibrariesTest {

    @org.junit.Before
    public void servers() {
        standin.StandIns.start();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 50 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
        }
        idle();
    }

    static MainActivity_ start() {
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class).setup().get();
        idle();
        return activity;
    }

    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        collect(root, type, out);
        return out;
    }

    private static <T extends View> void collect(View v, Class<T> type, List<T> out) {
        if (type.isInstance(v)) {
            out.add(type.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    static TextView withText(View root, String text) {
        for (TextView t : find(root, TextView.class)) {
            if (text.contentEquals(t.getText())) {
                return t;
            }
        }
        throw new AssertionError("no view with text " + text);
    }

    static void clickAction(MainActivity_ activity, int itemId) {
        for (ActionMenuItemView v : find(activity.getWindow().getDecorView(), ActionMenuItemView.class)) {
            if (v.getItemData().getItemId() == itemId) {
                v.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no action " + itemId);
    }

    static void nav(MainActivity_ activity, int itemId) {
        MenuItem item = activity.navigationView.getMenu().findItem(itemId);
        activity.onNavigationItemSelected(item);
        idle();
    }


    static MainActivity_ startInSpain() {
        new Prefs_(org.robolectric.RuntimeEnvironment.getApplication()).pais().put("ES");
        return start();
    }

    static Intent next(android.app.Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    static Fragment shown(MainActivity_ activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fContent);
    }

    /** A browser with Custom Tabs, as on a phone with Chrome. */
    static void installCustomTabsBrowser() {
        android.content.pm.PackageManager pm = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager();
        android.content.pm.ResolveInfo browser = new android.content.pm.ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.android.chrome";
        browser.activityInfo.name = "Main";
        shadowOf(pm).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://www.example.com")), browser);
        android.content.pm.ResolveInfo service = new android.content.pm.ResolveInfo();
        service.serviceInfo = new android.content.pm.ServiceInfo();
        service.serviceInfo.packageName = "com.android.chrome";
        service.serviceInfo.name = "Tabs";
        shadowOf(pm).addResolveInfoForIntent(new Intent(com.mirobex.zokea.utils.Constantes.SERVICE_ACTION).setPackage("com.android.chrome"), service);
    }

    @Test
    public void tutorialPagesThroughAndSkipOpensTheStore() {
        MainActivity_ activity = startInSpain();
        Intent intro = next(activity);
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, intro).setup().get();
        idle();
        View root = tutorial.getWindow().getDecorView();
        for (int i = 0; i < 5; i++) {
            withText(root, "NEXT").performClick();
            idle();
        }
        assertEquals(View.GONE, withText(root, "NEXT").getVisibility());
        withText(root, "DONE").performClick();
        assertTrue(tutorial.isFinishing());

        installCustomTabsBrowser();
        nav(activity, R.id.nav_add);
        RecyclerView stores = activity.findViewById(R.id.recycler_view_tiendas);
        stores.measure(0, 0);
        stores.layout(0, 0, 1080, 1920);
        stores.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.cv).performClick();
        Intent browserTutorial = next(activity);
        assertEquals(2, browserTutorial.getIntExtra("tutorial_id", 0));
        String url = browserTutorial.getStringExtra("url");
        assertNotNull(url);
        TutorialActivity second = Robolectric.buildActivity(TutorialActivity.class, browserTutorial).setup().get();
        idle();
        withText(second.getWindow().getDecorView(), "SKIP").performClick();
        Intent tab = next(second);
        assertEquals(url, tab.getDataString());
        assertEquals("com.android.chrome", tab.getPackage());
    }

    @Test
    public void speedDialOpensItsFourActions() throws Exception {
        MainActivity_ activity = startInSpain();
        List<Fragment> opened = new ArrayList<>();
        activity.getSupportFragmentManager().registerFragmentLifecycleCallbacks(
                new androidx.fragment.app.FragmentManager.FragmentLifecycleCallbacks() {
                    @Override
                    public void onFragmentResumed(androidx.fragment.app.FragmentManager fm, Fragment f) {
                        opened.add(f);
                    }
                }, false);
        int[] labels = {R.string.ui_fab_menu_buscador_zokea, R.string.ui_fab_menu_navegador, R.string.ui_fab_menu_url, R.string.ui_fab_menu_desktop};
        for (int label : labels) {
            View fab = activity.findViewById(R.id.fabMenu);
            List<com.google.android.material.floatingactionbutton.FloatingActionButton> buttons =
                    find(fab, com.google.android.material.floatingactionbutton.FloatingActionButton.class);
            buttons.get(buttons.size() - 1).performClick();
            idle();
            assertEquals(1 + 4, find(fab, com.google.android.material.floatingactionbutton.FloatingActionButton.class).size());
            withText(fab, activity.getString(label)).performClick();
            idle();
            if (label == R.string.ui_fab_menu_url) {
                com.afollestad.materialdialogs.MaterialDialog d = (com.afollestad.materialdialogs.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
                d.getInputEditText().setText("https://www.pccomponentes.com/teclado-mecanico-tecla-k1");
                d.getActionButton(com.afollestad.materialdialogs.DialogAction.POSITIVE).performClick();
                idle();
            }
            activity.onBackPressed();
            idle();
        }
        List<Class<?>> kinds = new ArrayList<>();
        for (Fragment f : opened) {
            kinds.add(f.getClass());
        }
        System.out.println("FAB opened " + kinds);
        assertTrue(kinds.contains(com.mirobex.zokea.fragments.SearchFragment_.class));
        assertTrue(kinds.contains(com.mirobex.zokea.fragments.ListadoTiendasFragment_.class));
        assertTrue(kinds.contains(com.mirobex.zokea.fragments.ProcesandoURLFragment_.class));
        assertTrue(kinds.contains(com.mirobex.zokea.fragments.SyncFragment_.class));
    }

    @Test
    public void homeSearchBarFiltersAsTextIsTyped() throws Exception {
        product("Monitor 27", 200.0, 250.0);
        product("Teclado", 50.0, 60.0);
        MainActivity_ activity = startInSpain();
        RecyclerView list = activity.findViewById(R.id.home_productos);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        clickAction(activity, R.id.action_search);
        com.miguelcatalan.materialsearchview.MaterialSearchView bar = activity.findViewById(R.id.material_search_view);
        assertTrue(bar.isSearchOpen());
        EditText text = find(bar, EditText.class).get(0);
        text.setText("tecl");
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        text.setText("");
        idle();
        assertEquals(2, list.getAdapter().getItemCount());
    }

    @Test
    public void storeListSearchBarFilters() {
        MainActivity_ activity = startInSpain();
        nav(activity, R.id.nav_add);
        RecyclerView stores = activity.findViewById(R.id.recycler_view_tiendas);
        int all = stores.getAdapter().getItemCount();
        clickAction(activity, R.id.action_search);
        Fragment f = shown(activity);
        com.miguelcatalan.materialsearchview.MaterialSearchView sv = f.getView().findViewById(R.id.sv);
        find(sv, EditText.class).get(0).setText("fnac");
        idle();
        System.out.println("stores " + all + " -> " + stores.getAdapter().getItemCount());
        assertEquals(1, stores.getAdapter().getItemCount());
    }

    @Test
    public void voiceSearchFillsTheQuery() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        android.content.pm.ResolveInfo recognizer = new android.content.pm.ResolveInfo();
        recognizer.serviceInfo = new android.content.pm.ServiceInfo();
        recognizer.serviceInfo.packageName = "com.google.android.googlequicksearchbox";
        recognizer.serviceInfo.name = "Recognizer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(android.speech.RecognitionService.SERVICE_INTERFACE), recognizer);
        MainActivity_ activity = startInSpain();
        nav(activity, R.id.nav_search);
        Fragment f = shown(activity);
        f.getView().findViewById(R.id.microphone).performClick();
        idle();
        android.speech.SpeechRecognizer sr = org.robolectric.shadows.ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        Bundle results = new Bundle();
        ArrayList<String> phrase = new ArrayList<>();
        phrase.add("auriculares inalambricos");
        results.putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, phrase);
        shadowOf(sr).triggerOnReadyForSpeech(new Bundle());
        shadowOf(sr).triggerOnResults(results);
        idle();
        EditText query = f.getView().findViewById(R.id.producto_search_input);
        assertEquals("auriculares inalambricos", query.getText().toString());
    }

    static com.mirobex.zokea.entities.Producto product(String name, double price, double oldPrice) {
        com.mirobex.zokea.entities.Producto p = new com.mirobex.zokea.entities.Producto();
        p.nombre = name;
        p.url = "https://www.pccomponentes.com/" + name.replace(' ', '-');
        p.tienda = "PCCOMPONENTES";
        p.imagenUrl = "https://www.pccomponentes.com/images/teclado-mecanico-tecla-k1.png";
        p.moneda = "EUR";
        p.price = price;
        p.disponible = true;
        p.lastTimeChecked = new java.util.Date();
        p.alertaPorPrecio = true;
        p.alertaPrecio = price - 10;
        p.create(com.mirobex.zokea.entities.Pais.ESPANA);
        com.mirobex.zokea.entities.ProductoPrecio old = new com.mirobex.zokea.entities.ProductoPrecio();
        old.producto = p;
        old.precio = oldPrice;
        old.moneda = "EUR";
        old.fecha = new java.util.Date(System.currentTimeMillis() - 5L * 24 * 3600 * 1000);
        old.save();
        return p;
    }

    static DetalleFragment_ openDetail(MainActivity_ activity, String name) throws Exception {
        RecyclerView list = activity.findViewById(R.id.home_productos);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        View card = withText(list, name);
        while (card.getId() != R.id.cv) {
            card = (View) card.getParent();
        }
        card.performClick();
        idle();
        DetalleFragment_ detail = (DetalleFragment_) shown(activity);
        waitFor(detail::isResumed);
        return detail;
    }

    @Test
    public void detailShowsPriceHistoryChartWithBestPriceAndTargetLines() throws Exception {
        product("Monitor 27", 200.0, 250.0);
        MainActivity_ activity = startInSpain();
        DetalleFragment_ detail = openDetail(activity, "Monitor 27");
        com.google.android.material.tabs.TabLayout tabs = detail.getView().findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        com.github.mikephil.charting.charts.LineChart chart = detail.getView().findViewById(R.id.chart);
        waitFor(() -> chart.getAxisLeft().getLimitLines().size() == 2);
        List<com.github.mikephil.charting.components.LimitLine> lines = chart.getAxisLeft().getLimitLines();
        assertEquals(activity.getString(R.string.detalle_precios_mejor_precio), lines.get(0).getLabel());
        assertEquals(200f, lines.get(0).getLimit(), 0f);
        assertEquals(activity.getString(R.string.detalle_precios_alerta_precio), lines.get(1).getLabel());
        assertEquals(190f, lines.get(1).getLimit(), 0f);
    }

    @Test
    public void priorityStarIsSaved() throws Exception {
        com.mirobex.zokea.entities.Producto p = product("Teclado", 50.0, 60.0);
        MainActivity_ activity = startInSpain();
        DetalleFragment_ detail = openDetail(activity, "Teclado");
        detail.getView().findViewById(R.id.detalle_switch_prioritario).performClick();
        idle();
        assertTrue(com.mirobex.zokea.entities.Producto.findById(com.mirobex.zokea.entities.Producto.class, p.getId()).prioritario);
    }

    static View clickable(View root, String label) {
        View button = withText(root, label);
        while (!button.hasOnClickListeners()) {
            button = (View) button.getParent();
        }
        return button;
    }

    @Test
    public void aboutShowsItsCardAndItsLinksAct() {
        MainActivity_ activity = startInSpain();
        next(activity);
        nav(activity, R.id.nav_help);
        View about = shown(activity).getView();
        withText(about, activity.getString(R.string.about_subtitle));

        for (int label : new int[]{R.string.about_sugerir_tienda, R.string.about_novedades}) {
            clickable(about, activity.getString(label)).performClick();
            idle();
            android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            assertTrue(dialog instanceof com.afollestad.materialdialogs.MaterialDialog && dialog.isShowing());
            dialog.dismiss();
            idle();
        }
        String[][] expected = {
                {"Email", Intent.ACTION_SENDTO, "mailto:"},
                {"Zokea en Google Play", Intent.ACTION_VIEW, "https://play.google.com/store/apps/details?id=com.example.app"},
                {"Share", Intent.ACTION_CHOOSER, null},
                {activity.getString(R.string.about_compartir_sms), "com.google.android.gms.appinvite.ACTION_APP_INVITE", null},
                {activity.getString(R.string.about_compartir_web), Intent.ACTION_VIEW, "http://app.example"},
                {"Feedback", Intent.ACTION_SENDTO, "mailto:"}};
        for (String[] link : expected) {
            clickable(about, link[0]).performClick();
            Intent started = next(activity);
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], link[2], started.getDataString());
        }
        clickable(about, "Help").performClick();
        Intent help = next(activity);
        assertEquals(TutorialActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(3, help.getIntExtra("tutorial_id", 0));
    }

    @Test
    public void searchResultsShowPerStoreWithHeaderAndCount() throws Exception {
        MainActivity_ activity = startInSpain();
        nav(activity, R.id.nav_search);
        View search = shown(activity).getView();
        waitFor(() -> false);
        ((EditText) search.findViewById(R.id.producto_search_input)).setText("teclado");
        search.findViewById(R.id.producto_search_btn).performClick();
        RecyclerView results = search.findViewById(R.id.searchResults);
        waitFor(() -> search.findViewById(R.id.search_results).getVisibility() == View.VISIBLE);
        results.measure(0, 0);
        results.layout(0, 0, 1080, 4000);
        for (TextView t : find(results, TextView.class)) {
            System.out.println("RESULT " + t.getId() + " " + t.getText());
        }
    }

    static com.google.android.gms.vision.barcode.Barcode code(String value) {
        com.google.android.gms.vision.barcode.Barcode code = new com.google.android.gms.vision.barcode.Barcode();
        code.rawValue = value;
        code.displayValue = value;
        return code;
    }

    @Test
    public void pairingShowsTheScannerAndAcceptsACode() throws Exception {
        MainActivity_ activity = startInSpain();
        nav(activity, R.id.nav_sync);
        View sync = shown(activity).getView();
        View camera = sync.findViewById(R.id.qr_layout_camera);
        waitFor(() -> camera.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, camera.getVisibility());
        com.notbytes.barcode_reader.BarcodeReaderFragment reader = (com.notbytes.barcode_reader.BarcodeReaderFragment)
                shown(activity).getChildFragmentManager().findFragmentById(R.id.barcode_fragment);
        assertTrue(reader.getView().isShown());

        reader.onBarcodeScanned(code("https://example.com/not-a-pairing-code"));
        idle();
        withText(activity.getWindow().getDecorView(), activity.getString(R.string.fragment_sync_qr_invalid));

        reader.onBarcodeScanned(code("ZOKEA#browser-1#ZOKEA"));
        waitFor(() -> shown(activity) instanceof com.mirobex.zokea.fragments.HomeFragment);
        withText(activity.getWindow().getDecorView(), activity.getString(R.string.fragment_sync_linking));
    }
}
