/*
 * Both methods go to DlcRequiredManager's shared helpers with this list's own file name, so
 * reading, replacing entries by name and writing work exactly as they do for the required list.
 */
package com.selladex.dlc_manager.client.remote;

import com.google.gson.JsonArray;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;

import java.util.List;

/**
 * The remote (optional) DLC list, kept like the required one but in dlcRoot/remote.json.
 */
public final class DlcRemoteManager {
    private static final String LIST_FILE = "remote.json";

    private DlcRemoteManager() {
    }

    /** The remote entries whose file is not in its folder, in list order. */
    public static List<DlcRemoteEntry> collectMissing() {
        // The DlcRemoteEntry constructor serves as factory, so the shared reader returns remote
        // entries.
        return DlcRequiredManager.collectMissing(LIST_FILE, DlcRemoteEntry::new);
    }

    /** Adds entries from an update package; an entry replaces a listed one with the same name. */
    public static void addEntries(JsonArray entries) {
        DlcRequiredManager.addEntries(LIST_FILE, entries);
    }
}
