/*
 * Drives price updates end to end under Robolectric. Products are added through the share flow.
 * Then the copied catalogue that the "catalogue" system property points at is rewritten with new
 * prices, and each update path is triggered in turn: Home's refresh menu, the detail's update item
 * and a Home row's popup. After each one the test polls the database until the stored price
 * matches. The second test cuts the network and checks that pull-to-refresh reports it, stops the
 * spinner and lets no uncaught exception reach the default handler.
 */
package com.mirobex.zokea;

import static com.mirobex.zokea.AddByUrlTest.await;
import static com.mirobex.zokea.AddByUrlTest.first;
import static com.mirobex.zokea.AddByUrlTest.fragment;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.entities.ProductoPrecio;
import com.mirobex.zokea.fragments.ConfirmarFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Updating prices: Home's "update all" (new prices, a price-history row, the price-drop notice)
 * and the detail's "update now".
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    /**
     * A per-test copy of the catalogue, so price edits never touch stubs/catalogue.json.
     */
    private Path catalogue;

    @Before
    public void setUp() throws Exception {
        AddByUrlTest.freshInstall();
        catalogue = Files.createTempFile("catalogue", ".json");
        // REPLACE_EXISTING is needed because createTempFile has already created the empty file;
        // without it the copy fails with FileAlreadyExistsException.
        Files.copy(Paths.get("stubs/catalogue.json"), catalogue, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        System.setProperty("catalogue", catalogue.toString());
    }

    @After
    public void tearDown() throws Exception {
        // Cleared so that a later test does not read the path of a file that is deleted on the
        // next line.
        System.clearProperty("catalogue");
        Files.deleteIfExists(catalogue);
    }

    @Test
    public void homeRefreshReadsNewPricesRecordsThemAndNotifiesTheDrop() throws Exception {
        add("https://www.fnac.es/teclado-mecanico-tecla-k1/a1234567");
        // Only this second activity is kept; its menu triggers the refresh.
        MainActivity_ activity = add("https://www.amazon.es/dp/B0STANDES4");

        // Plain text replacement on the exact "price": spacing lowers the two products' prices to
        // 70.00 and 80.00. text is kept as the base for the later writes, so those keep Amazon at
        // 80.00.
        String text = new String(Files.readAllBytes(catalogue), StandardCharsets.UTF_8)
                .replace("\"price\": 87.99", "\"price\": 70.00").replace("\"price\": 89.90", "\"price\": 80.00");
        Files.write(catalogue, text.getBytes(StandardCharsets.UTF_8));

        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        // await keeps polling while priced returns null, which it does until the stored price is
        // within 0.001 of the target.
        Producto fnac = await(() -> priced("a1234567", 70.00));
        Producto amazon = await(() -> priced("B0STANDES4", 80.00));
        for (Producto p : new Producto[]{fnac, amazon}) {
            assertFalse(p.errorParseo);
            // The newest price-history row (id desc) must hold the current price, so the refresh
            // also recorded history.
            assertEquals(p.price, first(ProductoPrecio.find(ProductoPrecio.class, "producto = ?", new String[]{"" + p.getId()}, null, "id desc", null)).precio, 0.001);
        }
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // await waits on null, so false is mapped to null; two prices fell, so at least two
        // notifications are expected.
        await(() -> shadowOf(manager).getAllNotifications().size() >= 2 ? true : null);

        // "Update now" from the product's detail.
        Files.write(catalogue, text.replace("\"price\": 70.00", "\"price\": 65.00").getBytes(StandardCharsets.UTF_8));
        // The catalogue now has FNAC at 65.00. The id_producto extra makes this start show that
        // product's detail, awaited on the next line.
        MainActivity_ detail = Robolectric.buildActivity(MainActivity_.class, new Intent().putExtra("id_producto", fnac.getId())).setup().get();
        await(() -> fragment(detail, com.mirobex.zokea.fragments.DetalleFragment.class));
        shadowOf(detail).clickMenuItem(R.id.menu_update);
        await(() -> priced("a1234567", 65.00));

        // "Update price" from the FNAC row's menu on Home (both rows share a name; the price tells them apart).
        Files.write(catalogue, text.replace("\"price\": 70.00", "\"price\": 60.00").getBytes(StandardCharsets.UTF_8));
        MainActivity_ home = ScreensRun.start("ES");
        // "65 €" is the FNAC price left by the detail update, while the catalogue now says 60.00.
        ScreensRun.row(home.findViewById(R.id.home_productos), R.id.producto_precio, "65 €").findViewById(R.id.producto_menu).performClick();
        ScreensRun.clickPopup(home.getString(R.string.ui_popup_update));
        await(() -> priced("a1234567", 60.00));
    }

    @Test
    public void pullToRefreshWithoutAConnectionSaysSoAndStopsTheSpinner() throws Exception {
        // A thread-safe list, because the handler may add from background threads while the test
        // thread reads it.
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        // Saved and restored in finally; otherwise later tests would have their uncaught errors
        // silently collected here.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> errors.add(e));
        try {
            MainActivity_ activity = ScreensRun.start("ES");
            JobsDriver.network(-1);
            SwipeRefreshLayout swipe = activity.findViewById(R.id.home_swipe_refresh);
            // The end of a pull: the spinner turns and the listener is told.
            swipe.setRefreshing(true);
            // Calls the listener the screen registered, read from SwipeRefreshLayout's private
            // mListener field, so no drag gesture has to be simulated; it depends on that field
            // name.
            ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
            await(() -> ScreensRun.find(activity.getWindow().getDecorView(), activity.getString(R.string.no_data_no_update)));
            // Inverted for await: null keeps waiting while the spinner still turns.
            await(() -> swipe.isRefreshing() ? null : true);
            // A failed refresh must not kill any thread with an uncaught exception.
            assertEquals(Collections.emptyList(), errors);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    /**
     * Shares url to a new activity, confirms it with the add button and waits until a Producto
     * with that url is stored, so the caller can rely on it.
     */
    private static MainActivity_ add(String url) throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, url);
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class, share).setup().get();
        ConfirmarFragment confirmar = await(() -> fragment(activity, ConfirmarFragment.class));
        confirmar.getView().findViewById(R.id.btn_aniadir).performClick();
        await(() -> first(Producto.find(Producto.class, "url = ?", url)));
        return activity;
    }

    private static Producto priced(String idLogico, double price) {
        Producto p = first(Producto.find(Producto.class, "id_logico = ?", idLogico));
        // Null when the product is absent, has no price, or differs by 0.001 or more; for example,
        // 69.9995 matches 70.00 (difference 0.0005).
        return p != null && p.price != null && Math.abs(p.price - price) < 0.001 ? p : null;
    }
}
