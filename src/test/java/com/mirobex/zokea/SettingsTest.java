/*
 * Opens the settings screen from the drawer of an app started through UserRun, then works its
 * preferences as a user would. It taps list entries by their labels, toggles switches and answers
 * the dialogs that some choices raise. Each test checks the summaries shown and the values stored
 * through Prefs_. It also checks side effects such as the night mode, the offers topic
 * subscription, a restart intent, or which dialogs were or weren't shown. UserRun.settle runs
 * after every tap, so the main looper and background threads finish before anything is read.
 */
package com.mirobex.zokea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.preference.ListPreference;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mirobex.zokea.fragments.PreferenceFragment;
import com.mirobex.zokea.utils.Prefs_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The settings screen, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static PreferenceFragment openSettings(MainActivity_ activity) {
        // Navigation swaps the fragment in, so the looper is settled before the fragment manager
        // is searched.
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_settings));
        UserRun.settle();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragment) {
                return (PreferenceFragment) f;
            }
        }
        // No PreferenceFragment after settling fails the test here, rather than with a null
        // further on.
        throw new AssertionError("settings not shown");
    }

    private static String summary(PreferenceFragment settings, String key) {
        // String.valueOf turns a missing summary into the text "null", so an unset summary fails
        // the assertion instead of throwing.
        return String.valueOf(settings.findPreference(key).getSummary());
    }

    /** Taps the list preference and picks the entry with this label in its dialog. */
    private static void choose(PreferenceFragment settings, String key, String entry) {
        ListPreference list = settings.findPreference(key);
        list.performClick();
        UserRun.settle();
        // The entry is found by its visible label, which must match exactly; its position in the
        // entries is the row tapped in the dialog.
        int index = java.util.Arrays.asList(list.getEntries()).indexOf(entry);
        AlertDialog dialog = UserRun.dialog();
        // performItemClick with no view picks the row as a tap would, and the preference then
        // takes the value at that position.
        dialog.getListView().performItemClick(null, index, index);
        UserRun.settle();
    }

    private static void toggle(PreferenceFragment settings, String key) {
        // Clicking a two-state preference flips it, and the listener's work is settled before
        // anything is read.
        settings.findPreference(key).performClick();
        UserRun.settle();
    }

    @Test
    public void opensOnFreshInstallAndIntervalsShowTheirSummaries() throws Exception {
        // No country is passed, which is why the country summary reads Sin elegir.
        PreferenceFragment settings = openSettings(UserRun.start(null));

        assertEquals("Cada 2 horas", summary(settings, "tiempoActualizacion"));
        assertEquals("Productos prioritarios: cada 30 minutos", summary(settings, "tiempoActualizacionPrioritarios"));
        assertEquals("Sin elegir", summary(settings, "pais"));
        assertEquals("Español", summary(settings, "idioma"));
        assertEquals("Tema a utilizar: Según el sistema", summary(settings, "tema"));

        choose(settings, "tiempoActualizacion", "1 hora");
        // Each summary is rebuilt from the chosen entry, while the prioritized interval is stored
        // as its value "15", not its label.
        assertEquals("Cada 1 hora", summary(settings, "tiempoActualizacion"));
        choose(settings, "tiempoActualizacionPrioritarios", "15 minutos");
        assertEquals("Productos prioritarios: cada 15 minutos", summary(settings, "tiempoActualizacionPrioritarios"));
        assertEquals("15", new Prefs_(settings.getActivity()).tiempoActualizacionPrioritarios().get());
    }

    @Test
    public void wifiOnlyNotificationOptionsAndOfferNotificationsAreKept() throws Exception {
        PreferenceFragment settings = openSettings(UserRun.start("ES"));
        Prefs_ prefs = new Prefs_(settings.getActivity());

        // One toggle each: the first two end on and the other four off, so their defaults are the
        // reverse.
        toggle(settings, "actualizarSoloWifi");
        toggle(settings, "mostrarNotificacionActualizando");
        toggle(settings, "notificacionGlobalBajadaPrecio");
        toggle(settings, "notificacionGlobalDisponibilidad");
        toggle(settings, "notificationsBundle");
        toggle(settings, "notificacionEnviarOrdenador");
        choose(settings, "umbralNotificacion", "10 %");
        assertTrue(prefs.actualizarSoloWifi().get() && prefs.mostrarNotificacionActualizando().get());
        assertFalse(prefs.notificacionGlobalBajadaPrecio().get() || prefs.notificacionGlobalDisponibilidad().get()
                || prefs.notificationsBundle().get() || prefs.notificacionEnviarOrdenador().get());
        // The threshold is stored as "10" while its summary shows the label "10 %".
        assertEquals("10", prefs.umbralNotificacion().get());
        assertEquals("10 %", summary(settings, "umbralNotificacion"));

        // Turning offer notifications on subscribes to the NOTIFICACIONES_OFERTAS topic, and
        // turning them off again unsubscribes.
        toggle(settings, "notificacionesOfertas");
        assertTrue(FirebaseMessaging.getSubscribedTopics().contains("NOTIFICACIONES_OFERTAS"));
        toggle(settings, "notificacionesOfertas");
        assertFalse(FirebaseMessaging.getSubscribedTopics().contains("NOTIFICACIONES_OFERTAS"));
    }

    @Test
    public void themeLightDarkAndSystem() throws Exception {
        // Choosing Oscuro sets the app-wide default night mode at once.
        choose(openSettings(UserRun.start("ES")), "tema", "Oscuro");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        // The activity is recreated in the new theme, at home: the user opens settings again.
        PreferenceFragment settings = openSettings(UserRun.current());
        assertEquals("Tema a utilizar: Oscuro", summary(settings, "tema"));
        choose(settings, "tema", "Claro");
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // Each later choice is made in settings reopened on UserRun.current(), and the last check
        // reads the summary after Según el sistema is stored.
        choose(openSettings(UserRun.current()), "tema", "Según el sistema");
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        assertEquals("Tema a utilizar: Según el sistema", summary(openSettings(UserRun.current()), "tema"));
    }

    @Test
    public void languageAndCountryAskToRestartAndCancelKeepsTheChoice() throws Exception {
        // No country at start, so España is a real change and raises the country dialog.
        MainActivity_ activity = UserRun.start(null);
        PreferenceFragment settings = openSettings(activity);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities(); // the first start's intro

        choose(settings, "pais", "España");
        MaterialDialog dialog = UserRun.dialog();
        assertEquals("Cambio de país", dialog.getTitleView().getText().toString());
        // Upper-cased, so the check doesn't depend on how the button styles its text.
        assertEquals("CANCELAR", dialog.getActionButton(DialogAction.NEGATIVE).getText().toString().toUpperCase());
        // Cancelling still leaves ES stored but starts no activity, so nothing is restarted.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        UserRun.settle();
        assertEquals("ES", new Prefs_(activity).pais().get());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        choose(settings, "idioma", "English");
        dialog = UserRun.dialog();
        assertEquals("Cambio de idioma / Language changed", dialog.getTitleView().getText().toString());
        // Already in the new language.
        assertEquals("CANCEL", dialog.getActionButton(DialogAction.NEGATIVE).getText().toString().toUpperCase());
        // Accepting stores "en" and starts MainActivity_ with FLAG_ACTIVITY_CLEAR_TASK, so the old
        // task is cleared.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        UserRun.settle();
        assertEquals("en", new Prefs_(activity).idioma().get());
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity_.class.getName(), restart.getComponent().getClassName());
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void anInvalidEmailAddressIsRefusedWithoutSendingACode() throws Exception {
        PreferenceFragment settings = openSettings(UserRun.start("ES"));
        Prefs_ prefs = new Prefs_(settings.getActivity());

        // Turning email alerts on raises the Alertas por correo dialog, which is accepted here.
        toggle(settings, "notificacionEmail");
        MaterialDialog ask = UserRun.dialog();
        assertEquals("Alertas por correo", ask.getTitleView().getText().toString());
        ask.getActionButton(DialogAction.POSITIVE).performClick();

        settings.findPreference("notificacionEmailAddress").performClick();
        UserRun.settle();
        AlertDialog edit = UserRun.dialog();
        ((EditText) edit.findViewById(android.R.id.edit)).setText("no es un correo");
        edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        UserRun.settle();

        // The address stays empty, and a Dirección incorrecta dialog is the latest one shown.
        assertEquals("", prefs.notificacionEmailAddress().get());
        MaterialDialog refused = UserRun.dialog();
        assertEquals("Dirección incorrecta", refused.getTitleView().getText().toString());
        // Every dialog shown during the test is scanned, not only the latest, so a validation
        // dialog opened and then covered would still fail the test.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof MaterialDialog
                    && "Validar correo".contentEquals(((MaterialDialog) shown).getTitleView().getText()));
        }
        assertEquals("", prefs.notificacionEmailValidationCode().get());
    }
}
