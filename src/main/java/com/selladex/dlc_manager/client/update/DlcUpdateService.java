/*
 * Manages versioned update packages for the DLC folder and keeps the folder's version, history and
 * rolled-back steps in a JSON state file. Every entry point loads that file fresh and saves it
 * after a change. Pending packages are found by chaining zips in updates/, where each package's
 * from key must match the current key or the previous package's to key. Applying a chain backs up
 * every overwritten or deleted file and records every newly created path, and rollback replays
 * those backups newest first. Files the running game holds are queued and finished by a shutdown
 * hook; DEFERRED and hookAdded are the only in-memory state.
 */
package com.selladex.dlc_manager.client.update;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.core.DlcPaths;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.minecraft.network.chat.Component;

/**
 * Update packages for the DLC folder: import, the chain of pending packages, apply with backups,
 * rollback and re-apply. Everything lives in the DLC folder: the package zips in updates/ (kept
 * after apply so a rolled-back update can be applied again), the versions and history in
 * update_state.json and one backup folder per applied update in update_backups/.
 */
public final class DlcUpdateService {
    /**
     * Pretty printing keeps update_state.json and each added.json readable.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String STATE_FILE = "update_state.json";
    private static final String BACKUPS = "update_backups";
    private static final String PENDING = "update_pending";
    /** Changes finished after the game exits: {temp file, target}, a null temp file meaning delete. */
    private static final List<Path[]> DEFERRED = new ArrayList<>();
    /**
     * Set once, so only one shutdown hook is registered however many changes are deferred.
     */
    private static boolean hookAdded;

    private DlcUpdateService() {
    }

    /** Reports apply progress: a status text and a value from 0 to 1. */
    public interface ProgressListener {
        void onProgress(String status, float value);
    }

    /** The update folder, or null when the DLC folder does not exist. */
    public static Path getUpdateDir() {
        Path root = root();
        return root == null ? null : root.resolve("updates");
    }

    public static ImportValidationResult validateImportPackage(Path zip) {
        try {
            DlcUpdatePackage pkg = DlcUpdatePackage.read(zip);
            if (pkg == null) {
                return new ImportValidationResult("no_manifest");
            }
            DlcUpdateManifest.VersionInfo version = pkg.getManifest().getVersion();
            // A manifest with no version block, or with neither after side set, can never be
            // chained, so it is refused here.
            return new ImportValidationResult(version == null || !version.hasTarget() ? "no_version" : null);
        } catch (JsonParseException e) {
            return new ImportValidationResult("bad_manifest");
        } catch (IOException e) {
            // A file that is not a zip fails with ZipException, a subclass of IOException, and is
            // reported as not_zip; read errors end up here too.
            return new ImportValidationResult("not_zip");
        }
    }

    public static Component toImportValidationComponent(ImportValidationResult result) {
        // The reason becomes the last segment of the translation key; for example, no_manifest
        // gives dlc_manager.update.invalid.no_manifest.
        return Component.m_237115_("dlc_manager.update.invalid." + result.reason);
    }

    /** Copies the zip into the update folder; false when the DLC folder is missing or the copy fails. */
    public static boolean importUpdatePackage(Path zip) {
        Path dir = getUpdateDir();
        if (dir == null) {
            return false;
        }
        try {
            // A zip of the same name already in updates/ is overwritten by the copy below.
            Files.createDirectories(dir);
            // Copying a file onto itself (a download already in the folder) does nothing.
            Files.copy(zip, dir.resolve(zip.getFileName().toString()), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The packages that lead on from the current version, in the order they apply. The start-up
     * check (includeSkipped false) leaves out a chain whose target was skipped, or whose first
     * update was rolled back by the player.
     */
    public static UpdateCheckResult checkForUpdates(boolean includeSkipped) {
        Path root = root();
        return checkForUpdates(root, loadState(root), includeSkipped);
    }

    /** The same check on a DLC folder whose state is already read; a null folder has no packages. */
    static UpdateCheckResult checkForUpdates(Path root, State state, boolean includeSkipped) {
        // With a null target, path follows links from the current key as far as they go, so the
        // chain is whatever can be applied now, possibly nothing.
        List<DlcUpdatePackage> chain = root == null ? List.of() : path(packages(root), state.key(), null);
        // Example: at 1.0.0+1.0.0 with packages to 1.0.0+1.1 and then 1.0.0+1.2, a skip of
        // 1.0.0+1.2 hides the chain. A skip of 1.0.0+1.1 does not, because only the final target
        // is compared.
        if (!includeSkipped && !chain.isEmpty() && (chain.get(chain.size() - 1).toKey().equals(state.skipped)
                || state.undone.stream().anyMatch(chain.get(0).toMeta()::sameStep))) {
            chain = List.of();
        }
        // The undone list passes through as it is, for the manager's Re-apply rows.
        return new UpdateCheckResult(chain, new Current(state.base, state.dlc), state.undone);
    }

    /** Remembers the chain's target so the start-up check no longer prompts for it. */
    public static void skipPromptForUpdate(UpdateCheckResult check) {
        Path root = root();
        if (root == null || check == null || !check.hasUpdates()) {
            return;
        }
        State state = loadState(root);
        // Only the chain's final target is stored, replacing any earlier skip, so a later package
        // that goes beyond it prompts again.
        state.skipped = check.getUpdates().get(check.getUpdates().size() - 1).toKey();
        try {
            saveState(root, state);
        } catch (IOException ignored) {
            // Not remembered: the prompt shows again at the next start.
        }
    }

    /**
     * The packages from one version to another (a blank new side = unchanged), empty when no chain
     * links them. When the DLC folder is at an earlier version from which the chain's start can be
     * reached, those packages come first, so re-applying a later rolled-back update brings the
     * ones before it along. includeSkipped false leaves out a skipped target.
     */
    public static List<DlcUpdatePackage> resolveUpdateChainTo(String baseOld, String dlcOld, String baseNew, String dlcNew,
                                                              boolean includeSkipped) {
        Path root = root();
        if (root == null) {
            return new ArrayList<>();
        }
        State state = loadState(root);
        // Blanks are normalised as in manifests, so a caller passing a row's raw versions gets the
        // same keys the packages use.
        String[] v = DlcUpdateManifest.versions(baseOld, dlcOld, baseNew, dlcNew);
        String from = v[0] + "+" + v[1];
        String to = v[2] + "+" + v[3];
        // The skip test runs before any zip is read.
        if (!includeSkipped && to.equals(state.skipped)) {
            return new ArrayList<>();
        }
        List<DlcUpdatePackage> all = packages(root);
        List<DlcUpdatePackage> chain = path(all, from, to);
        if (chain == null) {
            return new ArrayList<>();
        }
        // Example: the folder is at 1.0.0+1.0.0 and the step is 1.0.0+1.1 to 1.0.0+1.2, so the
        // 1.0.0 to 1.1 package leads. If the folder is already at from, lead is empty and only the
        // chain remains. If from can't be reached, the chain returns alone, and applyUpdates then
        // stops at its first package with fail_version.
        List<DlcUpdatePackage> lead = path(all, state.key(), from);
        if (lead != null) {
            lead.addAll(chain);
            return lead;
        }
        return chain;
    }

    /** The packages' changelogs for the language, in order, joined by blank lines. */
    public static String buildChangelogText(List<DlcUpdatePackage> packages, String lang) {
        List<String> parts = new ArrayList<>();
        for (DlcUpdatePackage pkg : packages == null ? List.<DlcUpdatePackage>of() : packages) {
            String text = pkg.getManifest().resolveChangelog(lang);
            if (!text.isBlank()) {
                // Blank changelogs are dropped, so no stray empty paragraphs appear between
                // packages.
                parts.add(text.strip());
            }
        }
        return String.join("\n\n", parts);
    }

    public static UpdateApplyResult applyUpdates(List<DlcUpdatePackage> packages, boolean forceMissing) {
        return applyUpdates(packages, forceMissing, null);
    }

    /**
     * Applies the packages in order. Unless forceMissing, paths a package requires that are neither
     * in the DLC folder nor laid in by an earlier package stop everything with a missing result.
     * Each package backs up what it replaces or deletes, lays in its files/ entries, deletes its
     * delete paths, moves the versions on and records a history entry.
     */
    public static UpdateApplyResult applyUpdates(List<DlcUpdatePackage> packages, boolean forceMissing,
                                                 ProgressListener progress) {
        Path root = root();
        if (root == null) {
            return UpdateApplyResult.failure("dlc_manager.update.dlc_root_missing");
        }
        try {
            // The whole list is checked before anything is written, so a missing path leaves the
            // DLC folder untouched.
            if (!forceMissing) {
                List<String> missing = new ArrayList<>();
                Set<String> laidIn = new HashSet<>();
                for (DlcUpdatePackage pkg : packages) {
                    for (String rel : list(pkg.getManifest().requires)) {
                        // A path an earlier package in the list lays in counts as present; for
                        // example, package 2 may require a file that package 1 adds.
                        if (!laidIn.contains(rel) && !Files.exists(root.resolve(rel))) {
                            missing.add(rel);
                        }
                    }
                    // Each zip is opened again here, so an unreadable one ends in fail_io before
                    // any file changes.
                    laidIn.addAll(fileEntries(pkg));
                }
                if (!missing.isEmpty()) {
                    UpdateApplyResult result = new UpdateApplyResult();
                    result.missing = missing;
                    return result;
                }
            }
            // The state is loaded once and passed through every applyOne, which saves it after
            // each package. A failure partway through leaves the earlier packages recorded as
            // applied.
            State state = loadState(root);
            UpdateApplyResult result = new UpdateApplyResult();
            for (int i = 0; i < packages.size(); i++) {
                DlcUpdatePackage pkg = packages.get(i);
                // Each package must start where the previous one left the folder; a gap stops the
                // run, passing the package's from key and the folder's key as arguments.
                if (!pkg.fromKey().equals(state.key())) {
                    return UpdateApplyResult.failure("dlc_manager.update.fail_version", pkg.fromKey(), state.key());
                }
                if (progress != null) {
                    // Progress runs from 0 before the first package to (n-1)/n before the last,
                    // then 1 at the end; three packages report 0, 0.33, 0.67 and then 1.
                    progress.onProgress(Component.m_237110_("dlc_manager.update.applying_step",
                            i + 1, packages.size(), pkg.toKey()).getString(), i / (float) packages.size());
                }
                applyOne(root, state, pkg, result);
            }
            if (progress != null) {
                progress.onProgress(Component.m_237115_("dlc_manager.update.applying").getString(), 1f);
            }
            result.success = true;
            return result;
        } catch (IOException | RuntimeException e) {
            // Runtime exceptions are reported the same way as I/O errors, with the message as the
            // argument; a null message becomes the text "null".
            return UpdateApplyResult.failure("dlc_manager.update.fail_io", String.valueOf(e.getMessage()));
        }
    }

    private static void applyOne(Path root, State state, DlcUpdatePackage pkg, UpdateApplyResult result) throws IOException {
        // Each application gets its own uniquely named backup folder under update_backups/, and
        // the history entry stores that name.
        Path backup = Files.createTempDirectory(Files.createDirectories(root.resolve(BACKUPS)), "b");
        // Paths this package created, files and folders alike, in creation order; restore walks
        // the list backwards so files go before their folders.
        List<String> added = new ArrayList<>();
        try (ZipFile zip = new ZipFile(pkg.getPath().toFile())) {
            for (ZipEntry entry : zip.stream().toList()) {
                // Only entries under files/ are laid in; manifest.json and anything else in the
                // zip are ignored.
                if (entry.isDirectory() || !entry.getName().startsWith("files/")) {
                    continue;
                }
                String rel = entry.getName().substring("files/".length());
                // inside throws for an entry that resolves outside the DLC folder or onto the
                // folder itself, and the catch below then undoes this package.
                Path target = inside(root, rel);
                // An existing file is backed up before it is overwritten; a new one is recorded so
                // rollback deletes it.
                if (Files.exists(target)) {
                    backUp(root, backup, target);
                } else {
                    // Folders created for the new file are recorded before it, so rollback can
                    // remove them once they are empty.
                    addNewFolders(root, target.getParent(), added);
                    added.add(rel);
                }
                Files.createDirectories(target.getParent());
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
                } catch (FileSystemException e) {
                    // A file the running game holds: replaced after the game exits.
                    try (InputStream in = zip.getInputStream(entry)) {
                        // The entry is opened afresh, since the failed copy may already have
                        // consumed part of the first stream.
                        defer(pending(root, in), target);
                    }
                    result.helperScheduled = true;
                }
            }
            for (String rel : list(pkg.getManifest().delete)) {
                Path target = inside(root, rel);
                if (!Files.exists(target)) {
                    continue;
                }
                try (Stream<Path> walk = Files.walk(target)) {
                    // Reverse order visits children before their folders, so each folder is empty
                    // when its turn comes. Only regular files are backed up; restore recreates
                    // folders as it copies files back.
                    for (Path file : walk.sorted(Comparator.reverseOrder()).toList()) {
                        if (Files.isRegularFile(file)) {
                            backUp(root, backup, file);
                        }
                        // A held path is queued for deletion at exit, and the result is marked.
                        if (delete(file)) {
                            result.helperScheduled = true;
                        }
                    }
                }
            }
            // added.json is written only after every change has succeeded; rollbackTo reads it
            // back to know what to delete.
            Files.writeString(backup.resolve("added.json"), GSON.toJson(added));
        } catch (IOException | RuntimeException e) {
            // Puts the DLC folder back as it was before this package.
            restore(root, backup, added);
            // Rethrown so applyUpdates stops the run; packages applied earlier in it stay applied.
            throw e;
        }
        DlcUpdateManifest manifest = pkg.getManifest();
        // The required and remote lists change only after the file work succeeds, so a failed
        // package never adds entries.
        if (manifest.required != null && !manifest.required.isEmpty()) {
            DlcRequiredManager.addEntries(manifest.required);
            result.requiredAdd = true;
        }
        if (manifest.remote != null && !manifest.remote.isEmpty()) {
            DlcRemoteManager.addEntries(manifest.remote);
            result.remoteAdd = true;
        }
        DlcUpdateMeta meta = pkg.toMeta();
        meta.backup = backup.getFileName().toString();
        // getBaseNew and getDlcNew already fall back to the old values, so a blank after side
        // leaves that part of the version as it was.
        state.base = meta.getBaseNew();
        state.dlc = meta.getDlcNew();
        state.history.add(meta);
        // A re-applied update is no longer a rolled-back one.
        state.undone.removeIf(meta::sameStep);
        // Once nothing is left to re-apply, rollback mode ends.
        if (state.undone.isEmpty()) {
            state.rollbackFrom = null;
        }
        // Saved after every package, so the state file matches the files laid in so far.
        saveState(root, state);
    }

    public static Component toFailureComponent(UpdateApplyResult result) {
        return result == null || result.failKey == null
                ? Component.m_237115_("dlc_manager.update.failed")
                : Component.m_237110_(result.failKey, result.failArgs);
    }

    /**
     * Undoes the history newest first until the DLC folder is at the target "base+dlc": each
     * update's added files are removed and its replaced or deleted files restored. The undone
     * updates are kept for re-apply and the version rolled back from is remembered. Fails when
     * no update in the history starts at the target.
     */
    public static UpdateRollbackResult rollbackTo(String target) {
        Path root = root();
        State state = loadState(root);
        // The target must be the old key of some applied update, or nothing is undone; loadState
        // accepts a null root, so the root test can come after it.
        if (root == null || state.history.stream().noneMatch(m -> m.oldKey().equals(target))) {
            return new UpdateRollbackResult(false);
        }
        // Captured before the loop, so rollbackFrom records the version this rollback started
        // from.
        String before = state.key();
        try {
            // Example: with history 1.0.0+1.0.0 to 1.0.0+1.1 to 1.0.0+1.2 and target 1.0.0+1.0.0,
            // the loop undoes the newest step, then the next, and stops once the key reaches the
            // target.
            while (!state.key().equals(target)) {
                DlcUpdateMeta meta = state.history.get(state.history.size() - 1);
                Path backup = root.resolve(BACKUPS).resolve(meta.backup);
                List<String> added = GSON.fromJson(Files.readString(backup.resolve("added.json")),
                        new TypeToken<List<String>>() { }.getType());
                restore(root, backup, added);
                state.history.remove(state.history.size() - 1);
                meta.backup = null;
                // Newer steps are undone first and each is inserted at the front, so undone stays
                // oldest first, which is the order they re-apply in.
                state.undone.add(0, meta);
                state.base = meta.getBaseOld();
                state.dlc = meta.getDlcOld();
                // A second rollback keeps the version the first one remembered.
                if (state.rollbackFrom == null) {
                    state.rollbackFrom = before;
                }
            }
            return new UpdateRollbackResult(true);
        } catch (IOException | RuntimeException e) {
            return new UpdateRollbackResult(false);
        } finally {
            // The finally block saves whatever steps were undone, even after a failure, so the
            // state follows the restored files.
            try {
                saveState(root, state);
            } catch (IOException ignored) {
                // The files are restored; only the record of it is lost.
            }
        }
    }

    /**
     * Removes the files and folders an update added (a folder only when nothing else is left in it),
     * copies back the files it replaced or deleted, then drops the backup.
     */
    private static void restore(Path root, Path backup, List<String> added) throws IOException {
        // Walking backwards removes files before the folders created for them; a folder that still
        // holds anything is left in place.
        for (int i = added.size() - 1; i >= 0; i--) {
            Path path = root.resolve(added.get(i));
            if (Files.isDirectory(path)) {
                try (Stream<Path> rest = Files.list(path)) {
                    if (rest.findAny().isPresent()) {
                        continue;
                    }
                }
            }
            delete(path);
        }
        Path files = backup.resolve("files");
        if (Files.isDirectory(files)) {
            try (Stream<Path> walk = Files.walk(files)) {
                for (Path file : walk.filter(Files::isRegularFile).toList()) {
                    // The backup mirrors the DLC folder's layout under files/, so each relative
                    // path maps straight back.
                    Path target = root.resolve(files.relativize(file).toString());
                    Files.createDirectories(target.getParent());
                    try {
                        Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                    } catch (FileSystemException e) {
                        try (InputStream in = Files.newInputStream(file)) {
                            // A held target gets the backed-up content queued for exit, as in
                            // apply.
                            defer(pending(root, in), target);
                        }
                    }
                }
            }
        }
        // The backup folder is removed last, after its files are back; deferred content lives in
        // update_pending/, so it outlives this delete.
        try (Stream<Path> walk = Files.walk(backup)) {
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.delete(path);
            }
        }
    }

    /** Adds the missing folders above a new file to the added list, outermost first. */
    private static void addNewFolders(Path root, Path dir, List<String> added) {
        // The recursion climbs to the first existing ancestor and adds folders on the way back, so
        // outer folders come first; the target lies inside the existing DLC folder, which bounds
        // the climb.
        if (!Files.exists(dir)) {
            addNewFolders(root, dir.getParent(), added);
            added.add(root.relativize(dir).toString());
        }
    }

    /** Copies a DLC file into the backup under its own relative path, once per update. */
    private static void backUp(Path root, Path backup, Path file) throws IOException {
        Path copy = backup.resolve("files").resolve(root.relativize(file).toString());
        // Only the first copy is kept, so a file both overwritten and then deleted by one package
        // restores to its state before that package.
        if (!Files.exists(copy)) {
            Files.createDirectories(copy.getParent());
            // No replace option is needed, because the exists check above leaves nothing to
            // replace.
            Files.copy(file, copy);
        }
    }

    /** Deletes a file or emptied folder; true when the game holds it and the delete waits for exit. */
    private static boolean delete(Path path) throws IOException {
        try {
            // A path that is already gone counts as deleted.
            Files.deleteIfExists(path);
            return false;
        } catch (FileSystemException e) {
            defer(null, path);
            return true;
        }
    }

    /** Keeps new content in update_pending/ until the shutdown hook moves it into place. */
    private static Path pending(Path root, InputStream in) throws IOException {
        // Temp names are unique, so several deferred files never clash.
        Path temp = Files.createTempFile(Files.createDirectories(root.resolve(PENDING)), "p", null);
        Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
        return temp;
    }

    /** Queues a change for a JVM shutdown hook, which runs as the game exits. */
    private static synchronized void defer(Path temp, Path target) {
        DEFERRED.add(new Path[]{temp, target});
        if (!hookAdded) {
            hookAdded = true;
            Runtime.getRuntime().addShutdownHook(new Thread(DlcUpdateService::finishDeferred, "dlc-update-finish"));
        }
    }

    private static synchronized void finishDeferred() {
        // Changes run in queue order, so a later change to the same target wins.
        for (Path[] change : DEFERRED) {
            try {
                if (change[0] == null) {
                    Files.deleteIfExists(change[1]);
                } else {
                    Files.move(change[0], change[1], StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException ignored) {
                // Nothing more can be done while the JVM shuts down.
            }
        }
    }

    /** The DLC folder path of a package path, refusing paths that climb out of it. */
    private static Path inside(Path root, String rel) throws IOException {
        // Normalising collapses ".." segments before the prefix test; for example, root/a/../../x
        // no longer starts with root and is rejected.
        Path target = root.resolve(rel).normalize();
        if (!target.startsWith(root.normalize()) || target.equals(root.normalize())) {
            throw new IOException("path outside the DLC folder: " + rel);
        }
        return target;
    }

    /** The paths a package lays in (its files/ entries, relative to the DLC folder). */
    private static List<String> fileEntries(DlcUpdatePackage pkg) throws IOException {
        try (ZipFile zip = new ZipFile(pkg.getPath().toFile())) {
            // Names ending in "/" are folder entries and are skipped, matching the directory test
            // in applyOne.
            return zip.stream().map(ZipEntry::getName).filter(n -> n.startsWith("files/") && !n.endsWith("/"))
                    .map(n -> n.substring("files/".length())).toList();
        }
    }

    /**
     * The packages leading from version at to version to; null when to can't be reached. With to
     * null the chain goes as far as the links go (the first package by file name at each step).
     */
    private static List<DlcUpdatePackage> path(List<DlcUpdatePackage> all, String at, String to) {
        // seen starts with the start key, so a chain never loops back to it.
        return path(all, at, to, new HashSet<>(Set.of(at)));
    }

    private static List<DlcUpdatePackage> path(List<DlcUpdatePackage> all, String at, String to, Set<String> seen) {
        // Reaching the target ends the search with an empty tail, which callers then prepend to.
        if (at.equals(to)) {
            return new ArrayList<>();
        }
        for (DlcUpdatePackage pkg : all) {
            // seen.add fails for a version already visited, and the set is shared across branches,
            // so a cycle, or a version first reached through a dead end, is never searched again.
            if (pkg.fromKey().equals(at) && seen.add(pkg.toKey())) {
                List<DlcUpdatePackage> rest = path(all, pkg.toKey(), to, seen);
                if (rest != null) {
                    rest.add(0, pkg);
                    return rest;
                }
            }
        }
        // With a null target every dead end counts as success, so the first link by file name is
        // always followed; with a target, null tells the caller to try its next package.
        return to == null ? new ArrayList<>() : null;
    }

    /** The valid package zips in the update folder, by file name. */
    private static List<DlcUpdatePackage> packages(Path root) {
        List<DlcUpdatePackage> found = new ArrayList<>();
        try (Stream<Path> files = Files.list(root.resolve("updates"))) {
            // Sorting by path gives the file-name order that decides which package wins when two
            // start at the same version.
            for (Path file : files.filter(f -> f.toString().toLowerCase(Locale.ROOT).endsWith(".zip")).sorted().toList()) {
                try {
                    DlcUpdatePackage pkg = DlcUpdatePackage.read(file);
                    // A zip without a usable version step never enters a chain, so the service's
                    // calls to toMeta on chain packages need no null checks.
                    if (pkg != null && pkg.getManifest().getVersion() != null && pkg.getManifest().getVersion().hasTarget()) {
                        found.add(pkg);
                    }
                } catch (IOException | JsonParseException ignored) {
                    // A broken zip is no link in any chain.
                }
            }
        } catch (IOException ignored) {
            // No update folder yet: no packages.
        }
        return found;
    }

    private static List<String> list(List<String> values) {
        return values == null ? List.of() : values;
    }

    /** The DLC folder, or null when it does not exist. */
    private static Path root() {
        Path root = DlcPaths.dlcRoot();
        // Returns null instead of creating the folder, so every update action fails or does
        // nothing until the DLC folder exists.
        return Files.isDirectory(root) ? root : null;
    }

    /** The state file of a DLC folder; a folder without one is at 1.0.0+1.0.0. */
    static State loadState(Path root) {
        Path file = root == null ? null : root.resolve(STATE_FILE);
        if (file == null || !Files.isRegularFile(file)) {
            return new State();
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            // Gson builds State through its no-argument constructor, so fields missing from the
            // JSON keep their initial values.
            State state = GSON.fromJson(reader, State.class);
            // An empty file gives null and is treated as a fresh state.
            return state == null ? new State() : state;
        } catch (IOException | JsonParseException e) {
            // An unreadable or broken state file reads as a fresh 1.0.0+1.0.0 state, and the next
            // save writes over it.
            return new State();
        }
    }

    private static void saveState(Path root, State state) throws IOException {
        // Writes over the existing file in place.
        Files.writeString(root.resolve(STATE_FILE), GSON.toJson(state), StandardCharsets.UTF_8);
    }

    /** update_state.json: versions, the skipped target, the applied and the rolled-back updates. */
    static class State {
        /**
         * These defaults match the blank-version fallback in manifests, so a folder with no state
         * file chains from 1.0.0+1.0.0.
         */
        String base = "1.0.0";
        String dlc = "1.0.0";
        String rollbackFrom;
        String skipped;
        List<DlcUpdateMeta> history = new ArrayList<>();
        List<DlcUpdateMeta> undone = new ArrayList<>();

        /**
         * Uses the same "base+dlc" form as DlcUpdateMeta's keys, so the two compare with equals.
         */
        String key() {
            return base + "+" + dlc;
        }
    }

    /** The version the DLC folder is at. */
    public static class Current {
        private final String base;
        private final String dlc;

        Current(String base, String dlc) {
            this.base = base;
            this.dlc = dlc;
        }

        public String getBase() {
            return base;
        }

        public String getDlc() {
            return dlc;
        }
    }

    public static class UpdateCheckResult {
        private final List<DlcUpdatePackage> updates;
        private final Current current;
        /** The rolled-back updates, for the manager's re-apply rows. */
        final List<DlcUpdateMeta> undone;

        UpdateCheckResult(List<DlcUpdatePackage> updates, Current current, List<DlcUpdateMeta> undone) {
            this.updates = updates;
            this.current = current;
            this.undone = undone;
        }

        public boolean hasUpdates() {
            return !updates.isEmpty();
        }

        public List<DlcUpdatePackage> getUpdates() {
            return updates;
        }

        public Current getCurrent() {
            return current;
        }
    }

    public static class ImportValidationResult {
        /** Last part of the dlc_manager.update.invalid.* key; null when valid. */
        private final String reason;

        ImportValidationResult(String reason) {
            this.reason = reason;
        }

        public boolean isValid() {
            return reason == null;
        }
    }

    public static class UpdateApplyResult {
        private boolean success;
        /**
         * Defaults to an empty list, so isMissing is false for both success and failure results.
         */
        private List<String> missing = List.of();
        private boolean helperScheduled;
        private boolean requiredAdd;
        private boolean remoteAdd;
        private String failKey;
        /**
         * Never null by default, so toFailureComponent can always pass it on.
         */
        private Object[] failArgs = new Object[0];

        static UpdateApplyResult failure(String key, Object... args) {
            UpdateApplyResult result = new UpdateApplyResult();
            result.failKey = key;
            result.failArgs = args;
            return result;
        }

        public boolean isSuccess() {
            return success;
        }

        public boolean isMissing() {
            return !missing.isEmpty();
        }

        public List<String> getMissingPaths() {
            return missing;
        }

        /** Some files are finished after the game exits. */
        public boolean isHelperScheduled() {
            return helperScheduled;
        }

        public boolean hasRequiredAdd() {
            return requiredAdd;
        }

        public boolean hasRemoteAdd() {
            return remoteAdd;
        }
    }

    public static class UpdateRollbackResult {
        private final boolean success;

        UpdateRollbackResult(boolean success) {
            this.success = success;
        }

        public boolean isSuccess() {
            return success;
        }
    }
}
