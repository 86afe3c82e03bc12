// Stand-in for the host.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;

/** Transform stack; the stand-in keeps the x and y scale only. */
public class PoseStack {
    private final ArrayDeque<float[]> stack = new ArrayDeque<>();

    public PoseStack() { stack.push(new float[] {1, 1}); }

    public void m_85836_() { stack.push(stack.peek().clone()); }

    /**
     * z is ignored here, unlike the game's scale, which also scales z.
     */
    public void m_85841_(float x, float y, float z) {
        stack.peek()[0] *= x;
        stack.peek()[1] *= y;
    }

    public void m_85849_() { stack.pop(); }

    /** Stand-in: the current {x, y} scale. */
    public float[] scale() { return stack.peek(); }
}
