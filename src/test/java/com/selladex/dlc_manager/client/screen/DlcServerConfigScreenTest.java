/*
 * Checks that the DLC server settings screen fills its fourteen text fields from the local config
 * when no server answers: built-in defaults while no config file exists, then the values of a
 * written file. openFields opens the screen for a port nobody listens on, lets Host settle the
 * failed fetch and reads the EditBox texts in screen order, so each expected list compares field
 * by field.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerEntry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.EditBox;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcServerConfigScreenTest {
    @TempDir
    Path game;

    /** With no DLC server answering, the fields show the local config: defaults, then a hand-written file. */
    @Test
    void showsLocalConfigAsItsDefaults() throws Exception {
        Host.start(game);
        assertEquals(List.of("25580", "", "25581", "", "dlc", "tacz", "resourcepacks", "datapacks",
                "4", "4", "1", "3", "10", "600"), openFields());

        // These keys are cased unlike those the other tests write (SERVER, serverport, DLCROOT,
        // CONNECTTIMEOUTSECONDS), yet they still take effect, so lookup ignores case;
        // taskTimeoutSeconds holds the text x rather than a number, so its field keeps 600.
        Files.writeString(game.resolve("config/dlc_manager.json"), "{\"SERVER\": {\"serverport\": 30000},"
                + "\"Paths\": {\"DLCROOT\": \"packs/dlc\"}, \"ui\": {\"ISUPDATEMANAGERON\": false},"
                + "\"downloads\": {\"minSegmentMb\": 8, \"CONNECTTIMEOUTSECONDS\": 30, \"taskTimeoutSeconds\": \"x\"}}");
        assertEquals(List.of("30000", "", "25581", "", "packs/dlc", "tacz", "resourcepacks", "datapacks",
                "4", "4", "8", "3", "30", "600"), openFields());
        assertTrue(Host.render().contains("[Update manager: OFF]"), Host.render());
    }

    /** Opens the screen for a port nobody listens on and returns the text fields' values in order. */
    private static List<String> openFields() throws Exception {
        int port;
        // Port 0 makes the OS pick a free port, and the socket closes when the block ends, so the
        // screen's fetch to that port finds no listener.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Minecraft.m_91087_().m_91152_(new DlcServerConfigScreen(Host.screen(), new DlcServerEntry("127.0.0.1", port, "")));
        Host.settle();
        return Host.screen().m_6702_().stream().filter(w -> w instanceof EditBox)
                .map(w -> ((EditBox) w).m_94155_()).toList();
    }
}
