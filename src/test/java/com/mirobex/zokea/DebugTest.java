/*
 * Tests the debug screen, which appears only when the application is flagged debuggable. openDebug
 * sets FLAG_DEBUGGABLE before starting the activity, checks that the nav_log item is visible, and
 * opens it. The static activity field it fills is used by click and open, so every test calls
 * openDebug first. Results are read from toasts, from log lines under the DEBUG_FRAGMENT tag, from
 * the job log dialog, from Sugar ORM counts and from preferences. waitFor keeps settling until the
 * background jobs report.
 */
package com.mirobex.zokea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.mirobex.zokea.entities.JobLog;
import com.mirobex.zokea.entities.Lista;
import com.mirobex.zokea.utils.Constantes;
import com.mirobex.zokea.utils.Prefs_;
import com.orm.SugarContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Date;
import java.util.function.BooleanSupplier;

/** The debug screen of a debug build, opened from the drawer's log item. */
@RunWith(RobolectricTestRunner.class)
public class DebugTest {

    /**
     * Static, so it outlives a single test; openDebug overwrites it at the start of each test.
     */
    private static MainActivity_ activity;

    /**
     * Settles after the click, so work started by the button runs before the caller checks.
     */
    private static void click(int button) {
        activity.findViewById(button).performClick();
        UserRun.settle();
    }

    /**
     * Settles up to 100 times, stopping as soon as the condition holds; if it still fails, the
     * assert fails without a message.
     */
    private static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            UserRun.settle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Concatenates every TextView's text in tree order, each followed by "|", so a row with INICIO
     * and FIN gives "INICIO|FIN|"; other leaf views add nothing.
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "|";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    private static boolean toasted(String text) {
        return ShadowToast.showedToast(text);
    }

    private static void open(int item) {
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(item));
        UserRun.settle();
    }

    private static MainActivity_ openDebug() throws Exception {
        // The flag is set before the activity starts, so the drawer is built with the log item
        // visible.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        activity = UserRun.start("ES");
        assertTrue(activity.navigationView.getMenu().findItem(R.id.nav_log).isVisible());
        open(R.id.nav_log);
        return activity;
    }

    @Test
    public void debugControls() throws Exception {
        openDebug();
        Prefs_ prefs = new Prefs_(activity);

        // Run the jobs: each says it starts and ends, and leaves its row in the job log.
        click(R.id.debug_jobpriority);
        // The init toast is checked at once; the end toast is awaited because the job finishes in
        // the background.
        assertTrue(toasted("PRIORITY_JOB init"));
        waitFor(() -> toasted("PRIORITY_JOB end"));
        click(R.id.debug_jobregular);
        waitFor(() -> toasted("REGULAR_JOB end"));

        click(R.id.debug_log);
        waitFor(() -> UserRun.dialog() instanceof MaterialDialog);
        MaterialDialog log = UserRun.dialog();
        assertEquals("JOB LOG", log.getTitleView().getText().toString());
        String rows = texts(log.getCustomView());
        // The text opens with the header cells and then the priority job's row; the regular job's
        // row only has to appear somewhere after.
        assertTrue(rows, rows.startsWith("JOB|INICIO|FIN|RESULTADO|[PRIORITY_JOB-WORKMANAGER] |"));
        assertTrue(rows, rows.contains("[REGULAR_JOB-WORKMANAGER] |"));
        // The negative button clears the job log, as the zero count shows.
        log.getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(0, JobLog.count(JobLog.class));

        click(R.id.debug_requestBackup);
        assertTrue(toasted("requestBackup ok"));
        assertTrue(shadowOf(new android.app.backup.BackupManager(activity)).isDataChanged());

        click(R.id.debug_writesd);
        assertTrue(toasted("writesd ok"));
        // Checks only that a non-empty file named Constantes.DB_NAME now exists in the app's
        // external files directory.
        assertTrue(new File(activity.getExternalFilesDir(null), Constantes.DB_NAME).length() > 0);

        // The works' status, once the settings have scheduled them.
        open(R.id.nav_settings);
        open(R.id.nav_log);
        // Cleared first, so only the lines from these two clicks are counted: exactly two ENQUEUED
        // states, one for each work.
        ShadowLog.clear();
        click(R.id.debug_workpriority);
        click(R.id.debug_workregular);
        assertTrue(ShadowLog.getLogsForTag("DEBUG_FRAGMENT").toString(), ShadowLog.getLogsForTag("DEBUG_FRAGMENT").stream()
                .filter(l -> l.msg.equals("state: ENQUEUED")).count() == 2);

        click(R.id.debug_cleartutorials);
        assertFalse(prefs.tutorialPrincipal().get() || prefs.tutorialNavegador().get());

        // Left with back while its job still waits on the database, the screen still reports the job's end.
        ShadowToast.reset();
        // Holds the monitor of the Sugar database object, which is what keeps the job waiting, as
        // the comment above describes, while the back press is handled.
        synchronized (ReflectionHelpers.callInstanceMethod(SugarContext.getSugarContext(), "getSugarDb")) {
            click(R.id.debug_jobpriority);
            activity.onBackPressed();
            UserRun.settle();
        }
        // ShadowToast was reset before the block, so this end toast can only come from the job
        // started inside it.
        waitFor(() -> toasted("PRIORITY_JOB end"));
    }

    @Test
    public void clearAllEmptiesTheDataAndResetsTheTutorials() throws Exception {
        openDebug();
        Lista lista = new Lista();
        lista.nombre = "Regalos";
        lista.save();
        JobLog jobLog = new JobLog();
        jobLog.execution = new Date();
        jobLog.save();

        click(R.id.debug_clearall);
        assertTrue(toasted("clear all ok"));
        // Counts are never negative, so a sum of zero means both tables are empty.
        assertEquals(0, Lista.count(Lista.class) + JobLog.count(JobLog.class));
        assertFalse(new Prefs_(activity).tutorialPrincipal().get());
    }
}
