/*
 * Holds the Gson-bound contents of an update package's manifest.json and derives its version step.
 * The static versions helper normalises version strings, and the package, the row planner and the
 * service's chain resolver all share it. A blank before side therefore always reads as 1.0.0, and
 * a blank after side as the before value. The update service reads the package-private lists and
 * arrays directly when it applies a package.
 */
package com.selladex.dlc_manager.client.update;

import com.google.gson.JsonArray;

import java.util.List;
import java.util.Map;

/**
 * The manifest.json at the root of an update package zip, read by Gson field for field.
 * The files to lay in are the zip entries under files/, so they are not listed here.
 */
public class DlcUpdateManifest {
    private VersionInfo version;
    private Map<String, String> changelog;
    private boolean hidden;
    /** Paths that must already be in the DLC folder for the package to apply. */
    List<String> requires;
    /** Paths removed from the DLC folder. */
    List<String> delete;
    /** Entries handed to the required and remote DLC lists. */
    JsonArray required;
    JsonArray remote;

    public VersionInfo getVersion() {
        return version;
    }

    /** The changelog for the language, else en_us, else any, else "". */
    public String resolveChangelog(String lang) {
        return DlcUpdateMeta.pickChangelog(changelog, lang);
    }

    /** A hidden package forces the prompt: Apply only. */
    public boolean isHidden() {
        return hidden;
    }

    /**
     * Never returns null, so DlcUpdatePackage.toMeta can hand the result straight to a history
     * entry; a manifest without a changelog gives an empty map.
     */
    Map<String, String> changelogs() {
        return changelog == null ? Map.of() : changelog;
    }

    /** The version step: base and DLC before, base and DLC after (blank after = unchanged). */
    public static class VersionInfo {
        private String base;
        private String dlcOld;
        private String baseNew;
        private String dlcNew;

        public String getBase() {
            return base;
        }

        public String getDlcOld() {
            return dlcOld;
        }

        /** The base after the step; a blank reads as unchanged. */
        public String getBaseNew() {
            return versions()[2];
        }

        /** The DLC version after the step; a blank reads as unchanged. */
        public String getDlcNew() {
            return versions()[3];
        }

        /** {base, dlc} before the step, then after it, as DlcUpdateManifest.versions reads them. */
        String[] versions() {
            return DlcUpdateManifest.versions(base, dlcOld, baseNew, dlcNew);
        }

        /** True when the manifest names at least one "after" version. */
        boolean hasTarget() {
            // Here a blank falls back to empty instead of to the before version, so a manifest
            // with both after sides blank or missing has no target. It is then refused on import
            // and skipped when the service lists packages.
            return !norm(baseNew, "").isEmpty() || !norm(dlcNew, "").isEmpty();
        }
    }

    /**
     * {base, dlc} before a step, then {base, dlc} after it: blanks before read as 1.0.0, and a
     * blank side after keeps its old value.
     */
    static String[] versions(String base, String dlc, String baseNew, String dlcNew) {
        String b = norm(base, "1.0.0");
        String d = norm(dlc, "1.0.0");
        // Example: base " 2.0 ", dlc null, baseNew "" and dlcNew "1.1" give {"2.0", "1.0.0",
        // "2.0", "1.1"}; the new base falls back to the trimmed old one.
        return new String[]{b, d, norm(baseNew, b), norm(dlcNew, d)};
    }

    private static String norm(String value, String blank) {
        // Non-blank values are trimmed, so keys built from them ignore surrounding spaces.
        return value == null || value.isBlank() ? blank : value.trim();
    }
}
