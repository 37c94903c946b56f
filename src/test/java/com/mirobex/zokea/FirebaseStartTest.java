/*
 * Checks what the first start of a freshly installed app does with Firebase, and the offer
 * notifications switch. Each test calls freshInstall() to clear Firestore and the signed-in user
 * and restart the process state, then start() builds MainActivity_ and settles the main looper and
 * background threads before anything is checked.
 */
package com.mirobex.zokea;

import static com.mirobex.zokea.FirebaseDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.mirobex.zokea.utils.Prefs_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign-in, device token and remote configuration at start; the offer notifications setting. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseStartTest {

    @Test
    public void startSignsInStoresTheTokenAndTakesTheRemoteDefaults() throws Exception {
        Context app = freshInstall();
        MainActivity_ activity = start();

        // After start a user is signed in and the instance token has been copied into the
        // preferences.
        assertNotNull(FirebaseAuth.getInstance().getCurrentUser());
        Prefs_ prefs = new Prefs_(app);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), prefs.firebaseInstanceID().get());
        // The giveaway flag is stored, not merely defaulted, and is false; the contact mail is
        // empty and the giveaway drawer entry is hidden.
        assertTrue(prefs.mostrarSorteoMirobex().exists());
        assertFalse(prefs.mostrarSorteoMirobex().get());
        assertEquals("", prefs.contactMail().get());
        assertFalse(activity.navigationView.getMenu().findItem(R.id.nav_mirobex).isVisible());
    }

    @Test
    public void theOfferNotificationsSwitchSubscribesAndUnsubscribesTheTopic() throws Exception {
        freshInstall();
        MainActivity_ activity = start();
        // open selects the settings drawer item and settles, so the visible fragment is the
        // preference screen.
        open(activity, R.id.nav_settings);
        SwitchPreferenceCompat ofertas = ((PreferenceFragmentCompat) activity.getVisibleFragment())
                .findPreference("notificacionesOfertas");

        // Each click toggles the switch: the first adds the offers topic to the subscribed set,
        // the second removes it.
        ofertas.performClick();
        assertTrue(FirebaseMessaging.getSubscribedTopics().contains("NOTIFICACIONES_OFERTAS"));
        ofertas.performClick();
        assertFalse(FirebaseMessaging.getSubscribedTopics().contains("NOTIFICACIONES_OFERTAS"));
    }
}
