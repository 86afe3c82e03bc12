/*
 * Drives the mod's self-update through Host while a GitHubStandIn serves a single release. game
 * builds a temporary game folder with a 1.0.0 jar in mods and a config that points both the DLC
 * server port and the self-update repo at that server, next to one release folder whose version
 * the test picks. openSelfUpdate walks the pause-menu path to the update screen and returns its
 * drawn texts. The tests then press Update, Rollback or Skip, and check the jars in mods, the
 * backups folder and the saved history.
 */
package com.selladex.dlc_manager.client.selfupdate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.dlc_manager.client.screen.DlcSelfUpdateScreen;
import com.selladex.dlc_manager.client.screen.DlcUpdateResultScreen;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import net.minecraft.client.gui.screens.TitleScreen;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.GitHubStandIn;
import standin.Host;

/**
 * The self-update job from the server settings screen's button: the newer release is shown,
 * Update swaps the jars, and the manager's row rolls back to the old jar.
 */
class DlcSelfUpdateTest {
    @TempDir
    Path dir;
    /**
     * Set by game() and stopped after each test; the null check covers a test that failed before
     * game() started it.
     */
    private HttpServer github;
    private Path mods;

    @AfterEach
    void stopServer() {
        if (github != null) {
            github.stop(0);
        }
    }

    /** A jar as the build makes it: mods.toml naming the mod, the version in the manifest. */
    private static void modJar(Path file, String version) throws Exception {
        Manifest manifest = new Manifest();
        // JarOutputStream writes this manifest as the jar's first entry, and java.util.jar
        // requires Manifest-Version to be set before a manifest is written.
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
        try (OutputStream out = Files.newOutputStream(file); JarOutputStream jar = new JarOutputStream(out, manifest)) {
            jar.putNextEntry(new ZipEntry("META-INF/mods.toml"));
            jar.write("[[mods]]\nmodId=\"dlc_manager\"\n".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Opens pause → DLC Server → Server settings → Check mod update and waits for the check. */
    private List<String> openSelfUpdate(String releaseVersion) throws Exception {
        Host.start(game(releaseVersion, ""));
        Host.connect("127.0.0.1:25565");
        Host.pause();
        Host.click("DLC Server");
        // Each click that opens a screen which loads data is followed by settle, so the next click
        // finds that screen's buttons.
        Host.settle();
        Host.click("Server settings");
        Host.settle();
        Host.click("Check mod update");
        Host.settle();
        assertTrue(Host.screen() instanceof DlcSelfUpdateScreen);
        Host.render();
        return Host.texts();
    }

    /** The game folder with mod 1.0.0 in mods/ and a repo whose only release is releaseVersion; extra goes into the config. */
    private Path game(String releaseVersion, String extra) throws Exception {
        // The folder name under gh/o/r is the release's tag. Its notes.md is the text shown on the
        // update screen, where the heading's ## prefix is dropped (the test finds the bare Faster
        // downloads), and its jar is what Update installs.
        Path release = Files.createDirectories(dir.resolve("gh/o/r/" + releaseVersion));
        Files.writeString(release.resolve("notes.md"), "## Faster downloads\n- fewer retries");
        modJar(release.resolve("dlc_manager-" + releaseVersion + ".jar"), releaseVersion);
        // Port 0 lets the OS pick a free port, which is read back on the next line for the config
        // URLs.
        github = GitHubStandIn.start(0, dir.resolve("gh"));
        int port = github.getAddress().getPort();
        Path game = dir.resolve("game");
        mods = Files.createDirectories(game.resolve("mods"));
        modJar(mods.resolve("dlc_manager-1.0.0.jar"), "1.0.0");
        Files.createDirectories(game.resolve("config"));
        // The DLC server port points at the GitHub stand-in, which answers 404: no server there.
        Files.writeString(game.resolve("config/dlc_manager.json"), "{\"server\":{\"serverPort\":" + port
                + "},\"update\":{\"selfUpdateRepoUrl\":\"http://127.0.0.1:" + port + "/o/r\"}" + extra + "}");
        return game;
    }

    private List<String> backups() throws Exception {
        // Files.walk throws if the backups folder is missing, so this is called only after an
        // update has made it; try-with-resources closes the stream.
        try (Stream<Path> files = Files.walk(mods.getParent().resolve("config/dlc_manager_selfupdate/backups"))) {
            return files.filter(Files::isRegularFile).map(f -> f.getFileName().toString()).toList();
        }
    }

    @Test
    void updateInstallsTheNewJarAndTheManagerRollsItBack() throws Exception {
        // Release 1.1.0 is newer than the installed 1.0.0, so the screen shows both versions and
        // the release notes.
        List<String> texts = openSelfUpdate("1.1.0");
        assertTrue(texts.contains("Running version: 1.0.0"), texts::toString);
        assertTrue(texts.contains("Newest version: 1.1.0"), texts::toString);
        assertTrue(texts.contains("Faster downloads"), texts::toString);

        Host.click("Update");
        Host.settle();
        assertTrue(Host.screen() instanceof DlcUpdateResultScreen);
        Host.render();
        assertTrue(Host.texts().contains("The mod was updated to 1.1.0."), Host.texts()::toString);
        // The update swaps rather than adds: mods holds only the new jar, and the replaced 1.0.0
        // jar is the single file in backups.
        assertTrue(Files.exists(mods.resolve("dlc_manager-1.1.0.jar")));
        assertFalse(Files.exists(mods.resolve("dlc_manager-1.0.0.jar")));
        assertEquals(List.of("dlc_manager-1.0.0.jar"), backups());

        // Host.mods opens the update manager, whose Manager row now reports 1.1.0; Rollback
        // followed by Yes brings back the backed-up jar.
        Host.mods();
        Host.render();
        assertTrue(Host.texts().stream().anyMatch(t -> t.startsWith("Manager ") && t.contains("1.1.0")),
                Host.texts()::toString);
        Host.click("Rollback");
        Host.click("Yes");
        Host.settle();
        assertTrue(Host.screen() instanceof DlcUpdateResultScreen);
        assertTrue(Files.exists(mods.resolve("dlc_manager-1.0.0.jar")));
        assertFalse(Files.exists(mods.resolve("dlc_manager-1.1.0.jar")));
        // After the rollback, the self-update history holds no entries.
        assertTrue(DlcSelfUpdateService.loadHistory().entries.isEmpty());
    }

    @Test
    void noNewerReleaseSaysUpToDate() throws Exception {
        List<String> texts = openSelfUpdate("1.0.0");
        assertTrue(texts.contains("The mod is up to date."), texts::toString);
        // With nothing newer to install, Update leaves the screen open and the installed jar in
        // place.
        Host.click("Update");
        assertTrue(Host.screen() instanceof DlcSelfUpdateScreen);
        assertTrue(Files.exists(mods.resolve("dlc_manager-1.0.0.jar")));
    }

    @Test
    void startUpCheckOffersNewerModUntilSkipped() throws Exception {
        // isSelfUpdateAutoCheckOn makes the check run at start, so the update screen opens with no
        // clicks.
        Path game = game("1.1.0", ",\"ui\":{\"isSelfUpdateAutoCheckOn\":true}");
        Host.start(game);
        Host.settle();
        assertTrue(Host.screen() instanceof DlcSelfUpdateScreen, Host::render);
        Host.click("Skip this update");
        // The second start reuses the same folder and the same running release server, so only the
        // remembered skip keeps the screen away.
        Host.start(game);
        Host.settle();
        assertTrue(Host.screen() instanceof TitleScreen, Host::render);
    }
}
