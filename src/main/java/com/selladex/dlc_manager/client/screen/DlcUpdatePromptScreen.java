/*
 * Shows a modal prompt that lists the pending DLC update packages from an update check, each with
 * its version change and localized changelog, and lets the user apply, skip or cancel. The
 * constructor decides whether the prompt is forced: if any package manifest is hidden, m_7856_
 * creates only an apply button and m_6913_ returns false. Applying first goes through a
 * ConfirmScreen. DlcUpdateService.applyUpdates then runs on a background thread, and its status
 * and progress callbacks are posted back to the client thread through Minecraft.execute. The
 * applying flag, statusText and progress are shared between those callbacks and rendering. The
 * final result picks the next screen: missing files, failure, follow-up downloads or success.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer;
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.update.DlcUpdateManifest;
import com.selladex.dlc_manager.client.update.DlcUpdatePackage;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class DlcUpdatePromptScreen extends Screen {
    private final Screen parent;
    private final DlcUpdateService.UpdateCheckResult result;
    /**
     * Fixed once in the constructor from the packages; when true, no cancel or skip button exists,
     * so applying is the only way forward.
     */
    private final boolean forceUpdate;
    /**
     * Has no effect when forceUpdate is true, because m_7856_ checks the forced branch first.
     */
    private final boolean allowSkipThisUpdate;
    private Button applyButton;
    private Button skipThisUpdateButton;
    private Button cancelButton;
    /**
     * Index of the first visible list line; drawUpdateList and handleMouseScrolled keep it within
     * 0..maxScroll.
     */
    private int scrollIndex;
    /**
     * Set by startApply and never cleared on this instance; when the worker finishes, the screen
     * is replaced rather than reset.
     */
    private boolean applying;
    private String statusText;
    /**
     * Fraction from the apply callback; any negative value means only the status text is drawn,
     * with no bar.
     */
    private float progress = -1f;

    public DlcUpdatePromptScreen(Screen parent, DlcUpdateService.UpdateCheckResult result) {
        // Defaults to no skip button, which gives the apply-and-cancel layout unless the update is
        // forced.
        this(parent, result, false);
    }

    public DlcUpdatePromptScreen(Screen parent, DlcUpdateService.UpdateCheckResult result, boolean allowSkipThisUpdate) {
        super(Component.m_237115_("dlc_manager.update.title"));
        this.parent = parent;
        this.result = result;
        // Derived once, so later changes to the result's packages do not switch the layout.
        this.forceUpdate = hasHiddenUpdates(result);
        this.allowSkipThisUpdate = allowSkipThisUpdate;
    }

    @Override
    protected void m_7856_() {
        int buttonWidth = 120;
        int buttonHeight = 20;
        // Every layout puts its buttons on one row, 40 above f_96544_.
        int y = this.f_96544_ - 40;
        if (forceUpdate) {
            applyButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.apply"),
                            button -> confirmApply())
                    .m_252987_(this.f_96543_ / 2 - buttonWidth / 2, y, buttonWidth, buttonHeight)
                    .m_253136_();
            this.m_142416_(applyButton);
            // The null fields tell m_88315_ and startApply which buttons exist in the current
            // layout.
            skipThisUpdateButton = null;
            cancelButton = null;
        } else if (allowSkipThisUpdate) {
            int spacing = 6;
            int skipButtonWidth = 108;
            // Example: 120 + 108 + 120 + 6 * 2 = 360, so startX = f_96543_ / 2 - 180, skip starts
            // at startX + 126 and cancel at startX + 240.
            int totalWidth = buttonWidth + skipButtonWidth + buttonWidth + spacing * 2;
            int startX = this.f_96543_ / 2 - totalWidth / 2;
            applyButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.apply"),
                            button -> confirmApply())
                    .m_252987_(startX, y, buttonWidth, buttonHeight)
                    .m_253136_();
            skipThisUpdateButton = Button.m_253074_(Component.m_237115_("dlc_manager.self_update.skip_this_update"),
                            button -> skipThisUpdate())
                    .m_252987_(startX + buttonWidth + spacing, y, skipButtonWidth, buttonHeight)
                    .m_253136_();
            cancelButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.cancel"),
                            button -> Minecraft.m_91087_().m_91152_(parent))
                    .m_252987_(startX + buttonWidth + spacing + skipButtonWidth + spacing, y, buttonWidth, buttonHeight)
                    .m_253136_();
            this.m_142416_(applyButton);
            this.m_142416_(skipThisUpdateButton);
            this.m_142416_(cancelButton);
        } else {
            applyButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.apply"),
                            button -> confirmApply())
                    .m_252987_(this.f_96543_ / 2 - buttonWidth - 6, y, buttonWidth, buttonHeight)
                    .m_253136_();
            cancelButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.cancel"),
                            button -> Minecraft.m_91087_().m_91152_(parent))
                    .m_252987_(this.f_96543_ / 2 + 6, y, buttonWidth, buttonHeight)
                    .m_253136_();
            skipThisUpdateButton = null;
            this.m_142416_(applyButton);
            this.m_142416_(cancelButton);
        }
    }

    private void skipThisUpdate() {
        // A skip is recorded only when there are updates to skip; the parent is shown again either
        // way.
        if (result != null && result.hasUpdates()) {
            DlcUpdateService.skipPromptForUpdate(result);
        }
        Minecraft.m_91087_().m_91152_(parent);
    }

    private void confirmApply() {
        Component title = Component.m_237115_("dlc_manager.update.title");
        Component message = Component.m_237115_("dlc_manager.update.confirm_apply");
        // Both answers return to this same instance, so scroll position and fields survive; only
        // yes starts the apply, with forceMissing false.
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(
                accepted -> {
                    if (accepted) {
                        Minecraft.m_91087_().m_91152_(this);
                        startApply(false);
                    } else {
                        Minecraft.m_91087_().m_91152_(this);
                    }
                },
                title,
                message,
                Component.m_237115_("dlc_manager.confirm_yes"),
                Component.m_237115_("dlc_manager.confirm_no")
        ));
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);

        // Button activity is set from applying on every frame, so it stays correct even if the
        // buttons are rebuilt after startApply disabled them.
        if (applyButton != null) {
            applyButton.f_93623_ = !applying;
        }
        if (cancelButton != null) {
            cancelButton.f_93623_ = !applying;
        }
        if (skipThisUpdateButton != null) {
            skipThisUpdateButton.f_93623_ = !applying;
        }

        int centerX = this.f_96543_ / 2;
        int y = 20;
        int titleX = (this.f_96543_ - this.f_96547_.m_92852_(this.m_96636_())) / 2;
        guiGraphics.m_280614_(this.f_96547_, this.m_96636_(), titleX, y, 0xFFFFFF, false);
        y += 16;

        // With no current version, both parts fall back to 1.0.0 through normalizeVersion, which
        // gives 1.0.0+1.0.0.
        String currentVersion = result.getCurrent() == null
                ? formatVersionPair("", "")
                : formatVersionPair(result.getCurrent().getBase(), result.getCurrent().getDlc());
        guiGraphics.m_280653_(this.f_96547_,
                Component.m_237110_("dlc_manager.update.current_full", currentVersion),
                centerX,
                y,
                0xC8C8C8);
        y += 14;

        // While applying, the status text replaces the description line. Once a non-negative
        // progress arrives, a 240-wide bar and a percentage appear too; for example, 0.456 gives
        // round(45.6) = 46%.
        if (applying) {
            String text = statusText == null ? "" : statusText;
            guiGraphics.m_280137_(this.f_96547_, text, centerX, y, 0xE6E6E6);
            y += 12;
            if (progress >= 0) {
                drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, progress);
                int percent = Math.round(Math.max(0f, Math.min(1f, progress)) * 100f);
                guiGraphics.m_280137_(this.f_96547_, percent + "%", centerX, y + 12, 0xC8C8C8);
                y += 24;
            }
        } else {
            guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.update.desc"),
                    centerX, y, 0xE6E6E6);
            y += 12;
        }

        // The list top follows the lines above it: 20 + 16 + 14 + 12 = 62 when idle, and 86 while
        // applying with a progress bar.
        drawUpdateList(guiGraphics, y);

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }

    private void drawUpdateList(GuiGraphics guiGraphics, int listTop) {
        // The lines are rebuilt and rewrapped on every frame, so width and language changes show
        // at once.
        List<FormattedCharSequence> lines = buildUpdateLines();
        int listBottom = this.f_96544_ - 70;
        int lineHeight = 12;
        // Example: with f_96544_ 240 and a list top of 62, listBottom is 170 and 108 / 12 = 9
        // lines fit; 20 lines then give maxScroll 11. At least one line is shown even when the
        // area is empty or negative.
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int totalLines = lines.size();
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // Pulls back a stale index when fewer lines fit, for example after the list top moves down
        // once the progress bar appears.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }

        int y = listTop;
        for (int i = scrollIndex; i < Math.min(totalLines, scrollIndex + maxVisible); i++) {
            guiGraphics.m_280649_(this.f_96547_, lines.get(i), 24, y, 0xE6E6E6, false);
            y += lineHeight;
        }

        drawScrollBar(guiGraphics, listTop, listBottom, totalLines, maxVisible, maxScroll);
    }

    private List<FormattedCharSequence> buildUpdateLines() {
        List<FormattedCharSequence> lines = new ArrayList<>();
        // Each package adds its wrapped summary line, then an optional changelog heading and
        // markdown body, then an empty separator line; a null or empty list adds no lines.
        List<DlcUpdatePackage> updates = result == null ? List.of() : result.getUpdates();
        if (updates == null || updates.isEmpty()) {
            return lines;
        }
        String lang = CrossPlatformRuntime.languageCode();
        // The wrap width keeps a 56-pixel margin but never drops below 120.
        int maxWidth = Math.max(120, this.f_96543_ - 56);
        for (DlcUpdatePackage pkg : updates) {
            String updateLine = "- " + formatUpdateLine(pkg);
            lines.addAll(this.f_96547_.m_92923_(Component.m_237113_(updateLine), maxWidth));

            String changelog = "";
            if (pkg != null && pkg.getManifest() != null) {
                // The changelog is resolved for the current language code; a null result is
                // treated the same as a blank one below.
                changelog = pkg.getManifest().resolveChangelog(lang);
            }
            if (changelog != null && !changelog.isBlank()) {
                lines.addAll(this.f_96547_.m_92923_(Component.m_237115_("dlc_manager.update.changelog_tooltip_title"), maxWidth));
                lines.addAll(DlcMarkdownRenderer.wrapMarkdown(this.f_96547_, changelog, maxWidth));
            }
            lines.add(FormattedCharSequence.f_13691_);
        }
        return lines;
    }

    private String formatUpdateLine(DlcUpdatePackage pkg) {
        // A package without a manifest or version gives an empty string, so its list line is just
        // "- ".
        if (pkg == null || pkg.getManifest() == null || pkg.getManifest().getVersion() == null) {
            return "";
        }
        DlcUpdateManifest.VersionInfo version = pkg.getManifest().getVersion();
        String oldBase = normalizeVersion(version.getBase());
        String oldDlc = normalizeVersion(version.getDlcOld());
        String newBase = normalizeVersion(version.getBaseNew());
        String newDlc = normalizeVersion(version.getDlcNew());
        if (newBase.isBlank()) {
            newBase = oldBase;
        }
        if (newDlc.isBlank()) {
            newDlc = oldDlc;
        }

        // Each part is already normalized here, so compactTransition compares the trimmed values,
        // with 1.0.0 standing in for blanks.
        String[] compact = compactTransition(oldBase, oldDlc, newBase, newDlc);
        String from = compact[0];
        String to = compact[1];
        // When nothing changed, both halves are the same pair, so one value such as 1.2.0+3.0.0 is
        // shown without an arrow.
        if (from.equals(to)) {
            return from;
        }

        return from + " -> " + to;
    }

    private String formatVersionPair(String base, String dlc) {
        return normalizeVersion(base) + "+" + normalizeVersion(dlc);
    }

    /**
     * Returns the from and to strings, showing only what changed. Base 1.0 to 1.1 with dlc 2.0
     * kept gives [1.0, 1.1]; dlc 2.0 to 2.1 alone gives [2.0, 2.1]; both changing gives [1.0+2.0,
     * 1.1+2.1].
     */
    private String[] compactTransition(String oldBase, String oldDlc, String newBase, String newDlc) {
        String sourceBase = normalizeVersion(oldBase);
        String sourceDlc = normalizeVersion(oldDlc);
        String targetBase = normalizeVersion(newBase);
        String targetDlc = normalizeVersion(newDlc);

        boolean baseChanged = !sourceBase.equals(targetBase);
        boolean dlcChanged = !sourceDlc.equals(targetDlc);

        if (baseChanged && dlcChanged) {
            return new String[]{
                    formatVersionPair(sourceBase, sourceDlc),
                    formatVersionPair(targetBase, targetDlc)
            };
        }
        if (baseChanged) {
            return new String[]{sourceBase, targetBase};
        }
        if (dlcChanged) {
            return new String[]{sourceDlc, targetDlc};
        }
        return new String[]{
                formatVersionPair(sourceBase, sourceDlc),
                formatVersionPair(targetBase, targetDlc)
        };
    }

    private String normalizeVersion(String value) {
        // Null or blank becomes 1.0.0 and every other value is trimmed, so surrounding whitespace
        // never makes versions differ.
        return (value == null || value.isBlank()) ? "1.0.0" : value.trim();
    }

    private void drawScrollBar(GuiGraphics guiGraphics, int top, int bottom, int totalLines, int maxVisible, int maxScroll) {
        // No bar is drawn when every line fits.
        if (maxScroll <= 0 || totalLines <= maxVisible) {
            return;
        }
        int barX = this.f_96543_ - 12;
        int barWidth = 4;
        // The thumb height is proportional to the visible share, with a minimum of 12. Example: a
        // 108 track with 9 of 20 lines gives 48; maxTrack is then 60, so scrollIndex 11 of 11 puts
        // the thumb at top + 60.
        int barHeight = Math.max(12, (bottom - top) * maxVisible / totalLines);
        int trackHeight = bottom - top;
        int maxTrack = Math.max(1, trackHeight - barHeight);
        int barY = top + (int) ((float) scrollIndex / maxScroll * maxTrack);
        guiGraphics.m_280509_(barX, top, barX + barWidth, bottom, 0xFF2B2B2B);
        guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Both scroll entry points pass only the vertical delta to the same handler.
        return handleMouseScrolled(delta);
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        return handleMouseScrolled(deltaY);
    }

    private boolean handleMouseScrolled(double deltaY) {
        // Recomputes the list geometry using 62, the list top of the idle layout.
        int listTop = 62;
        int listBottom = this.f_96544_ - 70;
        int lineHeight = 12;
        int totalLines = buildUpdateLines().size();
        int maxVisible = Math.max(1, (listBottom - listTop) / lineHeight);
        int maxScroll = Math.max(0, totalLines - maxVisible);
        // Returning false leaves the event unhandled when the list cannot scroll.
        if (maxScroll <= 0) {
            return false;
        }
        // Each event moves exactly one line, whatever its magnitude; a positive delta moves toward
        // the top.
        int step = deltaY > 0 ? -1 : 1;
        scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + step));
        return true;
    }

    @Override
    public boolean m_6913_() {
        // True only when the prompt is neither forced nor in the middle of applying.
        return !forceUpdate && !applying;
    }

    @Override
    public void m_7379_() {
        // Goes back like Cancel, but not while an apply is running, so the screen stays up until
        // the result screen replaces it.
        if (!applying) {
            Minecraft.m_91087_().m_91152_(parent);
        }
    }

    private boolean hasHiddenUpdates(DlcUpdateService.UpdateCheckResult result) {
        if (result == null || result.getUpdates() == null) {
            return false;
        }
        for (DlcUpdatePackage pkg : result.getUpdates()) {
            // A single hidden manifest is enough to force the whole update.
            if (pkg != null && pkg.getManifest() != null && pkg.getManifest().isHidden()) {
                return true;
            }
        }
        return false;
    }

    private void startApply(boolean forceMissing) {
        // Stops a second worker from starting if the confirmation comes back more than once.
        if (applying) {
            return;
        }
        applying = true;
        statusText = Component.m_237115_("dlc_manager.update.applying").getString();
        progress = -1f;
        // Disables the buttons right away instead of waiting for the next frame's update.
        if (applyButton != null) {
            applyButton.f_93623_ = false;
        }
        if (cancelButton != null) {
            cancelButton.f_93623_ = false;
        }
        if (skipThisUpdateButton != null) {
            skipThisUpdateButton.f_93623_ = false;
        }

        new Thread(() -> {
            // Inside this lambda the local result shadows the field, so the packages are read
            // through DlcUpdatePromptScreen.this.result.
            DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(
                    DlcUpdatePromptScreen.this.result.getUpdates(),
                    forceMissing,
                    (status, value) -> Minecraft.m_91087_().execute(() -> {
                        statusText = status;
                        progress = value;
                    })
            );
            // The final result is also handed to the client thread, where it replaces this screen.
            Minecraft.m_91087_().execute(() -> handleApplyResult(result));
        }, "dlc-update-apply").start();
    }

    private void drawProgressBar(GuiGraphics guiGraphics, int x, int y, int width, int height, float value) {
        float clamped = Math.max(0f, Math.min(1f, value));
        // Example: a width of 240 at 0.5 fills 120. Clamping keeps values outside 0..1 within the
        // track.
        int filled = (int) (width * clamped);
        guiGraphics.m_280509_(x, y, x + width, y + height, 0xFF2B2B2B);
        guiGraphics.m_280509_(x, y, x + filled, y + height, 0xFF4CAF50);
    }

    private void handleApplyResult(DlcUpdateService.UpdateApplyResult result) {
        // Missing paths are checked before the success flag and lead to the missing-files screen
        // with the original check result.
        if (result.isMissing()) {
            Minecraft.m_91087_().m_91152_(new DlcUpdateMissingScreen(parent, this.result, result.getMissingPaths()));
        } else if (!result.isSuccess()) {
            Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(parent, false, DlcUpdateService.toFailureComponent(result)));
        } else {
            // On success, a follow-up download screen takes over when one is needed; otherwise the
            // success screen is shown directly.
            if (tryShowPostUpdateDownloads(result)) {
                return;
            }
            // When a helper is scheduled, the message becomes the deferred-restart text instead of
            // plain success.
            Component message = result != null && result.isHelperScheduled()
                    ? Component.m_237115_("dlc_manager.update.deferred_restart")
                    : Component.m_237115_("dlc_manager.update.success");
            Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(parent, true, message));
        }
    }

    private boolean tryShowPostUpdateDownloads(DlcUpdateService.UpdateApplyResult result) {
        if (result == null || !result.isSuccess()) {
            return false;
        }

        // Required downloads are checked before remote ones, each only when the apply reports that
        // kind of addition, and at most one screen is shown.
        if (result.hasRequiredAdd()) {
            List<DlcRequiredEntry> missing = DlcRequiredManager.collectMissingDownloadsForPrompt();
            if (!missing.isEmpty()) {
                // The required-download screen gets the parent and the apply result, while the
                // remote one below gets a ready success screen to continue to.
                Minecraft.m_91087_().m_91152_(new DlcRequiredDownloadScreen(parent, missing, result));
                return true;
            }
        }

        if (result.hasRemoteAdd()) {
            List<DlcRemoteEntry> missing = DlcRemoteManager.collectMissing();
            if (!missing.isEmpty()) {
                Minecraft.m_91087_().m_91152_(new DlcRemoteDownloadScreen(
                        createSuccessResultScreen(result),
                        missing
                ));
                return true;
            }
        }

        return false;
    }

    private Screen createSuccessResultScreen(DlcUpdateService.UpdateApplyResult result) {
        // Uses the same message choice as handleApplyResult, so the success screen reached after
        // remote downloads matches the direct one.
        Component message = result != null && result.isHelperScheduled()
                ? Component.m_237115_("dlc_manager.update.deferred_restart")
                : Component.m_237115_("dlc_manager.update.success");
        return new DlcUpdateResultScreen(parent, true, message);
    }
}
