// Stand-in for the host.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.*;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Records instead of drawing: texts (screen position after the pose scale), fill count, scissor, tooltip. */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    public final List<Text> texts = new ArrayList<>();
    public final List<String> tooltip = new ArrayList<>();
    public int fills;
    public int[] scissor;

    public record Text(String s, int x, int y, float scale) {}

    public PoseStack m_280168_() { return pose; }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) { fills++; }

    /**
     * This stub keeps only one rectangle; the game stacks scissors, intersecting each with the
     * enclosing one, and disabling restores the previous one rather than clearing all.
     */
    public void m_280588_(int x1, int y1, int x2, int y2) { scissor = new int[] {x1, y1, x2, y2}; }

    public void m_280618_() { scissor = null; }

    public void m_280137_(Font f, String s, int x, int y, int color) { m_280056_(f, s, x - f.m_92895_(s) / 2, y, color, true); }

    public void m_280653_(Font f, Component c, int x, int y, int color) { m_280137_(f, c.getString(), x, y, color); }

    public void m_280364_(Font f, FormattedCharSequence s, int x, int y, int color) { m_280137_(f, plain(s), x, y, color); }

    public int m_280614_(Font f, Component c, int x, int y, int color, boolean shadow) { return m_280056_(f, c.getString(), x, y, color, shadow); }

    public int m_280649_(Font f, FormattedCharSequence s, int x, int y, int color, boolean shadow) { return m_280056_(f, plain(s), x, y, color, shadow); }

    public int m_280056_(Font f, String s, int x, int y, int color, boolean shadow) {
        float[] k = pose.scale();
        texts.add(new Text(s, Math.round(x * k[0]), Math.round(y * k[1]), k[0]));
        return x + f.m_92895_(s) + (shadow ? 1 : 0);
    }

    /**
     * x and y are ignored, and lines pile up across calls, unlike the game, which draws each
     * tooltip at its position.
     */
    public void m_280245_(Font f, List<? extends FormattedCharSequence> lines, int x, int y) { lines.forEach(l -> tooltip.add(plain(l))); }

    /** Stand-in: the characters of a sequence. */
    public static String plain(FormattedCharSequence seq) {
        StringBuilder b = new StringBuilder();
        seq.m_13731_((i, style, c) -> {
            b.appendCodePoint(c);
            return true;
        });
        return b.toString();
    }
}
