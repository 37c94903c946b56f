/*
 * Builds and posts the app's Android notifications: price and availability alerts for a product,
 * and notifications built from Firebase message data. Each alert method applies the saved language
 * to a context and formats the texts. It hands them to createNewNotification, which the generated
 * subclass runs on a background thread, and may then send the same alert by email. Every
 * notification takes its id from a counter kept in preferences, shared by all callers through the
 * synchronized getNotificationId. Grouped alerts also post one summary notification under a fixed
 * id.
 */
package com.mirobex.zokea.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.RemoteMessage;
import com.squareup.picasso.Picasso;
import com.mirobex.zokea.AddFromBrowserActivity_;
import com.mirobex.zokea.Application;
import com.mirobex.zokea.MainActivity;
import com.mirobex.zokea.MainActivity_;
import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.services.tiendas.TiendaInterface;
import com.mirobex.zokea.utils.Analytics;
import com.mirobex.zokea.utils.Constantes;
import com.mirobex.zokea.utils.Prefs_;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.App;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.sharedpreferences.Pref;

import java.io.IOException;
import java.util.Locale;

/**
 * One shared instance is built by the generated subclass, which injects every field below and then
 * calls updateBean, so no field may be used in a constructor.
 */
@EBean(scope = EBean.Scope.Singleton)
public class NotificacionesService {

    private static final String TAG = "NotificacionesService";

    @Bean
    RemoteDatabaseService remoteDatabaseService;

    @Bean
    UtilsService utilsService;

    @Bean
    EmailService emailService;

    @Bean
    Analytics analytics;

    @App
    Application app;

    /**
     * Holds the notification id counter, the chosen language and the switches that decide
     * grouping, email alerts and sending alerts to the computer.
     */
    @Pref
    Prefs_ prefs;

    @SystemService
    NotificationManager notificationManager;

    /**
     * Posts the group summary under the fixed header id, so each call replaces the one summary
     * instead of adding another. The channel is set only from O because this builder is made
     * without one.
     */
    private void createHeaderBuilder(final Context context) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setColor(ContextCompat.getColor(context, R.color.colorPrimary))
                .setContentTitle(context.getString(R.string.notifications_summary_text))
                .setSmallIcon(R.drawable.ic_stat_logo)
                .setGroupSummary(true)
                .setGroup(Constantes.NOTIFICATION_GROUP);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId(Constantes.CHANNEL_NOTIFICATIONS_ID);
        }
        final Notification notification = builder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(Constantes.NOTIFICATION_HEADER_ID, notification);
    }

    /**
     * Returns the stored counter and stores the next value. For example, a stored 7 returns 7 and
     * stores 8, while a stored header id H returns H+1 and stores H+2, so the counter skips the
     * summary's id. It is synchronized because alerts call it from several background threads, and
     * two unsynchronized reads could hand out the same id, letting one notification replace the
     * other.
     */
    private synchronized int getNotificationId() {
        int notId = prefs.notificationID().get();
        // 2408 está reservado para la notificación de cabecera del grupo
        if (notId == Constantes.NOTIFICATION_HEADER_ID) {
            notId += 1;
        }
        prefs.notificationID().put(notId + 1);
        return notId;
    }

    /**
     * Runs on a background thread through the generated subclass, so the image download below may
     * block. It builds a detail and a buy PendingIntent under the new id and adds both as actions
     * to a big-text notification. It then adds the product image and the group when possible, and
     * posts the notification either at once or after the browser push below answers.
     */
    @Background
    void createNewNotification(final Context context, Producto producto,
                               final TiendaInterface tienda, final String tickerText,
                               final String contentTitle, final String contentText,
                               final String bigMessage) {
        final int notId = getNotificationId();
        // Construimos el intent para ver el detalle
        final Intent intent = new Intent(context, MainActivity_.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("id_producto", producto.getId());
        intent.putExtra("notification_id", (long) notId);
        intent.putExtra("from_notification", true);
        // Alerts of one run are built on several threads, often in the same millisecond, so the
        // action alone does not keep them apart: the notification id as request code does. Without
        // it a later alert would get an earlier one's PendingIntent, with another product's extras.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        final PendingIntent detail = PendingIntent.getActivity(context, notId, intent, 0);

        // Construimos el intent para el comprar
        final Intent buyIntent = new Intent(context, MainActivity_.class);
        buyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The buy target is whatever tienda.getURLAff returns for the product URL; the same call
        // is repeated for the browser push and the delete intent below.
        buyIntent.putExtra("url_buy", tienda.getURLAff(producto.url));
        buyIntent.putExtra("from_notification", true);
        buyIntent.putExtra("notification_id", (long) notId);
        // Same request code as the detail intent; the "buy" prefix keeps the two apart, since both
        // are built in the same millisecond and equal actions would hand the buy button the detail intent.
        buyIntent.setAction("buy" + System.currentTimeMillis());
        final PendingIntent buy = PendingIntent.getActivity(context, notId, buyIntent, 0);

        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,
                Constantes.CHANNEL_NOTIFICATIONS_ID)
                .setTicker(tickerText)
                .setAutoCancel(true)
                .setSmallIcon(R.drawable.ic_stat_logo)
                .setContentIntent(detail)
                .setContentTitle(contentTitle)
                .setContentText(contentText)
                .setDefaults(Notification.DEFAULT_ALL)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigMessage))
                .addAction(R.drawable.ic_stat_add_shopping_cart,
                        context.getString(R.string.notificaciones_comprar), buy)
                .addAction(R.drawable.ic_stat_visibility,
                        context.getString(R.string.notificaciones_verdetalle), detail);

        // The image loads synchronously. If loading fails, the error goes to Crashlytics and the
        // notification is still posted without a large icon. A product with no image URL skips the
        // download.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                && producto.imagenUrl != null) {
            try {
                final Bitmap bitmap = Picasso.with(context).load(producto.imagenUrl).get();
                notificationBuilder.setLargeIcon(bitmap);
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().log(
                        "Error obteniendo imagen de: " + producto.imagenUrl);
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

         // Grouping happens only from N and only when bundling is enabled in the preferences. Each
         // grouped alert reposts the summary, which stays a single notification because it always
         // uses the same id.
         if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                  && prefs.notificationsBundle().get()) {
             notificationBuilder.setGroup(Constantes.NOTIFICATION_GROUP);
             createHeaderBuilder(context);
         }

        final Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // When sending to the computer is on, posting waits for the remote call's callback on a
        // separate thread, so a delete intent can be attached before notify. With that option on,
        // the notification appears only once the callback runs. A non-empty string result adds a
        // broadcast that passes title, content and URL on when the user dismisses the
        // notification; any other result posts it without one.
        if (prefs.notificacionEnviarOrdenador().get()) {
            final Thread th = new Thread(() -> remoteDatabaseService.sendNotificationToBrowsers(
                    producto.getNombreFinal(),
                    tienda.getNombre(), contentTitle, contentText, tienda.getURLAff(producto.url),
                    producto.imagenUrl, result -> {
                        if (result != null && result instanceof String && !((String) result).isEmpty()) {
                            final Intent intentCancelNotification = new Intent(context, OnCancelNotificationBroadcastReceiver.class);
                            intentCancelNotification.putExtra("title", contentTitle);
                            intentCancelNotification.putExtra("content", contentText);
                            intentCancelNotification.putExtra("url", tienda.getURLAff(producto.url));
                            intentCancelNotification.setAction(Long.toString(System.currentTimeMillis()));
                            // Broadcast PendingIntents are matched apart from activity ones, so
                            // reusing notId as request code does not collide with the detail and
                            // buy intents.
                            final PendingIntent deleteIntent = PendingIntent.getBroadcast(context, notId, intentCancelNotification, 0);
                            notification.deleteIntent = deleteIntent;
                        }
                        notificationManager.notify(notId, notification);
                    }));
            th.start();
        } else {
            notificationManager.notify(notId, notification);
        }
    }

    /**
     * Logs the alert, then builds the text from the product name cut to 30 characters, the store
     * name and the formatted price, adding the previous price when one is given. That text becomes
     * the notification's big text and, with newlines turned into <br> for HTML, the email body.
     * The method returns before the notification is posted, because createNewNotification runs in
     * the background.
     */
    public void createNewNotificacionPrecioObjetivo(Context context, Producto producto,
                                                    final TiendaInterface tienda,
                                                    final Double precio, final String moneda, final Double precioAnterior) {
        analytics.logSendAlerta(producto, Analytics.TipoAlerta.PRECIO_OBJETIVO);
        // The texts, the notification and the email in the language chosen in Settings.
        context = MainActivity.wrap(context, new Locale(prefs.idioma().get()));
        String msg = context.getString(R.string.notificaciones_precio_objetivo_txt,
                utilsService.ellipsize(producto.getNombreFinal(), 30),
                tienda.getNombre(), utilsService.formatPrice(precio, moneda));
        if (precioAnterior != null) {
            msg = msg + context.getString(R.string.notificaciones_precio_anterior,
                    utilsService.formatPrice(precioAnterior, moneda));
        }
        // Creamos la notificación local
        this.createNewNotification(context,
                producto, tienda,
                context.getString(R.string.notificaciones_alerta_precio) + " " +
                        utilsService.ellipsize(producto.getNombreFinal(), 30),
                context.getString(R.string.notificaciones_alerta_precio),
                context.getString(R.string.notificaciones_bajada_precio),
                msg
        );
        // Email goes out only when email alerts are on and the address is validated; if either
        // flag is off, nothing is sent. The email uses a 40-character cut of the name rather than
        // the 30 used in the notification.
        if (prefs.notificacionEmail().get() && prefs.notificacionEmailValidado().get()) {
            emailService.sendAlerta(context, prefs.notificacionEmailAddress().get(),
                    msg.replace("\n", "<br>"),
                    producto.nombre,
                    utilsService.ellipsize(producto.getNombreFinal(), 40),
                    producto.imagenUrl, tienda.getURLAff(producto.url), tienda.getNombre());
        }
    }

    /**
     * Follows the same steps as the other alerts, but the email body is a fixed string holding
     * only the store name. The price appears only in the notification's big text.
     */
    public void createNewNotificacionDisponible(Context context, Producto producto,
                                                final TiendaInterface tienda,
                                                final Double precio, final String moneda) {
        Log.d(TAG, "Creando notificación de disponibilidad: " + producto.toString());
        analytics.logSendAlerta(producto, Analytics.TipoAlerta.DISPONIBILIDAD);
        // The texts, the notification and the email in the language chosen in Settings.
        context = MainActivity.wrap(context, new Locale(prefs.idioma().get()));
        // Creamos la notificación local
        this.createNewNotification(context,
                producto, tienda,
                context.getString(R.string.notificaciones_producto_disponible_title) + " " + utilsService.ellipsize(producto.getNombreFinal(), 30),
                context.getString(R.string.notificaciones_producto_disponible_title),
                context.getString(R.string.notificaciones_producto_disponible_content,
                        utilsService.ellipsize(producto.getNombreFinal(), 30)),
                context.getString(R.string.notificaciones_producto_disponible_big,
                        utilsService.ellipsize(producto.getNombreFinal(), 30),
                        tienda.getNombre(), utilsService.formatPrice(precio, moneda)));
        if (prefs.notificacionEmail().get() && prefs.notificacionEmailValidado().get()) {
            emailService.sendAlerta(context, prefs.notificacionEmailAddress().get(),
                    context.getString(R.string.notificaciones_producto_email_texto, tienda.getNombre()),
                    producto.nombre,
                    utilsService.ellipsize(producto.getNombreFinal(), 40),
                    producto.imagenUrl, tienda.getURLAff(producto.url), tienda.getNombre());
        }
    }

    /**
     * Builds its big text and email body from the same templates as the target-price alert. Only
     * the analytics type, the title and the short content showing the new price differ.
     */
    public void createNewNotificacionBajaPrecio(Context context, Producto producto,
                                                final TiendaInterface tienda,
                                                final Double precio, final String moneda, final Double precioAnterior) {
        analytics.logSendAlerta(producto, Analytics.TipoAlerta.BAJADA_PRECIO);
        // The texts, the notification and the email in the language chosen in Settings.
        context = MainActivity.wrap(context, new Locale(prefs.idioma().get()));
        String msg = context.getString(R.string.notificaciones_precio_objetivo_txt,
                utilsService.ellipsize(producto.getNombreFinal(), 30),
                tienda.getNombre(), utilsService.formatPrice(precio, moneda));
        if (precioAnterior != null) {
            msg = msg + context.getString(R.string.notificaciones_precio_anterior,
                    utilsService.formatPrice(precioAnterior, moneda));
        }
        // Creamos la notificación local
        this.createNewNotification(context,
                producto, tienda,
                context.getString(R.string.notificaciones_baja_precio_title) + " " + utilsService.ellipsize(producto.getNombreFinal(), 30),
                context.getString(R.string.notificaciones_baja_precio_title),
                context.getString(R.string.notificaciones_baja_precio_content, utilsService.formatPrice(precio, moneda)),
                msg);
        if (prefs.notificacionEmail().get() && prefs.notificacionEmailValidado().get()) {
            emailService.sendAlerta(context, prefs.notificacionEmailAddress().get(),
                    msg.replace("\n", "<br>"),
                    producto.nombre,
                    utilsService.ellipsize(producto.getNombreFinal(), 40),
                    producto.imagenUrl,
                    tienda.getURLAff(producto.url),
                    tienda.getNombre());
        }
    }

    /**
     * Shows a notification built from the message's data map: the title serves as both ticker and
     * title, the text as content, and an image, big text and URL are optional. It runs on the
     * caller's thread, and Picasso's blocking get refuses the main thread, so a message with an
     * image key must be handled off it. Unlike product alerts, it is never grouped and has no
     * actions.
     */
    public void createNewNotificacionFirebase(final Context context,
                                              final RemoteMessage remoteMessage) {
        final int notId = getNotificationId();
        // Construimos el intent que abre la aplicación
        final Intent intent = new Intent(context, MainActivity_.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,
                Constantes.CHANNEL_NOTIFICATIONS_ID)
                .setSmallIcon(R.drawable.ic_stat_logo)
                .setTicker(remoteMessage.getData().get(Constantes.NOTIFICATION_KEY_TITLE))
                .setAutoCancel(true)
                .setContentTitle(remoteMessage.getData().get(Constantes.NOTIFICATION_KEY_TITLE))
                .setContentText(remoteMessage.getData().get(Constantes.NOTIFICATION_KEY_TXT))
                .setDefaults(Notification.DEFAULT_ALL);

        if ((remoteMessage.getData() != null) && (remoteMessage.getData().containsKey(Constantes.NOTIFICATION_KEY_IMAGE))) {
            try {
                final Bitmap bitmap = Picasso.with(context).load(remoteMessage.getData().get(Constantes.NOTIFICATION_KEY_IMAGE)).get();
                notificationBuilder.setLargeIcon(bitmap);
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().log(
                        "Error obteniendo imagen de: " + remoteMessage.getData());
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        if ((remoteMessage.getData() != null) && (remoteMessage.getData().containsKey(Constantes.NOTIFICATION_KEY_LARGETEXT))) {
            String text = remoteMessage.getData().get(Constantes.NOTIFICATION_KEY_LARGETEXT);
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
        }

        // from_notification is set only together with url, so a message without a URL opens the
        // app with no extras.
        if ((remoteMessage.getData() != null) && (remoteMessage.getData().containsKey(Constantes.NOTIFICATION_KEY_URL))) {
            intent.putExtra("url", remoteMessage.getData().get(Constantes.NOTIFICATION_KEY_URL));
            intent.putExtra("from_notification", true);
        }
        // Every Firebase notification uses request code 0, so this timestamp action is what stops
        // a new PendingIntent from matching an older one and reusing its extras.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        notificationBuilder.setContentIntent(contentIntent);

        // Create notification
        final Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(notId, notification);
    }

    /**
     * Announces data sent from the browser extension with fixed Spanish texts built around the
     * message's title value. Tapping it opens AddFromBrowserActivity_, carrying the URL when one
     * was sent. Like the Firebase variant, it runs on the caller's thread, takes a fresh id and is
     * never grouped.
     */
    public void createNewNotificacionExtension(final Context context,
                                               final RemoteMessage remoteMessage) {
        final int notId = getNotificationId();
        // Construimos el intent para el compartir
        final Intent intent = new Intent(context, AddFromBrowserActivity_.class);
        intent.setAction(Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,
                Constantes.CHANNEL_NOTIFICATIONS_ID)
                .setSmallIcon(R.drawable.ic_stat_logo)
                .setTicker("Notificación recibida de la extensión")
                .setAutoCancel(true)
                .setContentTitle("Notificación recibida de la extensión")
                .setContentText("Ha recibido una notificación desde la extensión del navegador para el producto " + remoteMessage.getData().get(Constantes.NOTIFICATION_KEY_TITLE))
                .setDefaults(Notification.DEFAULT_ALL);

        if ((remoteMessage.getData() != null) && (remoteMessage.getData().containsKey(Constantes.NOTIFICATION_KEY_IMAGE))) {
            try {
                final Bitmap bitmap = Picasso.with(context).load(remoteMessage.getData().get(Constantes.NOTIFICATION_KEY_IMAGE)).get();
                notificationBuilder.setLargeIcon(bitmap);
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().log(
                        "Error obteniendo imagen de: " + remoteMessage.getData());
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

        final String text = "Ha recibido una notificación desde la extensión del navegador para el producto " + remoteMessage.getData().get(Constantes.NOTIFICATION_KEY_TITLE);
        notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));

        if ((remoteMessage.getData() != null) && (remoteMessage.getData().containsKey(Constantes.NOTIFICATION_KEY_URL))) {
            intent.putExtra("url", remoteMessage.getData().get(Constantes.NOTIFICATION_KEY_URL));
            intent.putExtra("from_notification", true);
        }
        // Replaces the ACTION_SEND set above with a timestamp, which keeps these request-code-0
        // PendingIntents apart.
        intent.setAction(Long.toString(System.currentTimeMillis()));
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
        notificationBuilder.setContentIntent(contentIntent);

        // Create notification
        final Notification notification = notificationBuilder.build();
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        notificationManager.notify(notId, notification);
    }


    /**
     * Applies the saved language once injection has filled app and prefs. Only the side effects of
     * changeLang matter here, because the returned wrapper is not kept: each alert reads its texts
     * from its own context in the saved language.
     */
    @AfterInject
    public void updateBean() {
        changeLang(app.getBaseContext(), prefs.idioma().get());
    }

    /**
     * Switches language only when lang is non-empty and differs from the current one. For example,
     * a current "es" with lang "en" sets the JVM default to en and applies it to the
     * configuration, while "" or "es" changes nothing. The returned wrapper always wraps the
     * resulting context. lang must not be null, because equals is called on it.
     */
    @SuppressWarnings("deprecation")
    public static ContextWrapper changeLang(Context context, String lang) {
        Configuration config = context.getResources().getConfiguration();
        Locale sysLocale = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            sysLocale = config.getLocales().get(0);
        } else {
            sysLocale = config.locale;
        }
        if (!lang.equals("") && !sysLocale.getLanguage().equals(lang)) {
            Locale locale = new Locale(lang);
            Locale.setDefault(locale);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                config.setLocale(locale);
            } else {
                config.locale = locale;
            }
            // From JELLY_BEAN_MR1 the result is a new context built with this configuration; older
            // versions update the given context's resources in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                context = context.createConfigurationContext(config);
            } else {
                context.getResources().updateConfiguration(config,
                        context.getResources().getDisplayMetrics());
            }
        }
        return new ContextWrapper(context);
    }
}
