package com.mirobex.zokea;

import static com.mirobex.zokea.FirebaseDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.mirobex.zokea.fragments.BrowserFragment;
import com.mirobex.zokea.services.ZokeaFirebaseMessagingService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Data messages handed to the messaging service become notifications that open the app. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private Context app;

    @Before
    public void setUp() throws Exception {
        app = freshInstall();
    }

    /** Delivers the message as Firebase does: to the manifest's service, off the main thread. */
    private Notification receive(String from, String title, String url) throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("title", title);
        data.put("txt", "Solo hoy");
        data.put("url", url);
        RemoteMessage message = new RemoteMessage.Builder("device").setData(data).setFrom(from).build();
        ZokeaFirebaseMessagingService service = Robolectric.buildService(ZokeaFirebaseMessagingService.class).create().get();
        Thread delivery = new Thread(() -> service.onMessageReceived(message));
        delivery.start();
        delivery.join();
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    @Test
    public void anOffersTopicMessageOpensTheAppOnItsUrl() throws Exception {
        Notification notification = receive("/topics/NOTIFICACIONES_OFERTAS", "Oferta flash", "https://www.amazon.es/dp/B0PUSH0001");
        assertEquals("Oferta flash", notification.extras.getString(Notification.EXTRA_TITLE));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        MainActivity_ activity = Robolectric.buildActivity(MainActivity_.class, tap).setup().get();
        settle();

        BrowserFragment page = (BrowserFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        assertEquals("https://www.amazon.es/dp/B0PUSH0001", page.getArguments().getString("url_init"));
    }

    @Test
    public void aMessageFromTheBrowserOpensTheAddScreenWithItsUrl() throws Exception {
        Notification notification = receive("1234567890", "Auriculares", "https://www.amazon.es/dp/B0EXT00001");
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT).contains("Auriculares"));

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AddFromBrowserActivity_.class.getName(), tap.getComponent().getClassName());
        assertEquals("https://www.amazon.es/dp/B0EXT00001", tap.getStringExtra("url"));
    }
}
