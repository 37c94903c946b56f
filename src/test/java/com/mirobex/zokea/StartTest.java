/*
 * Launches MainActivity_ twice in one Robolectric application, so the preferences the first launch
 * writes are the ones the second launch reads. The first launch must show the home screen, set
 * both flags and start the tutorial, and the second must start nothing.
 */
package com.mirobex.zokea;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.mirobex.zokea.utils.Prefs_;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start: the launcher activity on a fresh install, then a second start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void firstStartShowsHomeAndRunsFirstRunPartsOnce() {
        MainActivity_ first = Robolectric.buildActivity(MainActivity_.class).setup().get();
        // Runs what start-up posted to the main looper, so the checks below see its effects.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(first.findViewById(R.id.drawer_layout));
        assertEquals(View.VISIBLE, first.findViewById(R.id.home_no_data).getVisibility());
        Prefs_ prefs = new Prefs_(first);
        assertTrue(prefs.prefsInitialized().get());
        assertTrue(prefs.tutorialPrincipal().get());
        Intent tutorial = shadowOf(first).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());

        MainActivity_ second = Robolectric.buildActivity(MainActivity_.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Each activity has its own shadow, so null here means the second launch started no
        // activity at all, the tutorial included.
        assertNull(shadowOf(second).getNextStartedActivity());
    }
}
