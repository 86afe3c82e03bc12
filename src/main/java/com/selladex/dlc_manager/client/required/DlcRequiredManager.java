/*
 * Both DLC lists are JSON arrays stored under DlcPaths.dlcRoot(). readList loads the file fresh on
 * every call, and addEntries rewrites the whole file. collectMissing builds entries through a
 * factory the caller passes in, which lets the remote list get DlcRemoteEntry objects from the
 * same code. addEntries is synchronized on the class, so two adds cannot overwrite each other's
 * writes, while reads take no lock.
 */
package com.selladex.dlc_manager.client.required;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.selladex.dlc_manager.core.DlcPaths;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * The required DLC list, a JSON array of entries in dlcRoot/required.json. The list read/write
 * helpers are shared with the remote DLC list.
 */
public final class DlcRequiredManager {
    private static final String LIST_FILE = "required.json";

    private DlcRequiredManager() {
    }

    /** The required entries whose file is not in its folder, in list order. */
    public static List<DlcRequiredEntry> collectMissingDownloadsForPrompt() {
        return collectMissing(LIST_FILE, DlcRequiredEntry::new);
    }

    /** Adds entries from an update package; an entry replaces a listed one with the same name. */
    public static void addEntries(JsonArray entries) {
        addEntries(LIST_FILE, entries);
    }

    /** Reads the list in dlcRoot/listFile and makes an entry of each object whose file is missing. */
    public static <T extends DlcRequiredEntry> List<T> collectMissing(String listFile, Function<JsonObject, T> factory) {
        List<T> missing = new ArrayList<>();
        for (JsonElement element : readList(listFile)) {
            // Elements that are not objects are skipped without notice.
            if (element.isJsonObject()) {
                T entry = factory.apply(element.getAsJsonObject());
                if (entry.isMissing()) {
                    missing.add(entry);
                }
            }
        }
        return missing;
    }

    /**
     * Appends entry objects to the list in dlcRoot/listFile, dropping any listed entry of the same
     * name first. A failed write is thrown as UncheckedIOException.
     */
    public static synchronized void addEntries(String listFile, JsonArray entries) {
        // Null or empty input returns before anything is read, so no file is created.
        if (entries == null || entries.isEmpty()) {
            return;
        }
        JsonArray list = readList(listFile);
        for (JsonElement added : entries) {
            if (!added.isJsonObject()) {
                continue;
            }
            JsonElement name = added.getAsJsonObject().get("name");
            // Names are compared as JSON elements, untrimmed, so "a" and "a " differ; an added
            // entry without a name removes nothing. Each later added entry sees the list already
            // changed, so duplicates within entries collapse and the last one wins.
            list.asList().removeIf(old -> old.isJsonObject() && name != null && name.equals(old.getAsJsonObject().get("name")));
            // A replacing entry goes to the end, so it moves behind entries it used to precede.
            list.add(added);
        }
        Path file = DlcPaths.dlcRoot().resolve(listFile);
        try {
            Files.createDirectories(file.getParent());
            // The whole array is pretty-printed and replaces the previous file.
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(list), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The stored array; a missing or unreadable file counts as an empty list. */
    private static JsonArray readList(String listFile) {
        Path file = DlcPaths.dlcRoot().resolve(listFile);
        try {
            JsonElement root = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
            // A file holding an object or a single value also reads as empty, and a later add then
            // replaces it with an array; a missing file gives an IOException and the same empty
            // result.
            return root.isJsonArray() ? root.getAsJsonArray() : new JsonArray();
        } catch (IOException | JsonParseException e) {
            return new JsonArray();
        }
    }
}
