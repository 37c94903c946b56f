package com.mirobex.zokea;

import static com.mirobex.zokea.JobsDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupHelper;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mirobex.zokea.backup.MyBackupAgent;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.jobs.BackgroundJobBase;
import com.mirobex.zokea.utils.Constantes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import standin.StandIns;

/**
 * Backup: a change asks the platform for a backup, and the backup agent's helpers take the files
 * that hold the products and the settings. (The helpers' copying of those files into the backup
 * and back is the platform's native code, which Robolectric does not run.)
 */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    @Before
    public void newProcess() throws Exception {
        StandIns.start();
        NewProcess.start(app());
    }

    @Test
    public void priceChangeRequestsABackupOfTheDatabaseAndSettings() throws Exception {
        MainActivity_ activity = start(new Intent()).get();
        Producto producto = producto("https://www.pccomponentes.com/teclado-mecanico-tecla-k1", 100d, true);
        openSettings(activity);
        BackupManager backupManager = new BackupManager(app());
        assertFalse(shadowOf(backupManager).isDataChanged());

        runWork(BackgroundJobBase.REGULAR_JOB_TAG);
        assertTrue(shadowOf(backupManager).isDataChanged());

        MyBackupAgent agent = Robolectric.buildBackupAgent(MyBackupAgent.class).create().get();
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(ReflectionHelpers.callInstanceMethod(agent, "getDispatcher"), "mHelpers");
        String[] files = ReflectionHelpers.getField(helpers.get("dbs"), "mFiles");
        File filesDir = ReflectionHelpers.getField(helpers.get("dbs"), "mFilesDir");
        File database = new File(filesDir, files[0]).getCanonicalFile();
        assertEquals(app().getDatabasePath(Constantes.DB_NAME).getCanonicalFile(), database);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor row = db.rawQuery("SELECT PRICE FROM PRODUCTO WHERE ID = ?", new String[]{producto.getId().toString()})) {
            assertTrue(row.moveToFirst());
            assertEquals(79.90, row.getDouble(0), 0.001);
        }
        db.close();

        String[] prefGroups = ReflectionHelpers.getField(helpers.get("prefs"), "mPrefGroups");
        File prefs = new File(app().getDataDir(), "shared_prefs/" + prefGroups[0] + ".xml");
        assertTrue(new String(Files.readAllBytes(prefs.toPath()), StandardCharsets.UTF_8).contains("name=\"actualizarAuto\""));
    }
}
