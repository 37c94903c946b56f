/*
 * Tests the product detail screen. Each test stores products through Sugar ORM, using ScreensRun's
 * producto and lista and the local builders, then starts MainActivity_ for a country and opens a
 * product by tapping its home row. The detail is a ViewPager: tests open on the info tab, and read
 * tab 1 for prices and tab 2 for alerts. tab moves to a page and forces a full-window layout
 * before the page's views are read. Assertions compare the shown text with the stored fields, and
 * re-read the Producto from the database to confirm that each change made on screen was saved.
 */
package com.mirobex.zokea;

import static com.mirobex.zokea.ScreensRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.entities.ProductoPrecio;
import com.mirobex.zokea.entities.ProductoVariante;
import com.mirobex.zokea.fragments.HomeFragment;
import com.orm.SugarContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Date;

/** A product's detail, opened from its row in the home list. */
@RunWith(RobolectricTestRunner.class)
public class DetalleTest {

    /**
     * 24 * 3600 fits in an int, and multiplying by 1000L makes the result a long; callers multiply
     * by DAY in long arithmetic as well.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** An Amazon product with seller, Prime, variants, shipping, a list and an older, dearer price. */
    private static Producto auriculares() {
        // Shows 49.99 as the current price; the best price of 45 dated ten days back, and the
        // stored 59.99 dated twenty days back, feed the prices tab.
        Producto p = producto("Auriculares", "AMAZONES", 49.99, true, lista("Casa"));
        p.vendidoPor = "Amazon";
        p.premium = true;
        p.priceBest = 45.0;
        p.fechaBestPrice = new Date(System.currentTimeMillis() - 10 * DAY);
        ProductoVariante color = new ProductoVariante();
        color.producto = p;
        color.variante = "Color";
        color.valor = "Rojo";
        p.variantes = Arrays.asList(color);
        // A shipping cost of 3.5 for Pais.ESPANA; the ES screen shows it as "Gastos de envío: 3,50
        // €".
        p.addGastosEnvio(Pais.ESPANA, 3.5);
        // Saved before precio, so the price row created next refers to a stored product.
        p.save();
        precio(p, 59.99, 20);
        return p;
    }

    /**
     * Stores one price row in EUR, dated diasAtras days before now.
     */
    private static void precio(Producto p, double precio, int diasAtras) {
        ProductoPrecio pp = new ProductoPrecio();
        pp.producto = p;
        pp.precio = precio;
        pp.moneda = "EUR";
        pp.fecha = new Date(System.currentTimeMillis() - diasAtras * DAY);
        pp.save();
    }

    /** Opens the product's detail by tapping its row, as the user does. */
    private static void open(MainActivity_ activity, String nombre) {
        // Taps the card of the home row whose producto_nombre matches, then waits until the title
        // shows that name and the alert price view has been inflated.
        row(activity.findViewById(R.id.home_productos), R.id.producto_nombre, nombre).findViewById(R.id.cv).performClick();
        waitFor(() -> activity.findViewById(R.id.detalle_title) != null
                && nombre.contentEquals(((TextView) activity.findViewById(R.id.detalle_title)).getText())
                && activity.findViewById(R.id.detalle_alerta_precio) != null);
        settle();
    }

    private static String text(MainActivity_ activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void tab(MainActivity_ activity, int position) {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(position, false);
        settle();
        View decor = activity.getWindow().getDecorView();
        // An exact 1080x1920 measure and layout of the whole window gives the newly shown page
        // real sizes and applied visibilities before assertions read them.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        settle();
    }

    @Test
    public void infoTabShowsPriceShippingStoreSellerPrimeAndVariants() {
        auriculares();
        MainActivity_ activity = start("ES");
        open(activity, "Auriculares");

        // The ES locale formats prices with a decimal comma and the euro sign after the amount.
        assertEquals("49,99 €", text(activity, R.id.detalle_info_precio));
        assertEquals("Gastos de envío: 3,50 €", text(activity, R.id.detalle_info_gastos_envio));
        assertEquals("Amazon España", text(activity, R.id.detalle_info_tienda_text));
        assertEquals("Disponible", text(activity, R.id.detalle_info_disponibilidad));
        assertEquals("Amazon", text(activity, R.id.detalle_info_vendido_por_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.detalle_info_premium_image).getVisibility());
        // Each variant is rendered as "name: value" followed by a newline.
        assertEquals("Color: Rojo\n", text(activity, R.id.detalle_info_variantes_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.detalle_info_variantes_card).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.detalle_error_block).getVisibility());
        assertEquals("Casa", text(activity, R.id.detalle_lista));
    }

    @Test
    public void infoTabOfAnUnavailableProductInEnglishWithAParseError() {
        // A price of 0 with false makes the product unavailable, and errorParseo makes the error
        // block show.
        Producto cafetera = producto("Cafetera", "FNAC", 0, false, null);
        cafetera.errorParseo = true;
        cafetera.save();
        // The second argument switches the app to English; the price text is compared against the
        // no_disponible resource in that language.
        MainActivity_ activity = start("ES", "en");
        open(activity, "Cafetera");

        assertEquals("Unavailable", text(activity, R.id.detalle_info_disponibilidad));
        assertEquals(activity.getString(R.string.no_disponible), text(activity, R.id.detalle_info_precio));
        assertEquals(View.GONE, activity.findViewById(R.id.detalle_info_gastos_envio).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.detalle_info_vendido_por_card).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.detalle_error_block).getVisibility());
    }

    @Test
    public void pricesTabShowsBestPriceAndTheAmazonChartOrTheOwnChartAndTheHistory() {
        auriculares();
        Producto bicicleta = producto("Bicicleta", "PCCOMPONENTES", 199, true, null);
        precio(bicicleta, 219, 3);
        MainActivity_ activity = start("ES");
        open(activity, "Auriculares");
        tab(activity, 1);

        assertEquals("49,99 €", text(activity, R.id.detalle_precio_precio));
        // The best price of 45.0 is shown without decimals, while 49.99 keeps both of its
        // decimals.
        assertEquals("45 €", text(activity, R.id.detalle_info_precio_masbarato));
        assertTrue(text(activity, R.id.detalle_info_precio_masbarato_fecha).startsWith("Mejor precio el "));
        // For the AMAZONES product, the app's own chart is hidden and an external price chart page
        // is loaded into a WebView; the other store's product gets the own chart instead.
        assertEquals(View.GONE, activity.findViewById(R.id.cardChart).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardChartImage2).getVisibility());
        WebView camel = activity.findViewById(R.id.chartImageWebView);
        assertTrue(shadowOf(camel).getLastLoadDataWithBaseURL().data.contains("camelcamelcamel.com/es/"));

        activity.onBackPressed();
        settle();
        open(activity, "Bicicleta");
        tab(activity, 1);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardChart).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cardChartImage2).getVisibility());

        activity.findViewById(R.id.detalle_info_precio_btn).performClick();
        settle();
        TableLayout tabla = dialog().getCustomView().findViewById(R.id.historico_tabla);
        // The history rows are loaded in the background, so the test waits for them before
        // counting.
        waitFor(() -> tabla.getChildCount() >= 2);
        // One row per stored price, in the order they were stored: today's, then the older one.
        assertEquals(2, tabla.getChildCount());
        // Cell 1 of row 1 holds the older row's price, 219.
        TextView older = (TextView) ((ViewGroup) tabla.getChildAt(1)).getChildAt(1);
        assertEquals("219 €", older.getText().toString());

        // Closed again before its prices are read (the database busy), the history leaves the detail as it was.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // Holding the database object's monitor keeps the history from reading its prices, so the
        // dialog is closed before they arrive; the detail's chart must still be visible
        // afterwards.
        synchronized (ReflectionHelpers.callInstanceMethod(SugarContext.getSugarContext(), "getSugarDb")) {
            activity.findViewById(R.id.detalle_info_precio_btn).performClick();
            settle();
            dialog().getActionButton(DialogAction.POSITIVE).performClick();
            settle();
        }
        settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cardChart).getVisibility());
    }

    @Test
    public void alertsTabSetsAvailabilityPriceDropAndTargetPrice() {
        producto("Cafetera", "FNAC", 0, false, null);
        producto("Bicicleta", "PCCOMPONENTES", 199.5, true, null);
        MainActivity_ activity = start("ES");

        open(activity, "Cafetera");
        tab(activity, 2);
        // An unavailable product offers only the availability alert; the available product below
        // offers the price drop alert instead.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.detalle_alerta_disponibilidad_card).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.detalle_alerta_bajaprecio_card).getVisibility());
        activity.findViewById(R.id.detalle_alerta_disponibilidad_switch).performClick();
        // Ids 1 and 2 follow the order in which this test saved the two products.
        assertTrue(Producto.findById(Producto.class, 1L).alertaDisponibilidad);

        activity.onBackPressed();
        settle();
        open(activity, "Bicicleta");
        tab(activity, 2);
        assertEquals(View.GONE, activity.findViewById(R.id.detalle_alerta_disponibilidad_card).getVisibility());
        activity.findViewById(R.id.detalle_alerta_bajaprecio_switch).performClick();
        assertTrue(Producto.findById(Producto.class, 2L).alertaBajadaPrecio);

        activity.findViewById(R.id.detalle_alerta_precio_switch).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.detalle_alerta_precio_block).getVisibility());
        // The target starts just below the price.
        assertEquals("198 €", text(activity, R.id.detalle_alerta_precio));
        assertEquals(198.0, Producto.findById(Producto.class, 2L).alertaPrecio, 0);

        SeekBar seek = activity.findViewById(R.id.detalle_alerta_precio_seekBar);
        seek.setProgress(150);
        // setProgress alone does not call the listener, so onStopTrackingTouch is invoked by hand;
        // progress 150 becomes a target of 150 €.
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertEquals("150 €", text(activity, R.id.detalle_alerta_precio));
        assertEquals(150.0, Producto.findById(Producto.class, 2L).alertaPrecio, 0);

        // Tapping the value opens an input dialog; the typed 120 replaces the target and sets
        // alertaPorPrecio.
        activity.findViewById(R.id.detalle_alerta_precio).performClick();
        MaterialDialog typed = dialog();
        typed.getInputEditText().setText("120");
        typed.getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        assertEquals("120 €", text(activity, R.id.detalle_alerta_precio));
        assertEquals(120.0, Producto.findById(Producto.class, 2L).alertaPrecio, 0);
        assertTrue(Producto.findById(Producto.class, 2L).alertaPorPrecio);
    }

    @Test
    public void menuRenamesRestoresSharesAndDeletesAndTheStarAndChipAct() {
        Producto p = auriculares();
        lista("Oficina");
        MainActivity_ activity = start("ES");
        open(activity, "Auriculares");

        shadowOf(activity).clickMenuItem(R.id.menu_item_edit);
        MaterialDialog rename = dialog();
        rename.getInputEditText().setText("Mis cascos");
        rename.getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        assertEquals("Mis cascos", text(activity, R.id.detalle_title));
        assertEquals("Mis cascos", Producto.findById(Producto.class, p.getId()).getNombreFinal());

        shadowOf(activity).clickMenuItem(R.id.menu_item_edit);
        // The neutral button of the rename dialog restores the original name, so getNombreFinal
        // returns Auriculares again.
        dialog().getActionButton(DialogAction.NEUTRAL).performClick();
        settle();
        assertEquals("Auriculares", text(activity, R.id.detalle_title));
        assertEquals("Auriculares", Producto.findById(Producto.class, p.getId()).getNombreFinal());

        shadowOf(activity).clickMenuItem(R.id.menu_item_share);
        // The share action is wrapped in a chooser, so the ACTION_SEND intent is read from the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("www.example.com/Auriculares"));

        activity.findViewById(R.id.detalle_switch_prioritario).performClick();
        assertTrue(Producto.findById(Producto.class, p.getId()).prioritario);

        activity.findViewById(R.id.detalle_lista).performClick();
        // Index 1 is Oficina, the list created after Casa.
        choose(dialog(), 1);
        assertEquals("Oficina", text(activity, R.id.detalle_lista));
        assertEquals("Oficina", Producto.findById(Producto.class, p.getId()).lista.nombre);

        shadowOf(activity).clickMenuItem(R.id.menu_borrar);
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        settle();
        // Confirming the delete removes the only product, returns to HomeFragment, and shows the
        // empty-home view.
        assertEquals(0, Producto.count(Producto.class));
        assertTrue(visible(activity) instanceof HomeFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_no_data).getVisibility());
    }
}
