// Stand-in for the host.
package net.minecraft.client.gui;

import java.util.*;
import net.minecraft.client.StringSplitter;
import net.minecraft.network.chat.*;
import net.minecraft.util.FormattedCharSequence;

/** Fixed-width font: every glyph 6 px wide, lines 9 px high. */
public class Font {
    public static final int GLYPH = 6;
    public final int f_92710_ = 9;

    /**
     * Every code point counts here, § formatting codes included, unlike the game's width, which
     * skips them.
     */
    public int m_92895_(String s) { return s.codePointCount(0, s.length()) * GLYPH; }

    public int m_92852_(FormattedText t) { return m_92895_(t.getString()); }

    public int m_92724_(FormattedCharSequence seq) { return m_92895_(GuiGraphics.plain(seq)); }

    public StringSplitter m_92865_() { return new StringSplitter(); }

    /** Wraps to width keeping styles: breaks at '\n' and at the last space that fits (dropped), else inside a word. */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int width) {
        List<Integer> cps = new ArrayList<>();
        List<Style> styles = new ArrayList<>();
        text.m_5651_((style, s) -> {
            s.codePoints().forEach(c -> {
                cps.add(c);
                styles.add(style);
            });
            return Optional.empty();
        }, Style.f_131099_);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int max = Math.max(1, width / GLYPH), start = 0;
        while (true) {
            int end = start, a = start;
            while (end < cps.size() && cps.get(end) != '\n') end++;
            while (end - a > max) {
                int cut = a + max;
                while (cut > a && cps.get(cut) != ' ') cut--;
                lines.add(line(cps, styles, a, cut == a ? a + max : cut));
                a = cut == a ? a + max : cut + 1;
            }
            lines.add(line(cps, styles, a, end));
            if (end >= cps.size()) return lines;
            start = end + 1;
        }
    }

    private static FormattedCharSequence line(List<Integer> cps, List<Style> styles, int a, int b) {
        return sink -> {
            for (int i = a; i < b; i++) if (!sink.m_6411_(i - a, styles.get(i), cps.get(i))) return false;
            return true;
        };
    }
}
