/*
 * Loads the DLC folder's update state once and runs the pending-package check against that same
 * state, so the versions, history and pending chain the manager screen sees agree. includeSkipped
 * is true, so skipped or rolled-back chains are still offered here.
 */
package com.selladex.dlc_manager.client.update;

import java.nio.file.Path;
import java.util.List;

/** Reads the update state of a DLC folder in one go for the update manager screen. */
public final class DlcUpdateRuntime {
    private DlcUpdateRuntime() {
    }

    public static ClientUpdateSnapshot loadClientSnapshot(Path dlcRoot) {
        DlcUpdateService.State state = DlcUpdateService.loadState(dlcRoot);
        return new ClientUpdateSnapshot(state, DlcUpdateService.checkForUpdates(dlcRoot, state, true));
    }

    /** The versions, rollback mode, pending updates and applied history, read together. */
    public static class ClientUpdateSnapshot {
        /** The DLC version. */
        public final String currentVersion;
        public final String baseVersion;
        /** The "base+dlc" version a rollback left, or null. */
        public final String rollbackFrom;
        /** True while rolled-back updates wait for re-apply. */
        public final boolean rolledBackMode;
        public final DlcUpdateService.UpdateCheckResult updateCheck;
        /** The applied updates, oldest first. */
        public final List<DlcUpdateMeta> history;

        ClientUpdateSnapshot(DlcUpdateService.State state, DlcUpdateService.UpdateCheckResult updateCheck) {
            this.currentVersion = state.dlc;
            this.baseVersion = state.base;
            this.rollbackFrom = state.rollbackFrom;
            // Rollback mode needs both a remembered version and at least one undone update left to
            // re-apply.
            this.rolledBackMode = state.rollbackFrom != null && !state.undone.isEmpty();
            this.updateCheck = updateCheck;
            // The state's history list is shared as it is, not copied.
            this.history = state.history;
        }
    }
}
