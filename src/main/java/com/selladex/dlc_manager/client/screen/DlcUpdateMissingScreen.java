/*
 * Shows the player the paths of required DLC files that are missing, as a scrollable list with a
 * force button and a cancel button. Pressing force sets the shared applying flag, disables both
 * buttons and runs DlcUpdateService.applyUpdates on a background thread. The result is then passed
 * back to the client thread through Minecraft.execute. handleResult then replaces this screen with
 * a failure screen, a required or remote download screen, or a success screen. While applying is
 * set, the screen refuses to close and ignores further presses.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.update.DlcUpdateService;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The screen shown when required DLC files are missing. It allows the player to force applying the updates or cancel.
 * 当缺少必需 DLC 文件时显示的界面。它允许玩家强制应用更新或取消。
 */
public class DlcUpdateMissingScreen extends Screen {
    private final Screen parent;
    private final DlcUpdateService.UpdateCheckResult updateResult;
    private final List<String> missingPaths;

    private Button forceButton;
    private Button cancelButton;
    private int scrollIndex;
    private boolean applying;

    public DlcUpdateMissingScreen(Screen parent, DlcUpdateService.UpdateCheckResult updateResult, List<String> missingPaths) {
        super(Component.m_237115_("dlc_manager.update.missing_title"));
        this.parent = parent;
        this.updateResult = updateResult;
        // A null list becomes an empty one, so the list and scroll code always has something to
        // size; an empty list draws no rows and cannot scroll.
        this.missingPaths = missingPaths == null ? List.of() : missingPaths;
    }

    @Override
    protected void m_7856_() {
        int buttonWidth = 120;
        int buttonHeight = 20;
        // The buttons sit 40 above f_96544_, below the list's bottom edge at f_96544_ - 70, so the
        // rows never overlap them.
        int y = this.f_96544_ - 40;

        // The force button ends 6 left of centre and cancel starts 6 right of it, leaving a
        // 12-pixel gap between two 120-wide buttons.
        this.forceButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.force"), b -> startApply())
            .m_252987_(this.f_96543_ / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight)
            .m_253136_();
        // Cancel goes straight back to the parent screen and applies nothing.
        this.cancelButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.cancel"), b -> Minecraft.m_91087_().m_91152_(this.parent))
            .m_252987_(this.f_96543_ / 2 + 6, y, buttonWidth, buttonHeight)
            .m_253136_();

        this.m_142416_(this.forceButton);
        this.m_142416_(this.cancelButton);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        int centerX = this.f_96543_ / 2;
        int y = 20;
        // The title is centred by measuring its rendered width rather than using the centred-text
        // call used for the description.
        int titleX = (this.f_96543_ - this.f_96547_.m_92852_(this.m_96636_())) / 2;
        guiGraphics.m_280614_(this.f_96547_, this.m_96636_(), titleX, y, 0xFFFFFF, false);

        y += 16;
        guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.update.missing_desc"), centerX, y, 0xE6E6E6);

        // y moves from 20 to 36 to 48 here; handleMouseScrolled hard-codes 48 as the list top, so
        // these offsets must stay in step with it.
        y += 12;
        drawMissingList(guiGraphics, y);

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }

    private void drawMissingList(GuiGraphics guiGraphics, int listTop) {
        int listBottom = this.f_96544_ - 70;
        int lineHeight = 12;
        int totalLines = this.missingPaths.size();
        // Example: with f_96544_ = 240, listBottom is 170, so (170 - 48) / 12 = 10 rows fit; 25
        // paths give maxScroll 15. At least one row is always allowed.
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // Clamps scrollIndex in case the available height shrank after the list was scrolled.
        if (this.scrollIndex > maxScroll) {
            this.scrollIndex = maxScroll;
        }

        int y = listTop;
        for (int i = this.scrollIndex; i < Math.min(totalLines, this.scrollIndex + maxVisible); i++) {
            guiGraphics.m_280056_(this.f_96547_, "- " + this.missingPaths.get(i), 24, y, 0xE6E6E6, false);
            y += lineHeight;
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);
    }

    private void drawScrollBar(GuiGraphics guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        // No bar is drawn when every path already fits.
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return;
        }

        int barX = this.f_96543_ - 12;
        int barWidth = 4;
        // The thumb height scales with the visible fraction, with a minimum of 12. Continuing the
        // example, 122 * 10 / 25 = 48 and maxTrack = 74. At scrollIndex 15 the thumb sits at 48 +
        // 74 = 122 and ends at 170.
        int barHeight = Math.max(12, (bottom - top) * maxVisible / totalLines);
        int trackHeight = bottom - top;
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int barY = top + (int) ((float) this.scrollIndex / maxScroll * maxTrack);

        // The dark track is filled first so the lighter thumb is drawn over it.
        guiGraphics.m_280509_(barX, top, barX + barWidth, bottom, 0xFF2B2B2B);
        guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return handleMouseScrolled(delta);
    }

    /**
     * A second scroll handler with separate horizontal and vertical deltas; only the vertical
     * delta is used, through the same shared logic.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        return handleMouseScrolled(deltaY);
    }

    /**
     * Recomputes the same layout as drawMissingList, because scrolling can happen between renders.
     */
    private boolean handleMouseScrolled(double deltaY) {
        int listTop = 48;
        int listBottom = this.f_96544_ - 70;
        int lineHeight = 12;
        int totalLines = this.missingPaths.size();
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // Returning false when nothing can scroll leaves the scroll event unconsumed.
        if (maxScroll <= 0) {
            return false;
        }
        // Each event moves exactly one row, whatever the delta's size; a positive delta moves
        // toward the top.
        int step = deltaY > 0 ? -1 : 1;
        this.scrollIndex = Math.max(0, Math.min(maxScroll, this.scrollIndex + step));
        return true;
    }

    @Override
    public boolean m_6913_() {
        // Closing with Esc is blocked while the updates are being applied.
        // 正在应用更新时禁止按 Esc 关闭。
        return !this.applying;
    }

    @Override
    public void m_7379_() {
        // Like the check above, this keeps the screen open until the apply finishes; nothing
        // resets applying, because handleResult always replaces the screen.
        if (this.applying) {
            return;
        }
        super.m_7379_();
    }

    /**
     * Force applying all updated files even if some required files are missing.
     * 强制应用所有更新的文件，即使缺少一些必需的文件。
     */
    private void startApply() {
        // Guards against a second press arriving before the buttons are disabled.
        if (this.applying) {
            return;
        }
        this.applying = true;
        if (this.forceButton != null) {
            this.forceButton.f_93623_ = false;
        }
        if (this.cancelButton != null) {
            this.cancelButton.f_93623_ = false;
        }

        // The apply runs off the client thread so the screen keeps rendering; true is passed as
        // the second argument.
        new Thread(() -> {
            DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(this.updateResult.getUpdates(), true);
            // The screen changes in handleResult are queued back onto the client thread.
            Minecraft.m_91087_().execute(() -> handleResult(result));
        }, "dlc-update-force").start();
    }

    private void handleResult(DlcUpdateService.UpdateApplyResult result) {
        if (!result.isSuccess()) {
            Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(this.parent, false, DlcUpdateService.toFailureComponent(result)));
            return;
        }
        // A pending download screen takes precedence over the plain success message.
        if (tryShowPostUpdateDownloads(result)) {
            return;
        }
        // A scheduled helper yields the deferred-restart message instead of the plain success
        // message.
        Component message = result != null && result.isHelperScheduled()
            ? Component.m_237115_("dlc_manager.update.deferred_restart")
            : Component.m_237115_("dlc_manager.update.success");
        Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(this.parent, true, message));
    }

    /**
     * If the update added required/remote DLC that is still missing, show the download screen; required downloads come first.
     * 如果更新添加了仍然缺失的必需/远程 DLC，则显示下载界面；必需下载优先。
     */
    private boolean tryShowPostUpdateDownloads(DlcUpdateService.UpdateApplyResult result) {
        if (result == null || !result.isSuccess()) {
            return false;
        }
        // Required downloads are checked before remote ones, so at most one download screen is
        // opened.
        if (result.hasRequiredAdd()) {
            List<DlcRequiredEntry> missing = DlcRequiredManager.collectMissingDownloadsForPrompt();
            if (!missing.isEmpty()) {
                Minecraft.m_91087_().m_91152_(new DlcRequiredDownloadScreen(this.parent, missing, result));
                return true;
            }
        }
        if (result.hasRemoteAdd()) {
            List<DlcRemoteEntry> missing = DlcRemoteManager.collectMissing();
            if (!missing.isEmpty()) {
                // The remote download screen receives a ready-made success screen to go to next,
                // while the required screen receives the parent and the result itself.
                Minecraft.m_91087_().m_91152_(new DlcRemoteDownloadScreen(createSuccessResultScreen(result), missing));
                return true;
            }
        }
        return false;
    }

    private Screen createSuccessResultScreen(DlcUpdateService.UpdateApplyResult result) {
        // Same message choice as in handleResult, so both paths end on the same success text.
        Component message = result != null && result.isHelperScheduled()
            ? Component.m_237115_("dlc_manager.update.deferred_restart")
            : Component.m_237115_("dlc_manager.update.success");
        return new DlcUpdateResultScreen(this.parent, true, message);
    }
}
