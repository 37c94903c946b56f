/*
 * Shows a raffle entry form, either as a dialog or embedded in the activity, and submits the entry
 * over HTTP once the account is known to have a linked browser. updateUI sets up the toolbar and
 * promo text, shows a progress dialog and starts a background browser lookup; its callback sets
 * vinculado and calls reloadUI to show the result. enviar reads vinculado, validates the fields
 * and then calls sendToMirobex, which builds a query URL, makes a blocking request and shows
 * result dialogs through runOnUISafe. The dialog field is shared by the progress dialogs of both
 * the link check and the submission. Views and services are fields assigned by
 * SorteoMirobexFragment_ before updateUI runs.
 */
package com.mirobex.zokea.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.mirobex.zokea.MainActivity;
import com.mirobex.zokea.R;
import com.mirobex.zokea.services.RemoteDatabaseService;
import com.mirobex.zokea.services.UtilsService;
import com.mirobex.zokea.utils.Constantes;
import com.mirobex.zokea.utils.Prefs_;

import java.text.MessageFormat;
import java.util.List;

import org.json.JSONObject;

public class SorteoMirobexFragment extends DialogFragment {

    /**
     * View and service fields are only read here; the subclass assigns them in onCreate and
     * onViewChanged and clears the views in onDestroyView.
     */
    View toolbarTablet;
    Toolbar toolbar;
    View toolbar_tablet;
    TextView tabletTitle;
    View toolbarLayout;

    UtilsService utilsService;
    RemoteDatabaseService remoteDatabaseService;

    Prefs_ prefs;
    /**
     * Holds whichever progress or info dialog was shown last, so reloadUI and sendToMirobex can
     * dismiss it later.
     */
    MaterialDialog dialog = null;
    /**
     * Stays false until the browser lookup callback reports a non-empty list; enviar refuses to
     * validate or submit while it is false.
     */
    boolean vinculado = false;


    /**
     * Returns the subclass so view binding, the UI-thread reloadUI and the background
     * sendToMirobex all apply.
     */
    public static SorteoMirobexFragment newInstance() {
        return new SorteoMirobexFragment_();
    }


    TextView toolbarTabletTitle;


    EditText sorteoEmail;
    TextInputLayout sorteoPwdLayout;
    EditText sorteoPwd;
    TextInputLayout sorteoEmailLayout;
    TextView texto;
    SwitchCompat conOpinionGPlay;
    TextInputLayout userGPlayLayout;
    EditText userGPlay;

    void clickMirobex() {
        // A market: URI has no handler on devices without a store app, so startActivity throws
        // ActivityNotFoundException, which is caught and shown as a toast.
        Uri uri = Uri.parse("market://details?id=com.mirobex.app");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (android.content.ActivityNotFoundException anfe) {
            Toast.makeText(getActivity(), " unable to find market app",
                    Toast.LENGTH_LONG).show();
        }
    }

    void clickVerSorteo() {
        Log.d("MirobexSorteo", "Abriendo URL: " + prefs.sorteoMirobexURL().get());
        // TextUtils.isEmpty treats null as empty, so a missing or blank preference falls back to
        // the fixed raffle page.
        if (TextUtils.isEmpty(prefs.sorteoMirobexURL().get())) {
            utilsService.openInternalBrowser(getActivity(), "https://www.sorteos.example/es/sorteo/46/gran-actualizacion-de-zokea-y-sorteo-de-dos-codigos-de-20-para-gastar-en-lo-que-quieras.html");
        } else {
            utilsService.openInternalBrowser(getActivity(), prefs.sorteoMirobexURL().get());
        }
    }

    public void mostrarAyuda() {
        utilsService.showTutorial(getActivity(), Constantes.TUTORIAL_DESKTOP, null);
    }


    // Lowercase hex MD5 digest of the string, or null if MD5 is unavailable
    public static String MD5(String md5) {
        try {
            java.security.MessageDigest md = java.security.MessageDigest.getInstance("MD5");
            byte[] array = md.digest(md5.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // OR-ing with 0x100 forces three hex digits so substring(1, 3) always gives two;
                // e.g. byte 0x0A gives 0x10A, "10a", then "0a".
                sb.append(Integer.toHexString((array[i] & 0xFF) | 0x100).substring(1, 3));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
        }
        return null;
    }

    /**
     * When not linked, only a dialog offering to open SyncFragment is shown. Otherwise the checks
     * run in order and the first failure sets its layout's error and returns, so at most one error
     * shows at a time.
     */
    void enviar() {
        if (!vinculado) {
            dialog = new MaterialDialog.Builder(getActivity())
                    .content("Para poder participar en el sorteo, debe estar registrado en Yambalú y tener la app vinculada a un navegador")
                    .positiveText("Aceptar")
                    .onPositive((dialog, which) -> dialog.dismiss())
                    .neutralText("Vincular")
                    .onNeutral((dialog, which) -> {
                        ((MainActivity) getActivity()).showFragmentAnyDevice(SyncFragment.newInstance(), null);
                    }).build();

            dialog.show();
        } else {
            // Clears errors from a previous attempt first, so a field that is now valid no longer
            // shows its old message.
            sorteoEmailLayout.setErrorEnabled(false);
            sorteoPwdLayout.setErrorEnabled(false);
            userGPlayLayout.setErrorEnabled(false);

            if (!utilsService.isEmailValid(sorteoEmail.getText().toString())) {
                sorteoEmailLayout.setError("Introduzca un correo electrónico válido");
                sorteoEmailLayout.setErrorEnabled(true);
                return;
            }
            if (TextUtils.isEmpty(sorteoPwd.getText().toString())) {
                sorteoPwdLayout.setError("Introduzca su contraseña en Yambalú");
                sorteoPwdLayout.setErrorEnabled(true);
                return;
            }
            // The Play name is only required when the opinion switch is on; with it off the field
            // is ignored here and omitted from the URL.
            if (conOpinionGPlay.isChecked() && TextUtils.isEmpty(userGPlay.getText().toString())) {
                userGPlayLayout.setError("Introduzca su nombre en Google Play para poder comprobar que ha dejado su opinión");
                userGPlayLayout.setErrorEnabled(true);
                return;
            }
            // Microsoft mail accounts get a warning before sending
            if (sorteoEmail.getText().toString().contains("hotmail.") || sorteoEmail.getText().toString().contains("outlook.")) {
                new MaterialDialog.Builder(getActivity()).title("Problemas con el envío de correo")
                        .content("Estamos teniendo problema con el envío de correos electrónicos a las cuentas de Microsoft (hotmail, outlook, msn...)\n\n" +
                                "Puede que no reciba nuestra correo de partipación ni papeleta, pero igualmente participará en el mismo y será notificado en caso de resultar ganador")
                        .positiveText("Aceptar").onPositive((dialog1, which) -> {
                    // Submission is started before the warning closes; in the subclass
                    // sendToMirobex only queues background work, so this returns at once.
                    sendToMirobex();
                    dialog1.dismiss();
                }).negativeText("Cancelar").onNegative((dialog1, which) -> dialog1.dismiss())
                        .autoDismiss(false).build().show();
            } else {
                sendToMirobex();
            }
        }
    }

    void updateUI() {
        // On tablets the phone toolbar is hidden; getDialog() is non-null only when shown as a
        // dialog, in which case the title goes on the dialog window, otherwise into the embedded
        // title view.
        if (utilsService.isTablet(getActivity())) {
            toolbarLayout.setVisibility(View.GONE);
            if (getDialog() != null) {
                getDialog().setTitle("Sorteo Yambalú - Zokea");
                toolbarTablet.setVisibility(View.GONE);
            } else {
                toolbarTablet.setVisibility(View.GONE);
                toolbarTabletTitle.setText("Sorteo Yambalú - Zokea");
            }
        } else {
            toolbarTablet.setVisibility(View.GONE);
            toolbarLayout.setVisibility(View.VISIBLE);
            ((MainActivity) getActivity()).updateToolbar(toolbar);
        }
        texto.setText(Html.fromHtml("<b>Zokea</b> y <b>Yambalú</b> te invitan a conocer las posibilidades que te ofrece la nueva extensión de <b>Zokea</b> para tu navegador web del ordenador con este nuevo sorteo, con el que te podrás hacer con uno de los 3 códigos de saldo de 20€ para la plataforma que elijas (PSN, XBOX, eShop...).<br><br>¡Suerte!"));
        // Debug builds prefill both fields so the form can be sent without typing.
        if (utilsService.isDebug()) {
            sorteoEmail.setText("usuario@correo.example");
            sorteoPwd.setText("YOUR_PASSWORD");
        }

        // The Play name field is shown only while the switch is on.
        conOpinionGPlay.setOnCheckedChangeListener((buttonView, isChecked) -> userGPlayLayout.setVisibility((isChecked) ? View.VISIBLE : View.GONE));
        // Stored in dialog so reloadUI can dismiss it when the lookup finishes.
        dialog = new MaterialDialog.Builder(getActivity()).content("Validando si esta vinculado a algún navegador\nEspere por favor")
                .progress(true, 100).build();
        dialog.show();

        // Linked when the service returns a non-empty list of browsers
        new Thread(() -> {
            remoteDatabaseService.readLinkBrowsers(new RemoteDatabaseService.RemoteDatabaseServiceListener() {
                @Override
                public void processCompleted(Object data) {
                    // Anything that is not a List, null included, counts as unlinked; an empty
                    // list gives false and a list with one entry gives true.
                    if (!(data instanceof List)) {
                        vinculado = false;
                    } else {
                        vinculado = (!((List) data).isEmpty());
                    }
                    reloadUI();
                }
            });
        }).start();
    }

    /**
     * Replaces the promo text with the link status, in the accent colour if linked and in red if
     * not.
     */
    void reloadUI() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        if (vinculado) {
            texto.setText("Puede participar en el sorteo");
            texto.setTextColor(getResources().getColor(R.color.colorAccent));
            texto.setVisibility(View.VISIBLE);
        } else {
            texto.setText("Para poder participar en el sorteo, debe estar registrado en Yambalú y tener la app vinculada con al menos un ordenador");
            texto.setTextColor(Color.RED);
            texto.setVisibility(View.VISIBLE);
        }
    }

    private void launchMarket() {
        // Same as clickMirobex, but targets this app's own store page so the user can leave a
        // review.
        Uri uri = Uri.parse("market://details?id=com.mirobex.zokea");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            Toast.makeText(getActivity(), " unable to find market app",
                    Toast.LENGTH_LONG).show();
        }
    }

    public void cerrar() {
        // A dialog instance is dismissed; when embedded, the activity is asked to reset its
        // fragment instead.
        if (getDialog() != null) {
            this.dismiss();
        } else {
            ((MainActivity) getActivity()).initializeFragment();
        }
    }

    /**
     * Blocking network call, so it must not run on the main thread; the subclass override runs it
     * on a background executor, and every UI change here goes through runOnUISafe.
     */
    public void sendToMirobex() {
        String nombreDispositivo = android.os.Build.MODEL + " " + android.os.Build.BRAND;
        // The password is sent as its MD5 hex digest and every value is URL-encoded. {3} is empty
        // when the switch is off, giving "...&sorteo=46"; when it is on it becomes "&opinion="
        // followed by the encoded Play name.
        String url = MessageFormat.format("https://www.sorteos.example/json3.php/sorteo_zokea?usr={0}&pwd={1}&device={2}&sorteo=46{3}"
                , UtilsService.encodeURL(sorteoEmail.getText().toString()),
                UtilsService.encodeURL(MD5(sorteoPwd.getText().toString())),
                UtilsService.encodeURL(nombreDispositivo),
                (conOpinionGPlay.isChecked() ? "&opinion=" + UtilsService.encodeURL(userGPlay.getText().toString()) : ""));

        try {
            utilsService.runOnUISafe(getActivity(), param -> {
                // Reassigns the shared dialog field; the dismiss lambdas below read the field when
                // they run, so they close this progress dialog.
                dialog = new MaterialDialog.Builder(getActivity()).title("Enviando participacíon")
                        .content("Espere por favor...").progress(true, 0).build();
                dialog.show();
            });
            String response = UtilsService.requestURL(url);
            JSONObject json = new JSONObject(response);
            utilsService.runOnUISafe(getActivity(), param -> dialog.dismiss());
            // optString returns an empty string for a missing key, so the comparison cannot fail
            // on null; if neither "ok" nor "error" is "true", the progress dialog is closed and
            // nothing else is shown.
            if ("true".equalsIgnoreCase(json.optString("ok"))) {

                // autoDismiss(false) keeps the dialog open until a handler dismisses it. Each
                // button closes it and also closes this screen through cerrar.
                utilsService.runOnUISafe(getActivity(), param -> new MaterialDialog.Builder(getActivity()).title("Participación creada")
                        .content("Enhorabuena, ya participa en nuestro sorteo!! Antes de la celebración del mismo, recibirá un correo electrónico con la papeleta con el que participa\n\n" +
                                "Si has indicado que has dejado una valoración en Google Play, para recibir 2 papeletas en lugar de 1, y aún no lo has hecho, ¡¡este es el momento!!")
                        .negativeText("Cerrar").onNegative((dialog1, which) -> {
                    dialog1.dismiss();
                    cerrar();
                }).neutralText("IR A LA WEB DEL SORTEO").onNeutral((dialog1, which) -> {
                    clickVerSorteo();
                    cerrar();
                    dialog1.dismiss();
                }).positiveText("Dejar opinión en Google Play").onPositive((dialog1, which) -> {
                    launchMarket();
                    cerrar();
                    dialog1.dismiss();
                }).autoDismiss(false).build().show());

            } else if ("true".equalsIgnoreCase(json.optString("error"))) {
                // This local shadows the texto field; it is the server's error message, shown as
                // the dialog content.
                String texto = json.optString("texto");

                utilsService.runOnUISafe(getActivity(), param -> new MaterialDialog.Builder(getActivity()).title("Error en la participación")
                        .content(texto).positiveText("Aceptar").onPositive((dialog1, which) -> dialog1.dismiss())
                        .neutralText("IR A LA WEB DEL SORTEO").onNeutral((dialog1, which) -> {
                    clickVerSorteo();
                    ((MainActivity) getActivity()).initializeFragment();
                    dialog1.dismiss();
                }).autoDismiss(false).build().show());
            }
        } catch (Exception ex) {
            // Any failure, including a network error or a response that is not valid JSON, is
            // reported to Crashlytics and shown as a toast after the progress dialog is closed.
            FirebaseCrashlytics.getInstance().recordException(ex);
            utilsService.runOnUISafe(getActivity(), param -> {
                dialog.dismiss();
                Toast.makeText(getActivity(), "No se ha podido enviar la participación", Toast.LENGTH_LONG).show();
            });
        }
    }
}
