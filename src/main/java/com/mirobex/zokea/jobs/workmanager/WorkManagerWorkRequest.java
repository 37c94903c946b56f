package com.mirobex.zokea.jobs.workmanager;

import android.content.Context;
import android.util.Log;

import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.mirobex.zokea.jobs.BackgroundJobBase;
import com.mirobex.zokea.utils.Constantes;
import com.mirobex.zokea.utils.Prefs_;

import java.util.concurrent.TimeUnit;

/**
 * Schedules the two periodic updates: priority products every tiempoActualizacionPrioritarios
 * minutes and the rest every tiempoActualizacion minutes.
 */
public class WorkManagerWorkRequest {

    private static final String TAG = "WorkManagerWorkRequest";

    public static void schedule(Context context) {
        Prefs_ prefs = new Prefs_(context);
        WorkManager workManager = WorkManager.getInstance(context);
        enqueue(workManager, BackgroundJobBase.PRIORITY_JOB_TAG, Long.parseLong(prefs.tiempoActualizacionPrioritarios().get()));
        enqueue(workManager, BackgroundJobBase.REGULAR_JOB_TAG, Long.parseLong(prefs.tiempoActualizacion().get()));
    }

    /**
     * One unique work per tag. Work already scheduled under the tag is kept; scheduleJob cancels
     * all work before calling schedule, so a new interval always takes effect.
     */
    private static void enqueue(WorkManager workManager, String tag, long minutes) {
        Log.d(TAG, "Scheduling " + tag + " every " + minutes + " minutes");
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(UpdateWorker.class,
                minutes, TimeUnit.MINUTES,
                Constantes.WINDOW_EXECUTION_MINUTES, TimeUnit.MINUTES)
                .addTag(tag)
                .setInputData(new Data.Builder().putString(UpdateWorker.KEY_TAG, tag).build())
                .build();
        workManager.enqueueUniquePeriodicWork(tag, ExistingPeriodicWorkPolicy.KEEP, request);
    }
}
