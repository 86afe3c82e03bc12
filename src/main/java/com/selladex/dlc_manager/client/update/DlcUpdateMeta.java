/*
 * Records one version step with its changelogs and, once applied, the name of its backup folder;
 * the service keeps these records in the state file's history and undone lists. Steps are compared
 * by their "base+dlc" keys. That comparison matches rolled-back entries to pending packages and
 * removes them again on re-apply.
 */
package com.selladex.dlc_manager.client.update;

import java.util.Map;

/**
 * One update in the history (or undone by a rollback): its versions before and after, its
 * changelogs, and the backup folder that undoes it. Stored by Gson in the update state file.
 */
public class DlcUpdateMeta {
    private final String baseOld;
    private final String dlcOld;
    private final String baseNew;
    private final String dlcNew;
    private final Map<String, String> changelog;
    /** Folder name under update_backups/ that holds what this update replaced. */
    String backup;

    public DlcUpdateMeta(String baseOld, String dlcOld, String baseNew, String dlcNew, Map<String, String> changelog) {
        this.baseOld = baseOld;
        this.dlcOld = dlcOld;
        this.baseNew = baseNew;
        this.dlcNew = dlcNew;
        this.changelog = changelog;
    }

    public String getBaseOld() {
        return baseOld;
    }

    public String getDlcOld() {
        return dlcOld;
    }

    public String getBaseNew() {
        return baseNew;
    }

    public String getDlcNew() {
        return dlcNew;
    }

    public String resolveChangelog(String lang) {
        return pickChangelog(changelog, lang);
    }

    /** "base+dlc" before the update. */
    String oldKey() {
        return baseOld + "+" + dlcOld;
    }

    /** "base+dlc" after the update. */
    String newKey() {
        return baseNew + "+" + dlcNew;
    }

    /** True when the other update moves between the same two versions. */
    boolean sameStep(DlcUpdateMeta other) {
        // Changelogs and backup are ignored, so an undone entry matches a fresh one built from the
        // same package.
        return oldKey().equals(other.oldKey()) && newKey().equals(other.newKey());
    }

    /** The text for lang, else en_us, else the first one, else "". */
    static String pickChangelog(Map<String, String> changelog, String lang) {
        if (changelog == null || changelog.isEmpty()) {
            return "";
        }
        String text = lang == null ? null : changelog.get(lang);
        if (text == null) {
            text = changelog.get("en_us");
        }
        if (text == null) {
            // Falls back to the first value in the map's iteration order.
            text = changelog.values().iterator().next();
        }
        // A null value stored under the chosen key still yields "", never null.
        return text == null ? "" : text;
    }
}
