package com.mirobex.zokea;

import static com.mirobex.zokea.JobsDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.fragments.BrowserFragment;
import com.mirobex.zokea.fragments.DetalleFragment;
import com.mirobex.zokea.fragments.HomeFragment;
import com.mirobex.zokea.fragments.PreferenceFragment;
import com.mirobex.zokea.jobs.BackgroundJobBase;
import com.mirobex.zokea.services.tiendas.TiendasService_;
import com.mirobex.zokea.utils.Constantes;
import com.orm.SugarContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.StandIns;

/** The alerts an update posts, and where their tap and buy action lead. */
@RunWith(RobolectricTestRunner.class)
public class PriceAlertsTest {

    /**
     * The same URL serves as the product's address and as the input for the expected affiliate
     * link.
     */
    private static final String TECLADO = "https://www.pccomponentes.com/teclado-mecanico-tecla-k1";

    @Before
    public void newProcess() throws Exception {
        StandIns.start();
        NewProcess.start(app());
    }

    @Test
    public void priceDropAlertOpensTheProductAndItsStore() throws Exception {
        ActivityController<MainActivity_> controller = start(new Intent());
        Producto producto = producto(TECLADO, 100d, true);
        openSettings(controller.get());
        runWork(BackgroundJobBase.REGULAR_JOB_TAG);

        Notification alert = waitFor(() -> notification(R.string.notificaciones_baja_precio_title));
        assertNotNull(alert);
        // The drop alert is grouped, and a separate summary notification is posted for the group.
        assertEquals(Constantes.NOTIFICATION_GROUP, alert.getGroup());
        assertNotNull(notification(R.string.notifications_summary_text));

        // The update that raised the alert may still hold the database as it is tapped: the
        // detail's product is then loaded after its view is made.
        synchronized (ReflectionHelpers.callInstanceMethod(SugarContext.getSugarContext(), "getSugarDb")) {
            // The lock is held while the intent is delivered and the looper idles, so the detail
            // must still finish loading its product.
            controller.newIntent(shadowOf(alert.contentIntent).getSavedIntent());
            idle();
        }
        Fragment shown = controller.get().getVisibleFragment();
        assertTrue(String.valueOf(shown), shown instanceof DetalleFragment);
        // The detail shows the alerted product, passed by id in its arguments.
        assertEquals((long) producto.getId(), shown.getArguments().getLong("id_producto"));
        // The detail waits for the product image to appear and must end up fully opaque, with
        // alpha 1.
        assertNotNull(waitFor(() -> ((ImageView) shown.getView().findViewById(R.id.image)).getDrawable()));
        assertEquals(1f, shown.getView().getAlpha(), 0f);
        // Opening the alert removes it.
        assertNull(notification(R.string.notificaciones_baja_precio_title));

        // The first action is the buy button. It opens a browser page on the store's affiliate
        // URL, computed from TECLADO by the store service.
        controller.newIntent(shadowOf(alert.actions[0].actionIntent).getSavedIntent());
        idle();
        BrowserFragment browser = (BrowserFragment) controller.get().getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals(TiendasService_.getInstance_(app()).getTiendaByURL(TECLADO).getURLAff(TECLADO),
                browser.getArguments().getSerializable("url_init"));
    }

    @Test
    public void thresholdTargetPriceAndStockDecideTheAlerts() throws Exception {
        ActivityController<MainActivity_> controller = start(new Intent());
        MainActivity_ activity = controller.get();
        // Three products are set up. One has a drop alert at 100. One has a target-price alert of
        // 13 while costing 15. The third is created with false as its last argument.
        Producto bajada = producto(TECLADO, 100d, true);
        bajada.alertaBajadaPrecio = true;
        bajada.save();
        Producto objetivo = producto("https://www.pccomponentes.com/raton-optico-punto", 15d, true);
        objetivo.alertaPorPrecio = true;
        objetivo.alertaPrecio = 13d;
        objetivo.save();
        producto("https://www.pccomponentes.com/teclado-mecanico-de-ejemplo", 59d, false);
        PreferenceFragment settings = openSettings(activity);
        // The settings are changed through their preference keys: the threshold is set to 30, and
        // the global price-drop and bundle switches are each tapped once.
        choose(settings, "umbralNotificacion", "30");
        click(settings, "notificacionGlobalBajadaPrecio");
        click(settings, "notificationsBundle");

        runWork(BackgroundJobBase.REGULAR_JOB_TAG);

        Notification target = waitFor(() -> notification(R.string.notificaciones_alerta_precio));
        assertNotNull(target);
        assertNotNull(waitFor(() -> notification(R.string.notificaciones_producto_disponible_title)));
        // Exactly two notifications are posted, the target-price alert and the product-available
        // alert.
        assertEquals(2, notifications().size());
        // After the bundle switch is tapped, the alerts are posted without a group.
        assertNull(target.getGroup());

        // The product deleted since, its alert's tap leaves the detail for the home.
        objetivo.delete();
        controller.newIntent(shadowOf(target.contentIntent).getSavedIntent());
        // waitFor keeps polling while the lambda returns null, so false is mapped to null until
        // Home is visible.
        assertNotNull(waitFor(() -> controller.get().getVisibleFragment() instanceof HomeFragment ? true : null));
    }
}
