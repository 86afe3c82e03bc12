/*
 * Covers the pause-menu DLC Server screens against a DlcServerStandIn that holds a config.json and
 * a versions.json behind the password secret. openServerSettings writes those files, starts the
 * server and points the local config at its port with a chosen password. It then checks the update
 * manager's version lines, opens Server settings and returns the screen's fourteen EditBox fields.
 * The tests read server values from known field positions, type into fields through Host's mouse
 * and keyboard, save, and check the server's config.json and the toasts. The last test also runs a
 * GitHubStandIn release and checks that the server package arrives in the server's updates folder.
 */
package com.selladex.dlc_manager.client.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selladex.dlc_manager.client.screen.DlcPackReleaseUpdateScreen;
import com.selladex.dlc_manager.client.screen.DlcServerConfigScreen;
import com.selladex.dlc_manager.client.screen.DlcServerUpdateManagerScreen;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.EditBox;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.DlcServerStandIn;
import standin.GitHubStandIn;
import standin.Host;

/**
 * The DLC server jobs from the pause screen: the server manager shows the server's versions, and
 * its settings screen fills from and saves to the server (the stand-in), or fails on a wrong password.
 */
class DlcServerScreensTest {
    /**
     * Every value differs from the defaults seen in DlcServerConfigScreenTest, so a field showing
     * it proves the value came from the server: serverPort 31001 lands in field 0, apiToken tok in
     * field 3, dlcRoot server-dlc in field 4 and maxRetryCount 7 in field 11. The wrong-password
     * test compares the file with this exact string to prove nothing was written.
     */
    private static final String SERVER_CONFIG = "{\"server\":{\"serverSupport\":true,\"serverPort\":31001,"
            + "\"serverPassword\":\"secret\"},\"api\":{\"apiEnabled\":true,\"apiPort\":31002,\"apiToken\":\"tok\"},"
            + "\"paths\":{\"dlcRoot\":\"server-dlc\"},\"downloads\":{\"maxRetryCount\":7}}";

    @TempDir
    Path dir;
    private HttpServer server;

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts the stand-in with non-default settings, then goes pause → DLC Server → Server settings. */
    private List<EditBox> openServerSettings(String localPassword) throws Exception {
        Path serverDir = Files.createDirectories(dir.resolve("server"));
        Files.writeString(serverDir.resolve("config.json"), SERVER_CONFIG);
        Files.writeString(serverDir.resolve("versions.json"), "{\"base\":\"1.2.0\",\"dlc\":\"1.3.0\"}");
        // Port 0 picks a free port, and secret is the only password this server accepts.
        server = DlcServerStandIn.start(0, "secret", serverDir);
        Path game = dir.resolve("game");
        Files.createDirectories(game.resolve("config"));
        // The client is given the server's real port, so only the password decides whether it is
        // let in.
        Files.writeString(game.resolve("config/dlc_manager.json"), "{\"server\":{\"serverPort\":"
                + server.getAddress().getPort() + ",\"serverPassword\":\"" + localPassword + "\"}}");
        Host.start(game);
        Host.connect("127.0.0.1:25565");
        Host.pause();
        Host.click("DLC Server");
        Host.settle();
        assertTrue(Host.screen() instanceof DlcServerUpdateManagerScreen);
        Host.render();
        List<String> texts = Host.texts();
        // With secret, the manager shows the versions from versions.json; any other password gets
        // the read-failure line instead.
        if (localPassword.equals("secret")) {
            assertTrue(texts.contains("Server base version: 1.2.0"), texts::toString);
            assertTrue(texts.contains("Server DLC version: 1.3.0"), texts::toString);
        } else {
            assertTrue(texts.contains("Could not read the DLC server's versions."), texts::toString);
        }
        Host.click("Server settings");
        Host.settle();
        assertTrue(Host.screen() instanceof DlcServerConfigScreen);
        List<EditBox> fields = new ArrayList<>();
        // Only EditBox children are kept, in the order the screen holds them, and the index-based
        // asserts rely on that order.
        for (Object child : Host.screen().m_6702_()) {
            if (child instanceof EditBox box) {
                fields.add(box);
            }
        }
        // Fields in screen order: serverPort, serverPassword, apiPort, apiToken, dlcRoot, ...
        assertEquals(14, fields.size());
        return fields;
    }

    /** Clicks into a field and types, as a player would; returns the field's new text. */
    private static String typeInto(EditBox field, String text) {
        // The click has to give the field focus, or Host.type reaches nothing. The text is read
        // back because where the typed characters land depends on the cursor.
        Host.clickAt(field.m_252754_() + 5, field.m_252907_() + 10);
        Host.type(text);
        return field.m_94155_();
    }

    @Test
    void settingsComeFromTheServerAndSaveBackToIt() throws Exception {
        List<EditBox> fields = openServerSettings("secret");
        // Fields 0, 3, 4 and 11 show SERVER_CONFIG's values, not the local config's.
        assertEquals("31001", fields.get(0).m_94155_());
        assertEquals("tok", fields.get(3).m_94155_());
        assertEquals("server-dlc", fields.get(4).m_94155_());
        assertEquals("7", fields.get(11).m_94155_());
        assertTrue(Host.render().contains("Server support: ON"));

        // Only a change is asserted; the read-back token is what the server's file must contain
        // afterwards.
        String token = typeInto(fields.get(3), "X");
        assertNotEquals("tok", token);
        Host.click("Save");
        Host.settle();
        // Parsing the file rather than comparing its text checks the values whatever the layout.
        // dlcRoot still being server-dlc shows that the save also sent the fields nobody touched.
        JsonObject saved = JsonParser.parseString(Files.readString(dir.resolve("server/config.json"))).getAsJsonObject();
        assertEquals(token, saved.getAsJsonObject("api").get("apiToken").getAsString());
        assertEquals("server-dlc", saved.getAsJsonObject("paths").get("dlcRoot").getAsString());
        assertTrue(Host.toasts().stream().anyMatch(t -> t.startsWith("Server settings saved")), Host.toasts()::toString);
    }

    @Test
    void wrongPasswordShowsFailureAndKeepsTheFields() throws Exception {
        List<EditBox> fields = openServerSettings("wrong");
        // The server refused, so the fields hold the local settings, not the server's.
        assertNotEquals("server-dlc", fields.get(4).m_94155_());
        // root is whatever the field holds after typing, and it is compared again after the failed
        // save.
        String root = typeInto(fields.get(4), "Z");
        Host.click("Save");
        Host.settle();
        assertTrue(Host.toasts().stream().anyMatch(t -> t.startsWith("Server settings could not be saved")),
                Host.toasts()::toString);
        // The failed save leaves the typed text in the field and config.json exactly as it was
        // written at setup.
        assertEquals(root, fields.get(4).m_94155_());
        assertEquals(SERVER_CONFIG, Files.readString(dir.resolve("server/config.json")));
    }

    /** The server's pack release check: its server package is handed to the server, then the manager refreshes. */
    @Test
    void serverPackReleaseGoesToTheServerAndTheManagerRefreshes() throws Exception {
        Path serverDir = Files.createDirectories(dir.resolve("server"));
        server = DlcServerStandIn.start(0, "secret", serverDir);
        // The tag v1.0.0+1.1.0 names base 1.0.0 and DLC 1.1.0. pack-server.zip is the asset for
        // the server side, and it is plain text because only its bytes are compared.
        Path tag = Files.createDirectories(dir.resolve("releases/o/r/v1.0.0+1.1.0"));
        Files.writeString(tag.resolve("notes.md"), "Server maps");
        Files.writeString(tag.resolve("pack-server.zip"), "server package");
        HttpServer github = GitHubStandIn.start(0, dir.resolve("releases"));
        try {
            // createDirectories returns game/config, whose parent is the game folder Host.start
            // needs.
            Path game = Files.createDirectories(dir.resolve("game/config")).getParent();
            Files.writeString(game.resolve("config/dlc_manager.json"), "{\"server\":{\"serverPort\":"
                    + server.getAddress().getPort() + ",\"serverPassword\":\"secret\"},\"update\":{\"packRepoUrl\":"
                    + "\"http://127.0.0.1:" + github.getAddress().getPort() + "/o/r\"}}");
            Host.start(game);
            Host.connect("127.0.0.1:25565");
            Host.pause();
            Host.click("DLC Server");
            Host.settle();
            Host.click("Check pack update");
            Host.settle();
            assertTrue(Host.screen() instanceof DlcPackReleaseUpdateScreen, Host::render);
            // The server applies what it was handed; the stand-in's versions are moved on by hand.
            Files.writeString(serverDir.resolve("versions.json"), "{\"base\":\"1.0.0\",\"dlc\":\"1.1.0\"}");
            // Download hands the package to the server, then the screen returns to the manager,
            // which reads versions.json again.
            Host.click("Download");
            Host.settle();
            assertTrue(Host.screen() instanceof DlcServerUpdateManagerScreen, Host::render);
            // The server files the package under updates as the tag without its v, then a dash and
            // the asset name.
            assertEquals("server package", Files.readString(serverDir.resolve("updates/1.0.0+1.1.0-pack-server.zip")));
            Host.render();
            assertTrue(Host.texts().contains("Server DLC version: 1.1.0"), Host.texts()::toString);
        } finally {
            // This GitHubStandIn belongs to the test alone, so finally stops it; AfterEach stops
            // only server.
            github.stop(0);
        }
    }
}
