/*
 * Tests local DLC update packages: zip files with a manifest.json and a files folder, placed in
 * dlc/updates, then applied, rolled back and re-applied, both through Host's screens and through
 * DlcUpdateService directly. zip and pkg build the packages, confirm answers a confirmation and
 * waits for the job, and applyFromManager sets up the one-step apply from the manager that several
 * tests start from. State carries across starts of the same game folder. Applied versions,
 * rollback history and skipped updates are read back through later Host.start calls,
 * DlcUpdateRuntime snapshots and the row planner.
 */
package com.selladex.dlc_manager.client.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.dlc_manager.client.screen.DlcUpdateManagerScreen;
import com.selladex.dlc_manager.client.screen.DlcUpdateMissingScreen;
import com.selladex.dlc_manager.client.screen.DlcUpdatePromptScreen;
import com.selladex.dlc_manager.client.screen.DlcUpdateResultScreen;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.TitleScreen;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** Update packages, as a player meets them in the stand-in game, and the rules behind them. */
class DlcUpdateServiceTest {
    @TempDir
    Path game;
    /**
     * game/dlc, remade for each test by folders(); packages go in its updates subfolder.
     */
    Path dlc;

    @BeforeEach
    void folders() throws IOException {
        // createDirectories returns dlc/updates, so getParent gives dlc, and both folders exist
        // before any test runs.
        dlc = Files.createDirectories(game.resolve("dlc/updates")).getParent();
    }

    /** Zip bytes: name/content pairs. */
    static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // entries alternate name and content and must come in pairs; each content is stored as
            // UTF-8.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    /** A package zip in the update folder stepping the DLC version; extra goes into the manifest. */
    void pkg(String name, String dlcOld, String dlcNew, String extra, String... files) throws IOException {
        // Every package has base 1.0.0 and an en_us changelog of Changes in dlcNew. extra is
        // pasted before the closing brace, so it must start with a comma or be empty.
        String manifest = "{\"version\":{\"base\":\"1.0.0\",\"dlcOld\":\"" + dlcOld + "\",\"dlcNew\":\"" + dlcNew
                + "\"},\"changelog\":{\"en_us\":\"Changes in " + dlcNew + "\"}" + extra + "}";
        String[] entries = new String[files.length + 2];
        entries[0] = "manifest.json";
        entries[1] = manifest;
        // files are further name/content pairs after the manifest. A path under files/ is
        // installed in dlc with that prefix removed, so files/data/new.txt becomes data/new.txt.
        System.arraycopy(files, 0, entries, 2, files.length);
        Files.write(dlc.resolve("updates").resolve(name), zip(entries));
    }

    /**
     * Yes accepts the confirmation, settle lets the job finish, and render refreshes the texts for
     * the result screen.
     */
    static void confirm() {
        Host.click("Yes");
        Host.settle();
        Host.render();
    }

    @Test
    void startUpPromptAppliesPendingPackage() throws IOException {
        // old.txt exists so that the package's delete list has something to remove.
        Files.writeString(dlc.resolve("old.txt"), "old");
        pkg("u1.zip", "1.0.0", "1.1.0", ",\"delete\":[\"old.txt\"]", "files/data/new.txt", "new");
        Host.start(game);
        assertInstanceOf(DlcUpdatePromptScreen.class, Host.screen());
        Host.click("Apply");
        confirm();
        assertInstanceOf(DlcUpdateResultScreen.class, Host.screen());
        assertTrue(Host.texts().contains("Updates applied."));
        assertEquals("new", Files.readString(dlc.resolve("data/new.txt")));
        assertFalse(Files.exists(dlc.resolve("old.txt")));
        // The snapshot's current version moves to the package's dlcNew.
        assertEquals("1.1.0", DlcUpdateRuntime.loadClientSnapshot(dlc).currentVersion);
    }

    /** A hidden package forces the update: Apply only, and Esc does not leave the prompt. */
    @Test
    void hiddenPackageForcesThePrompt() throws IOException {
        pkg("u1.zip", "1.0.0", "1.1.0", ",\"hidden\":true");
        Host.start(game);
        Host.key(256);
        assertInstanceOf(DlcUpdatePromptScreen.class, Host.screen());
        String screen = Host.render();
        assertTrue(screen.contains("[Apply]") && !screen.contains("[Cancel]") && !screen.contains("[Skip this update]"), screen);
    }

    /** A blank "after" side is unchanged, also in the prompt's step line. */
    @Test
    void promptShowsBlankNewBaseAsUnchanged() throws IOException {
        // The installed base is set to 2.0.0 to equal the package's base, and the prompt's line
        // for the step then reads just 1.0.0 -> 1.1.0.
        Files.writeString(dlc.resolve("update_state.json"), "{\"base\":\"2.0.0\"}");
        Files.write(dlc.resolve("updates/u.zip"), zip("manifest.json",
                "{\"version\":{\"base\":\"2.0.0\",\"dlcOld\":\"1.0.0\",\"dlcNew\":\"1.1.0\"}}"));
        Host.start(game);
        Host.render();
        assertTrue(Host.texts().contains("- 1.0.0 -> 1.1.0"), Host.texts().toString());
    }

    @Test
    void missingRequiredPathsOpenMissingScreenAndForceApplies() throws IOException {
        // requires lists a path that must exist in dlc. core/base.txt does not, so Apply stops at
        // the missing screen with nothing written, and Force apply installs the package anyway.
        pkg("u1.zip", "1.0.0", "1.1.0", ",\"requires\":[\"core/base.txt\"]", "files/x.txt", "x");
        Host.start(game);
        Host.click("Apply");
        confirm();
        assertInstanceOf(DlcUpdateMissingScreen.class, Host.screen());
        assertTrue(Host.texts().contains("- core/base.txt"));
        assertFalse(Files.exists(dlc.resolve("x.txt")));
        Host.click("Force apply");
        Host.settle();
        assertInstanceOf(DlcUpdateResultScreen.class, Host.screen());
        assertEquals("x", Files.readString(dlc.resolve("x.txt")));
    }

    /** a.txt v1, a package making it v2, applied from the manager; back on the manager. */
    void applyFromManager() throws IOException {
        Files.writeString(dlc.resolve("a.txt"), "v1");
        pkg("u1.zip", "1.0.0", "1.1.0", "", "files/a.txt", "v2");
        Host.start(game);
        Host.mods();
        Host.render();
        Host.click("Apply");
        confirm();
        // Restart later closes the result and returns to the manager, where the callers carry on.
        Host.click("Restart later");
    }

    @Test
    void managerAppliesRollsBackAndReapplies() throws IOException {
        applyFromManager();
        assertEquals("v2", Files.readString(dlc.resolve("a.txt")));
        Host.render();
        assertTrue(Host.texts().contains("Current DLC version: 1.1.0"));
        // Rollback from v2 restores v1, and the history row is then marked rolled back.
        Host.click("Rollback");
        confirm();
        assertTrue(Host.texts().contains("Rollback finished."));
        Host.click("Restart later");
        assertEquals("v1", Files.readString(dlc.resolve("a.txt")));
        Host.render();
        assertTrue(Host.texts().contains("DLC 1.0.0 -> 1.1.0 (rolled back)"));
        // Re-apply first shows the step's changelog, then needs the same confirmation. The texts
        // are joined because the changelog may sit inside a longer text.
        Host.click("Re-apply");
        Host.render();
        assertTrue(String.join("\n", Host.texts()).contains("Changes in 1.1.0"));
        confirm();
        Host.click("Restart later");
        assertInstanceOf(DlcUpdateManagerScreen.class, Host.screen());
        assertEquals("v2", Files.readString(dlc.resolve("a.txt")));
    }

    /** Active state of the current screen's widget labelled so. */
    static boolean active(String label) {
        // Takes the first widget whose label string matches exactly and returns its f_93623_
        // field; if nothing matches, orElseThrow fails the test.
        return Host.screen().m_6702_().stream().map(AbstractWidget.class::cast)
                .filter(w -> w.m_6035_().getString().equals(label)).findFirst().orElseThrow().f_93623_;
    }

    /** Back on the manager while a rollback runs (No on the lingering confirm): it stays locked until the end. */
    @Test
    void managerStaysLockedWhileARollbackRuns() throws IOException {
        applyFromManager();
        Host.render();
        Host.click("Rollback");
        // Yes starts the rollback, and No then answers the confirmation that lingers, putting the
        // manager back on screen while the job still runs.
        Host.click("Yes");
        Host.click("No");
        // A frame drawn before the rollback's result reaches the client thread.
        Host.screen().m_88315_(new GuiGraphics(), 0, 0, 0);
        // Both buttons are inactive during the job: Import from URL as well as Rollback.
        assertFalse(active("Rollback"));
        assertFalse(active("Import from URL"));
        // Once settled, the result screen appears, and after Restart later the manager is unlocked
        // again.
        Host.settle();
        Host.render();
        assertTrue(Host.texts().contains("Rollback finished."));
        Host.click("Restart later");
        Host.render();
        assertTrue(active("Import from URL"));
    }

    @Test
    void skipThisUpdateKeepsItFromPromptingAtStart() throws IOException {
        // Skip this update is stored for the game folder, so the second start shows no prompt for
        // the same package.
        pkg("u1.zip", "1.0.0", "1.1.0", "");
        Host.start(game);
        Host.click("Skip this update");
        assertInstanceOf(TitleScreen.class, Host.screen());
        Host.start(game);
        assertInstanceOf(TitleScreen.class, Host.screen());
    }

    /** The runner with the stand-in file dialog answering answer; returns its printout. */
    String runWithPicker(Path answer) throws Exception {
        // An empty class path entry (surefire leaves one) would add the working folder.
        String classPath = String.join(File.pathSeparator, Arrays.stream(System.getProperty("java.class.path")
                .split(File.pathSeparator)).filter(s -> !s.isEmpty()).toList());
        // A separate JVM runs standin.HostRunner on the game folder with the filtered class path
        // and reads its commands from standard input.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", classPath, "standin.HostRunner", game.toString());
        builder.environment().put("DISPLAY", ":0");
        // stubs/bin, resolved from the working folder, goes first on PATH. DLC_PICKER_ANSWER
        // carries the path the file dialog answers with, and DISPLAY is set to :0 for the child.
        builder.environment().put("PATH", Path.of("stubs/bin").toAbsolutePath() + ":" + System.getenv("PATH"));
        builder.environment().put("DLC_PICKER_ANSWER", answer.toString());
        // Standard error is merged into the output, so the returned printout holds both.
        builder.redirectErrorStream(true);
        Process process = builder.start();
        try (OutputStream in = process.getOutputStream()) {
            // Three commands, open the manager, click Import zip and quit; closing the stream ends
            // the input.
            in.write("mods\nclick Import zip\nquit\n".getBytes(StandardCharsets.UTF_8));
        }
        // The output is read to its end before waiting, so a full pipe cannot stall the child; the
        // wait then only confirms that it exited within 60 seconds.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        return out;
    }

    @Test
    void importWithFilePickerPromptsOrToastsTheReason() throws Exception {
        Path bad = game.resolve("bad.zip");
        Files.write(bad, zip("readme.txt", "no manifest"));
        // A zip without manifest.json is refused with a toast naming the reason.
        assertTrue(runWithPicker(bad).contains("toast \"DLC Update Manager: The package has no manifest.json.\""));
        Path good = game.resolve("step.zip");
        Files.write(good, zip("manifest.json", "{\"version\":{\"dlcOld\":\"1.0.0\",\"dlcNew\":\"1.1.0\"}}"));
        // A zip with a manifest opens the prompt, and the zip is copied into dlc/updates under its
        // own name.
        assertTrue(runWithPicker(good).contains("screen: DlcUpdatePromptScreen"));
        assertTrue(Files.exists(dlc.resolve("updates/step.zip")));
    }

    static List<String> names(List<DlcUpdatePackage> packages) {
        return packages.stream().map(p -> p.getPath().getFileName().toString()).toList();
    }

    /** More rows than fit (window 530 high): scrolling down brings the far end of the list into view. */
    @Test
    void managerListScrollsToItsLastRow() throws IOException {
        for (int i = 0; i < 24; i++) {
            // The 24 packages chain 1.0.0 -> 1.1.0, then 1.1.0 -> 1.2.0 and so on up to 1.23.0 ->
            // 1.24.0; for example, i = 5 gives 1.5.0 -> 1.6.0.
            pkg("p" + i + ".zip", i == 0 ? "1.0.0" : "1." + i + ".0", "1." + (i + 1) + ".0", "");
        }
        Host.start(game);
        Host.mods();
        Host.screen().m_6574_(Minecraft.m_91087_(), 960, 530);
        Host.render();
        String first = "DLC 1.0.0 -> 1.1.0";
        String last = "DLC 1.23.0 -> 1.24.0";
        boolean firstShown = Host.texts().contains(first);
        // Exactly one end of the list is visible before scrolling, which proves the rows overflow
        // the window.
        assertTrue(firstShown != Host.texts().contains(last), Host.texts().toString());
        for (int i = 0; i < 30; i++) {
            Host.scroll(-1);
        }
        Host.render();
        assertTrue(Host.texts().contains(firstShown ? last : first), Host.texts().toString());
    }

    @Test
    void chainFollowsVersionLinksNotFileNames() throws IOException {
        // The file names run opposite to the chain, and d.zip starts at 2.0.0, which no step
        // reaches.
        pkg("a.zip", "1.2.0", "1.3.0", "");
        pkg("b.zip", "1.1.0", "1.2.0", "");
        pkg("c.zip", "1.0.0", "1.1.0", "");
        pkg("d.zip", "2.0.0", "2.1.0", "");
        Host.start(game);
        // The check orders the packages by matching each dlcOld to the previous dlcNew, starting
        // from 1.0.0, and leaves out d.zip, which links to nothing.
        assertEquals(List.of("c.zip", "b.zip", "a.zip"), names(DlcUpdateService.checkForUpdates(true).getUpdates()));
        // A step further along brings the steps before it from the current version.
        assertEquals(List.of("c.zip", "b.zip"), names(DlcUpdateService.resolveUpdateChainTo("1.0.0", "1.1.0", "", "1.2.0", true)));
        // 2.1.0 cannot be reached from 1.0.0, so the chain is empty.
        assertEquals(List.of(), DlcUpdateService.resolveUpdateChainTo("1.0.0", "1.0.0", "", "2.1.0", true));
    }

    @Test
    void rollbackRestoresReplacedAndDeletedFilesAndRemovesAdded() throws IOException {
        Files.writeString(dlc.resolve("keep.txt"), "old");
        // gone.txt exists so the first package can delete it, and added.txt goes into a new more
        // folder.
        Files.writeString(dlc.resolve("gone.txt"), "gone");
        pkg("u1.zip", "1.0.0", "1.1.0", ",\"delete\":[\"gone.txt\"]", "files/keep.txt", "new", "files/more/added.txt", "added");
        pkg("u2.zip", "1.1.0", "1.2.0", "", "files/keep.txt", "newer");
        Host.start(game);
        assertTrue(DlcUpdateService.applyUpdates(DlcUpdateService.checkForUpdates(true).getUpdates(), false).isSuccess());
        assertEquals("newer", Files.readString(dlc.resolve("keep.txt")));
        // Rolling back to a version never reached fails, while rolling back to the start undoes
        // both packages at once.
        assertFalse(DlcUpdateService.rollbackTo("1.0.0+9.9.9").isSuccess());
        assertTrue(DlcUpdateService.rollbackTo("1.0.0+1.0.0").isSuccess());
        // keep.txt returns to its state before the first package, not to the one between the
        // packages. gone.txt is restored, and the whole more folder is removed, not only the file
        // inside it.
        assertEquals("old", Files.readString(dlc.resolve("keep.txt")));
        assertEquals("gone", Files.readString(dlc.resolve("gone.txt")));
        assertFalse(Files.exists(dlc.resolve("more")));
        DlcUpdateRuntime.ClientUpdateSnapshot snapshot = DlcUpdateRuntime.loadClientSnapshot(dlc);
        assertEquals("1.0.0", snapshot.currentVersion);
        // rollbackFrom records the version the rollback left, 1.0.0+1.2.0.
        assertEquals("1.0.0+1.2.0", snapshot.rollbackFrom);
    }

    @Test
    void rolledBackUpdatesBecomeReapplyRowsNotApplyRows() throws IOException {
        pkg("u1.zip", "1.0.0", "1.1.0", "");
        pkg("u2.zip", "1.1.0", "1.2.0", "");
        pkg("u3.zip", "1.2.0", "1.3.0", "");
        Host.start(game);
        DlcUpdateService.applyUpdates(DlcUpdateService.checkForUpdates(true).getUpdates(), false);
        // Rolling back to 1.1.0 undoes u2 and u3 but keeps u1.
        assertTrue(DlcUpdateService.rollbackTo("1.0.0+1.1.0").isSuccess());
        DlcUpdateRuntime.ClientUpdateSnapshot s = DlcUpdateRuntime.loadClientSnapshot(dlc);
        assertTrue(s.rolledBackMode);
        DlcUpdateRowPlanner.PlanResult plan = DlcUpdateRowPlanner.planClientRows(
                s.history, null, s.updateCheck, s.rolledBackMode, s.baseVersion, s.currentVersion);
        // Rows are listed newest first. The undone 1.3.0 and 1.2.0 become re-apply rows, and the
        // still-applied 1.1.0 becomes a rollback row whose target is the version before it,
        // 1.0.0+1.0.0.
        assertEquals(List.of("REUPDATE 1.3.0", "REUPDATE 1.2.0", "ROLLBACK 1.1.0"), plan.rows.stream()
                .map(r -> r.action + " " + r.meta.getDlcNew()).toList());
        assertEquals("1.0.0+1.0.0", plan.rows.get(2).rollbackTarget);
        // Re-apply rows do not count as visible updates.
        assertFalse(plan.hasVisibleUpdates);
        // The start-up check stays quiet about updates the player rolled back.
        assertFalse(DlcUpdateService.checkForUpdates(false).hasUpdates());
    }
}
