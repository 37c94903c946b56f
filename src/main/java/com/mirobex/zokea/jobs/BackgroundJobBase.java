/*
 * Runs one product update pass, and schedules or cancels the recurring pass. executeUpdate picks
 * products by the job tag and checks connectivity for non-manual runs. It then gives each Amazon
 * store one task with its whole product batch, and every other product a task of its own, on a
 * fixed thread pool. It waits for all tasks before closing the progress UI and writing a JobLog.
 * Progress goes to a notification for scheduled runs when that preference is on, or to a dialog on
 * the calling Activity for manual runs.
 */
package com.mirobex.zokea.jobs;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.work.WorkManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mirobex.zokea.R;
import com.mirobex.zokea.entities.JobLog;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.jobs.workmanager.WorkManagerWorkRequest;
import com.mirobex.zokea.services.UtilsService_;
import com.mirobex.zokea.services.tiendas.TiendaAmazonAbstract;
import com.mirobex.zokea.services.tiendas.TiendaInterface;
import com.mirobex.zokea.services.tiendas.TiendasEnum;
import com.mirobex.zokea.services.tiendas.TiendasService_;
import com.mirobex.zokea.utils.Constantes;
import com.mirobex.zokea.utils.Prefs_;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.androidannotations.api.BackgroundExecutor;

public class BackgroundJobBase {

    /**
     * Shared id, so every notify call replaces the same notification and the final cancel removes
     * it.
     */
    private static final int ID_NOTIFICACION = 82016;

    private static final String TAG = "BackgroundJobBase";

    /**
     * Tags are compared case-insensitively by isManual and the product filters; any other tag
     * selects no products.
     */
    public static final String MANUAL_JOB = "MANUAL_JOB";
    public static final String PRIORITY_JOB_TAG = "PRIORITY_JOB";
    public static final String REGULAR_JOB_TAG = "REGULAR_JOB";

    private JobServiceImplementation implementation;
    private String tag;
    private Context context;
    /**
     * Assigned on the UI thread, possibly after the pool has started, so worker tasks check it for
     * null before touching it.
     */
    private MaterialDialog dialog;

    /**
     * For a manual run the context must be an Activity for the progress dialog to appear;
     * otherwise the manual run proceeds with no progress UI at all.
     */
    public BackgroundJobBase(Context context, String tag, JobServiceImplementation implementation) {
        this.context = context;
        this.tag = tag;
        this.implementation = implementation;
    }

    private Context getContext() {
        return this.context;
    }

    /**
     * A null tag counts as not manual, so it goes through the connectivity checks.
     */
    private boolean isManual() {
        return (this.tag != null && this.tag.equalsIgnoreCase(MANUAL_JOB));
    }

    /**
     * Returns true on every path, including skipped runs, so the return value cannot tell a skip
     * from a completed pass; only the JobLog result field records which happened.
     */
    @SuppressWarnings("ConstantConditions")
    public boolean executeUpdate() {

        final NotificationManager mNotifyManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Prefs_ prefs = new Prefs_(getContext());
        Activity activity = null;

        final UtilsService_ utilsService = UtilsService_.getInstance_(getContext());

        Log.d(TAG, "Executing job, tag: " + this.tag);

        JobLog log = new JobLog();
        log.service = this.implementation.toString();
        log.tag = this.tag;
        log.execution = new Date();
        // The log is persisted only in debug builds, once here at the start and again with the
        // result at the end of a pass that found products.
        if (utilsService.isDebug()) {
            log.save();
        }

        if (isManual() && getContext() instanceof Activity) {
            activity = (Activity) getContext();
        }

        // The pool size bounds how many store requests run at once; Amazon batches and single
        // products share the same pool.
        ExecutorService executor = Executors.newFixedThreadPool(Constantes.THREAD_POOL_SIZE);

        // Scheduled runs stop here when the wifi-only preference is set and wifi is absent, or
        // when there is no data connection at all; manual runs bypass both checks.
        if (!isManual()) {

            // Sólo actualizo con wifi si está configurado
            if (prefs.actualizarSoloWifi().get() && !utilsService.wifiConnectionAvailable(getContext())) {
                Log.i(TAG, "Not executing job, no wifi available, wifi required");
                log.endExecution = new Date();
                log.result = "SKIP, NO WIFI";
                return true;
            }

            if (!utilsService.dataConnectionAvailable(getContext())) {
                Log.i(TAG, "Not executing job, no data available");
                log.endExecution = new Date();
                log.result = "SKIP, NO DATA CONNECTION";
                return true;
            }
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getContext(), Constantes.CHANNEL_NOTIFICATIONS_ID);
        // The notification is shown only for scheduled runs with the preference on; every later
        // progress update and the final cancel repeat this same check.
        if (!isManual() && prefs.mostrarNotificacionActualizando().get()) {
            mBuilder.setContentTitle(this.context.getString(R.string.actualizando))
                    .setContentText(this.context.getString(R.string.home_actualizando))
                    .setSmallIcon(R.drawable.notif_animation);
            mNotifyManager.notify(ID_NOTIFICACION, mBuilder.build());
        }

        TiendasService_ tiendasService = TiendasService_.getInstance_(getContext());
        // Starts at 1, not 0, and each finished unit adds to it, so the logged count is one higher
        // than the work done. Example: one Amazon batch of 2 plus 3 regular products ends at 1+2+3
        // = 6. It only advances while the notification is shown, so manual runs log OK [1].
        final MutableInteger progress = new MutableInteger(1);
        final List<Producto> productos = getProductos(this.tag);
        // Taken before the Amazon products are removed below, so it counts every selected product
        // and is the maximum for both the notification bar and the dialog.
        int total = (productos != null ? productos.size() : 0);

        if (productos != null && !productos.isEmpty()) {

            if (productos != null && !productos.isEmpty() && !isManual() && prefs.mostrarNotificacionActualizando().get()) {
                mBuilder.setProgress(productos.size(), 0, false);
                mNotifyManager.notify(ID_NOTIFICACION, mBuilder.build());
            }

            // The dialog is built on the UI thread. Its positive button dismisses it and calls
            // cancelAll for the updateProduct id without interrupting running tasks.
            if (isManual() && activity != null) {
                activity.runOnUiThread(() ->
                        dialog = new MaterialDialog.Builder(context)
                                .title(R.string.home_actualizando)
                                .content(R.string.home_actualizando_content)
                                .progress(false, total, true)
                                .canceledOnTouchOutside(false)
                                .onPositive((dialog, which) -> {
                                    dialog.dismiss();
                                    BackgroundExecutor.cancelAll("updateProduct", false);
                                })
                                .show()
                );
            }

            // Primero las de Amazon
            for (TiendaAmazonAbstract tiendaAmazon : tiendasService.getTiendasAmazon()) {
                // Re-queried per Amazon store with the same tag filter as getProductos, so each
                // batch is that store's share of the selected products.
                final List<Producto> productosAmazon = getProductosAmazon(this.tag, tiendaAmazon);
                if (productosAmazon == null || productosAmazon.isEmpty()) {
                    continue;
                }

                // Takes this store's products out of the main list so the regular-store loop below
                // does not update them a second time; matching uses Producto.equals against the
                // separately queried objects.
                productos.removeAll(productosAmazon);

                executor.execute(() -> {
                    try {
                        Log.d(TAG, "Actualizando " + tiendaAmazon.getNombre());
                        // The whole batch goes to the store in one call. An exception is logged
                        // and reported, and progress is still counted for the batch afterwards.
                        tiendaAmazon.parseaProductos(productosAmazon);
                    } catch (Exception ex) {
                        Log.e(TAG, "Error parseando datos", ex);
                        FirebaseCrashlytics.getInstance().log("Error parseando productos de Amazon");
                        FirebaseCrashlytics.getInstance().recordException(ex);
                    }

                    if (!isManual() && prefs.mostrarNotificacionActualizando().get()) {
                        // An Amazon task adds its whole batch size at once, while a regular-store
                        // task adds 1, out of the total before the Amazon batches were taken out.
                        // Both workers share the counter and the builder.
                        synchronized (progress) {
                            progress.setValue(progress.getValue() + productosAmazon.size());
                            mBuilder.setProgress(total, progress.getValue(), false);
                            mNotifyManager.notify(ID_NOTIFICACION, mBuilder.build());
                        }
                    }

                    // The dialog moves by 1 per Amazon batch, not per product, against a maximum
                    // of total products; when the counts don't meet, the dismissal after the pool
                    // finishes closes it.
                    if (isManual() && dialog != null && dialog.isShowing() && getContext() instanceof Activity) {
                        Activity act = ((Activity) getContext());
                        if (act != null) {
                            act.runOnUiThread(() -> {
                                dialog.incrementProgress(1);
                                if (dialog.getCurrentProgress() == dialog.getMaxProgress()) {
                                    dialog.dismiss();
                                }
                            });
                        }
                    }
                });
            }

            // Después las tiendas regulares
            if (!productos.isEmpty()) {

                for (Producto producto : productos) {

                    // The store is resolved on the calling thread from the product's store code
                    // before the task is queued.
                    final TiendaInterface tienda = tiendasService.getTienda(TiendasEnum.fromCodigo(producto.tienda));
                    executor.execute(() -> {
                        try {
                            Log.d(TAG, "Actualizando " + producto);
                            tienda.updateData(producto);
                        } catch (Exception ex) {
                            Log.e(TAG, "Error actualizando datos: " + ex.getMessage(), ex);
                            FirebaseCrashlytics.getInstance().log("Error parseando producto " + producto);
                            FirebaseCrashlytics.getInstance().recordException(ex);
                        }

                        if (!isManual() && prefs.mostrarNotificacionActualizando().get()) {
                            // Locks the same counter as the Amazon tasks, so the increment and the
                            // notify happen as one step and never interleave with another worker.
                            synchronized (progress) {
                                progress.setValue(progress.getValue() + 1);
                                mBuilder.setProgress(total, progress.getValue(), false);
                                mNotifyManager.notify(ID_NOTIFICACION, mBuilder.build());
                            }
                        }

                        if (isManual() && dialog != null && dialog.isShowing() && getContext() instanceof Activity) {
                            Activity act = ((Activity) getContext());
                            if (act != null) {
                                act.runOnUiThread(() -> {
                                    dialog.incrementProgress(1);
                                    if (dialog.getCurrentProgress() == dialog.getMaxProgress()) {
                                        dialog.dismiss();
                                    }
                                });
                            }
                        }
                    });
                }
            }

            // shutdown lets queued tasks finish. The loop then waits in two-minute slices with no
            // overall limit. An interrupt ends the wait, but the pass still goes on to cleanup and
            // logging.
            executor.shutdown();
            try {
                while (!executor.awaitTermination(2, TimeUnit.MINUTES))
                    ;
            } catch (InterruptedException ex) {
                FirebaseCrashlytics.getInstance().recordException(ex);
                Log.e(TAG, "Error esperando finalización de los hilos", ex);
            }

            if (!isManual() && prefs.mostrarNotificacionActualizando().get()) {
                mNotifyManager.cancel(ID_NOTIFICACION);
            }

            // Closes the dialog if the per-task increments did not already bring it to its
            // maximum.
            if (isManual() && dialog != null && dialog.isShowing() && getContext() instanceof Activity) {
                Activity act = (Activity) getContext();
                if (act != null) {
                    act.runOnUiThread(() -> {
                        dialog.dismiss();
                    });
                }
            }

            log.endExecution = new Date();
            log.result = "OK [" + progress.getValue() + "]";
            if (utilsService.isDebug()) {
                log.save();
            }

        }

        return true;
    }


    /**
     * Loads every stored product and filters in memory. Priority means the product is flagged or
     * its list is; regular is the exact complement, so the two scheduled tags never share a
     * product. An unknown or null tag yields an empty list, so executeUpdate does nothing beyond
     * the start log.
     */
    private List<Producto> getProductos(String tag) {

        Prefs_ prefs = new Prefs_(getContext());
        List<Producto> productos = Producto.findWithQuery(Producto.class, "SELECT p.* FROM Producto p", (String[]) null);

        if (MANUAL_JOB.equalsIgnoreCase(tag)) {
            return productos;
        } else if (PRIORITY_JOB_TAG.equalsIgnoreCase(tag)) {
            List<Producto> productosPrioritarios = new ArrayList<>();
            for (Producto producto : productos) {
                if (producto.prioritario) {
                    productosPrioritarios.add(producto);
                } else if (producto.lista != null && producto.lista.prioritaria) {
                    productosPrioritarios.add(producto);
                }
            }
            return productosPrioritarios;
        } else if (REGULAR_JOB_TAG.equalsIgnoreCase(tag)) {
            List<Producto> productosRegulares = new ArrayList<>();
            for (Producto producto : productos) {
                if (!producto.prioritario && (producto.lista == null || !producto.lista.prioritaria)) {
                    productosRegulares.add(producto);
                }
            }
            return productosRegulares;
        } else {
            // Desconocida
            return new ArrayList<>();
        }

    }

    /**
     * Same tag rules as getProductos, limited by the query to products whose tienda matches this
     * store's code.
     */
    private List<Producto> getProductosAmazon(String tag, TiendaAmazonAbstract tiendaAmazon) {
        Prefs_ prefs = new Prefs_(getContext());

        List<Producto> productos = Producto.findWithQuery(Producto.class, "SELECT p.* FROM Producto p WHERE tienda = ?", tiendaAmazon.getCodigo().getCodigo());

        if (MANUAL_JOB.equalsIgnoreCase(tag)) {
            return productos;
        } else if (PRIORITY_JOB_TAG.equalsIgnoreCase(tag)) {
            List<Producto> productosPrioritarios = new ArrayList<>();
            for (Producto producto : productos) {
                if (producto.prioritario) {
                    productosPrioritarios.add(producto);
                } else if (producto.lista != null && producto.lista.prioritaria) {
                    productosPrioritarios.add(producto);
                }
            }
            return productosPrioritarios;
        } else if (REGULAR_JOB_TAG.equalsIgnoreCase(tag)) {
            List<Producto> productosRegulares = new ArrayList<>();
            for (Producto producto : productos) {
                if (!producto.prioritario && (producto.lista == null || !producto.lista.prioritaria)) {
                    productosRegulares.add(producto);
                }
            }
            return productosRegulares;
        } else {
            // Desconocida
            return new ArrayList<>();
        }

    }

    /**
     * Only the WorkManager case acts, and it cancels all WorkManager work, not only this job's.
     */
    public static void cancelJobs(Context context) {
        Prefs_ prefs = new Prefs_(context);
        Log.d(TAG, "Cancelling job, implementation: " + prefs.jobImplementation().get());
        switch (JobServiceImplementation.fromCodigo(prefs.jobImplementation().get())) {
            case FIREBASE:
                break;
            case JOBMANAGER:
                break;
            case WORKMANAGER:
                WorkManager.getInstance().cancelAllWork();
                break;
        }
    }

    /**
     * Cancelling before scheduling keeps repeated calls from stacking requests. The FIREBASE and
     * JOBMANAGER cases do nothing.
     */
    public static void scheduleJob(Context context) {
        Prefs_ prefs = new Prefs_(context);
        Log.d(TAG, "Scheduling job, implementation: " + prefs.jobImplementation().get());
        switch (JobServiceImplementation.fromCodigo(prefs.jobImplementation().get())) {
            case FIREBASE:
                break;
            case JOBMANAGER:
                break;
            case WORKMANAGER:
                WorkManager.getInstance().cancelAllWork();
                WorkManagerWorkRequest.schedule(context);
                break;
        }
    }

    /**
     * Plain holder with no locking of its own; worker tasks synchronize on the instance before
     * reading or writing it.
     */
    class MutableInteger {
        private int value;

        public MutableInteger(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }

    // --- ENUMS ------------------------------------------------------------------------

    public enum JobServiceImplementation {

        FIREBASE("FIREBASE"), JOBMANAGER("JOBMANAGER"), WORKMANAGER("WORKMANAGER");

        private String codigo;

        JobServiceImplementation(String codigo) {
            this.codigo = codigo;
        }

        public String getCodigo() {
            return codigo;
        }

        /**
         * Any code other than the two named ones maps to WORKMANAGER; a null code throws
         * NullPointerException at the first equals call.
         */
        public static JobServiceImplementation fromCodigo(String codigo) {
            if (codigo.equals(FIREBASE.getCodigo())) {
                return FIREBASE;
            } else if (codigo.equals(JOBMANAGER.getCodigo())) {
                return JOBMANAGER;
            } else {
                return WORKMANAGER;
            }
        }

    }

}
