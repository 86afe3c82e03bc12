/*
 * Builds the ordered list of rows the update manager shows, from the applied history, the
 * rolled-back list, the pending chain and the mod's self-update history. Each group is walked from
 * its last element to its first, so the newest entries come first within it. Every row carries a
 * DlcUpdateMeta and derives its display versions from it, using the same normalisation as
 * manifests. The result also reports whether any Apply row exists.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Turns the update state into the manager's rows, newest first: pending updates (Apply), then
 * rolled-back updates (Re-apply), then the applied history (Rollback), then the mod's own
 * self-updates (the newest can roll back to the previous mod version).
 */
public final class DlcUpdateRowPlanner {
    private DlcUpdateRowPlanner() {
    }

    public enum Action { NONE, ROLLBACK, REUPDATE, UPDATE, MANAGER_ROLLBACK }

    public enum Type { UPDATE, MANAGER }

    /**
     * baseVersion and currentVersion are part of the screen's call; the rows come from the lists
     * alone, since every row carries its own versions.
     */
    public static PlanResult planClientRows(List<DlcUpdateMeta> history,
                                            DlcSelfUpdateService.SelfUpdateHistory selfUpdateHistory,
                                            DlcUpdateService.UpdateCheckResult updateCheck,
                                            boolean rolledBackMode,
                                            String baseVersion,
                                            String currentVersion) {
        List<UpdateRow> rows = new ArrayList<>();
        // Outside rollback mode the undone list is treated as empty, so there are no Re-apply rows
        // and the filter below removes nothing.
        List<DlcUpdateMeta> undone = updateCheck == null || !rolledBackMode ? List.of() : updateCheck.undone;
        boolean visible = false;
        List<DlcUpdatePackage> pending = updateCheck == null ? List.of() : updateCheck.getUpdates();
        // The pending chain is in apply order, so walking it backwards lists its final target
        // first.
        for (int i = pending.size() - 1; i >= 0; i--) {
            DlcUpdateMeta meta = pending.get(i).toMeta();
            // Hidden packages are forced by the prompt; rolled-back ones get a Re-apply row instead.
            boolean reapply = undone.stream().anyMatch(meta::sameStep);
            if (!pending.get(i).getManifest().isHidden() && !reapply) {
                rows.add(new UpdateRow(meta, null, Action.UPDATE, Type.UPDATE));
                visible = true;
            }
        }
        for (int i = undone.size() - 1; i >= 0; i--) {
            rows.add(new UpdateRow(undone.get(i), null, Action.REUPDATE, Type.UPDATE));
        }
        // Rolling back to an update's old version undoes it and everything after it.
        for (int i = history == null ? -1 : history.size() - 1; i >= 0; i--) {
            // Each history row rolls back to its own old key. With DLC steps 1.0.0 to 1.1 and 1.1
            // to 1.2, the rows target 1.0.0+1.1, then 1.0.0+1.0.0.
            rows.add(new UpdateRow(history.get(i), history.get(i).oldKey(), Action.ROLLBACK, Type.UPDATE));
        }
        if (selfUpdateHistory != null) {
            var entries = selfUpdateHistory.entries;
            for (int i = entries.size() - 1; i >= 0; i--) {
                var entry = entries.get(i);
                // Only the last self-update entry gets a rollback button, which targets its from
                // version; older entries show with no action.
                boolean newest = i == entries.size() - 1;
                // The versions sit on the DLC side so the screen's label swaps "DLC" for "Manager".
                rows.add(new UpdateRow(new DlcUpdateMeta(null, entry.from, null, entry.to, Map.of()),
                        newest ? entry.from : null, newest ? Action.MANAGER_ROLLBACK : Action.NONE, Type.MANAGER));
            }
        }
        // hasVisibleUpdates counts Apply rows only, so a chain that is all hidden or all rolled
        // back reports false.
        return new PlanResult(rows, visible);
    }

    public static class PlanResult {
        public final List<UpdateRow> rows;
        /** True when some pending update shows an Apply row. */
        public final boolean hasVisibleUpdates;

        PlanResult(List<UpdateRow> rows, boolean hasVisibleUpdates) {
            this.rows = rows;
            this.hasVisibleUpdates = hasVisibleUpdates;
        }
    }

    public static class UpdateRow {
        public final DlcUpdateMeta meta;
        /** The version the row's button rolls back to, or null. */
        public final String rollbackTarget;
        public final Action action;
        public final Type type;
        /** "base+dlc" before and after; blanks read as 1.0.0 and a blank new side as unchanged. */
        public final String displayOldVersion;
        public final String displayNewVersion;

        UpdateRow(DlcUpdateMeta meta, String rollbackTarget, Action action, Type type) {
            this.meta = meta;
            this.rollbackTarget = rollbackTarget;
            this.action = action;
            this.type = type;
            // Example: a manager row from "1.2" to "1.3" has null base sides, so it displays
            // 1.0.0+1.2 and 1.0.0+1.3.
            String[] v = DlcUpdateManifest.versions(meta.getBaseOld(), meta.getDlcOld(), meta.getBaseNew(), meta.getDlcNew());
            this.displayOldVersion = v[0] + "+" + v[1];
            this.displayNewVersion = v[2] + "+" + v[3];
        }
    }
}
