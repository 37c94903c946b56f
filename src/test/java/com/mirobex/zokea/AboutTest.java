/*
 * Checks that a store suggested through the help screen's dialog reaches the remote database as a
 * single document of the sugerencia collection. The document must hold the typed name and a
 * Firestore timestamp, and a thanks message must appear. FirebaseDriver's helpers reset the
 * install, start the app, click by label and read the collection back.
 */
package com.mirobex.zokea;

import static com.mirobex.zokea.FirebaseDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.DocumentSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The About screen's "suggest a store" link. */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    @Test
    public void aSuggestedStoreIsWrittenToTheDatabase() throws Exception {
        freshInstall();
        MainActivity_ activity = start();
        open(activity, R.id.nav_help);

        click(activity.getWindow().getDecorView(), "Sugerir tienda");
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getInputEditText().setText("Tienda del barrio");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // settle lets the write and its completion callback run before the collection is read and
        // the thanks text is searched.
        settle();

        List<DocumentSnapshot> suggestions = collection("sugerencia");
        assertEquals(1, suggestions.size());
        assertEquals("Tienda del barrio", suggestions.get(0).getData().get("tienda"));
        // The date must be stored as a Firestore Timestamp, not as a string or a number.
        assertTrue(suggestions.get(0).getData().get("fecha") instanceof Timestamp);
        assertNotNull(findText(activity.getWindow().getDecorView(), "¡Gracias por tu sugerencia!"));
    }
}
