/*
 * Each entry is built straight from one JSON object and checks the file system on its own.
 * resolveFile maps the target to a root folder read from DlcPathConfig, then appends the file
 * path. isMissing is what the managers and the download screen use to decide what still needs
 * fetching.
 */
package com.selladex.dlc_manager.client.required;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

/**
 * One DLC file an update asks for: {"name", "url", "target", "file"}. The target picks the folder
 * (dlc, tacz, resourcepack or datapack; anything else means dlc) and file is the path inside it.
 */
public class DlcRequiredEntry {
    private final String name;
    private final String url;
    private final String target;
    private final String file;

    public DlcRequiredEntry(JsonObject json) {
        this.name = text(json, "name");
        this.url = text(json, "url");
        this.target = text(json, "target");
        this.file = text(json, "file");
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    /** Where the file belongs: the target's root from the settings' paths, then the file path. */
    public Path resolveFile() {
        // Matched case-insensitively; an empty or unknown target uses the dlc root.
        String root = switch (target.toLowerCase(Locale.ROOT)) {
            case "tacz" -> DlcPathConfig.getTaczRootRaw();
            case "resourcepack" -> DlcPathConfig.getResourcepackRootRaw();
            case "datapack" -> DlcPathConfig.getDatapackRootRaw();
            default -> DlcPathConfig.getDlcRootRaw();
        };
        // file may hold subfolders; for example "packs/a.zip" lands under the chosen root.
        return DlcPaths.resolve(root).resolve(file);
    }

    /** An entry without a file name can't be placed, so it never counts as missing. */
    public boolean isMissing() {
        // Checked again each time it is called, so a file placed in the meantime stops counting as
        // missing.
        return !file.isBlank() && !Files.exists(resolveFile());
    }

    private static String text(JsonObject json, String key) {
        JsonElement value = json.get(key);
        // Absent keys, arrays, objects and JSON null give "" instead of throwing; numbers and
        // booleans come back as text, and every value is trimmed.
        return value != null && value.isJsonPrimitive() ? value.getAsString().trim() : "";
    }
}
