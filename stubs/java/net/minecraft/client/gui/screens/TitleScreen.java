// Stand-in for the host.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/** Main menu with the buttons the stand-in serves: Mods (the mod's config screen), Quit Game. */
public class TitleScreen extends Screen {
    public TitleScreen() { super(Component.m_237115_("narrator.screen.title")); }

    @Override
    protected void m_7856_() {
        int x = f_96543_ / 2 - 100, y = f_96544_ / 4 + 96;
        // Forge's Mods button opens the mod list; this one opens the config screen.
        m_142416_(Button.m_253074_(Component.m_237115_("fml.menu.mods"), b -> standin.Host.mods()).m_252987_(x, y, 98, 20).m_253136_());
        m_142416_(Button.m_253074_(Component.m_237115_("menu.quit"), b -> f_96541_.m_91395_()).m_252987_(x + 102, y + 36, 98, 20).m_253136_());
    }

    @Override
    public boolean m_6913_() { return false; }
}
