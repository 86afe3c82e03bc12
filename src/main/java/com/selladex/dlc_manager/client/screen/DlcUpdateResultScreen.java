/*
 * Shows the outcome of an update apply as a modal screen with a wrapped message, green on success
 * and red on failure. On success it offers a restart-now button that calls m_91395_ and a later
 * button that returns to the parent, calling refreshData first when the parent is a
 * DlcUpdateManagerScreen. On failure, a single back button returns to the parent.
 */
package com.selladex.dlc_manager.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class DlcUpdateResultScreen extends Screen {
    private final Screen parent;
    /**
     * Decides both the button set in m_7856_ and the message color and restart hint in m_88315_.
     */
    private final boolean success;
    private final Component message;

    public DlcUpdateResultScreen(Screen parent, boolean success, Component message) {
        super(Component.m_237115_("dlc_manager.update.title"));
        this.parent = parent;
        this.success = success;
        this.message = message;
    }

    @Override
    protected void m_7856_() {
        int buttonWidth = 120;
        int buttonHeight = 20;
        // The buttons sit on one row 40 above f_96544_: the pair mirrors around f_96543_ / 2 with
        // a 12-pixel gap, and the single back button is centered.
        int y = this.f_96544_ - 40;
        if (success) {
            Button restartNow = Button.m_253074_(Component.m_237115_("dlc_manager.restart_now"),
                            button -> Minecraft.m_91087_().m_91395_())
                    .m_252987_(this.f_96543_ / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight)
                    .m_253136_();
            Button restartLater = Button.m_253074_(Component.m_237115_("dlc_manager.restart_later"),
                            button -> {
                                // Only a DlcUpdateManagerScreen parent gets refreshData before it
                                // is shown again; other parents are shown as they are.
                                if (parent instanceof DlcUpdateManagerScreen manager) {
                                    manager.refreshData();
                                }
                                Minecraft.m_91087_().m_91152_(parent);
                            })
                    .m_252987_(this.f_96543_ / 2 + 6, y, buttonWidth, buttonHeight)
                    .m_253136_();
            this.m_142416_(restartNow);
            this.m_142416_(restartLater);
        } else {
            Button back = Button.m_253074_(Component.m_237115_("gui.back"),
                            button -> Minecraft.m_91087_().m_91152_(parent))
                    .m_252987_(this.f_96543_ / 2 - buttonWidth / 2, y, buttonWidth, buttonHeight)
                    .m_253136_();
            this.m_142416_(back);
        }
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);

        int centerX = this.f_96543_ / 2;
        int y = 40;
        int titleX = (this.f_96543_ - this.f_96547_.m_92852_(this.m_96636_())) / 2;
        guiGraphics.m_280614_(this.f_96547_, this.m_96636_(), titleX, y, 0xFFFFFF, false);
        y += 20;
        int color = success ? 0x9BE17A : 0xFF6B6B;
        // The message wraps to 40 less than f_96543_ and advances 10 per line, so on success the
        // restart hint sits 14 below the last wrapped line.
        for (FormattedCharSequence line : this.f_96547_.m_92923_(message, this.f_96543_ - 40)) {
            guiGraphics.m_280364_(this.f_96547_, line, centerX, y, color);
            y += 10;
        }

        if (success) {
            y += 14;
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.update.restart"),
                    centerX, y, 0xC8C8C8);
        }

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }
}
