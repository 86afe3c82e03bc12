// Stand-in for the host.
package net.minecraft;

/** The colour codes the mod uses, with their RGB. */
public enum ChatFormatting {
    GRAY(0xAAAAAA), DARK_GRAY(0x555555), AQUA(0x55FFFF);

    private final int color;

    ChatFormatting(int color) { this.color = color; }

    public Integer m_126665_() { return color; }
}
