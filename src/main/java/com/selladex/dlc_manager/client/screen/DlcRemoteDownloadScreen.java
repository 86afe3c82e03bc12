/*
 * Reuses the required screen's list, buttons and download worker with the "dlc_manager.remote"
 * texts and no update result; only where it goes afterwards is different.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/**
 * Offers the missing remote DLC an update added: Download (as the required screen does) or Skip;
 * either way it then opens the screen it was given.
 */
public class DlcRemoteDownloadScreen extends DlcRequiredDownloadScreen {
    public DlcRemoteDownloadScreen(Screen next, List<DlcRemoteEntry> missing) {
        super("dlc_manager.remote", next, missing, null);
    }

    @Override
    protected void next(boolean downloaded) {
        // Both outcomes go to the screen given as next, which is stored in parent; no further
        // lists are checked.
        Minecraft.m_91087_().m_91152_(parent);
    }
}
