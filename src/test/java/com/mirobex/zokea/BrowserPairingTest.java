/*
 * Drives the sync screen through Robolectric. Each test seeds Firestore documents through
 * FirebaseFirestore, starts MainActivity_, and checks both the screen and the stored documents,
 * which it reads back with document and collection. The scan helper hands a Barcode straight to
 * the screen's embedded BarcodeReaderFragment, so pairing runs without a camera. A code of the
 * form ZOKEA#id#ZOKEA names a browser under extension, and pairing appends a device entry to that
 * browser's devices list. Unlinking deletes the entry under devices/TOKEN/browser and empties the
 * browser's paired collection. The last test calls RemoteDatabaseService_ directly to show what it
 * answers while no token is stored.
 */
package com.mirobex.zokea;

import static com.mirobex.zokea.FirebaseDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.mirobex.zokea.fragments.HomeFragment;
import com.mirobex.zokea.fragments.SyncFragment;
import com.mirobex.zokea.services.RemoteDatabaseService_;
import com.mirobex.zokea.utils.Prefs_;
import com.notbytes.barcode_reader.BarcodeReaderFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The sync screen: browsers linked to this device, pairing by QR code, unlinking. */
@RunWith(RobolectricTestRunner.class)
public class BrowserPairingTest {

    /**
     * Context that freshInstall returns, reused by the tests that write preferences or fetch the
     * service.
     */
    private Context app;

    @Before
    public void setUp() throws Exception {
        // Runs before every test, so each test begins from freshInstall's state rather than from
        // the documents and preferences the previous test wrote.
        app = freshInstall();
    }

    /**
     * Assumes the visible fragment is the SyncFragment and that it hosts the reader under
     * R.id.barcode_fragment; otherwise the cast or the lookup fails.
     */
    private static void scan(MainActivity_ activity, String code) throws Exception {
        SyncFragment sync = (SyncFragment) activity.getVisibleFragment();
        Barcode barcode = new Barcode();
        // Both fields carry the same text, so the screen sees the code whichever field it reads.
        barcode.rawValue = code;
        barcode.displayValue = code;
        ((BarcodeReaderFragment) sync.getChildFragmentManager().findFragmentById(R.id.barcode_fragment))
                .onBarcodeScanned(barcode);
        // Lets the work started by the scan finish before the caller asserts on documents or
        // messages.
        settle();
    }

    @Test
    public void syncScreenListsTheLinkedBrowsersAndUnlinksThem() throws Exception {
        // spainWithToken supplies TOKEN and the BROWSER entry; together with the second document
        // below, they make the two rows counted later.
        spainWithToken(app);
        Map<String, Object> second = new HashMap<>();
        second.put("browser_id", "SECOND-BROWSER");
        second.put("date", new Timestamp(1706745600, 0));
        // Adds a second linked browser directly under devices/TOKEN/browser, next to the one
        // spainWithToken stored.
        FirebaseFirestore.getInstance().collection("devices").document(TOKEN).collection("browser").document("SECOND-BROWSER").set(second);
        MainActivity_ activity = start();

        open(activity, R.id.nav_sync);
        RecyclerView list = activity.findViewById(R.id.qr_devices);
        // Lays out the RecyclerView so that its row views exist; getChildAt would otherwise have
        // nothing to return.
        layout(list);
        settle();
        assertEquals(2, list.getAdapter().getItemCount());
        assertNotNull(findText(list, "Navegador de ejemplo"));

        // Both unlinked in quick succession: the second tap comes before the first removal is shown.
        list.getChildAt(0).findViewById(R.id.device_unlink_button).performClick();
        // Sleeps briefly without settling, so the first removal is still pending and the second
        // row is still at index 1 when it is tapped.
        Thread.sleep(300);
        list.getChildAt(1).findViewById(R.id.device_unlink_button).performClick();
        settle();
        assertEquals(0, list.getAdapter().getItemCount());
        // Both Firestore entries are deleted, and the browser's own paired collection is emptied
        // as well.
        assertNull(document("devices/" + TOKEN + "/browser/SECOND-BROWSER"));
        assertNotNull(findText(activity.getWindow().getDecorView(), "Navegador desvinculado"));
        assertNull(document("devices/" + TOKEN + "/browser/" + BROWSER));
        assertTrue(collection("extension/" + BROWSER + "/paired").isEmpty());
    }

    @Test
    public void aScannedCodePairsTheDeviceWithThatBrowser() throws Exception {
        // A browser document with a name and an empty devices list is what the scan appends to.
        Map<String, Object> browser = new HashMap<>();
        browser.put("name", "Portatil");
        browser.put("devices", new ArrayList<>());
        FirebaseFirestore.getInstance().collection("extension").document("NEW-BROWSER").set(browser);
        // Only the country is set here, with no token from spainWithToken.
        new Prefs_(app).pais().put("ES");
        MainActivity_ activity = start();

        open(activity, R.id.nav_sync);
        // The camera area is visible as soon as the screen opens; the third test, which starts
        // with a linked browser, taps sync_add_button first.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.qr_layout_camera).getVisibility());
        scan(activity, "ZOKEA#NEW-BROWSER#ZOKEA");

        // Exactly one entry is appended, carrying this install's firebaseInstanceID as device_id
        // and paired set to false.
        List<?> devices = (List<?>) document("extension/NEW-BROWSER").get("devices");
        assertEquals(1, devices.size());
        Map<?, ?> device = (Map<?, ?>) devices.get(0);
        assertEquals(new Prefs_(app).firebaseInstanceID().get(), device.get("device_id"));
        assertEquals(false, device.get("paired"));
        assertTrue(activity.getVisibleFragment() instanceof HomeFragment);
        assertNotNull(findText(activity.getWindow().getDecorView(), "Navegador vinculado correctamente"));
    }

    @Test
    public void theScannerRejectsOtherCodesAndSaysWhenAlreadyPaired() throws Exception {
        spainWithToken(app);
        MainActivity_ activity = start();
        open(activity, R.id.nav_sync);
        activity.findViewById(R.id.sync_add_button).performClick();
        settle();

        scan(activity, "https://example.com/qr");
        assertNotNull(findText(activity.getWindow().getDecorView(), "Código QR no válido"));
        // Scanning the code of the browser that is already linked only shows a message, and the
        // devices list stays at one entry with no duplicate.
        scan(activity, "ZOKEA#" + BROWSER + "#ZOKEA");
        assertNotNull(findText(activity.getWindow().getDecorView(), "Ya está vinculado a ese navegador"));
        assertEquals(1, ((List<?>) document("extension/" + BROWSER).get("devices")).size());

        // The scanner reads on after that answer: a code for a new browser pairs it.
        Map<String, Object> browser = new HashMap<>();
        browser.put("name", "Portatil");
        browser.put("devices", new ArrayList<>());
        FirebaseFirestore.getInstance().collection("extension").document("NEW-BROWSER").set(browser);
        scan(activity, "ZOKEA#NEW-BROWSER#ZOKEA");
        assertEquals(1, ((List<?>) document("extension/NEW-BROWSER").get("devices")).size());
    }

    @Test
    public void beforeATokenIsStoredNoBrowserIsLinked() {
        // Used without any activity and without a token.
        RemoteDatabaseService_ service = RemoteDatabaseService_.getInstance_(app);
        List<Object> answers = new ArrayList<>();

        service.readLinkBrowsers(answers::add);
        service.checkIsPaired(BROWSER, answers::add);

        // The asserts read answers right after the two calls, so both callbacks have already run,
        // in call order: an empty list of linked browsers, then false from checkIsPaired.
        assertEquals(new ArrayList<>(), answers.get(0));
        assertEquals(false, answers.get(1));
    }
}
