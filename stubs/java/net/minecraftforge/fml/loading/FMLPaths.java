// Stand-in for the host.
package net.minecraftforge.fml.loading;

import java.io.*;
import java.nio.file.*;

/** The game folder and its config and mods folders. */
public enum FMLPaths {
    GAMEDIR(""), CONFIGDIR("config"), MODSDIR("mods");

    private static Path root = Path.of("").toAbsolutePath();
    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    public Path get() { return root.resolve(relative); }

    /** Points the paths at the game folder, making config and mods. */
    public static void loadAbsolutePaths(Path gameDir) {
        root = gameDir.toAbsolutePath().normalize();
        try {
            Files.createDirectories(CONFIGDIR.get());
            Files.createDirectories(MODSDIR.get());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
