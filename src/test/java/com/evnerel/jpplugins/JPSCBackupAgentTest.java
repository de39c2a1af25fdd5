/*
 * Builds the backup agent named by the manifest and reads, by reflection, the helpers it
 * registered, to check their key, directory and file list.
 */
package com.evnerel.jpplugins;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.backup.BackupAgentHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

// Robolectric runs no backup transport, so the files are not read here: the test checks that the
// manifest's agent backs up the three UUID files of the files directory under "myfiles".
@RunWith(RobolectricTestRunner.class)
public class JPSCBackupAgentTest {
    @Test
    public void manifestAgentBacksUpTheUuidFilesUnderMyfiles() throws Exception {
        // Taken from the manifest's application entry, so the test fails if the manifest names
        // another agent or none.
        String agentName = RuntimeEnvironment.getApplication().getApplicationInfo().backupAgentName;
        // asSubclass throws ClassCastException if the named class is not a BackupAgentHelper.
        BackupAgentHelper agent = Robolectric.setupBackupAgent(Class.forName(agentName).asSubclass(BackupAgentHelper.class));
        // The dispatcher keeps its helpers by key in a private map; a size of 1 means no other key
        // is backed up.
        Map<String, Object> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        assertEquals(1, helpers.size());
        Object helper = helpers.get("myfiles");
        assertEquals(agent.getFilesDir(), ReflectionHelpers.getField(helper, "mFilesDir"));
        // Order counts: assertArrayEquals compares element by element.
        assertArrayEquals(new String[] {"BackupUUID-Development.txt", "BackupUUID-Staging.txt", "BackupUUID-Production.txt"},
                ReflectionHelpers.getField(helper, "mFiles"));
    }
}
