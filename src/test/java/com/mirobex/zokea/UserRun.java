package com.mirobex.zokea;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.Looper;

import androidx.appcompat.app.AppCompatDelegate;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collection;

/**
 * Starts the app as a user would for the settings, stores, about, tutorial and debug tests: a
 * fresh install (no service singletons left from an earlier test's application, WorkManager set up
 * as the manifest's androidx.startup provider does on a device), optionally with a country chosen.
 */
final class UserRun {

    private static ActivityController<MainActivity_> controller;

    private UserRun() {
    }

    /** A fresh install; with pais, the country the user chose in settings before this start. */
    static MainActivity_ start(String pais) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        NewProcess.start(app);
        // Earlier tests' activities are never destroyed; a new process has none for AppCompat to
        // recreate when the theme changes.
        ((Collection<?>) ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates")).clear();
        if (pais != null) {
            app.getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit().putString("pais", pais).commit();
        }
        return restart();
    }

    /** The next start of the launcher activity, keeping what is stored. */
    static MainActivity_ restart() {
        controller = Robolectric.buildActivity(MainActivity_.class).setup();
        settle();
        return controller.get();
    }

    /** The activity on screen now (a new one once a theme change has recreated it). */
    static MainActivity_ current() {
        return controller.get();
    }

    /** Idles the main looper while background work (real threads) finishes. */
    static void settle() {
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static <T extends Dialog> T dialog() {
        return (T) ShadowDialog.getLatestDialog();
    }
}
