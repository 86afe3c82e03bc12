/*
 * Tests pack releases read from a GitHubStandIn rooted at a releases folder. release adds one tag
 * folder per DLC step, with notes in two languages and, unless told otherwise, a pack-client.zip
 * whose manifest names the step. startGame starts that server, writes a config pointing
 * packRepoUrl at repo o/<repo> and starts Host on the game folder. Some tests go through the
 * screens (the manager button, the start-up check, the failure toast). Others call
 * DlcPackReleaseUpdateService directly to check step counting, changelog language choice,
 * canceling, a refused server host and the API URL mapping.
 */
package com.selladex.dlc_manager.client.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.dlc_manager.client.screen.DlcPackReleaseUpdateScreen;
import com.selladex.dlc_manager.client.screen.DlcUpdatePromptScreen;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.gui.screens.TitleScreen;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.GitHubStandIn;
import standin.Host;

/** Pack releases from the GitHub stand-in: the manager's button, the start-up check, and the step rules. */
class DlcPackReleaseUpdateTest {
    @TempDir
    Path dir;
    private HttpServer github;

    @AfterEach
    void stopGitHub() {
        if (github != null) {
            github.stop(0);
        }
    }

    /** Adds release 1.0.0+DLC to the stand-in folder: notes, and a client package unless withClient is false. */
    private void release(String oldDlc, String dlc, boolean withClient) throws IOException {
        // The tag is v, then base 1.0.0, a plus and the new DLC version; downloaded packages are
        // saved under the same name without the v.
        Path tag = Files.createDirectories(dir.resolve("releases/o/r/v1.0.0+" + dlc));
        // Text before the zh_cn marker is the default changelog and text after it is the zh_cn
        // one, as the resolveChangelog asserts below show.
        Files.writeString(tag.resolve("notes.md"), "Added map " + dlc + "\n<!-- lang: zh_cn -->\nzh " + dlc);
        // Without a client package the release still counts as a step, but it gives the client
        // nothing to download.
        if (!withClient) {
            return;
        }
        try (OutputStream file = Files.newOutputStream(tag.resolve("pack-client.zip")); ZipOutputStream zip = new ZipOutputStream(file)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            // The manifest states the step from oldDlc to dlc on base 1.0.0, so consecutive calls
            // form a chain.
            zip.write(("{\"version\":{\"base\":\"1.0.0\",\"dlcOld\":\"" + oldDlc + "\",\"dlcNew\":\"" + dlc + "\"}}").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("files/map-" + dlc + ".txt"));
            zip.write(dlc.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Starts the stand-in on the releases and the game (with a DLC folder) pointing its pack repo at it. */
    private Path startGame(String repo) throws IOException {
        // The releases folder is created even when no release was added, as in the missing-repo
        // test.
        github = GitHubStandIn.start(0, Files.createDirectories(dir.resolve("releases")));
        Files.createDirectories(dir.resolve("game/dlc"));
        Path game = Files.createDirectories(dir.resolve("game/config"));
        // repo picks the path after /o/, and a name with no folder under releases/o gives the 404
        // checked below. modpackUrl is what Open modpack page opens.
        Files.writeString(game.resolve("dlc_manager.json"), "{\"update\":{\"packRepoUrl\":\"http://127.0.0.1:"
                + github.getAddress().getPort() + "/o/" + repo + "\",\"modpackUrl\":\"https://example.org/pack\"}}");
        Host.start(game.getParent());
        return game.getParent();
    }

    private static List<String> filesIn(Path folder) throws IOException {
        // A folder that was never made counts as empty, so a test can assert no files whether or
        // not the updates folder exists.
        if (!Files.isDirectory(folder)) {
            return List.of();
        }
        try (Stream<Path> files = Files.list(folder)) {
            // The names are sorted so asserts do not depend on listing order.
            return files.map(f -> f.getFileName().toString()).sorted().toList();
        }
    }

    @Test
    void managerButtonDownloadsReleasesThenPrompts() throws Exception {
        // With the current DLC at 1.0.0, the two linked releases make one jump, 1.0.0 -> 1.2.0,
        // which is also listed step by step in base+DLC form.
        release("1.0.0", "1.1.0", true);
        release("1.1.0", "1.2.0", true);
        Path game = startGame("r");
        Host.mods();
        Host.click("Check pack update");
        Host.settle();
        assertTrue(Host.screen() instanceof DlcPackReleaseUpdateScreen, Host::render);
        Host.render();
        List<String> texts = Host.texts();
        assertTrue(texts.contains("1.0.0 -> 1.2.0"), texts::toString);
        assertTrue(texts.contains("1.0.0+1.0.0 -> 1.0.0+1.1.0"), texts::toString);
        assertTrue(texts.stream().anyMatch(t -> t.contains("Added map 1.2.0")), texts::toString);
        Host.click("Open modpack page");
        // Host.openedUrls lists the URL the button asked to open.
        assertEquals(List.of("https://example.org/pack"), Host.openedUrls());
        Host.click("Download");
        Host.settle();
        assertTrue(Host.screen() instanceof DlcUpdatePromptScreen, Host::render);
        // Each step's client package lands in dlc/updates, and then the prompt for pending local
        // packages opens.
        assertEquals(List.of("1.0.0+1.1.0-pack-client.zip", "1.0.0+1.2.0-pack-client.zip"), filesIn(game.resolve("dlc/updates")));
    }

    @Test
    void startUpOffersReleaseUntilSkipped() throws Exception {
        release("1.0.0", "1.1.0", true);
        Path game = startGame("r");
        Host.settle();
        assertTrue(Host.screen() instanceof DlcPackReleaseUpdateScreen, Host::render);
        // Skip goes straight back to the title screen, and the next start with the same newest
        // release stays quiet.
        Host.click("Skip this update");
        assertTrue(Host.screen() instanceof TitleScreen, Host::render);
        Host.start(game);
        Host.settle();
        assertTrue(Host.screen() instanceof TitleScreen, Host::render);
    }

    @Test
    void newestReleaseWithoutClientPackageStopsDownloads() throws Exception {
        release("1.0.0", "1.1.0", true);
        release("1.1.0", "1.2.0", true);
        release("1.2.0", "1.3.0", false);
        Path game = startGame("r");
        // Called directly, bypassing the screens, with the repo URL, versions 1.0.0 and 1.0.0, and
        // the client side.
        DlcPackReleaseUpdateService.CheckResult result = DlcPackReleaseUpdateService.checkForUpdates(
                "", "http://127.0.0.1:" + github.getAddress().getPort() + "/o/r", "1.0.0", "1.0.0", DlcPackReleaseUpdateService.Side.CLIENT);
        // Three releases exist, but the newest, 1.3.0, has no client package, so only the first
        // two steps can download. downloadDlc stops at 1.2.0 while targetDlc names 1.3.0, and
        // hasLatestGap marks that difference.
        assertEquals(3, result.fullSteps.size());
        assertEquals(2, result.steps.size());
        assertTrue(result.hasLatestGap() && result.canDownload());
        assertEquals("1.2.0", result.downloadDlc);
        assertEquals("1.3.0", result.targetDlc);
        assertEquals("zh 1.3.0", result.fullSteps.get(2).resolveChangelog("zh_cn"));
        // de_de has no section of its own, so the text before the marker is returned.
        assertEquals("Added map 1.3.0", result.fullSteps.get(2).resolveChangelog("de_de"));
        // Null progress and cancel callbacks are accepted, and both downloadable packages are
        // saved.
        assertTrue(DlcPackReleaseUpdateService.downloadClientPackages(result, null, null).success);
        assertEquals(2, filesIn(game.resolve("dlc/updates")).size());
    }

    @Test
    void missingRepositoryShowsCheckFailure() throws Exception {
        startGame("missing");
        Host.mods();
        Host.click("Check pack update");
        Host.settle();
        assertTrue(Host.toasts().stream().anyMatch(t -> t.contains("Pack update check failed: HTTP 404")), Host.toasts()::toString);
    }

    @Test
    void cancelAfterFirstPackageLeavesNoFiles() throws Exception {
        release("1.0.0", "1.1.0", true);
        release("1.1.0", "1.2.0", true);
        Path game = startGame("r");
        DlcPackReleaseUpdateService.CheckResult result = DlcPackReleaseUpdateService.checkForUpdates(
                "", "http://127.0.0.1:" + github.getAddress().getPort() + "/o/r", "1.0.0", "1.0.0", DlcPackReleaseUpdateService.Side.CLIENT);
        AtomicBoolean cancel = new AtomicBoolean();
        DlcPackReleaseUpdateService.DownloadResult download = DlcPackReleaseUpdateService.downloadClientPackages(
                result, (step, count, name, done, total, overall) -> cancel.compareAndSet(false, step == 1), cancel::get);
        assertTrue(download.canceled);
        assertFalse(download.success);
        // Canceling removes even the package that had already finished, leaving dlc/updates empty.
        assertEquals(List.of(), filesIn(game.resolve("dlc/updates")));
    }

    @Test
    void serverHostTheHttpClientRefusesEndsTheDownload() throws Exception {
        release("1.0.0", "1.1.0", false);
        Files.writeString(dir.resolve("releases/o/r/v1.0.0+1.1.0/pack-server.zip"), "zip");
        startGame("r");
        DlcPackReleaseUpdateService.CheckResult result = DlcPackReleaseUpdateService.checkForUpdates(
                "", "http://127.0.0.1:" + github.getAddress().getPort() + "/o/r", "1.0.0", "1.0.0", DlcPackReleaseUpdateService.Side.SERVER);
        // An underscore is not allowed in a host name, so java.net.URI finds no host in
        // my_server.lan and the HTTP request cannot be built; the call must report failure rather
        // than throw.
        assertFalse(DlcPackReleaseUpdateService.downloadServerPackages(result, new DlcServerEntry("my_server.lan", 1, ""), 1000, null, null).success);
    }

    @Test
    void repoUrlMapsToReleasesApi() {
        // A github.com repo URL maps to GitHub's public API host. Any other host keeps its own
        // host and port, gets api/v3/repos before the owner and repo, and loses a trailing slash.
        assertEquals("https://api.github.com/repos/o/r/releases", DlcPackReleaseUpdateService.releasesApiUrl("https://github.com/o/r"));
        assertEquals("http://127.0.0.1:8080/api/v3/repos/o/r/releases", DlcPackReleaseUpdateService.releasesApiUrl("http://127.0.0.1:8080/o/r/"));
    }
}
