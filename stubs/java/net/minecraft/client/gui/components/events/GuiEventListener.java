// Stand-in for the host.
package net.minecraft.client.gui.components.events;

/** Takes input; each handler returns true when it used the input. */
public interface GuiEventListener {
    default boolean m_6375_(double x, double y, int button) { return false; }

    default boolean m_6348_(double x, double y, int button) { return false; }

    default boolean m_7979_(double x, double y, int button, double dragX, double dragY) { return false; }

    default boolean m_6050_(double x, double y, double delta) { return false; }

    default boolean m_7933_(int key, int scanCode, int modifiers) { return false; }

    default boolean m_5534_(char c, int modifiers) { return false; }

    default boolean m_5953_(double x, double y) { return false; }

    void m_93692_(boolean focused);
}
