package com.mirobex.zokea;

import static com.mirobex.zokea.JobsDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.mirobex.zokea.fragments.BrowserFragment;
import com.mirobex.zokea.fragments.HomeFragment;
import com.mirobex.zokea.fragments.ImportarListaDeseosFragment;
import com.mirobex.zokea.services.ZokeaFirebaseMessagingService;
import com.mirobex.zokea.utils.Constantes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import standin.StandIns;

/** The extras MainActivity routes, from an offer push notification, the wishlist link and pairing. */
@RunWith(RobolectricTestRunner.class)
public class NotificationRoutingTest {

    @Before
    public void newProcess() throws Exception {
        StandIns.start();
        NewProcess.start(app());
    }

    @Test
    public void offerPushNotificationOpensItsPage() throws Exception {
        ActivityController<MainActivity_> controller = start(new Intent());
        Map<String, String> data = new HashMap<>();
        data.put(Constantes.NOTIFICATION_KEY_TITLE, "Oferta del dia");
        data.put(Constantes.NOTIFICATION_KEY_TXT, "Teclado rebajado");
        data.put(Constantes.NOTIFICATION_KEY_URL, "https://www.pccomponentes.com/teclado-mecanico-tecla-k1");
        // The message claims to come from the offers topic and carries a title, a text and a URL,
        // the same keys the service reads.
        Robolectric.buildService(ZokeaFirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("device").setFrom("/topics/" + Constantes.NOTIFICACION_TOPIC_OFERTA).setData(data).build());

        Notification push = null;
        // The loop keeps the last notification with the offer's title, skipping any other
        // notifications the app posts.
        for (Notification n : notifications()) {
            if ("Oferta del dia".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                push = n;
            }
        }
        assertNotNull(push);
        // getSavedIntent recovers the Intent wrapped in the notification's PendingIntent. Passing
        // it to newIntent delivers it to the running activity as a tap would.
        controller.newIntent(shadowOf(push.contentIntent).getSavedIntent());
        idle();
        BrowserFragment browser = (BrowserFragment) controller.get().getSupportFragmentManager().findFragmentByTag("dialog");
        // The offer URL reaches the browser page unchanged, as its "url_init" argument.
        assertEquals(data.get(Constantes.NOTIFICATION_KEY_URL), browser.getArguments().getSerializable("url_init"));
    }

    @Test
    public void wishlistLinkAndPairingOpenTheirScreens() {
        // The wishlist link comes with the store code of the store it belongs to.
        Intent wishlist = new Intent().putExtra("url_wishlist", "https://www.amazon.es/hz/wishlist/ls/2STANDINWISH1")
                .putExtra("tienda", "AMAZONES");
        MainActivity_ activity = start(wishlist).get();
        // If the check fails, the message names the fragment actually on screen.
        assertTrue(String.valueOf(activity.getVisibleFragment()), activity.getVisibleFragment() instanceof ImportarListaDeseosFragment);
        // The import screen holds the same wishlist URL that came in the intent.
        assertEquals(wishlist.getStringExtra("url_wishlist"), ((ImportarListaDeseosFragment) activity.getVisibleFragment()).wishlistURL);

        // Pairing is checked on a second activity, started with only the device_paired flag.
        MainActivity_ paired = start(new Intent().putExtra("device_paired", true)).get();
        assertTrue(String.valueOf(paired.getVisibleFragment()), paired.getVisibleFragment() instanceof HomeFragment);
    }
}
