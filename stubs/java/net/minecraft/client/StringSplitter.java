// Stand-in for the host.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class StringSplitter {
    /** componentStyleAtWidth: style of the glyph x px into the line, null past its end. */
    public Style m_92338_(FormattedCharSequence seq, int x) {
        Style[] hit = {null};
        int[] left = {x};
        seq.m_13731_((i, style, c) -> {
            if ((left[0] -= Font.GLYPH) >= 0) return true;
            hit[0] = style;
            return false;
        });
        return hit[0];
    }
}
