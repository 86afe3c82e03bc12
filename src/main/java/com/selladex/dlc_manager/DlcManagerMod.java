/*
 * Wires the mod into the client when Forge constructs it: a factory for the mod list's config
 * screen and two event-bus listeners, one for the start-up checks and one for the pause screen
 * button.
 */
package com.selladex.dlc_manager;

import com.selladex.dlc_manager.client.screen.DlcServerUpdateManagerScreen;
import com.selladex.dlc_manager.client.screen.DlcUpdateManagerScreen;
import com.selladex.dlc_manager.client.update.DlcUpdateClient;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;

/**
 * The mod's entry point, constructed by Forge. It only hooks the mod into the game: the mod list's
 * config button, the start-up checks when the title screen first opens, and the DLC server button
 * on the pause screen.
 */
@Mod("dlc_manager")
public class DlcManagerMod {
    public DlcManagerMod() {
        // The supplier builds a new DlcUpdateManagerScreen on each press, with the mod list screen
        // as the parent to return to.
        ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                () -> new ConfigScreenHandler.ConfigScreenFactory((minecraft, parent) -> new DlcUpdateManagerScreen(parent)));
        // Static method references, so no instance of this class is kept after construction.
        MinecraftForge.EVENT_BUS.addListener(DlcUpdateClient::onScreenOpening);
        MinecraftForge.EVENT_BUS.addListener(DlcServerUpdateManagerScreen::onScreenInit);
    }
}
