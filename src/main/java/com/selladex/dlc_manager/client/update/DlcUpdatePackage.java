/*
 * Pairs an update zip's path with its parsed manifest and derives the history entry and the from
 * and to keys the service uses to chain packages. read opens the zip only to parse manifest.json.
 * The service opens it again from the path to read the file entries when applying.
 */
package com.selladex.dlc_manager.client.update;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** An update package zip in the update folder, with its manifest. */
public class DlcUpdatePackage {
    private final Path path;
    private final DlcUpdateManifest manifest;

    DlcUpdatePackage(Path path, DlcUpdateManifest manifest) {
        this.path = path;
        this.manifest = manifest;
    }

    public DlcUpdateManifest getManifest() {
        return manifest;
    }

    public Path getPath() {
        return path;
    }

    /** "base+dlc" before this package. */
    String fromKey() {
        return toMeta().oldKey();
    }

    /** "base+dlc" after this package. */
    String toKey() {
        return toMeta().newKey();
    }

    /** The history entry this package records when applied (blank "after" sides filled in). */
    DlcUpdateMeta toMeta() {
        // The keys and the meta are rebuilt from the manifest on every call. This needs a non-null
        // version block, which the service checks before a package joins any chain.
        String[] v = manifest.getVersion().versions();
        return new DlcUpdateMeta(v[0], v[1], v[2], v[3], manifest.changelogs());
    }

    /**
     * Reads the manifest of a zip. Returns null when the zip has no manifest.json; throws
     * ZipException for a file that is not a zip and JsonParseException for a broken manifest.
     */
    static DlcUpdatePackage read(Path zip) throws IOException {
        try (ZipFile file = new ZipFile(zip.toFile())) {
            ZipEntry entry = file.getEntry("manifest.json");
            if (entry == null) {
                return null;
            }
            try (InputStreamReader reader = new InputStreamReader(file.getInputStream(entry), StandardCharsets.UTF_8)) {
                // Gson returns null for an empty document, and that case is reported as a parse
                // error like any other broken manifest.
                DlcUpdateManifest manifest = new Gson().fromJson(reader, DlcUpdateManifest.class);
                if (manifest == null) {
                    throw new JsonParseException("empty manifest");
                }
                return new DlcUpdatePackage(zip, manifest);
            }
        }
    }
}
