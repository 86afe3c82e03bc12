// Stand-in for the host.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** One-line text field: typing (at the end) and Backspace (259) while visible and focused. */
public class EditBox extends AbstractWidget {
    private String value = "";
    private int max = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) { super(x, y, width, height, message); }

    public void m_94199_(int max) {
        this.max = max;
        m_94144_(value);
    }

    /**
     * This stub runs no filter or responder and does not move a cursor, unlike the game's
     * setValue.
     */
    public void m_94144_(String s) { value = s.length() > max ? s.substring(0, max) : s; }

    public String m_94155_() { return value; }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!f_93624_ || !m_93696_() || key != 259) return false;
        if (!value.isEmpty()) value = value.substring(0, value.length() - 1);
        return true;
    }

    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!f_93624_ || !m_93696_() || c < ' ' || c == 127 || c == '\u00a7') return false;
        if (value.length() < max) value += c;
        return true;
    }
}
