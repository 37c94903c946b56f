/*
 * Debug screen actions: showing and clearing the job log, wiping stored lists and products,
 * resetting tutorial flags, running the priority or regular update job on demand, requesting a
 * backup, writing to SD and logging WorkManager state. Click handlers and the prefs and
 * utilsService fields are wired by DebugFragment_, which also moves updateBackground and the
 * no-argument showDialogLog to a background thread and posts showDialogLog(List) to the UI thread.
 * The log flow is therefore two steps: load JobLog rows off the main thread, then build a table
 * inside a MaterialDialog on the UI thread. newInstance is the entry point and returns that
 * subclass.
 */
package com.mirobex.zokea.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.util.concurrent.ListenableFuture;
import com.mirobex.zokea.entities.JobLog;
import com.mirobex.zokea.entities.Lista;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.entities.ProductoPrecio;
import com.mirobex.zokea.entities.ProductoVariante;
import com.mirobex.zokea.jobs.BackgroundJobBase;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.utils.Prefs_;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class DebugFragment
        extends Fragment
{
    /**
     * Log tag for every Log call on this screen.
     */
    private static final String TAG                 = "DEBUG_FRAGMENT";


    /**
     * Assigned in DebugFragment_.init_; a plain DebugFragment never gets it set.
     */
    UtilsService utilsService;

    /**
     * Goes through the threaded showDialogLog override, so the click returns before the log is
     * read.
     */
    void debugLog() {
        showDialogLog();
    }

    /**
     * Deletes every row of the five entity types on the calling thread, then clears tutorial
     * flags; cleartutorials shows its own toast, so the user sees two.
     */
    void clearAll() {
        Lista.deleteAll(Lista.class);
        Producto.deleteAll(Producto.class);
        ProductoVariante.deleteAll(ProductoVariante.class);
        ProductoPrecio.deleteAll(ProductoPrecio.class);
        JobLog.deleteAll(JobLog.class);
        cleartutorials();
        Toast.makeText(getActivity(), "clear all ok", Toast.LENGTH_LONG).show();
    }

    /**
     * Both job buttons share update and differ only in the tag handed to BackgroundJobBase.
     */
    void jobpriority() {
        update(BackgroundJobBase.PRIORITY_JOB_TAG);
    }

    void jobregular() {
        update(BackgroundJobBase.REGULAR_JOB_TAG);
    }

    /**
     * The init toast appears before the job starts; updateBackground returns at once under
     * DebugFragment_ and reports completion with a second toast.
     */
    void update(String tag) {
        Toast.makeText(getActivity(), tag + " init", Toast.LENGTH_LONG).show();
        updateBackground(tag);
    }

    /**
     * Set by DebugFragment_.init_ before the superclass onCreate; read by updateBackground and
     * cleartutorials.
     */
    Prefs_ prefs;

    // Runs on a background thread (see DebugFragment_)
    void updateBackground(String tag) {
        // Kept for the end toast: the user may have left this screen by then.
        final Activity activity = getActivity();
        try {
            // The job implementation is chosen from the code stored in prefs through fromCodigo,
            // so the same tag runs under whichever implementation the preferences select.
            BackgroundJobBase job = new BackgroundJobBase(activity, tag, BackgroundJobBase.JobServiceImplementation.fromCodigo(prefs.jobImplementation().get()));
            job.executeUpdate();
            // Toasts need the main thread, hence runOnUiThread from this background method.
            activity.runOnUiThread(() -> Toast.makeText(activity, tag + " end", Toast.LENGTH_LONG).show());
        } catch (Exception e) {
            Log.e(TAG, "Error actualizando", e);
            // Any Exception from building or running the job is logged and shown with its message;
            // nothing is rethrown.
            activity.runOnUiThread(() -> Toast.makeText(activity, tag + " ERROR : " + e.getMessage(), Toast.LENGTH_LONG).show());
        }
    }

    void requestBackup() {
        utilsService.requestBackup(getActivity());
        Toast.makeText(getActivity(), "requestBackup ok", Toast.LENGTH_LONG).show();
    }

    void writesd() {
        try
        {
            // On IOException only a log line is written; no toast reports the failure.
            utilsService.writeToSD(getActivity());
            Toast.makeText(getActivity(), "writesd ok", Toast.LENGTH_LONG).show();
        }
        catch (IOException e)
        {
            Log.e(TAG, "Error escribiendo en SD", e);
        }
    }

    void showWorkManagerStatusPriority() {
        WorkManager mWorkManager = WorkManager.getInstance();
        Log.d(TAG,"Showing WorkManager for Priority job");
        ListenableFuture<List<WorkInfo>> statusesResult = mWorkManager.getWorkInfosByTag(BackgroundJobBase.PRIORITY_JOB_TAG);
        try {
            // get() blocks the calling thread, here the UI thread since the click handler calls
            // this directly, until WorkManager answers.
            List<WorkInfo> workInfoList = statusesResult.get();
            for(WorkInfo workInfo : workInfoList){
                Log.d(TAG,"workInfo: " + workInfo.toString());
                WorkInfo.State state = workInfo.getState();
                Log.d(TAG,"state: " + state);
                // Counts a work item as running when it is RUNNING or ENQUEUED; the value is only
                // logged, never returned.
                boolean running = state==WorkInfo.State.RUNNING | state==WorkInfo.State.ENQUEUED;
                Log.d(TAG,"running: " + running);
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as showWorkManagerStatusPriority, but for REGULAR_JOB_TAG.
     */
    void showWorkManagerStatusRegular() {
        WorkManager mWorkManager = WorkManager.getInstance();
        Log.d(TAG,"Showing WorkManager for Regular job");
        ListenableFuture<List<WorkInfo>> statusesResult = mWorkManager.getWorkInfosByTag(BackgroundJobBase.REGULAR_JOB_TAG);
        try {
            List<WorkInfo> workInfoList = statusesResult.get();
            for(WorkInfo workInfo : workInfoList){
                Log.d(TAG,"workInfo: " + workInfo.toString());
                WorkInfo.State state = workInfo.getState();
                Log.d(TAG,"state: " + state);
                boolean running = state==WorkInfo.State.RUNNING | state==WorkInfo.State.ENQUEUED;
                Log.d(TAG,"running: " + running);
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    void cleartutorials() {
        // Only these four flags are reset; every other preference keeps its value.
        prefs.tutorialBrowserVisto().put(false);
        prefs.tutorialBusquedaResultadosVisto().put(false);
        prefs.tutorialPrincipal().put(false);
        prefs.tutorialNavegador().put(false);
        Toast.makeText(getActivity(), "cleartutorials ok", Toast.LENGTH_LONG).show();
    }

    // Loads the log on a background thread (see DebugFragment_)
    void showDialogLog() {
        // Reads every JobLog row with no limit, so the table grows with the log.
        List<JobLog> jobLog = JobLog.listAll(JobLog.class);
        showDialogLog(jobLog);
    }

    /**
     * Day/month/year with 24-hour time; shared by all instances and used only from
     * showDialogLog(List), which DebugFragment_ posts to the UI thread.
     */
    static DateFormat dfFecha = new SimpleDateFormat("dd/MM/yyyy HH:mm");

    // Runs on the UI thread (see DebugFragment_)
    void showDialogLog(List<JobLog> jobLog) {
        // The table sits in a HorizontalScrollView so wide rows scroll sideways; the true flag in
        // customView below wraps it for vertical scrolling.
        HorizontalScrollView hs = new HorizontalScrollView(getActivity());
        hs.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        hs.setHorizontalScrollBarEnabled(true);
        hs.setVerticalScrollBarEnabled(true);

        TableLayout.LayoutParams tableRowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT);
        TableRow.LayoutParams tl = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        // One params object with 4-pixel margins is reused for every cell.
        tl.setMargins(4, 4, 4, 4);

        TableLayout tv = new TableLayout(getActivity());
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Header row, in the same column order as the data rows built in the loop.
        TableRow row = new TableRow(getActivity());
        row.setLayoutParams(tableRowParams);

        TextView job = new TextView(getActivity());
        job.setLayoutParams(tl);
        job.setText("JOB");
        row.addView(job);

        TextView inicio = new TextView(getActivity());
        inicio.setLayoutParams(tl);
        inicio.setText("INICIO");
        row.addView(inicio);

        TextView fin = new TextView(getActivity());
        fin.setLayoutParams(tl);
        fin.setText("FIN");
        row.addView(fin);

        TextView resultado = new TextView(getActivity());
        resultado.setLayoutParams(tl);
        resultado.setText("RESULTADO");
        row.addView(resultado);

        tv.addView(row);

        // One row per entry in list order; an empty list leaves only the header.
        for (JobLog jl : jobLog) {
            row = new TableRow(getActivity());
            row.setLayoutParams(tableRowParams);

            job = new TextView(getActivity());
            job.setLayoutParams(tl);
            // Example: tag "p" and service "s" render as "[p-s] ".
            job.setText("[" + jl.tag + "-" + jl.service + "] ");
            row.addView(job);

            inicio = new TextView(getActivity());
            inicio.setLayoutParams(tl);
            inicio.setText(dfFecha.format(jl.execution));
            row.addView(inicio);

            fin = new TextView(getActivity());
            fin.setLayoutParams(tl);
            // An entry without an end time shows an empty cell instead of being passed to format.
            fin.setText(jl.endExecution != null ? dfFecha.format(jl.endExecution) : "");
            row.addView(fin);

            resultado = new TextView(getActivity());
            resultado.setLayoutParams(tl);
            resultado.setText(jl.result);
            row.addView(resultado);

            tv.addView(row);
        }

        hs.addView(tv);

        // LIMPIAR LOG deletes every JobLog row on the UI thread; the table already built is not
        // refreshed.
        new MaterialDialog.Builder(getActivity())
                .customView(hs, true)
                .title("JOB LOG")
                .onNegative((dialog, which) -> JobLog.deleteAll(JobLog.class))
                .negativeText("LIMPIAR LOG")
                .show();
    }

    public static DebugFragment newInstance() {
        // Returns the DebugFragment_ subclass, since only it binds the buttons, inflates
        // fragment_debug and sets prefs and utilsService.
        DebugFragment fragment = new DebugFragment_();
        fragment.setArguments(new Bundle());
        return fragment;
    }
}
