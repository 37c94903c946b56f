/*
 * Tests how price and availability alerts reach the local notification manager and the paired
 * browser's notifications collection in the remote database. setUp resets the install and saves
 * one Amazon Spain product. Most tests set the country and device token, start the app and raise
 * alerts through NotificacionesService_. They then compare the posted notifications with the
 * stored copies.
 */
package com.mirobex.zokea;

import static com.mirobex.zokea.FirebaseDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.firestore.DocumentSnapshot;
import com.mirobex.zokea.entities.Pais;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.services.NotificacionesService_;
import com.mirobex.zokea.services.tiendas.TiendaInterface;
import com.mirobex.zokea.services.tiendas.TiendasEnum;
import com.mirobex.zokea.services.tiendas.TiendasService_;
import com.mirobex.zokea.utils.Prefs_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * A price alert is copied to the browsers paired with this device (the "send to computer"
 * setting is on by default); dismissing the local notification marks the copy as notified.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowserNotificationsTest {

    private Context app;
    private Producto producto;

    @Before
    public void setUp() throws Exception {
        // freshInstall returns the application context that the tests use for services, the
        // notification manager and preferences.
        app = freshInstall();
        producto = new Producto();
        producto.nombre = "Cafetera express";
        producto.url = "https://www.amazon.es/dp/B0CAFE0001";
        producto.tienda = "AMAZONES";
        producto.price = 59.99;
        producto.moneda = "EUR";
        producto.disponible = true;
        producto.create(Pais.ESPANA);
    }

    /** What the price check does when a price falls. */
    private void priceDrop() throws Exception {
        // The two prices are 49.99 and the product's stored 59.99, so the call describes a fall.
        NotificacionesService_.getInstance_(app).createNewNotificacionBajaPrecio(app, producto,
                TiendasService_.getInstance_(app).getTienda(TiendasEnum.AMAZON_ESPANA), 49.99, "EUR", 59.99);
        // settle lets the remote writes and their callbacks finish before anything is read back.
        settle();
    }

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Group summaries are dropped by their flag, so the list holds only the alerts themselves, in
     * the order the manager returns them.
     */
    private List<Notification> posted() {
        List<Notification> alerts = new ArrayList<>();
        for (Notification n : shadowOf(manager()).getAllNotifications())
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0)
                alerts.add(n);
        return alerts;
    }

    @Test
    public void aPriceAlertIsCopiedToPairedBrowsersAndDismissingItMarksItNotified() throws Exception {
        spainWithToken(app);
        start();

        priceDrop();

        List<DocumentSnapshot> copies = collection("extension/" + BROWSER + "/notifications");
        assertEquals(1, copies.size());
        assertEquals("Cafetera express", copies.get(0).getData().get("producto"));
        // A copy starts with notificada set to false; the delete intent below must turn it to
        // true.
        assertEquals(false, copies.get(0).getData().get("notificada"));
        Notification alert = posted().get(0);
        assertEquals(copies.get(0).getData().get("title"), alert.extras.getString(Notification.EXTRA_TITLE));

        // Sending the delete intent acts as the user dismissing the notification.
        alert.deleteIntent.send();
        settle();
        assertEquals(true, document("extension/" + BROWSER + "/notifications/" + copies.get(0).getId()).get("notificada"));
    }

    @Test
    public void aSecondAlertWhileTheFirstIsPendingIsNotCopiedAgain() throws Exception {
        spainWithToken(app);
        start();

        priceDrop();
        priceDrop();

        // The second alert is posted locally but not copied, and it carries no delete intent,
        // since it has no copy of its own to mark.
        assertEquals(1, collection("extension/" + BROWSER + "/notifications").size());
        assertEquals(2, posted().size());
        assertNull(posted().get(1).deleteIntent);
    }

    @Test
    // The service reads Robolectric's clock, which stands still here: the alerts are built in
    // the same millisecond, as they often are in a real run.
    @Config(instrumentedPackages = "com.mirobex.zokea.services")
    public void alertsOfOneRunKeepTheirOwnIdsAndDeleteIntents() throws Exception {
        spainWithToken(app);
        start();
        NotificacionesService_ alerts = NotificacionesService_.getInstance_(app);
        TiendaInterface amazon = TiendasService_.getInstance_(app).getTienda(TiendasEnum.AMAZON_ESPANA);
        // The alerts of a run are made on several threads at once: here they all wait for the
        // settings, then take their ids together.
        synchronized (ReflectionHelpers.getField(new Prefs_(app).getSharedPreferences(), "mLock")) {
            for (int i = 0; i < 4; i++) {
                Producto otro = new Producto();
                otro.nombre = "Molinillo " + i;
                otro.url = "https://www.amazon.es/dp/B0MOLINO0" + i;
                otro.tienda = "AMAZONES";
                otro.create(Pais.ESPANA);
                alerts.createNewNotificacionDisponible(app, otro, amazon, 19.99, "EUR");
            }
            Thread.sleep(300);
        }
        settle();

        // Four separate notifications show that no two alerts took the same id and replaced one
        // another.
        assertEquals(4, posted().size());
        for (Notification alert : posted()) {
            String text = alert.extras.getString(Notification.EXTRA_TEXT);
            // Each delete intent must carry its own alert's text; if all alerts shared one
            // PendingIntent, all but one would fail here.
            assertEquals(text, shadowOf(alert.deleteIntent).getSavedIntent().getStringExtra("content"));
            // The tap (also "View details") and "Buy" open this alert's own product.
            Intent tap = shadowOf(alert.contentIntent).getSavedIntent();
            Producto own = Producto.findById(Producto.class, tap.getLongExtra("id_producto", -1));
            assertTrue(text, text.contains(own.nombre));
            // The tap intent's notification id is a long and is narrowed to int, the type
            // notification ids use.
            assertSame(alert, shadowOf(manager()).getNotification((int) tap.getLongExtra("notification_id", -1)));
            // The first action's url must be the affiliate address of this alert's own product.
            assertEquals(amazon.getURLAff(own.url),
                    shadowOf(alert.actions[0].actionIntent).getSavedIntent().getStringExtra("url_buy"));
        }
    }

    @Test
    public void anAlertBeforeAnyTokenIsStoredIsStillShown() throws Exception {
        // This test skips spainWithToken and start, so there is no device to link a copy to, yet
        // the alert must still be posted with a tap intent.
        priceDrop();

        assertEquals(1, posted().size());
        assertNotNull(posted().get(0).contentIntent);
    }
}
