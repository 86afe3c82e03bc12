// Stand-in for the host.
package net.minecraft.client.gui.screens;

import it.unimi.dsi.fastutil.booleans.BooleanConsumer;
import java.util.List;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/** Title, wrapped message, Yes/No buttons giving true/false to the callback. */
public class ConfirmScreen extends Screen {
    private final BooleanConsumer callback;
    private final Component message, yes, no;

    public ConfirmScreen(BooleanConsumer callback, Component title, Component message, Component yes, Component no) {
        super(title);
        this.callback = callback;
        this.message = message;
        this.yes = yes;
        this.no = no;
    }

    private List<FormattedCharSequence> lines() { return f_96547_.m_92923_(message, f_96543_ - 50); }

    private int top() { return Math.max(10, Math.min(80, (f_96544_ - lines().size() * 9) / 2 - 29)); }

    @Override
    protected void m_7856_() {
        int y = Math.min(Math.max(top() + 40 + lines().size() * 9, f_96544_ / 6 + 96), f_96544_ - 24);
        m_142416_(Button.m_253074_(yes, b -> callback.accept(true)).m_252987_(f_96543_ / 2 - 155, y, 150, 20).m_253136_());
        m_142416_(Button.m_253074_(no, b -> callback.accept(false)).m_252987_(f_96543_ / 2 + 5, y, 150, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, top(), 0xFFFFFF);
        int y = top() + 11; // the message starts 20 px below the title
        for (FormattedCharSequence line : lines()) g.m_280364_(f_96547_, line, f_96543_ / 2, y += 9, 0xFFFFFF);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    /**
     * Escape does nothing here, unlike the game, whose ConfirmScreen answers false to the callback
     * on Escape.
     */
    @Override
    public boolean m_6913_() { return false; }
}
