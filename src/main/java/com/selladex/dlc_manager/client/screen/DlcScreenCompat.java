/*
 * Static helpers the mod's screens share: one draws the background, one draws the screen's added
 * widgets after the screen's own text, and one shows the periodic system toast. Each helper
 * forwards to a single game call and keeps no state. The screens call the background helper first
 * in a frame and the widget helper last, so their text sits between the two layers.
 */
package com.selladex.dlc_manager.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The drawing and toast calls the screens share, kept in one place so the screens do not depend on
 * how the game version spells them.
 */
public final class DlcScreenCompat {
    /**
     * Private so the helper class is never instantiated; every member is static.
     */
    private DlcScreenCompat() {
    }

    /** Draws the screen's usual background (the dimmed world or the menu backdrop). */
    public static void renderModalBackground(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        screen.m_280273_(graphics);
    }

    /**
     * Draws every widget the screen added, in the order they were added. The screens call this
     * instead of the super render so their own text lands between background and widgets. The
     * children list is read because the renderables list is private to Screen.
     */
    public static void renderWidgets(Screen screen, GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (GuiEventListener child : screen.m_6702_()) {
            // Children that only take input and cannot draw themselves are skipped, so plain
            // listeners need no special case.
            if (child instanceof Renderable renderable) {
                renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
            }
        }
    }

    /** Shows the mod's system toast, or replaces its text while one is still on screen. */
    public static void addOrUpdatePeriodicNotification(ToastComponent toasts, Component title, Component description) {
        // The fixed toast id is what lets a later call replace the text of a toast still showing
        // instead of stacking a second one.
        SystemToast.m_94869_(toasts, SystemToast.SystemToastIds.PERIODIC_NOTIFICATION, title, description);
    }
}
