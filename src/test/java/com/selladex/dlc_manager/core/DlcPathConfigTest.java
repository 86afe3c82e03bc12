package com.selladex.dlc_manager.core;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import standin.Host;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DlcPathConfigTest {
    @TempDir
    Path game;

    /** A hand-written config: keys in any case, MB and seconds converted, gaps and bad values default. */
    @Test
    void readsHandWrittenConfigWithDefaultsForTheRest() throws Exception {
        Host.start(game);
        assertEquals(25580, DlcPathConfig.getServerPort());
        assertEquals(game.resolve("dlc"), DlcPaths.dlcRoot());

        Path elsewhere = game.resolveSibling("elsewhere");
        Files.createDirectories(game.resolve("config"));
        Files.writeString(game.resolve("config/dlc_manager.json"), "{"
                + "\"SERVER\": {\"serverport\": 30000},"
                + "\"Downloads\": {\"MINSEGMENTMB\": 5, \"connectTimeoutSeconds\": \"abc\", \"taskTIMEOUTseconds\": 20},"
                + "\"ui\": {\"isUpdateManagerOn\": false, \"isEnableAllButtonShown\": 0},"
                + "\"paths\": {\"dlcroot\": \"" + elsewhere.toString().replace("\\", "\\\\") + "\"}}");

        assertEquals(30000, DlcPathConfig.getServerPort());
        assertEquals("", DlcPathConfig.getServerPassword());
        assertEquals(5L * 1024 * 1024, DlcPathConfig.getMinSegmentBytes());
        assertEquals(10_000, DlcPathConfig.getConnectTimeoutMs());
        assertEquals(20_000, DlcPathConfig.getTaskTimeoutMs());
        assertFalse(DlcPathConfig.isUpdateManagerOn());
        assertTrue(DlcPathConfig.isEnableAllButtonShown());
        assertEquals(25581, DlcPathConfig.getApiPort());
        assertEquals(elsewhere, DlcPaths.dlcRoot());
        assertEquals(game.resolve("tacz"), DlcPaths.resolve(DlcPathConfig.getTaczRootRaw()));
    }
}
