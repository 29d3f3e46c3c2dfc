/*
 * Posted by MigrationActivity once migration data is stored. It schedules the sync workers, then
 * closes that activity and the activities beneath it that share its affinity.
 */
package in.pribelix.mdm.ui.misc;

import app.util.ResourceFileUtils;

final class MigrationFinishTask implements Runnable {
    final MigrationActivity activity;

    MigrationFinishTask(MigrationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        ResourceFileUtils.scheduleSyncWorkers();
        activity.finishAffinity();
    }
}
