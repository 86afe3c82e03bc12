// Stand-in for the host.
package net.minecraft.client;

/** Holds the clipboard text. */
public class KeyboardHandler {
    private volatile String clipboard = "";

    public String m_90876_() { return clipboard; }

    public void m_90911_(String text) { clipboard = text; }
}
