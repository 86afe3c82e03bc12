/*
 * Reads the game's language setting for the mod, walking from the Minecraft instance to its
 * language manager and then to the code.
 */
package com.selladex.dlc_manager.platform;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.language.LanguageManager;

/**
 * What the mod asks of the running game beyond screens.
 */
public final class CrossPlatformRuntime {
    private CrossPlatformRuntime() {
    }

    /** The game's selected language code such as "en_us", which picks changelog languages. */
    public static String languageCode() {
        Minecraft minecraft = Minecraft.m_91087_();
        LanguageManager languages = minecraft == null ? null : minecraft.m_91102_();
        String code = languages == null ? null : languages.m_264236_();
        // Each step may be null, and any null along the way gives "en_us".
        return code == null ? "en_us" : code;
    }
}
