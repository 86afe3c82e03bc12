/*
 * Drives the mod through Host against a local HttpServer to test downloads end to end: pasting a
 * URL on the mods screen, the required and remote download screens that an applied update package
 * leads to, and DlcDownloadService's failure, retry and naming rules. Each test gets a fresh game
 * folder and a fresh server. served decides which paths answer, and hits records how often each
 * path was requested. pkg builds the update packages, and active and Host.texts() read the
 * rendered screen.
 */
package com.selladex.dlc_manager.client.download;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selladex.dlc_manager.client.screen.DlcRemoteDownloadScreen;
import com.selladex.dlc_manager.client.screen.DlcRequiredDownloadScreen;
import com.selladex.dlc_manager.client.screen.DlcUpdatePromptScreen;
import com.selladex.dlc_manager.client.screen.DlcUpdateResultScreen;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

/** Downloads as a player meets them: import from URL, the post-update DLC screens, and the service rules. */
class DlcDownloadTest {
    @TempDir
    Path game;
    HttpServer server;
    String base;
    /**
     * Concurrent maps are used because the server's handler thread reads and counts while the test
     * thread writes, as at the Retry step.
     */
    final Map<String, byte[]> served = new ConcurrentHashMap<>();
    final Map<String, Integer> hits = new ConcurrentHashMap<>();

    /** Serves `served` by path (else 404), names every file "Pack 1.zip"; /short sends fewer bytes than announced. */
    @BeforeEach
    void serve() throws IOException {
        // Started before the game, so Host.settle() does not wait for its thread.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // The count is taken before the method check, so HEAD requests count too.
            hits.merge(path, 1, Integer::sum);
            byte[] body = served.get(path);
            // The header is sent even on a 404. The test expecting "Pack 1.zip" shows that the
            // encoded filename* parameter, once decoded, wins over the plain filename.
            ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"other.zip\"; filename*=UTF-8''Pack%201.zip");
            if (body == null) {
                ex.sendResponseHeaders(404, -1);
            } else if (ex.getRequestMethod().equals("HEAD")) {
                ex.sendResponseHeaders(200, -1);
            } else {
                // Announcing ten bytes more than are written makes the client see a body that is
                // cut short.
                ex.sendResponseHeaders(200, path.equals("/short") ? body.length + 10 : body.length);
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // One test drops update packages here, and another expects a downloaded package to land
        // here after an import.
        Files.createDirectories(game.resolve("dlc/updates"));
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    /** An update package stepping the DLC version 1.0.0 → 1.1.0; extra goes into the manifest. */
    static byte[] pkg(String extra) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            // extra is spliced in before the closing brace, so it must begin with a comma.
            zip.write(("{\"version\":{\"base\":\"1.0.0\",\"dlcOld\":\"1.0.0\",\"dlcNew\":\"1.1.0\"}" + extra + "}").getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("files/a.txt"));
            zip.write('a');
        }
        return bytes.toByteArray();
    }

    static boolean active(String label) {
        // Matches a widget line of the rendered output by its label and requires the active flag
        // on that same line.
        return Host.render().lines().anyMatch(l -> l.startsWith("widget [" + label + "] ") && l.contains(" active"));
    }

    @Test
    void importFromUrlShowsFailureThenImportsAndPrompts() throws IOException {
        served.put("/pkg.zip", pkg(""));
        Host.start(game);
        Host.mods();
        Host.click("Import from URL");
        Host.type(base + "/gone.zip");
        Host.click("Download");
        Host.settle();
        // Download stays usable after a failure, so the player can try another URL.
        assertTrue(active("Download"));
        assertTrue(Host.texts().contains("Download failed: HTTP 404"));
        Host.clipboard(base + "/pkg.zip");
        Host.click("Paste");
        Host.click("Download");
        Host.settle();
        assertInstanceOf(DlcUpdatePromptScreen.class, Host.screen());
        // The saved name comes from the server's header, not from the URL path.
        assertTrue(Files.exists(game.resolve("dlc/updates/Pack 1.zip")));
    }

    @Test
    void failuresLeaveNoFileRetryOnlyIoErrorsAndServerNameWins() throws IOException {
        served.put("/short", new byte[20]);
        Host.start(game);
        Path dir = game.resolve("dl");
        assertEquals("HTTP 404", assertThrows(IOException.class,
                () -> DlcDownloadService.download(base + "/gone", dir, "a.zip", null, null)).getMessage());
        assertThrows(IOException.class, () -> DlcDownloadService.download(base + "/short", dir, "a.zip", null, null));
        // list() would return null for a missing folder, so this also requires the folder to exist
        // and to hold nothing after both failures.
        assertEquals(0, dir.toFile().list().length);
        // 404 is final; a cut-off body is tried 1 + maxRetryCount (default 3) times.
        assertEquals(1, hits.get("/gone"));
        assertEquals(4, hits.get("/short"));
        assertEquals("Pack 1.zip", DlcDownloadService.suggestFileName(base + "/short"));
    }

    @Test
    void requiredFailsRetriesThenRemoteThenSuccess() throws IOException {
        // Guns is not served yet, so the required step first fails with a 404.
        String entries = ",\"required\":[{\"name\":\"Guns\",\"url\":\"" + base + "/guns.zip\",\"target\":\"tacz\",\"file\":\"guns.zip\"}]"
                + ",\"remote\":[{\"name\":\"Music\",\"url\":\"" + base + "/music.zip\",\"target\":\"resourcepack\",\"file\":\"music.zip\"}]";
        Files.write(game.resolve("dlc/updates/u1.zip"), pkg(entries));
        served.put("/music.zip", "music".getBytes(StandardCharsets.UTF_8));
        Host.start(game);
        Host.click("Apply");
        Host.click("Yes");
        Host.settle();
        assertInstanceOf(DlcRequiredDownloadScreen.class, Host.screen());
        Host.render();
        Host.click("Download");
        Host.settle();
        assertTrue(active("Retry"));
        assertTrue(Host.texts().contains("Could not download Guns: HTTP 404"));
        // Guns is served only from this point, so the Retry must make a fresh request.
        served.put("/guns.zip", "guns".getBytes(StandardCharsets.UTF_8));
        Host.click("Retry");
        Host.settle();
        assertInstanceOf(DlcRemoteDownloadScreen.class, Host.screen());
        assertEquals("guns", Files.readString(game.resolve("tacz/guns.zip")));
        Host.render();
        Host.click("Download");
        Host.settle();
        assertInstanceOf(DlcUpdateResultScreen.class, Host.screen());
        // The resourcepack target lands in the resourcepacks folder, just as the tacz target lands
        // in tacz.
        assertEquals("music", Files.readString(game.resolve("resourcepacks/music.zip")));
    }
}
