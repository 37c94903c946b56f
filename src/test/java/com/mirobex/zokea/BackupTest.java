/*
 * Tests the backup path end to end under Robolectric. A regular background job marks data as
 * changed with BackupManager, and the backup agent writes its entities into an output whose
 * contents are replayed as restore input. The database and settings file are then wiped, the agent
 * restores them, and a new start must show the old price and setting. The shadow class gives the
 * agent's file helpers real byte copying, which the test depends on.
 */
package com.mirobex.zokea;

import static com.mirobex.zokea.JobsDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import androidx.preference.ListPreference;

import com.mirobex.zokea.backup.MyBackupAgent;
import com.mirobex.zokea.entities.Producto;
import com.mirobex.zokea.jobs.BackgroundJobBase;
import com.mirobex.zokea.utils.Constantes;
import com.orm.SugarContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowBackupDataOutput;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.StandIns;

/**
 * Backup: a change asks the platform for a backup; the platform's backup pass runs the backup
 * agent, and a restore on a new device brings the products and the settings back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BackupTest.ShadowFileBackupHelperBase.class)
public class BackupTest {

    /**
     * The platform's native part of the file helpers, which Robolectric lacks: each file that exists
     * goes into the backup as one entity under its key, and comes back into the file on restore.
     */
    @Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
    public static class ShadowFileBackupHelperBase {

        /**
         * Files and keys are paired by index, so both arrays must be the same length. The old and
         * new state descriptors are ignored, so every call writes every existing file in full.
         */
        @Implementation
        protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
                ParcelFileDescriptor newState, String[] files, String[] keys) {
            try {
                for (int i = 0; i < files.length; i++) {
                    // A missing file is skipped rather than written as an empty entity.
                    if (!new File(files[i]).exists()) {
                        continue;
                    }
                    byte[] bytes = Files.readAllBytes(Paths.get(files[i]));
                    data.writeEntityHeader(keys[i], bytes.length);
                    data.writeEntityData(bytes, bytes.length);
                }
            } catch (IOException e) {
                // This signature cannot throw the checked IOException, so it is rethrown unchecked
                // and fails the test.
                throw new UncheckedIOException(e);
            }
        }

        @Implementation
        protected boolean writeFile(File f, BackupDataInputStream in) throws IOException {
            // in.size() is the entity's data length, so the whole entity is read into one array
            // and replaces the file's contents.
            byte[] bytes = new byte[in.size()];
            new DataInputStream(in).readFully(bytes);
            Files.write(f.toPath(), bytes);
            return true;
        }
    }

    @Before
    public void newProcess() throws Exception {
        StandIns.start();
        NewProcess.start(app());
    }

    @Test
    public void changesAreBackedUpAndRestoredOnANewDevice() throws Exception {
        MainActivity_ activity = start(new Intent()).get();
        Producto producto = producto("https://www.pccomponentes.com/teclado-mecanico-tecla-k1", 100d, true);
        // The setting is changed through the settings screen so the value read after the restore
        // can be compared with "60".
        choose(openSettings(activity), "tiempoActualizacionPrioritarios", "60");
        BackupManager backupManager = new BackupManager(app());
        // Nothing has asked for a backup yet; the flag is expected to turn on only after the
        // regular job.
        assertFalse(shadowOf(backupManager).isDataChanged());

        // The product was created at 100, and the 79.90 checked after the restore comes from this
        // job's run, so the backup must capture the job's update.
        runWork(BackgroundJobBase.REGULAR_JOB_TAG);
        assertTrue(shadowOf(backupManager).isDataChanged());

        // The platform's backup pass.
        MyBackupAgent agent = Robolectric.buildBackupAgent(MyBackupAgent.class).create().get();
        BackupDataOutput output = BackupDataOutputFactory.newInstance();
        // A null old state means there is no earlier backup to compare against.
        agent.onBackup(null, output, state());
        BackupDataInputBuilder backup = BackupDataInputBuilder.newBuilder();
        // The entities captured by the shadowed output are copied into an input builder, which is
        // what onRestore reads.
        for (BackupDataEntity entity : ((ShadowBackupDataOutput) Shadow.extract(output)).getEntities()) {
            backup.addEntity(entity);
        }

        // A new device: no database, no settings; the platform restores before the app starts.
        SugarContext.terminate();
        app().deleteDatabase(Constantes.DB_NAME);
        Files.delete(new File(app().getDataDir(), "shared_prefs/" + Constantes.PREF_NAME + ".xml").toPath());
        agent.onRestore(backup.build(), 1, state());

        // The app's next start is a new process: the settings are read afresh from their file.
        ReflectionHelpers.setStaticField(Class.forName("android.app.ContextImpl"), "sSharedPrefsCache", null);

        // The database is reopened over the restored file, and the app's singletons are reset as
        // in a fresh process before the next start.
        SugarContext.init(app());
        NewProcess.start(app());
        MainActivity_ restored = start(new Intent()).get();
        // reload reads the product again from the restored database, so the saved object must keep
        // its id across the restore.
        assertEquals(79.90, reload(producto).price, 0.001);
        assertEquals("60", ((ListPreference) openSettings(restored).findPreference("tiempoActualizacionPrioritarios")).getValue());
    }

    /**
     * Each call opens a new empty temporary file read-write, so every backup or restore here
     * starts without a previous state.
     */
    private static ParcelFileDescriptor state() throws IOException {
        return ParcelFileDescriptor.open(File.createTempFile("backup", "state"),
                ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
