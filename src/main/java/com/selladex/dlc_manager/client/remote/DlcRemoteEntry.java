/*
 * Adds nothing to DlcRequiredEntry; the subtype only keeps remote entries typed apart from
 * required ones.
 */
package com.selladex.dlc_manager.client.remote;

import com.google.gson.JsonObject;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;

/**
 * One optional DLC file an update offers; same JSON shape and folders as a required entry.
 */
public class DlcRemoteEntry extends DlcRequiredEntry {
    public DlcRemoteEntry(JsonObject json) {
        super(json);
    }
}
