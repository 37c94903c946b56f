/*
 * Bridges one WorkManager run to BackgroundJobBase.executeUpdate, passing on the tag from the
 * input data and mapping the boolean result to success or failure.
 */
package com.mirobex.zokea.jobs.workmanager;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.mirobex.zokea.jobs.BackgroundJobBase;

/**
 * Runs one scheduled update; the job tag comes in the input data.
 */
public class UpdateWorker extends Worker {

    public static final String KEY_TAG = "tag";

    public UpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // getString returns null when no tag was put in the input data, and that null is passed on
        // unchanged.
        String tag = getInputData().getString(KEY_TAG);
        boolean ok = new BackgroundJobBase(getApplicationContext(), tag,
                BackgroundJobBase.JobServiceImplementation.WORKMANAGER).executeUpdate();
        // False becomes failure rather than retry, so WorkManager does not run this request again
        // on its own.
        return ok ? Result.success() : Result.failure();
    }
}
