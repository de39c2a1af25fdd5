package com.evnerel.jpplugins;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;

public class JPSCBackupAgent extends BackupAgentHelper {
    /**
     * This key prefixes the backed-up entities. Changing it separates new backups from data
     * already stored under the old key.
     */
    static final String FILES_BACKUP_KEY = "myfiles"; /* A key to uniquely identify the set of backup data */
    static final String prodUUID = "BackupUUID-Production.txt"; /* The name of the backed up production file */
    static final String testUUID = "BackupUUID-Staging.txt"; /* The name of the backed up staging file */
    static final String devUUID = "BackupUUID-Development.txt"; /* The name of the backed up development file */

    // Allocate a helper and add it to the BackupAgent
    @Override
    public void onCreate() {
        // Back up the files of all environments.
        FileBackupHelper helper = new FileBackupHelper(this, devUUID, testUUID, prodUUID);
        // The files are named relative to the app's files directory, one per environment, all
        // under the same key.
        addHelper(FILES_BACKUP_KEY, helper);
    }
}
