// Stand-in for the host.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Game menu: Back to Game, and Disconnect to the title screen. */
public class PauseScreen extends Screen {
    public PauseScreen() { super(Component.m_237115_("menu.game")); }

    @Override
    protected void m_7856_() {
        int x = f_96543_ / 2 - 102, y = f_96544_ / 4 + 8;
        m_142416_(Button.m_253074_(Component.m_237115_("menu.returnToGame"), b -> f_96541_.m_91152_(null)).m_252987_(x, y, 204, 20).m_253136_());
        // This stub always lands on the title screen, unlike the game, which opens the multiplayer
        // server list after leaving a server.
        m_142416_(Button.m_253074_(Component.m_237115_("menu.disconnect"), b -> {
            f_96541_.connect(null);
            f_96541_.m_91152_(new TitleScreen());
        }).m_252987_(x, y + 96, 204, 20).m_253136_());
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 40, 0xFFFFFF);
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }
}
