/*
 * Drives the mail alert settings end to end with Robolectric. A product is stored, mail alerts are
 * switched on, an address is typed and the validation code is read back from the message
 * MailServer received. A wrong code must leave the address unvalidated before the real one
 * validates it, and only then does the regular background job mail the price alert. mailTo finds a
 * message by first recipient and subject, and body unwraps its content; both turn checked mail
 * errors into IllegalStateException.
 */
package com.mirobex.zokea;

import static com.mirobex.zokea.JobsDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.afollestad.materialdialogs.DialogAction;
import com.google.android.material.navigation.NavigationView;
import com.mirobex.zokea.fragments.PreferenceFragment;
import com.mirobex.zokea.jobs.BackgroundJobBase;
import com.mirobex.zokea.utils.Prefs_;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import standin.MailServer;
import standin.StandIns;

/** Email alerts: the address is validated with a code that arrives by mail, then alerts arrive by mail. */
@RunWith(RobolectricTestRunner.class)
public class EmailAlertsTest {

    /**
     * Runs before each test; static state outlives a single Robolectric test, so every test starts
     * from the same setup.
     */
    @Before
    public void newProcess() throws Exception {
        StandIns.start();
        NewProcess.start(app());
    }

    @Test
    public void mailedCodeValidatesTheAddressThenAlertsArriveByMail() throws Exception {
        MainActivity_ activity = start(new Intent()).get();
        // The product is stored at 100; the alert later has to carry 79,90, the lower price
        // written with a decimal comma.
        producto("https://www.pccomponentes.com/teclado-mecanico-tecla-k1", 100d, true);
        PreferenceFragment settings = openSettings(activity);
        // The switch and its dialog come before the address field can be typed into.
        click(settings, "notificacionEmail");
        accept();
        type(settings, "notificacionEmailAddress", "ana@example.org");
        // Accepting this dialog asks for the code to be mailed.
        accept();
        // waitFor keeps polling while mailTo returns null, that is while no message with the code
        // subject has reached this address.
        MimeMessage mail = waitFor(() -> mailTo("ana@example.org", activity.getString(R.string.email_codigo_asunto)));
        assertNotNull(mail);
        // The code is the first run of exactly four digits standing alone in the body; \b keeps it
        // from matching inside a longer number. The cast to String holds only for a plain-text
        // body.
        Matcher code = Pattern.compile("\\b(\\d{4})\\b").matcher((String) body(mail));
        assertTrue(code.find());

        Prefs_ prefs = new Prefs_(app());
        // The wrong code always differs from the real one: 1111, or 2222 when the mailed code is
        // itself 1111.
        String wrong = code.group(1).equals("1111") ? "2222" : "1111";
        type(settings, "notificacionEmailValidation", wrong);
        // A wrong code shows the not-validated dialog and leaves the stored flag false.
        assertEquals(activity.getString(R.string.pref_dialog_no_validada_title), latestDialog().getTitleView().getText().toString());
        assertFalse(prefs.notificacionEmailValidado().get());
        type(settings, "notificacionEmailValidation", code.group(1));
        assertEquals(activity.getString(R.string.pref_dialog_validada_title), latestDialog().getTitleView().getText().toString());
        assertTrue(prefs.notificacionEmailValidado().get());

        // The job is run by its tag only after validation; the alert subject is the app name, a
        // colon and the product name.
        runWork(BackgroundJobBase.REGULAR_JOB_TAG);
        MimeMessage alert = waitFor(() -> mailTo("ana@example.org", app().getString(R.string.app_name) + ": Teclado mecanico Tecla K1"));
        assertNotNull(alert);
        assertTrue((String) body(alert), ((String) body(alert)).contains("79,90"));
        // Besides the new price, the body must include the buy text.
        assertTrue((String) body(alert), ((String) body(alert)).contains(activity.getString(R.string.notificaciones_comprar)));
    }

    @Test
    public void invalidAddressIsWipedAndNoCodeIsOffered() throws Exception {
        MainActivity_ activity = start(new Intent()).get();
        PreferenceFragment settings = openSettings(activity);
        click(settings, "notificacionEmail");
        accept();
        type(settings, "notificacionEmailAddress", "ana@");
        // An address with no domain part gets the incorrect-address dialog, and the stored address
        // is reset to the empty string rather than kept.
        assertEquals(activity.getString(R.string.pref_dialog_email_incorrecto_title), latestDialog().getTitleView().getText().toString());
        assertEquals("", new Prefs_(app()).notificacionEmailAddress().get());
    }

    @Test
    public void settingsLeftWhileTheCodeIsSent() throws Exception {
        MainActivity_ activity = start(new Intent()).get();
        PreferenceFragment settings = openSettings(activity);
        click(settings, "notificacionEmail");
        accept();
        type(settings, "notificacionEmailAddress", "luis@example.org");
        // The code is asked for, then the settings are left before the mail is out.
        latestDialog().getActionButton(DialogAction.POSITIVE).performClick();
        NavigationView nav = activity.findViewById(R.id.navigation_view);
        // Choosing products in the drawer leaves the settings while the code mail may still be in
        // flight.
        activity.onNavigationItemSelected(nav.getMenu().findItem(R.id.nav_productos));
        assertNotNull(waitFor(() -> mailTo("luis@example.org", activity.getString(R.string.email_codigo_asunto))));
        // Once the mail is out, half a second of sleep and idling the main looper let any late
        // callback of the send run; the activity must still not be finishing.
        Thread.sleep(500);
        idle();
        assertFalse(activity.isFinishing());
    }

    /**
     * Returns the first received message whose first recipient equals to and whose subject equals
     * subject, or null; calling equals on subject also copes with a message that has no subject.
     */
    private static MimeMessage mailTo(String to, String subject) {
        try {
            for (MimeMessage m : MailServer.receivedMessages()) {
                if (m.getAllRecipients()[0].toString().equals(to) && subject.equals(m.getSubject())) {
                    return m;
                }
            }
            return null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the content as the mail library gives it, a String for a plain-text body; a failure
     * is rethrown unchecked.
     */
    private static Object body(MimeMessage mail) {
        try {
            return mail.getContent();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
