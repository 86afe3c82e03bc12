// Stand-in for the host.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.network.chat.Component;

public class SystemToast {
    /** addOrUpdate: shows (records) the toast; no description shows the title alone. */
    public static void m_94869_(ToastComponent toasts, SystemToastIds id, Component title, Component description) {
        // Each call is recorded here, unlike the game, which reuses a shown toast that has the
        // same id.
        toasts.shown.add(title.getString() + (description == null ? "" : ": " + description.getString()));
    }

    public enum SystemToastIds { PERIODIC_NOTIFICATION }
}
