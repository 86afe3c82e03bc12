/*
 * Self-update logic for the mod, called by the screens and the start-up prompt. check finds the
 * running jar by the dlc_manager modId in its mods.toml, reads its manifest version, and picks the
 * first .jar asset of the newest release. install downloads into the state folder, writes a
 * history entry and then swaps the jars. rollbackToPrevious reads the last entry back to reverse
 * that swap. All state goes through readState and writeState on history.json, so every change
 * reads, edits and rewrites the whole file. File moves that fail, as a locked running jar does,
 * are put off to a shutdown hook.
 */
package com.selladex.dlc_manager.client.selfupdate;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService;
import com.selladex.dlc_manager.core.DlcPathConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import net.minecraftforge.fml.loading.FMLPaths;

/**
 * Updates the mod itself from the releases of the self-update repository: finds the running jar
 * in the mods folder, checks the newest release, swaps the jars (the old one is kept as a backup)
 * and rolls the newest swap back. State lives in config/dlc_manager_selfupdate/: history.json
 * (entries, the skipped version, rolled-back entries) and backups/TIME/ (the replaced jars).
 */
public final class DlcSelfUpdateService {
    /** CheckResult.error values the screen explains; any other error is a failure message. */
    public static final String NO_JAR = "no_jar";
    public static final String NOT_CONFIGURED = "not_configured";
    public static final String NO_ASSET = "no_asset";

    /**
     * Matched anywhere in mods.toml and tolerant of spaces around the equals sign, so jars of
     * other mods are skipped.
     */
    private static final Pattern MOD_ID = Pattern.compile("modId\\s*=\\s*\"dlc_manager\"");

    private DlcSelfUpdateService() {
    }

    /** One installed self-update, as kept in history.json. */
    public static final class Entry {
        /**
         * Version strings copied from the entry; a missing key is read as "".
         */
        public final String from;
        public final String to;

        Entry(String from, String to) {
            this.from = from;
            this.to = to;
        }
    }

    /** The self-updates still in place, oldest first. */
    public static final class SelfUpdateHistory {
        public final List<Entry> entries;

        SelfUpdateHistory(List<Entry> entries) {
            this.entries = entries;
        }
    }

    /** What a check found; with an error set, only currentVersion may be filled. */
    public static final class CheckResult {
        public String currentVersion;
        public String latestVersion;
        /**
         * Starts empty rather than null, so an early error still leaves a blank changelog for the
         * screen.
         */
        public String changelog = "";
        public String jarUrl;
        public String jarName;
        public String error;

        /** True when the newest release is newer than the running jar. */
        public boolean hasUpdate() {
            // A positive compare means latest is newer. Equal versions, an older release or a
            // missing version give false.
            return currentVersion != null && latestVersion != null
                    && DlcPackReleaseUpdateService.compareVersions(latestVersion, currentVersion) > 0;
        }
    }

    /** Outcome of install: deferred means the jars are swapped when the game exits. */
    public static final class InstallResult {
        public final boolean success;
        public final boolean deferred;
        public final String error;

        InstallResult(boolean success, boolean deferred, String error) {
            this.success = success;
            this.deferred = deferred;
            this.error = error;
        }
    }

    /**
     * Lets file operations that throw IOException be run now or queued for the shutdown hook.
     */
    private interface FileStep {
        void run() throws IOException;
    }

    public static SelfUpdateHistory loadHistory() {
        List<Entry> entries = new ArrayList<>();
        // A missing "entries" key reads as an empty array, so a first run returns an empty
        // history.
        for (JsonElement element : array(readState(), "entries")) {
            JsonObject entry = element.getAsJsonObject();
            entries.add(new Entry(text(entry, "from"), text(entry, "to")));
        }
        return new SelfUpdateHistory(entries);
    }

    /** Reads the running version, then the newest release of the configured repository. */
    public static CheckResult check() {
        CheckResult result = new CheckResult();
        Path jar = findModJar();
        if (jar == null) {
            result.error = NO_JAR;
            return result;
        }
        try {
            // A jar without Implementation-Version throws here, and the catch below turns that
            // into the error with currentVersion still null.
            result.currentVersion = jarVersion(jar);
            String repoUrl = DlcPathConfig.getSelfUpdateRepoUrl();
            if (repoUrl == null || repoUrl.isBlank()) {
                result.error = NOT_CONFIGURED;
                return result;
            }
            // The releases API lists the newest release first; no release means nothing newer.
            JsonArray releases = DlcPackReleaseUpdateService.fetchReleases(repoUrl.trim());
            if (releases.isEmpty()) {
                // With no releases, latest is set to current, so hasUpdate is false and the screen
                // reports the mod as up to date.
                result.latestVersion = result.currentVersion;
                return result;
            }
            JsonObject newest = releases.get(0).getAsJsonObject();
            // Strips one leading "v" or "V", so a "v1.4.0" tag compares as "1.4.0".
            result.latestVersion = text(newest, "tag_name").replaceFirst("^[vV]", "");
            result.changelog = text(newest, "body");
            for (JsonElement element : array(newest, "assets")) {
                JsonObject asset = element.getAsJsonObject();
                // The first asset whose name ends in .jar wins, whatever the case of the
                // extension; later jars are ignored.
                if (text(asset, "name").toLowerCase().endsWith(".jar")) {
                    result.jarName = text(asset, "name");
                    result.jarUrl = text(asset, "browser_download_url");
                    break;
                }
            }
            // A missing jar is only an error when there is something to install; an up-to-date
            // result may have none.
            if (result.hasUpdate() && result.jarUrl == null) {
                result.error = NO_ASSET;
            }
        } catch (IOException | RuntimeException e) {
            // Some exceptions have no message, so their toString is used and the error is never
            // null.
            result.error = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        return result;
    }

    /** True when the start-up check should open the screen: a newer version that was not skipped. */
    public static boolean shouldPrompt(CheckResult result) {
        // latestVersion is non-null once hasUpdate is true. A missing "skipped" key reads as "",
        // which no version equals.
        return result != null && result.error == null && result.hasUpdate()
                && !result.latestVersion.equals(text(readState(), "skipped"));
    }

    /** Keeps this result's version from prompting at start-up again. */
    public static void skip(CheckResult result) {
        JsonObject state = readState();
        // Only one skipped version is kept; skipping a newer one replaces it.
        state.addProperty("skipped", result.latestVersion);
        try {
            writeState(state);
        } catch (IOException e) {
            // Unsaved, the update simply prompts again at the next start.
        }
    }

    /**
     * Downloads the new jar, records the history entry, then moves the running jar into
     * backups/TIME/ and the new jar into the mods folder (at exit where the running jar is locked).
     */
    public static InstallResult install(CheckResult result, DlcDownloadService.ProgressListener progress) {
        Path oldJar = findModJar();
        if (oldJar == null) {
            return new InstallResult(false, false, NO_JAR);
        }
        try {
            // Also names the backup folder and is stored in the entry, so rollback can rebuild the
            // backup path from the entry alone.
            long time = System.currentTimeMillis();
            // Downloaded beside the history first, so a new jar named like the old one can't
            // overwrite the running jar before it is backed up.
            Path staged = DlcDownloadService.download(result.jarUrl, stateDir().resolve("download"),
                    DlcDownloadUtil.sanitizeFileName(result.jarName), progress, null);
            Path backupDir = Files.createDirectories(stateDir().resolve("backups").resolve(Long.toString(time)));
            // The new jar keeps its downloaded file name but goes into the folder the running jar
            // came from.
            Path newJar = oldJar.resolveSibling(staged.getFileName().toString());

            JsonObject entry = new JsonObject();
            entry.addProperty("from", result.currentVersion);
            entry.addProperty("to", result.latestVersion);
            entry.addProperty("time", time);
            entry.addProperty("oldJar", oldJar.getFileName().toString());
            entry.addProperty("newJar", newJar.getFileName().toString());
            JsonObject state = readState();
            addTo(state, "entries", entry);
            // The history is written before any jar moves, so an entry exists even when the swap
            // is put off until exit.
            writeState(state);

            // The old jar is moved to the backup before the new one is placed. If that first move
            // fails, both moves run at exit in the same order.
            boolean deferred = runOrDefer(List.of(
                    () -> Files.move(oldJar, backupDir.resolve(oldJar.getFileName())),
                    () -> Files.move(staged, newJar, StandardCopyOption.REPLACE_EXISTING)));
            return new InstallResult(true, deferred, null);
        } catch (IOException e) {
            // A failed download or history write ends here before any jar has moved.
            return new InstallResult(false, false, e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }

    /**
     * Puts the newest entry's backed-up jar back in place of the jar it installed, and moves the
     * entry to the rolled-back list. False when there is no entry or its backup is gone.
     */
    public static boolean rollbackToPrevious() {
        JsonObject state = readState();
        JsonArray entries = array(state, "entries");
        if (entries.isEmpty()) {
            return false;
        }
        // addTo appends, so the last entry is the newest install.
        JsonObject entry = entries.get(entries.size() - 1).getAsJsonObject();
        Path mods = FMLPaths.MODSDIR.get();
        Path backup = stateDir().resolve("backups").resolve(Long.toString(entry.get("time").getAsLong()))
                .resolve(text(entry, "oldJar"));
        // Nothing is changed when the backed-up jar is gone, so the entry stays in the history.
        if (!Files.isRegularFile(backup)) {
            return false;
        }
        Path installed = mods.resolve(text(entry, "newJar"));
        Path restored = mods.resolve(text(entry, "oldJar"));
        // The entry leaves "entries" and joins "rolledBack" in the same write, so a rolled-back
        // entry never stays in both lists.
        entries.remove(entries.size() - 1);
        state.add("entries", entries);
        entry.addProperty("rolledBackAt", System.currentTimeMillis());
        addTo(state, "rolledBack", entry);
        try {
            writeState(state);
        } catch (IOException e) {
            return false;
        }
        // The result of runOrDefer is ignored, so true is returned even when the swap only happens
        // at exit.
        runOrDefer(List.of(
                () -> Files.deleteIfExists(installed),
                () -> Files.move(backup, restored, StandardCopyOption.REPLACE_EXISTING)));
        return true;
    }

    /** The jar in the mods folder whose META-INF/mods.toml declares modId="dlc_manager", or null. */
    private static Path findModJar() {
        Path mods = FMLPaths.MODSDIR.get();
        if (!Files.isDirectory(mods)) {
            return null;
        }
        // Only files ending in .jar are opened, and the first jar that matches is returned.
        try (DirectoryStream<Path> jars = Files.newDirectoryStream(mods, "*.jar")) {
            for (Path jar : jars) {
                try (JarFile file = new JarFile(jar.toFile())) {
                    ZipEntry toml = file.getEntry("META-INF/mods.toml");
                    if (toml != null && MOD_ID.matcher(new String(file.getInputStream(toml).readAllBytes(),
                            StandardCharsets.UTF_8)).find()) {
                        return jar;
                    }
                } catch (IOException notAJar) {
                    // Not a readable jar, so not the mod's.
                }
            }
        } catch (IOException e) {
            return null;
        }
        return null;
    }

    /** Implementation-Version of the jar's manifest (the build writes the mod version there). */
    private static String jarVersion(Path jar) throws IOException {
        try (JarFile file = new JarFile(jar.toFile())) {
            Manifest manifest = file.getManifest();
            String version = manifest == null ? null : manifest.getMainAttributes().getValue("Implementation-Version");
            if (version == null || version.isBlank()) {
                throw new IOException("no Implementation-Version in " + jar.getFileName());
            }
            return version.trim();
        }
    }

    /**
     * Runs the steps in order. From the first one that fails (the running jar is locked on some
     * systems) the rest run when the JVM exits. Returns true when steps were deferred.
     */
    private static boolean runOrDefer(List<FileStep> steps) {
        for (int i = 0; i < steps.size(); i++) {
            try {
                steps.get(i).run();
            } catch (IOException e) {
                // The sublist starts at the step that failed, so that step is tried again at exit
                // before the ones after it.
                List<FileStep> rest = steps.subList(i, steps.size());
                // Each deferred call adds its own hook. Each hook runs its steps in order and
                // keeps going after a failure.
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    for (FileStep step : rest) {
                        try {
                            step.run();
                        } catch (IOException ignored) {
                            // Nothing is left to report to at exit.
                        }
                    }
                }, "dlc-selfupdate-finish"));
                return true;
            }
        }
        return false;
    }

    private static Path stateDir() {
        return FMLPaths.CONFIGDIR.get().resolve("dlc_manager_selfupdate");
    }

    /** history.json as an object; a missing or unreadable file is an empty state. */
    private static JsonObject readState() {
        // The same file read by loadHistory, shouldPrompt, skip, install and rollbackToPrevious.
        Path file = stateDir().resolve("history.json");
        try {
            if (Files.isRegularFile(file)) {
                return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            }
        } catch (IOException | RuntimeException e) {
            // Read as no history, like a first run.
        }
        return new JsonObject();
    }

    private static void writeState(JsonObject state) throws IOException {
        Files.createDirectories(stateDir());
        // Rewrites the whole file with the given object, so callers must start from readState to
        // keep the other keys.
        Files.writeString(stateDir().resolve("history.json"), new Gson().toJson(state));
    }

    private static void addTo(JsonObject state, String key, JsonObject entry) {
        JsonArray list = array(state, key);
        list.add(entry);
        // Putting the list back matters when array returned a new empty array, since that array is
        // not yet part of the state.
        state.add(key, list);
    }

    private static JsonArray array(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A missing or non-array value gives a new array that is not attached to the object.
        return value != null && value.isJsonArray() ? value.getAsJsonArray() : new JsonArray();
    }

    private static String text(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // A missing key or a JSON null reads as "", so callers compare and resolve with "" rather
        // than null.
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }
}
