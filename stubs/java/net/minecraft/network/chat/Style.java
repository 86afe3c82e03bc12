// Stand-in for the host.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/** Immutable text style; unset (null) parts are inherited from the parent style. */
public class Style {
    public static final Style f_131099_ = new Style(null, null, null, null, null);
    private final Integer color;
    private final Boolean bold, italic, underlined;
    private final ClickEvent click;

    private Style(Integer color, Boolean bold, Boolean italic, Boolean underlined, ClickEvent click) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.click = click;
    }

    public boolean m_131154_() { return bold == Boolean.TRUE; }

    public boolean m_131161_() { return italic == Boolean.TRUE; }

    public boolean m_131171_() { return underlined == Boolean.TRUE; }

    public ClickEvent m_131182_() { return click; }

    public Style m_131140_(ChatFormatting f) { return new Style(f == null ? null : f.m_126665_(), bold, italic, underlined, click); }

    public Style m_131136_(Boolean b) { return new Style(color, b, italic, underlined, click); }

    public Style m_131155_(Boolean b) { return new Style(color, bold, b, underlined, click); }

    public Style m_131162_(Boolean b) { return new Style(color, bold, italic, b, click); }

    public Style m_131142_(ClickEvent e) { return new Style(color, bold, italic, underlined, e); }

    /** applyTo: this style over the parent. */
    public Style m_131146_(Style p) {
        if (this == f_131099_ || p == f_131099_) return this == f_131099_ ? p : this;
        return new Style(or(color, p.color), or(bold, p.bold), or(italic, p.italic), or(underlined, p.underlined), or(click, p.click));
    }

    private static <T> T or(T a, T b) { return a != null ? a : b; }
}
