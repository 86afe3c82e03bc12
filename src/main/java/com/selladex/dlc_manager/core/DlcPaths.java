/*
 * Turns configured folder strings into paths under the game folder. dlcRoot reads paths.dlcRoot
 * again on each call, so a config edit moves the folder without a restart.
 */
package com.selladex.dlc_manager.core;

import net.minecraftforge.fml.loading.FMLPaths;

import java.nio.file.Path;

/**
 * Folders of the mod, all taken relative to the game folder.
 */
public final class DlcPaths {
    private DlcPaths() {
    }

    /** Resolves a configured path against the game folder; an absolute path stays as it is. */
    public static Path resolve(String raw) {
        return FMLPaths.GAMEDIR.get().resolve(raw);
    }

    /** The DLC folder: paths.dlcRoot of the config. */
    public static Path dlcRoot() {
        return resolve(DlcPathConfig.getDlcRootRaw());
    }
}
