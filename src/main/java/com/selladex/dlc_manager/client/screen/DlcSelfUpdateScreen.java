/*
 * Screen for updating the mod itself. It either starts with a ready CheckResult or starts a
 * background check, then draws the versions, a status line and a scrollable changelog under them.
 * Update starts a background install whose progress callback writes the volatile progress field,
 * which the render loop draws as a bar. Both worker threads hand their results back through
 * Minecraft.execute. When the install ends, the screen is replaced by DlcUpdateResultScreen, which
 * returns to the parent. updateButtons runs on every frame, so button states follow result and
 * installing without being wired to each change.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer;
import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Self-update of the mod: the running and newest versions, the newest release's changelog, and
 * Update, which installs the new jar with progress and then shows the result screen. Opened with
 * what the start-up check found, or with null to check now.
 */
public class DlcSelfUpdateScreen extends Screen {
    /**
     * First changelog row, placed below the progress bar (y 82 to 90) and its percentage at y 94,
     * so the two never overlap.
     */
    private static final int LIST_TOP = 106;
    private static final int LINE_HEIGHT = 12;

    private final Screen parent;
    private final boolean allowSkipThisUpdate;
    /** Written by the check and install threads only through Minecraft.execute. */
    private DlcSelfUpdateService.CheckResult result;
    /**
     * True while a check thread runs; it stops the init code from starting a second check when it
     * runs again.
     */
    private boolean checking;
    private boolean installing;
    /**
     * Volatile because the download thread writes it and the render thread reads it every frame.
     */
    private volatile float progress;
    /**
     * First changelog line shown; drawChangelog clamps it each frame, so a resize that shortens
     * the list cannot leave it past the end.
     */
    private int scrollIndex;
    private Button updateButton;
    private Button skipThisUpdateButton;
    private Button backButton;

    public DlcSelfUpdateScreen(Screen parent, DlcSelfUpdateService.CheckResult found) {
        super(Component.m_237115_("dlc_manager.self_update.title"));
        this.parent = parent;
        this.result = found;
        // Skipping a version only makes sense for the start-up prompt, which passes its result.
        this.allowSkipThisUpdate = found != null;
    }

    @Override
    protected void m_7856_() {
        // The init code can run more than once for the same screen, so a check starts only when
        // nothing was found and none is running.
        if (result == null && !checking) {
            startCheck();
        }
        int buttonWidth = 120;
        int spacing = 6;
        int count = allowSkipThisUpdate ? 3 : 2;
        // Centers the row of buttons: on a 480 px wide screen with three buttons the row is
        // 3*120+2*6 = 372 px, so x = 240 - 186 = 54.
        int x = this.f_96543_ / 2 - (buttonWidth * count + spacing * (count - 1)) / 2;
        int y = this.f_96544_ - 40;
        updateButton = Button.m_253074_(Component.m_237115_("dlc_manager.self_update.update"), btn -> startInstall())
                .m_252987_(x, y, buttonWidth, 20)
                .m_253136_();
        m_142416_(updateButton);
        if (allowSkipThisUpdate) {
            x += buttonWidth + spacing;
            // Only built when the screen was opened with a result, so result is non-null here. The
            // skipped version is saved before returning to the parent.
            skipThisUpdateButton = Button.m_253074_(Component.m_237115_("dlc_manager.self_update.skip_this_update"), btn -> {
                        DlcSelfUpdateService.skip(result);
                        Minecraft.m_91087_().m_91152_(parent);
                    })
                    .m_252987_(x, y, buttonWidth, 20)
                    .m_253136_();
            m_142416_(skipThisUpdateButton);
        }
        // x has already moved to the last button placed, so Back always lands one slot to its
        // right, whether the Skip button exists or not.
        backButton = Button.m_253074_(Component.m_237115_("gui.back"), btn -> Minecraft.m_91087_().m_91152_(parent))
                .m_252987_(x + buttonWidth + spacing, y, buttonWidth, 20)
                .m_253136_();
        m_142416_(backButton);
        updateButtons();
    }

    private void startCheck() {
        checking = true;
        // The check reads the mods folder and queries the network, so it runs off the client
        // thread.
        new Thread(() -> {
            DlcSelfUpdateService.CheckResult found = DlcSelfUpdateService.check();
            // result and checking are only written on the client thread, the same thread that
            // reads them while rendering.
            Minecraft.m_91087_().execute(() -> {
                result = found;
                checking = false;
            });
        }, "dlc-selfupdate-check").start();
    }

    private void startInstall() {
        DlcSelfUpdateService.CheckResult target = result;
        // Checks the same conditions that enable the button, so a click that arrives before the
        // buttons update still installs nothing.
        if (installing || target == null || target.error != null || !target.hasUpdate()) {
            return;
        }
        installing = true;
        progress = 0F;
        // Disables every button right away, before the next frame, so Back, Skip and Update cannot
        // be pressed once the install starts.
        updateButtons();
        new Thread(() -> {
            // An unknown total leaves the bar empty until the download ends.
            DlcSelfUpdateService.InstallResult installed = DlcSelfUpdateService.install(target,
                    (done, total) -> progress = total > 0 ? (float) done / total : 0F);
            Minecraft.m_91087_().execute(() -> {
                installing = false;
                Component message;
                // A failed install puts its error text into the message. A deferred install asks
                // for a restart instead of naming the new version.
                if (!installed.success) {
                    message = Component.m_237110_("dlc_manager.self_update.install_failed", installed.error);
                } else if (installed.deferred) {
                    message = Component.m_237115_("dlc_manager.update.deferred_restart");
                } else {
                    message = Component.m_237110_("dlc_manager.self_update.installed", target.latestVersion);
                }
                // Replaces this screen, so installing never goes back to false on a screen that is
                // still visible.
                Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(parent, installed.success, message));
            });
        }, "dlc-selfupdate-install").start();
    }

    private void updateButtons() {
        // Update is enabled only for a finished, error-free check that found a newer version and
        // while no install is running.
        updateButton.f_93623_ = !installing && result != null && result.error == null && result.hasUpdate();
        if (skipThisUpdateButton != null) {
            skipThisUpdateButton.f_93623_ = !installing;
        }
        backButton.f_93623_ = !installing;
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        updateButtons();
        int centerX = this.f_96543_ / 2;
        guiGraphics.m_280653_(this.f_96547_, this.m_96636_(), centerX, 20, 0xFFFFFF);
        DlcSelfUpdateService.CheckResult shown = result;
        // "-" stands in while the check runs and when it failed before reading the version.
        String current = shown == null || shown.currentVersion == null ? "-" : shown.currentVersion;
        String latest = shown == null || shown.latestVersion == null ? "-" : shown.latestVersion;
        guiGraphics.m_280653_(this.f_96547_, Component.m_237110_("dlc_manager.self_update.current", current), centerX, 40, 0xC8C8C8);
        guiGraphics.m_280653_(this.f_96547_, Component.m_237110_("dlc_manager.self_update.latest", latest), centerX, 54, 0x7FD0FF);

        if (installing) {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.self_update.downloading"), centerX, 70, 0xE6E6E6);
            // Same bar as the other update screens: 240 px, clamped, with the percentage below.
            float value = Math.max(0F, Math.min(1F, progress));
            int filled = Math.round(240 * value);
            guiGraphics.m_280509_(centerX - 120, 82, centerX + 120, 90, 0xFF2B2B2B);
            if (filled > 0) {
                guiGraphics.m_280509_(centerX - 120, 82, centerX - 120 + filled, 90, 0xFF4CAF50);
            }
            // For example, 37 of 100 bytes gives value 0.37: a 89 px green fill (round of 88.8)
            // and the label "37%".
            guiGraphics.m_280137_(this.f_96547_, Math.round(value * 100F) + "%", centerX, 94, 0xC8C8C8);
        } else {
            Component status = statusText(shown);
            if (status != null) {
                // Errors are drawn red; checking, up to date and the changelog heading use the
                // normal light gray.
                int color = shown != null && shown.error != null ? 0xFF7777 : 0xE6E6E6;
                guiGraphics.m_280653_(this.f_96547_, status, centerX, 70, color);
            }
        }
        drawChangelog(guiGraphics);
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }

    /** The line under the versions: checking, an error, up to date, or the changelog heading. */
    private Component statusText(DlcSelfUpdateService.CheckResult shown) {
        if (shown == null) {
            return Component.m_237115_("dlc_manager.self_update.checking");
        }
        if (shown.error != null) {
            // The three known codes get their own messages; any other error is an exception
            // message shown inside the generic failure text.
            return switch (shown.error) {
                case DlcSelfUpdateService.NO_JAR -> Component.m_237115_("dlc_manager.self_update.no_jar");
                case DlcSelfUpdateService.NOT_CONFIGURED -> Component.m_237115_("dlc_manager.self_update.not_configured");
                case DlcSelfUpdateService.NO_ASSET -> Component.m_237115_("dlc_manager.self_update.no_asset");
                default -> Component.m_237110_("dlc_manager.self_update.check_failed", shown.error);
            };
        }
        if (!shown.hasUpdate()) {
            return Component.m_237115_("dlc_manager.self_update.up_to_date");
        }
        // When there is an update but no changelog, no status line is drawn.
        return shown.changelog == null || shown.changelog.isBlank() ? null : Component.m_237115_("dlc_manager.update.changelog_tooltip_title");
    }

    /** The newest release's changelog, wrapped for the current width; empty after an error. */
    private List<FormattedCharSequence> changelogLines() {
        DlcSelfUpdateService.CheckResult shown = result;
        if (shown == null || shown.error != null || shown.changelog == null || shown.changelog.isBlank()) {
            return List.of();
        }
        // Wraps to the screen width minus 56 px of margin, with at least 120 px. The list is built
        // again on each call, so it follows window resizes.
        return DlcMarkdownRenderer.wrapMarkdown(this.f_96547_, shown.changelog.trim(), Math.max(120, this.f_96543_ - 56));
    }

    private int maxVisibleLines() {
        // For example, a 240 px tall screen gives (240 - 50 - 106) / 12 = 7 rows. A very short
        // screen still shows one row.
        return Math.max(1, (this.f_96544_ - 50 - LIST_TOP) / LINE_HEIGHT);
    }

    private void drawChangelog(GuiGraphics guiGraphics) {
        List<FormattedCharSequence> lines = changelogLines();
        int maxVisible = maxVisibleLines();
        // When the list is shorter than the visible rows, lines.size() - maxVisible is negative
        // and the outer max pulls the index to 0.
        scrollIndex = Math.max(0, Math.min(scrollIndex, lines.size() - maxVisible));
        int y = LIST_TOP;
        for (int i = scrollIndex; i < Math.min(lines.size(), scrollIndex + maxVisible); i++) {
            if (DlcMarkdownRenderer.isHrLine(lines.get(i))) {
                // A horizontal rule is drawn as a 1 px line across the row's middle, not as text.
                guiGraphics.m_280509_(24, y + 5, this.f_96543_ - 32, y + 6, 0xFF4A4A4A);
            } else {
                guiGraphics.m_280649_(this.f_96547_, lines.get(i), 24, y, 0xE6E6E6, false);
            }
            y += LINE_HEIGHT;
        }
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Returns false when everything fits, so the scroll is not consumed by this screen.
        int maxScroll = changelogLines().size() - maxVisibleLines();
        if (maxScroll <= 0) {
            return false;
        }
        // One line per notch; a positive delta moves toward the top.
        scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + (delta > 0 ? -1 : 1)));
        return true;
    }

    @Override
    public boolean m_6913_() {
        // Returns false only while the jar is being installed, which matches Back and Skip being
        // disabled then.
        return !installing;
    }

    @Override
    public void m_7379_() {
        // Esc goes back like Back does, but not while the jar is being installed.
        if (!installing) {
            Minecraft.m_91087_().m_91152_(parent);
        }
    }
}
