package com.mirobex.zokea.services;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mirobex.zokea.utils.Constantes;
import com.mirobex.zokea.utils.Prefs_;

/**
 * Receives the push messages. Data messages from the app's topics become offer notifications;
 * any other data message was sent to this device by the browser extension. onMessageReceived
 * runs off the main thread, which the notification builders need (they load images blocking).
 */
public class ZokeaFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage.getData() == null || remoteMessage.getData().isEmpty())
            return;
        String from = remoteMessage.getFrom();
        NotificacionesService notificacionesService = NotificacionesService_.getInstance_(this);
        if (("/topics/" + Constantes.NOTIFICACION_TOPIC_ALL_DEVICES).equals(from)
                || ("/topics/" + Constantes.NOTIFICACION_TOPIC_OFERTA).equals(from)) {
            notificacionesService.createNewNotificacionFirebase(this, remoteMessage);
        } else {
            notificacionesService.createNewNotificacionExtension(this, remoteMessage);
        }
    }

    /**
     * The token is this device's id in the remote database, as MainActivity stores it.
     */
    @Override
    public void onNewToken(String token) {
        new Prefs_(this).firebaseInstanceID().put(token);
    }
}
