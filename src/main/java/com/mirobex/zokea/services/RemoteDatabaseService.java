/*
 * Reads and writes the Firestore data that links this device to browser extensions: currently
 * valid offers, the browsers linked to the device, pages and notifications sent to those browsers,
 * and store suggestions. Each method that touches Firestore directly creates the shared
 * FirebaseFirestore instance in db on first use, so those methods can be called in any order. The
 * device's Firebase instance ID from prefs keys the devices/{id}/browser subcollection that lists
 * linked browsers. Each browser id found there then keys extension/{id} and its pages,
 * notifications and paired subcollections. Query results reach callers asynchronously through a
 * UtilsService.Callback invoked from Firestore listeners.
 */
package com.mirobex.zokea.services;

import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.mirobex.zokea.entities.Browser;
import com.mirobex.zokea.entities.Oferta;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.services.tiendas.TiendaInterface;
import com.mirobex.zokea.utils.Constantes;
import com.mirobex.zokea.utils.Prefs_;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteDatabaseService {
    private static final String TAG = "RemoteDatabaseService";
    /**
     * Created by whichever Firestore method runs first and reused afterwards;
     * onNotificationsQueried uses it without a null check, so it relies on a caller having set it.
     */
    private FirebaseFirestore db;
    private String idInserted = null;
    /**
     * Source of the device's Firebase instance ID; an empty value means the device has no document
     * under devices yet.
     */
    Prefs_ prefs;

    /**
     * Lets a listener implement only processCompleted: the default callback forwards each result
     * to it, so the listener can be passed wherever a UtilsService.Callback is expected.
     */
    public interface RemoteDatabaseServiceListener extends UtilsService.Callback {
        void processCompleted(Object data);

        default void callback(Object param) {
            processCompleted(param);
        }
    }

    /**
     * Fetches every document in ofertas and keeps only offers that are inside their validity
     * window right now; a failed query still hands the callback an empty list.
     */
    public void readOfertas(final UtilsService.Callback callback) {
        if (db == null)
            db = FirebaseFirestore.getInstance();
        db.collection("ofertas")
                .get()
                .addOnCompleteListener(task -> {
                    List<Oferta> ofertas = new ArrayList<Oferta>();
                    if (task.isSuccessful()) {
                        // Taken once so that every offer is compared against the same instant.
                        Date now = new Date();
                        for (DocumentSnapshot document : task.getResult()) {
                            Log.d(TAG, document.getId() + " => " + document.getData());
                            Oferta oferta = Oferta.getOfertaFromHash(document.getData());
                            // A null bound leaves that side open and both comparisons are strict.
                            // Example: fechaDesde yesterday and fechaHasta null keeps the offer;
                            // fechaHasta an hour ago fails the second test and drops it;
                            // fechaDesde exactly equal to now also drops it.
                            if ((oferta.fechaDesde == null || oferta.fechaDesde.toDate().before(now)) &&
                                    (oferta.fechaHasta == null || oferta.fechaHasta.toDate().after(now)))
                                ofertas.add(oferta);
                        }
                    } else {
                        Log.w(TAG, "Error getting documents.", task.getException());
                    }
                    // Reached after both success and failure, so a non-null callback gets a list
                    // either way, possibly empty.
                    if (callback != null)
                        callback.callback(ofertas);
                });

    }

    /**
     * Passes the name field of extension/{browserId} to the callback; when the read fails or the
     * document does not exist, the callback is not invoked at all.
     */
    public void readBrowserName(String browserId, final UtilsService.Callback callback) {
        if (db == null)
            db = FirebaseFirestore.getInstance();

        db.collection("extension").document(browserId).get()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        DocumentSnapshot document = task.getResult();
                        if (document.exists()) {
                            if (callback != null)
                                callback.callback(document.getData().get("name"));
                        }
                    }
                });
    }

    /**
     * Converts each document in devices/{instanceID}/browser with Browser.getBrowserFromHash. An
     * empty ID or a failed query both give the callback an empty list, so checkIsPaired treats
     * either case as not linked.
     */
    public void readLinkBrowsers(final UtilsService.Callback callback) {
        if (db == null)
            db = FirebaseFirestore.getInstance();

        Log.d(TAG, "readLinkBrowsers: " + prefs.firebaseInstanceID().get());
        // Until the first token is stored there is no device document: no browser is linked.
        if (prefs.firebaseInstanceID().get().isEmpty()) {
            if (callback != null)
                callback.callback(new ArrayList<Browser>());
            // Returning here avoids building a document path from an empty ID, which Firestore
            // rejects.
            return;
        }
        db.collection("devices").document(prefs.firebaseInstanceID().get()).collection("browser")
                .get().addOnCompleteListener(task -> {
            List<Browser> browsers = new ArrayList<Browser>();
            if (task.isSuccessful()) {
                for (DocumentSnapshot document : task.getResult()) {
                    Log.d(TAG, document.getId() + " => " + document.getData());
                    Browser browser = Browser.getBrowserFromHash(document.getData());
                    browsers.add(browser);
                }
            } else {
                Log.w(TAG, "Error getting documents.", task.getException());
            }
            if (callback != null)
                callback.callback(browsers);
        });

    }

    /**
     * Desemparejar navegador
     *
     * @param browserId Codigo del navegador
     * @param callback  resultado
     */
    public void removeBrowser(String browserId, final UtilsService.Callback callback) {
        if (db == null)
            db = FirebaseFirestore.getInstance();

        // eliminar en devices
        db.collection("devices").document(prefs.firebaseInstanceID().get()).collection("browser")
                .document(browserId)
                .delete();

        // eliminar de extension
        db.collection("extension").document(browserId).collection("paired")
                .whereEqualTo("device_id", prefs.firebaseInstanceID().get())
                .get().addOnCompleteListener(task -> {
            // The device-side delete above is not awaited. The callback runs only if this query
            // succeeds, right after the deletes for the matching paired documents are issued and
            // before they finish.
            if (task.isSuccessful()) {
                // borrar todos del navegador
                for (DocumentSnapshot document : task.getResult()) {
                    // Each match is deleted by its own document id because Firestore cannot delete
                    // a query result as a whole.
                    db.collection("extension").document(browserId).collection("paired")
                            .document(document.getId())
                            .delete();
                }
                if (callback != null)
                    callback.callback(null);
            }
        });
    }

    public void writeProducto(Producto.ProductoReducido productoReducido, final UtilsService.Callback callback) {
        if (db == null)
            db = FirebaseFirestore.getInstance();

    }

    public void writeBusqueda(String busqueda, List<TiendaInterface> tiendaInterfaces) {
        if (db == null)
            db = FirebaseFirestore.getInstance();


    }

    public void writeSuegerenciaTienda(String tienda) {
        if (db == null)
            db = FirebaseFirestore.getInstance();

        Map<String, Object> sugerencia = new HashMap<>();
        sugerencia.put("tienda", tienda);
        // Firestore stores the java.util.Date as a timestamp field.
        sugerencia.put("fecha", new Date());
        db.collection("sugerencia")
                .add(sugerencia)
                .addOnSuccessListener(documentReference -> Log.d(TAG, "Sugerencia escrita en BD con ID: " + documentReference.getId()))
                .addOnFailureListener(e -> Log.w(TAG, "Error adding sugerencia", e));
    }

    /**
     * Adds a map with this device's id, display name and paired set to false to the devices array
     * of extension/{browserId}. arrayUnion skips an element equal to one already present, so
     * repeating the call with the same id and name adds nothing. A changed device_name, or an
     * entry already marked paired, does not match and is added as a new element. update fails if
     * the extension document does not exist.
     */
    public void syncDevice(String browserId, final UtilsService.Callback callback) {
        if (db == null)
            db = FirebaseFirestore.getInstance();

        final String deviceId = prefs.firebaseInstanceID().get();
        Log.d(TAG, "Syncing device: " + deviceId + ", browser: " + browserId);

        Map<String, Object> deviceRegData = new HashMap<>();
        Map<String, Object> device = new HashMap<String, Object>();
        device.put("device_id", deviceId);
        device.put("device_name", getDeviceName());
        device.put("paired", false);
        deviceRegData.put("devices", FieldValue.arrayUnion(device));
        db.collection("extension").document(browserId)
                .update(deviceRegData)
                .addOnSuccessListener(aVoid -> {
                    Log.d(TAG, "Actualizado en base de datos");
                })
                .addOnFailureListener(e -> Log.w(TAG, "Error adding Producto", e));

    }

    /**
     * Envia la URL a mostrar en el navegador enlazado
     *
     * @param browserId Id del navegador enlazado
     * @param url       url a mostrar
     * @param callback  recibe la referencia del documento creado, o null si falla
     */
    public void sendPageToBrowser(String browserId, String nombre, String url, String tienda, String image, final UtilsService.Callback callback) {
        if (db == null)
            db = FirebaseFirestore.getInstance();

        // Each call adds a new auto-id document under pages, so sending the same url twice creates
        // two entries; leido and notificada both start as false.
        Map<String, Object> document = new HashMap<>();
        document.put("device_name", getDeviceName());
        document.put("nombre", nombre);
        document.put("url", url);
        document.put("tienda", tienda);
        document.put("image", image);
        document.put("leido", false);
        document.put("notificada", false);
        db.collection("extension").document(browserId).collection("pages").add(document)
                .addOnSuccessListener(
                        documentReference -> {
                            Log.d(TAG, "Actualizado en base de datos");
                            if (callback != null)
                                callback.callback(documentReference);
                        })
                .addOnFailureListener(e -> {
                    Log.w(TAG, "Error adding Producto", e);
                    if (callback != null)
                        callback.callback(null);
                });
    }

    /**
     * Comprobar si este dispositivo está emparejado con el navegador indicado
     *
     * @param browserId Codigo del navegador
     * @param callback  metodo con resultado de comprobacion
     */
    public void checkIsPaired(String browserId, final UtilsService.Callback callback) {
        // Required here, unlike the other methods, because the boolean passed to it is the
        // method's only output.
        if (callback == null) throw new IllegalArgumentException("callback no puede ser null");

        // Going through readLinkBrowsers means an empty instance ID or a failed query yields false
        // rather than an error.
        readLinkBrowsers(result -> {
            boolean paired = false;
            if (result != null && result instanceof List) {
                List<Browser> browsers = (List<Browser>) result;
                if (browsers != null && !browsers.isEmpty()) {
                    for (Browser browser : browsers) {
                        // The loop does not stop at the first match; any linked browser whose id
                        // equals browserId makes the result true.
                        if (browser.id.equals(browserId)) {
                            paired = true;
                        }
                    }
                }
            }
            callback.callback(paired);
        });
    }

    /**
     * Notificar a los navegadores enlazados
     *
     * @param producto nombre del producto
     * @param tienda   tienda de referencia
     * @param message  texto
     * @param url      url de la oferta
     * @param image    url de la imagen del producto
     * @param callback metodo a ejecutar tras la finalizacion de la operacion
     */
    public void sendNotificationToBrowsers(final String producto, final String tienda, final String title, final String message, final String url, final String image, final UtilsService.Callback callback) {
        if (db == null)
            db = FirebaseFirestore.getInstance();

        // Covers only the synchronous part: reading prefs and starting the query. Exceptions
        // thrown later inside continueWith fail the returned Task instead of reaching this catch.
        try {
            if (!prefs.firebaseInstanceID().get().isEmpty()) {
                // For each linked browser this looks for a notification from this device with the
                // same url that is still unsent. onNotificationsQueried adds a new one only when
                // none is found, so the same url is not queued twice for one browser.
                db.collection("devices").document(prefs.firebaseInstanceID().get())
                        .collection("browser")
                        .get().continueWith(task -> {
                            // No linked browsers, or a failed read, reports null. With several
                            // browsers the callback is handed to each per-browser query, so it can
                            // run once per browser.
                            if (task != null && task.isSuccessful() && task.getResult() != null && task.getResult().size() > 0) {
                                for (DocumentSnapshot document : task.getResult()) {
                                    if (document != null && document.getData() != null) {
                                        final Browser browser = Browser.getBrowserFromHash(document.getData());
                                        if (browser.id != null) {
                                            db.collection("extension").document(browser.id).collection("notifications")
                                                    .whereEqualTo("device_name", getDeviceName())
                                                    .whereEqualTo("url", url)
                                                    .whereEqualTo("notificada", false)
                                                    .get()
                                                    .addOnCompleteListener(pendingTask -> onNotificationsQueried(title, url, message, producto, tienda, image, browser, callback, pendingTask));
                                        }
                                    } else {
                                        // A browser document without data reports null, but the
                                        // loop still continues with the remaining browsers.
                                        if (callback != null)
                                            callback.callback(null);
                                    }
                                }
                            } else {
                                if (callback != null)
                                    callback.callback(null);
                            }
                            // continueWith requires a return value; nothing reads it.
                            return null;
                        });
            } else {
                if (callback != null)
                    callback.callback(null);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error enviando notificación", e);
            // Adds the instance ID as a log line that is attached to the exception recorded next.
            FirebaseCrashlytics.getInstance().log("Error enviando notificación, firebaseInstanceID: " + (prefs.firebaseInstanceID().get() != null ? prefs.firebaseInstanceID().get() : "null"));
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Adds the notification only when the duplicate query succeeded and matched nothing; a failed
     * query or an existing pending match reports null instead. After adding, it trims delivered
     * notifications for the same browser: documents with notificada true are read newest first by
     * time, and every one after the first MAX_NOTIFICATIONS_PER_BROWSER is deleted.
     */
    public void onNotificationsQueried(final String title, final String url, final String message, final String producto, final String tienda, final String image, final Browser browser,
                                       final UtilsService.Callback callback, Task<QuerySnapshot> pendingTask) {
        if (pendingTask != null && pendingTask.isSuccessful() && pendingTask.getResult() != null && pendingTask.getResult().isEmpty()) {
            Map<String, Object> notification = new HashMap<>();
            notification.put("device_name", getDeviceName());
            notification.put("title", title);
            notification.put("url", url);
            notification.put("message", message);
            notification.put("producto", producto);
            notification.put("tienda", tienda);
            notification.put("image", image);
            notification.put("notificada", false);
            // time is the field the trim query orders by; Firestore leaves documents lacking an
            // orderBy field out of the results.
            notification.put("time", new Timestamp(new Date()));
            // On success the callback receives only the new document's id string.
            db.collection("extension").document(browser.id).collection("notifications").add(notification)
                    .addOnSuccessListener(documentReference -> {
                        if (callback != null)
                            callback.callback(documentReference.getId());
                    });

            // borrar notificaciones excesivas leidas
            final List<DocumentSnapshot> toDelete = new ArrayList<>();
            // Started right after the add without waiting for it; the new notification has
            // notificada false, so it is never counted here either way.
            db.collection("extension").document(browser.id).collection("notifications")
                    .whereEqualTo("notificada", true)
                    .orderBy("time", Query.Direction.DESCENDING)
                    .get().addOnCompleteListener(deliveredTask -> {
                // Nothing is deleted until the number of delivered notifications exceeds the
                // limit.
                if (deliveredTask.isSuccessful() && deliveredTask.getResult() != null && !deliveredTask.getResult().isEmpty()
                        && deliveredTask.getResult().size() > Constantes.MAX_NOTIFICATIONS_PER_BROWSER) {
                    // Counting from 1 over newest-first results keeps the newest ones. Example:
                    // for a limit of 20 and 23 delivered notifications, i reaches 21, 22 and 23 on
                    // the three oldest, and those three are deleted.
                    int i = 0;
                    for (DocumentSnapshot document : deliveredTask.getResult().getDocuments()) {
                        i++;
                        if (i > Constantes.MAX_NOTIFICATIONS_PER_BROWSER)
                            toDelete.add(document);
                    }
                    Log.d(TAG, "Notificaciones a borrar: " + toDelete.toString());
                    for (final DocumentSnapshot documentSnapshot : toDelete) {
                        Log.d(TAG, "Eliminando documento: " + documentSnapshot.getId());
                        db.collection("extension").document(browser.id).collection("notifications")
                                .document(documentSnapshot.getId())
                                .delete()
                                .addOnSuccessListener(aVoid -> Log.d(TAG, "DocumentSnapshot successfully deleted! " + documentSnapshot))
                                .addOnFailureListener(e -> Log.w(TAG, "Error deleting document " + documentSnapshot, e));
                    }
                }
            });
        } else {
            if (callback != null)
                callback.callback(null);
        }
    }

    /**
     * Marcar notificación de base de datos como notificada
     */
    public void markNotificationAsNotificada(final String url, final String title, final String message, final UtilsService.Callback callback) {
        // Sets notificada to true on every pending notification from this device that has the
        // given url, title and message, in each linked browser's notifications collection. An
        // empty instance ID skips the whole operation, and in that case the callback is not
        // invoked.
        if (db == null)
            db = FirebaseFirestore.getInstance();
        try {
            if (!prefs.firebaseInstanceID().get().isEmpty()) {
                db.collection("devices").document(prefs.firebaseInstanceID().get())
                        .collection("browser")
                        .get().continueWith(task -> {
                            if (task != null && task.isSuccessful() && task.getResult() != null) {
                                for (DocumentSnapshot document : task.getResult()) {
                                    if (document != null && document.getData() != null) {
                                        final Browser browser = Browser.getBrowserFromHash(document.getData());
                                        if (browser.id != null) {
                                            db.collection("extension").document(browser.id).collection("notifications")
                                                    .whereEqualTo("device_name", getDeviceName())
                                                    .whereEqualTo("url", url)
                                                    .whereEqualTo("title", title)
                                                    .whereEqualTo("message", message)
                                                    .whereEqualTo("notificada", false)
                                                    .get()
                                                    .addOnCompleteListener(pendingTask -> {
                                                        // Each match is updated separately by its id, and
                                                        // only its notificada field changes.
                                                        if (pendingTask != null && pendingTask.isSuccessful() && pendingTask.getResult() != null) {
                                                            for (DocumentSnapshot pendingDocument : pendingTask.getResult()) {
                                                                db.collection("extension").document(browser.id).collection("notifications")
                                                                        .document(pendingDocument.getId())
                                                                        .update("notificada", true);
                                                            }
                                                        }
                                                    });
                                        }
                                    }
                                }
                            }
                            return null;
                        }).addOnCompleteListener(task -> {
                    if (callback != null)
                        callback.callback(null);
                });
            }

        } catch (Exception e) {
            Log.e(TAG, "Error enviando notificación", e);
            FirebaseCrashlytics.getInstance().log("Error enviando notificación, firebaseInstanceID: " + (prefs.firebaseInstanceID().get() != null ? prefs.firebaseInstanceID().get() : "null"));
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    /**
     * Builds the device_name that notifications are matched on, so it must stay the same for a
     * given device. If MODEL already starts with MANUFACTURER, ignoring case, only the capitalized
     * model is used. Example: manufacturer acme and model X1 gives Acme X1, while model acme x1
     * gives Acme x1.
     */
    public String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.toLowerCase().startsWith(manufacturer.toLowerCase())) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Upper-cases only the first character: null or empty input yields an empty string, and a
     * string that already starts in upper case is returned unchanged.
     */
    private String capitalize(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        char first = str.charAt(0);
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }
}
