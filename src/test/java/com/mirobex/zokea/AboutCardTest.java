/*
 * Drives the about card through the real MainActivity under Robolectric. It opens the drawer's
 * help item, then taps each link or action by its visible label and checks the intent or dialog
 * the tap produced. find walks the view tree depth first. tap finds, clicks, lets queued work run
 * through UserRun.settle, and then takes the next started activity from the activity's shadow.
 */
package com.mirobex.zokea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The about card, opened from the drawer's help item. */
@RunWith(RobolectricTestRunner.class)
public class AboutCardTest {

    /**
     * Matches on the content description first, then on a TextView's text, and returns the first
     * hit in depth-first order, so a label shown twice resolves to the earlier view.
     * String.valueOf turns a null description into the text "null" instead of failing.
     */
    private static View find(View root, String label) {
        if (label.contentEquals(String.valueOf(root.getContentDescription()))
                || (root instanceof TextView && label.contentEquals(((TextView) root).getText()))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the card's link or action with this label; returns what it started, if anything. */
    private static Intent tap(MainActivity_ activity, String label) {
        View button = find(activity.findViewById(R.id.about_content), label);
        // The label is the assertion message, so a failing run names the control it could not
        // find.
        assertNotNull(label, button);
        button.performClick();
        UserRun.settle();
        // Null when the tap started no activity, as when it only opened a dialog.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void cardLinksAndActions() throws Exception {
        MainActivity_ activity = UserRun.start("ES");
        // Without this clear, the first tap would return the intro started at launch instead of
        // its own intent.
        shadowOf(activity).clearNextStartedActivities(); // the first start's intro
        activity.onNavigationItemSelected(activity.navigationView.getMenu().findItem(R.id.nav_help));
        UserRun.settle();
        View card = activity.findViewById(R.id.about_content);
        assertNotNull(find(card, "Zokea"));
        assertNotNull(find(card, "Sigue los precios de tus productos"));

        // The "suggest a store" link is tested with the database (AboutTest).
        tap(activity, "Novedades");
        // Novedades opens a dialog rather than an activity, so the intent its tap returns is
        // ignored and the latest dialog's title is checked instead.
        assertEquals("Novedades", ((MaterialDialog) UserRun.dialog()).getTitleView().getText().toString());

        Intent email = tap(activity, "Email");
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("Contacto desde la aplicación", email.getStringExtra(Intent.EXTRA_SUBJECT));
        Intent store = tap(activity, "Zokea en Google Play");
        assertTrue(store.getDataString().startsWith("https://play.google.com/store/apps/details"));
        Intent share = tap(activity, "Share");
        // The started intent carries the send intent as its EXTRA_INTENT, as a chooser does, so
        // the action is read from that extra.
        assertEquals(Intent.ACTION_SEND, share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        Intent invite = tap(activity, "Invitar amigos");
        // For the invite, the test checks only that some activity was started.
        assertNotNull(invite);
        Intent web = tap(activity, "Página web");
        assertEquals("http://app.example", web.getDataString());
        Intent feedback = tap(activity, "Feedback");
        assertEquals("Enviar opinión", feedback.getStringExtra(Intent.EXTRA_SUBJECT));
        Intent help = tap(activity, "Help");
        assertEquals(TutorialActivity.class.getName(), help.getComponent().getClassName());
        assertEquals(3, help.getIntExtra("tutorial_id", -1));
    }
}
