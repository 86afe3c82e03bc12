// Stand-in for the host.
package net.minecraft.client.gui.screens;

import java.util.*;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.*;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.*;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;

/** Holds widgets, passes input to them (focus, drag) and draws them. */
public abstract class Screen implements Renderable {
    protected final Component f_96539_;
    public int f_96543_, f_96544_;
    protected Minecraft f_96541_;
    protected Font f_96547_;
    private final List<GuiEventListener> f_96540_ = new ArrayList<>();
    /** renderables; public as Forge's access transformer makes it. */
    private final List<Renderable> f_169369_ = new ArrayList<>();
    private GuiEventListener focused;
    private boolean dragging;

    protected Screen(Component title) { f_96539_ = title; }

    public Component m_96636_() { return f_96539_; }

    /** init: takes game and size, clears the widgets, runs init() and posts Forge's Init.Post. */
    public final void m_6575_(Minecraft mc, int width, int height) {
        f_96541_ = mc;
        f_96547_ = mc.f_91062_;
        f_96543_ = width;
        f_96544_ = height;
        m_169413_();
        m_7522_(null);
        m_7856_();
        // Only Init.Post is posted here, unlike Forge, which first posts a cancellable Init.Pre
        // and skips init() when it is cancelled.
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, l -> {
            if (l instanceof Renderable r) f_169369_.add(r);
            f_96540_.add(l);
        }));
    }

    public void m_6574_(Minecraft mc, int width, int height) { m_6575_(mc, width, height); }

    protected void m_7856_() {
    }

    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        f_169369_.add(widget);
        f_96540_.add(widget);
        return widget;
    }

    protected void m_169413_() {
        f_169369_.clear();
        f_96540_.clear();
    }

    public List<? extends GuiEventListener> m_6702_() { return f_96540_; }

    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : f_169369_) r.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * This stub always draws one flat fill, unlike the game, which draws a gradient over a loaded
     * world and a dirt texture when there is none.
     */
    public void m_280273_(GuiGraphics g) { g.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010); }

    public boolean m_6913_() { return true; }

    public void m_7379_() { f_96541_.m_91152_(null); }

    /** OPEN_URL opens the address; true when the style has a click event. */
    public boolean m_5561_(Style style) {
        ClickEvent e = style == null ? null : style.m_131182_();
        // The address opens at once here, unlike the game, which checks its scheme, asks first
        // when chat link prompts are on, and also handles the other actions, such as copying to
        // the clipboard.
        if (e != null && e.m_130622_() == ClickEvent.Action.OPEN_URL) Util.m_137581_().m_137646_(e.m_130623_());
        return e != null;
    }

    public void m_7522_(GuiEventListener l) {
        if (focused != null) focused.m_93692_(false);
        if (l != null) l.m_93692_(true);
        focused = l;
    }

    public boolean m_7933_(int key, int scanCode, int modifiers) {
        // Tab and the arrow keys never move the focus here, unlike the game.
        if (key != 256 || !m_6913_()) return focused != null && focused.m_7933_(key, scanCode, modifiers);
        m_7379_();
        return true;
    }

    public boolean m_5534_(char c, int modifiers) { return focused != null && focused.m_5534_(c, modifiers); }

    /** The first child that takes the click gets the focus. */
    public boolean m_6375_(double x, double y, int button) {
        for (GuiEventListener l : f_96540_) {
            if (!l.m_6375_(x, y, button)) continue;
            m_7522_(l);
            dragging = button == 0;
            return true;
        }
        return false;
    }

    public boolean m_6348_(double x, double y, int button) {
        dragging = false;
        GuiEventListener l = childAt(x, y);
        return l != null && l.m_6348_(x, y, button);
    }

    public boolean m_7979_(double x, double y, int button, double dragX, double dragY) {
        return focused != null && dragging && button == 0 && focused.m_7979_(x, y, button, dragX, dragY);
    }

    public boolean m_6050_(double x, double y, double delta) {
        GuiEventListener l = childAt(x, y);
        return l != null && l.m_6050_(x, y, delta);
    }

    private GuiEventListener childAt(double x, double y) {
        for (GuiEventListener l : f_96540_) if (l.m_5953_(x, y)) return l;
        return null;
    }
}
