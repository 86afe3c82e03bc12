/*
 * Starts the host on a temporary game directory, writes config/dlc_manager.json into it, then
 * reads the settings back through DlcPathConfig and DlcPaths.
 */
package com.selladex.dlc_manager.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcPathConfigTest {
    @TempDir
    Path game;

    /** An absolute DLC root stays as it is, and a switch that is not true/false takes its default. */
    @Test
    void keepsAbsoluteRootAndDefaultsNonBooleanSwitch() throws Exception {
        Host.start(game);
        Path elsewhere = game.resolveSibling("elsewhere");
        Files.createDirectories(game.resolve("config"));
        // Backslashes are doubled so that a Windows path is still a valid JSON string and parses
        // back to the same path.
        Files.writeString(game.resolve("config/dlc_manager.json"), "{"
                + "\"ui\": {\"isEnableAllButtonShown\": 0},"
                + "\"paths\": {\"dlcroot\": \"" + elsewhere.toString().replace("\\", "\\\\") + "\"}}");

        assertTrue(DlcPathConfig.isEnableAllButtonShown());
        assertEquals(elsewhere, DlcPaths.dlcRoot());
        // The file names no TACZ root, so its raw value, once resolved, must be tacz inside the
        // game directory.
        assertEquals(game.resolve("tacz"), DlcPaths.resolve(DlcPathConfig.getTaczRootRaw()));
    }
}
