/*
 * Settings screen that inflates the preference XML into the shared-preferences file named by
 * Constantes.PREF_NAME, shows summaries built from the stored values, and reacts to each change.
 * onCreatePreferences creates the Prefs_ wrapper, which every helper reads and writes, then sets
 * the initial summaries. The change listener is registered in onResume and removed in onPause, so
 * changes are handled only while the screen is in the foreground. onSharedPreferenceChanged routes
 * each key to a helper that does one of several jobs: reschedules or cancels background jobs,
 * toggles a messaging topic, switches night mode, offers an app restart, or runs the email check.
 * In that check, a valid address leads to a four-digit code sent by email, and the code the user
 * types back is compared with the stored one.
 */
package com.mirobex.zokea.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mirobex.zokea.MainActivity;
import com.mirobex.zokea.R;
import com.mirobex.zokea.jobs.BackgroundJobBase;
import com.mirobex.zokea.services.EmailService_;
import com.mirobex.zokea.services.UtilsService_;
import com.mirobex.zokea.utils.Constantes;
import com.mirobex.zokea.utils.Prefs_;

import java.security.SecureRandom;

/**
 * Acts as its own change listener, so every write this class makes through prefs while registered
 * calls onSharedPreferenceChanged again.
 */
public class PreferenceFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    private static final String TAG = PreferenceFragment.class.getSimpleName();
    Toolbar toolbar;
    /**
     * Created in onCreatePreferences; every helper dereferences it, so none may run before that
     * callback.
     */
    Prefs_ prefs;
    SharedPreferences sharedPreferences;
    private View toolbarTablet;

    public static PreferenceFragment newInstance() {
        return new PreferenceFragment();
    }

    private void updatePlanificador() {
        SwitchPreferenceCompat changePref = findPreference("planificador");
        changePref.setChecked(
                !prefs.jobImplementation().get().equals(BackgroundJobBase.JobServiceImplementation.FIREBASE.getCodigo())
        );
    }

    /**
     * Formats both interval summaries from the stored minute strings. A value that is not an
     * integer makes Integer.parseInt throw. Above 60 it shows hours by integer division, so 90
     * gives "1" with the hours word and 150 gives "2". Exactly 60 shows "1" with the singular hour
     * word, and anything lower stays in minutes.
     */
    private void updateSummaryJobsTime() {

        Preference time = findPreference(prefs.tiempoActualizacionPrioritarios().key());
        Integer minutos = Integer.parseInt(prefs.tiempoActualizacionPrioritarios().get());
        String unit;

        if (minutos > 60) {
            unit = getString(R.string.horas);
            minutos = minutos / 60;
        } else if (minutos == 60) {
            unit = getString(R.string.hora);
            minutos = 1;
        } else {
            unit = getString(R.string.minutos);
        }
        time.setSummary(getString(R.string.pref_time_priority_summary, minutos, unit));

        time = findPreference(prefs.tiempoActualizacion().key());
        minutos = Integer.parseInt(prefs.tiempoActualizacion().get());
        if (minutos > 60) {
            unit = getString(R.string.horas);
            minutos = minutos / 60;
        } else if (minutos == 60) {
            unit = getString(R.string.hora);
            minutos = 1;
        } else {
            unit = getString(R.string.minutos);
        }
        time.setSummary(getString(R.string.pref_time_normal_summary, minutos, unit));
    }

    /**
     * Sets each list's summary to the label of its current value. There is no -1 check here, so
     * the stored country and language must be among the list's entry values.
     */
    private void updatePaisIdioma() {

        ListPreference listPref = (ListPreference) findPreference(prefs.pais().key());
        listPref.setSummary(listPref.getEntries()[listPref.findIndexOfValue(listPref.getValue())]);
        listPref = (ListPreference) findPreference(prefs.idioma().key());
        listPref.setSummary(listPref.getEntries()[listPref.findIndexOfValue(listPref.getValue())]);
    }

    private void updateSummaryTema() {

        ListPreference listPref = (ListPreference) findPreference(prefs.tema().key());

        // An unknown theme value leaves the previous summary as it is.
        if (listPref.findIndexOfValue(listPref.getValue()) != -1) {
            String msg = "Tema a utilizar: " + listPref.getEntries()[listPref.findIndexOfValue(listPref.getValue())];
            listPref.setSummary(msg);
        }
    }

    /**
     * The address and its validation state appear in the summary only while email notification is
     * on and an address is stored; otherwise only the base text is shown.
     */
    private void updateSummaryEmail() {

        Preference pref = findPreference(prefs.notificacionEmailAddress().key());
        if (prefs.notificacionEmail().get() && prefs.notificacionEmailAddress().get() != null && !prefs.notificacionEmailAddress().get().isEmpty()) {
            pref.setSummary(getString(R.string.pref_email_summary) + "\n" +
                    prefs.notificacionEmailAddress().get() + "\n" +
                    (prefs.notificacionEmailValidado().get() ? getString(R.string.pref_email_validado) : getString(R.string.pref_email_sin_validar))
            );
        } else {
            pref.setSummary(getString(R.string.pref_email_summary));
        }
        EditTextPreference emailPref = (EditTextPreference) findPreference(prefs.notificacionEmailAddress().key());
        emailPref.setSummary(pref.getSummary());

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {


        Log.d("TAG", "key:" + rootKey);

        prefs = new Prefs_(getActivity());

        // The file name must be set before inflation, since the inflated preferences read and
        // persist their values in the manager's file.
        getPreferenceManager().setSharedPreferencesName(Constantes.PREF_NAME);
        addPreferencesFromResource(R.xml.preferences);

        sharedPreferences = prefs.getSharedPreferences();
        // Calls the handler directly with the key from R.string.settings_tiempoActualizacion, so
        // the branch it matches runs once each time the screen is created, without any actual
        // change.
        onSharedPreferenceChanged(sharedPreferences, getString(R.string.settings_tiempoActualizacion));

        updateSummaryEmail();
        updateSummaryJobsTime();
        updatePaisIdioma();
        updateSummaryTema();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause so no callbacks arrive while the fragment is
        // paused.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstance) {
        super.onViewCreated(view, savedInstance);

        // On tablets a separate toolbar is shown with its own title. On phones the regular toolbar
        // is handed to the host, which this cast requires to be a MainActivity.
        toolbar = getView().findViewById(R.id.toolbar);
        toolbarTablet = getView().findViewById(R.id.toolbar_tablet);

        if (UtilsService_.getInstance_(getActivity()).isTablet((getActivity()))) {
            toolbar.setVisibility(View.GONE);
            toolbarTablet.setVisibility(View.VISIBLE);
            TextView titulo = getView().findViewById(R.id.toolbar_tablet_title);
            titulo.setText(R.string.pref_dialog_title);
        } else {
            ((MainActivity) getActivity()).updateToolbar(toolbar);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Can be null when the key has no preference in the XML; the helpers that cast it rely on
        // the key being present.
        Preference pref = findPreference(key);

        // Keys are compared ignoring case and the first match wins. The two interval keys and the
        // auto-update key all go to the same job-scheduling helper.
        if (key.equalsIgnoreCase(this.prefs.tiempoActualizacion().key())) {
            updateTiempoActualizacion(pref);

        } else if (key.equalsIgnoreCase(this.prefs.tiempoActualizacionPrioritarios().key())) {
            updateTiempoActualizacion(pref);

        } else if (key.equalsIgnoreCase(this.prefs.notificacionesOfertas().key())) {
            updateNotificacionesOfertas(pref);

        } else if (key.equalsIgnoreCase(this.prefs.actualizarAuto().key())) {
            updateTiempoActualizacion(pref);

        } else if (key.equalsIgnoreCase(this.prefs.notificacionEmail().key())) {
            updateNotificacionEmail(pref);

        } else if (key.equalsIgnoreCase(this.prefs.notificacionEmailAddress().key())) {
            updateNotificacionEmailAddress(pref);

        } else if (key.equalsIgnoreCase(this.prefs.notificacionEmailValidation().key())) {
            updateNotificacionEmailValidation(pref);

        } else if (key.equalsIgnoreCase("planificador")) {
            changePlanificador(pref);
        } else if (key.equalsIgnoreCase(this.prefs.mostrarPromocionesNuevaEnHome().key())) {
            changeNotificacionesHome(pref);
        } else if (key.equalsIgnoreCase("tema")) {

            // A theme value other than DARK, LIGHT or SYSTEM leaves the night mode unchanged, but
            // the summary is still refreshed.
            if ("DARK".equals(this.prefs.tema().get())) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
            } else if ("LIGHT".equals(this.prefs.tema().get())) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            } else if ("SYSTEM".equals(this.prefs.tema().get())) {
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
            }
            updateSummaryTema();
        } else if (key.equalsIgnoreCase("idioma")) {
            changeIdioma(pref);
        } else if (key.equalsIgnoreCase("pais")) {
            final UtilsService_ utilsService = UtilsService_.getInstance_(getActivity());
            // The new country is already stored when the dialog appears; only accepting restarts
            // the app, and cancelling keeps the value without a restart.
            new MaterialDialog.Builder(getActivity())
                    .title(R.string.settings_cambio_pais)
                    .content(R.string.settings_cambio_pais_content)
                    .positiveText(R.string.aceptar)
                    .negativeText(R.string.cancelar)
                    .onPositive((@NonNull MaterialDialog dialog, @NonNull DialogAction which) -> {
                        utilsService.doRestart();
                    })
                    .show();
        }
    }

    /**
     * Copies the list value into prefs and applies that locale to the activity's base context. It
     * then offers a restart, since text already shown does not change otherwise.
     */
    private void changeIdioma(Preference pref) {
        ListPreference listPref = (ListPreference) pref;
        final UtilsService_ utilsService = UtilsService_.getInstance_(getActivity());
        prefs.idioma().put(listPref.getValue());
        utilsService.settingLocale(getActivity().getBaseContext(), prefs.idioma().get());

        new MaterialDialog.Builder(getActivity())
                .title("Cambio de idioma / Language changed")
                .content("Para hacer efectivo el cambio de idioma, la aplicación se ha de reiniciar.\n\nIn order to complete the language change, we need to restart the app")
                .positiveText(R.string.aceptar)
                .negativeText(R.string.cancelar)
                .onPositive((@NonNull MaterialDialog dialog, @NonNull DialogAction which) -> {
                    utilsService.doRestart();
                })
                .show();
    }

    /**
     * Only a MainActivity host is asked to reload its offers; any other host is ignored.
     */
    private void changeNotificacionesHome(Preference pref) {
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).initOfertas();
        }
    }

    /**
     * A checked switch stores the JOBMANAGER code and an unchecked one stores the FIREBASE code.
     * Jobs are then rescheduled so that the newly stored implementation is used.
     */
    private void changePlanificador(Preference pref) {
        SwitchPreferenceCompat changePref = (SwitchPreferenceCompat) pref;
        prefs.jobImplementation().put(changePref.isChecked() ?
                BackgroundJobBase.JobServiceImplementation.JOBMANAGER.getCodigo() :
                BackgroundJobBase.JobServiceImplementation.FIREBASE.getCodigo());
        BackgroundJobBase.scheduleJob(getActivity());
    }

    private void updateNotificacionEmailValidation(Preference pref) {

        if (prefs.notificacionEmailValidation().get() != null &&
                !prefs.notificacionEmailValidation().get().isEmpty()) {

            if (prefs.notificacionEmailValidationCode().get().equals(prefs.notificacionEmailValidation().get())) {

                prefs.notificacionEmailValidado().put(true);
                updateSummaryEmail();

                new MaterialDialog.Builder(getActivity())
                        .title(R.string.pref_dialog_validada_title)
                        .content(getString(R.string.pref_dialog_validada_content, prefs.notificacionEmailAddress().get()))
                        .positiveText(getString(R.string.aceptar).toUpperCase())
                        .show();
            } else {
                prefs.notificacionEmailValidado().put(false);
                updateSummaryEmail();
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.pref_dialog_no_validada_title)
                        .content(getString(R.string.pref_dialog_no_validada_content, prefs.notificacionEmailAddress().get()))
                        .positiveText(getString(R.string.aceptar).toUpperCase())
                        .show();
            }
        }

    }

    /**
     * Any address change first clears the validated flag, so an earlier validation never carries
     * over to a new address.
     */
    private void updateNotificacionEmailAddress(Preference pref) {
        prefs.notificacionEmailValidado().put(false);
        updateSummaryEmail();

        if (prefs.notificacionEmailAddress().get() != null && !prefs.notificacionEmailAddress().get().isEmpty()) {

            UtilsService_ utilsService = UtilsService_.getInstance_(getActivity());
            Log.d(TAG, "Validando email: " + prefs.notificacionEmailAddress().get());

            if (!utilsService.isEmailValid(prefs.notificacionEmailAddress().get())) {
                // Clearing the invalid address is itself a change, so this handler runs again with
                // an empty value and skips the check.
                prefs.notificacionEmailAddress().put("");
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.pref_dialog_email_incorrecto_title)
                        .content(R.string.pref_dialog_email_incorrecto_summary)
                        .positiveText(getString(R.string.aceptar).toUpperCase())
                        .show();
            } else if (prefs.notificacionEmail().get())
                new MaterialDialog.Builder(getActivity())
                        .title(R.string.pref_dialog_email_confirmar_title)
                        .content(R.string.pref_dialog_email_confirmar_summary)
                        .positiveText(getString(R.string.aceptar).toUpperCase())
                        .onPositive((dialog, which) -> {
                            // Four-digit validation code, digits 1-9
                            SecureRandom random = new SecureRandom();
                            StringBuilder builder = new StringBuilder();
                            // Each pass appends nextInt(9) + 1, which is a digit from 1 to 9, so
                            // the code is four characters with no zero and 9^4 = 6561 possible
                            // values.
                            for (int i = 0; i < 4; i++) {
                                builder.append(String.valueOf(random.nextInt(9) + 1));
                            }

                            String codigo = builder.toString();

                            // The code is stored before sending, and the old entry is cleared so a
                            // value typed for an earlier code cannot match the new one.
                            prefs.notificacionEmailValidationCode().put(codigo);
                            prefs.notificacionEmailValidation().put("");

                            // Success shows a short snackbar and failure a long one; both check
                            // getView() because the callback may run after the view is gone.
                            EmailService_.getInstance_(getActivity()).sendCodigoEmail(
                                    getActivity(),
                                    prefs.notificacionEmailAddress().get(),
                                    codigo,
                                    o -> {
                                        // The screen may have been left while the mail was sent.
                                        if (getView() != null) {
                                            Snackbar.make(getView(), R.string.pref_codigo_enviado, Snackbar.LENGTH_SHORT).show();
                                        }
                                    }, o -> {
                                        if (getView() != null) {
                                            Snackbar.make(getView(), R.string.pref_error_enviado_codigo, Snackbar.LENGTH_LONG).show();
                                        }
                                    });
                        }).show();
        }
    }

    /**
     * Turning the option on asks the user for an address; in both cases the summary is rebuilt to
     * add or drop the address line.
     */
    private void updateNotificacionEmail(Preference pref) {
        if (prefs.notificacionEmail().get()) {

            new MaterialDialog.Builder(getActivity())
                    .title(R.string.pref_dialog_email_pedir_direccion_title)
                    .content(R.string.pref_dialog_email_pedir_direccion_summary)
                    .positiveText(getString(R.string.aceptar).toUpperCase())
                    .show();
            updateSummaryEmail();
        } else {
            updateSummaryEmail();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * With auto-update off, jobs are cancelled and the interval summaries are not refreshed. With
     * it on, jobs are rescheduled using the current intervals and both summaries are rebuilt.
     */
    void updateTiempoActualizacion(Preference pref) {
        if (!prefs.actualizarAuto().get()) {
            BackgroundJobBase.cancelJobs(getActivity());
        } else {
            BackgroundJobBase.scheduleJob(getActivity());
            updateSummaryJobsTime();
        }
    }

    /**
     * Keeps the subscription to the offers topic in step with the stored boolean each time it
     * changes.
     */
    void updateNotificacionesOfertas(Preference pref) {

        if (prefs.notificacionesOfertas().get()) {
            FirebaseMessaging.getInstance().subscribeToTopic(Constantes.NOTIFICACION_TOPIC_OFERTA);
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic(Constantes.NOTIFICACION_TOPIC_OFERTA);
        }
    }
}
