/*
 * Registers the app's database file and its shared preferences file with Android's key/value
 * backup, under the keys "dbs" and "prefs". onBackup and onRestore pass the work to the registered
 * helpers while holding the shared lock from Constantes. Other code that takes the same lock
 * therefore cannot change the files during a copy. After a restore, the restored preference
 * contents are logged.
 */
package com.mirobex.zokea.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.mirobex.zokea.utils.Constantes;
import com.mirobex.zokea.utils.Prefs_;

import java.io.IOException;

public class MyBackupAgent extends BackupAgentHelper {
    private static final String TAG = "MyBackupAgent";

    // A key to uniquely identify the set of backup data.
    static final String DBS_BACKUP_KEY = "dbs";
    /**
     * Helper keys are stored with the backup data, and restore routes each entity to the helper
     * registered under the same key. Renaming a key stops existing backups from restoring into
     * that helper.
     */
    static final String PREFS_BACKUP_KEY = "prefs";


    @Override
    public void onCreate() {

        Log.d(TAG, "onCreate, addHelper: ../databases/" + Constantes.DB_NAME);
        // Add a backup agent for databases.
        BackupHelper dbs = new FileBackupHelper(this, "../databases/" + Constantes.DB_NAME);
        // FileBackupHelper resolves names against the app's files directory, so the
        // "../databases/" prefix reaches the database directory that sits beside it.
        addHelper(DBS_BACKUP_KEY, dbs);

        // Add a backup agent for the shared preferences file.
        BackupHelper prefsHelper =
                new SharedPreferencesBackupHelper(this, Constantes.PREF_NAME);

        // Restore writes back into the preferences file named by Constantes.PREF_NAME, the same
        // file onRestoreFinished reads.
        addHelper(PREFS_BACKUP_KEY, prefsHelper);
    }

    @Override
    public void onRestoreFinished() {
        super.onRestoreFinished();
        Log.v(TAG, "onRestoreFinished");

        // The restored preferences are logged twice: once read directly by file name, and once
        // through the Prefs_ wrapper.
        Log.v(TAG, "getSharedPreferences: " + getSharedPreferences(Constantes.PREF_NAME, MODE_PRIVATE).getAll().toString());
        Log.v(TAG, "prefs.getSharedPreferences: " + new Prefs_(this).getSharedPreferences().getAll().toString());
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                         ParcelFileDescriptor newState) throws IOException {
        Log.v(TAG, "onBackup called");

        // Hold the lock while the FileBackupHelper performs backup
        synchronized (Constantes.sDataLock) {
            super.onBackup(oldState, data, newState);
        }
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode,
                          ParcelFileDescriptor newState) throws IOException {
        Log.v(TAG, "onRestore called");

        // Hold the lock while the FileBackupHelper restores the file
        synchronized (Constantes.sDataLock) {
            super.onRestore(data, appVersionCode, newState);
        }
    }

}
