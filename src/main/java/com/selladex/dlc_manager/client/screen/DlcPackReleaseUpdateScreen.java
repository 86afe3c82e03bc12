/*
 * Shows a modal prompt for a modpack release update, with a scrollable changelog and a background
 * download of the reachable packages. The constructor fixes the side (client or server) from
 * whether a server entry was given. m_7856_ lays out the changelog and builds the button row, and
 * m_88315_ re-checks that layout and refreshes button states on every draw. A download runs on its
 * own thread: it reports progress into volatile fields read while drawing, polls a shared cancel
 * flag, and posts its result back through Minecraft.execute to finishDownload, which picks the
 * next screen. Mouse handlers share the scroll offset with the changelog and scrollbar drawing
 * code, so they must hit-test with the same geometry.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateClient;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class DlcPackReleaseUpdateScreen extends Screen {
    private static final int TEXT_COLOR = 0xC8C8C8;
    private static final int LABEL_COLOR = 0xDCDCDC;
    private static final int VERSION_COLOR = 0x7FD0FF;
    private static final int SECTION_COLOR = 0x93D9FF;
    private static final int WARNING_COLOR = 0xD7B56D;
    /**
     * Shifts the header block and the changelog panel up together so they share one vertical
     * reference point.
     */
    private static final int CONTENT_Y_OFFSET = -30;
    /**
     * Colours use ARGB with alpha in the top byte; the text colours above carry none and are
     * passed to text draw calls as they are.
     */
    private static final int PANEL_BG = 0xAA121519;
    private static final int PANEL_BORDER = 0xFF2A2F36;

    private final Screen parent;
    /**
     * Never null after construction, so later code reads its fields without checking checkResult
     * itself.
     */
    private final DlcPackReleaseUpdateService.CheckResult checkResult;
    private final DlcServerEntry serverEntry;
    /**
     * SERVER exactly when a server entry was supplied; it decides which download routine runs and
     * what happens after success.
     */
    private final DlcPackReleaseUpdateService.Side side;
    private final boolean allowSkipThisUpdate;
    private Button openButton;
    private Button downloadButton;
    private Button skipThisUpdateButton;
    private Button skipButton;

    /**
     * These four fields are written by the download thread or its callbacks and read on every
     * draw, hence volatile.
     */
    private volatile boolean downloading;
    private volatile float progress;
    private volatile String statusText = "";
    private volatile String errorText = "";
    /**
     * Set by the download button while a download runs, and read by the worker through
     * cancelRequested::get; reset to false at each new start.
     */
    private final AtomicBoolean cancelRequested = new AtomicBoolean(false);
    /**
     * Flattened rows of the changelog, each with its own height, so drawing and click hit-testing
     * walk the same list and add up the same offsets.
     */
    private final List<ChangelogLine> changelogLines = new ArrayList<>();
    private int changelogLeft;
    private int changelogRight;
    private int changelogTop;
    private int changelogBottom;
    private int changelogWidth;
    /**
     * Pixels scrolled from the top of the changelog content, kept within 0..maxScroll by every
     * handler that changes it.
     */
    private int scrollOffset;
    private int maxScroll;
    private int visibleHeight;
    private int totalContentHeight;
    private int scrollbarX;
    private int scrollbarTop;
    private int scrollbarBottom;
    /**
     * Knob height, set only in drawScrollBar; the drag maths reuses the last drawn value and sees
     * 0 before the first draw.
     */
    private int scrollbarHeight;
    private boolean draggingScrollbar;
    private int dragStartY;
    private int dragStartScroll;
    /**
     * Language the changelog rows were last built for; a change forces a rebuild so the localized
     * changelog text is picked again.
     */
    private String changelogLang = "";

    public DlcPackReleaseUpdateScreen(Screen parent, DlcPackReleaseUpdateService.CheckResult checkResult) {
        this(parent, checkResult, null, false);
    }

    public DlcPackReleaseUpdateScreen(Screen parent, DlcPackReleaseUpdateService.CheckResult checkResult, boolean allowSkipThisUpdate) {
        this(parent, checkResult, null, allowSkipThisUpdate);
    }

    public DlcPackReleaseUpdateScreen(Screen parent, DlcPackReleaseUpdateService.CheckResult checkResult, DlcServerEntry serverEntry) {
        this(parent, checkResult, serverEntry, false);
    }

    public DlcPackReleaseUpdateScreen(Screen parent, DlcPackReleaseUpdateService.CheckResult checkResult, DlcServerEntry serverEntry, boolean allowSkipThisUpdate) {
        super(Component.m_237115_("dlc_manager.pack_update.title"));
        this.parent = parent;
        // A null result becomes an empty CheckResult so rendering and button logic need no null
        // checks.
        this.checkResult = checkResult == null ? new DlcPackReleaseUpdateService.CheckResult() : checkResult;
        this.serverEntry = serverEntry;
        this.side = serverEntry == null ? DlcPackReleaseUpdateService.Side.CLIENT : DlcPackReleaseUpdateService.Side.SERVER;
        this.allowSkipThisUpdate = allowSkipThisUpdate;
    }

    @Override
    protected void m_7856_() {
        relayoutChangelog(true);

        // Skip-this-update is offered only on the client side, even when allowSkipThisUpdate is
        // true for a server entry.
        boolean showSkipThis = allowSkipThisUpdate && side == DlcPackReleaseUpdateService.Side.CLIENT;
        int buttonWidth = showSkipThis ? 100 : 120;
        int buttonHeight = 20;
        int spacing = 6;
        int buttonCount = showSkipThis ? 4 : 3;
        // With four buttons: 4*100 + 3*6 = 418, so the row starts 209 pixels left of centre; with
        // three: 3*120 + 2*6 = 372, starting 186 left of centre.
        int totalWidth = buttonWidth * buttonCount + spacing * (buttonCount - 1);
        int startX = this.f_96543_ / 2 - totalWidth / 2;
        int y = this.f_96544_ - 40;

        // The open button takes slot 1 (startX + width + spacing) while download takes slot 0, so
        // download is leftmost even though it is created second.
        this.openButton = Button.m_253074_(Component.m_237115_("dlc_manager.pack_update.open_modpack"), btn -> openModpackUrl())
                .m_252987_(startX + buttonWidth + spacing, y, buttonWidth, buttonHeight)
                .m_253136_();

        this.downloadButton = Button.m_253074_(Component.m_237115_("dlc_manager.pack_update.download"), btn -> onDownloadButton())
                .m_252987_(startX, y, buttonWidth, buttonHeight)
                .m_253136_();

        // Slot 2 is skip-this-update when shown, otherwise the plain skip button; in the
        // four-button row skip moves to slot 3.
        int thirdX = startX + (buttonWidth + spacing) * 2;
        if (showSkipThis) {
            this.skipThisUpdateButton = Button.m_253074_(Component.m_237115_("dlc_manager.self_update.skip_this_update"), btn -> skipThisUpdate())
                    .m_252987_(thirdX, y, buttonWidth, buttonHeight)
                    .m_253136_();
            this.skipButton = Button.m_253074_(Component.m_237115_("dlc_manager.pack_update.skip"), btn -> Minecraft.m_91087_().m_91152_(parent))
                    .m_252987_(startX + (buttonWidth + spacing) * 3, y, buttonWidth, buttonHeight)
                    .m_253136_();
        } else {
            this.skipThisUpdateButton = null;
            this.skipButton = Button.m_253074_(Component.m_237115_("dlc_manager.pack_update.skip"), btn -> Minecraft.m_91087_().m_91152_(parent))
                    .m_252987_(thirdX, y, buttonWidth, buttonHeight)
                    .m_253136_();
        }

        m_142416_(openButton);
        m_142416_(downloadButton);
        if (skipThisUpdateButton != null) m_142416_(skipThisUpdateButton);
        m_142416_(skipButton);
        // Sets the initial enabled state and labels before the first draw.
        updateButtons();
    }

    private void skipThisUpdate() {
        // Stores the skip for this check result and side through the service, then returns to the
        // parent.
        DlcPackReleaseUpdateService.skipPromptForUpdate(checkResult, side);
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        // Called on every draw so enabled states follow the download flag set by the worker and by
        // finishDownload.
        updateButtons();
        // Not forced: it rebuilds rows only when the language or panel geometry changed since the
        // last call.
        relayoutChangelog(false);

        int centerX = this.f_96543_ / 2;
        // For a 240-pixel f_96544_ this gives 240/2 - 78 - 30 = 12, so the title sits at 12, the
        // base line at 32 and the DLC line at 46.
        int y = this.f_96544_ / 2 - 78 + CONTENT_Y_OFFSET;
        guiGraphics.m_280653_(f_96547_, f_96539_, centerX, y, 0xFFFFFF);
        y += 20;

        Component baseLabel = Component.m_237115_("dlc_manager.pack_update.base");
        y = drawCenteredVersionLine(guiGraphics, centerX, y, baseLabel.getString(), checkResult.currentBase, checkResult.targetBase);
        y += 14;

        Component dlcLabel = Component.m_237115_("dlc_manager.pack_update.dlc");
        y = drawCenteredVersionLine(guiGraphics, centerX, y, dlcLabel.getString(), checkResult.currentDlc, checkResult.targetDlc);
        y += 16;

        // The header goes at the running y, but the panel uses the fixed changelogTop from
        // relayoutChangelog, and the returned y is just below the panel.
        y = renderChangelog(guiGraphics, y);

        // The status area shows one case, in this order: progress while downloading, then the last
        // error, then the gap warning, then the missing-asset notice.
        if (downloading) {
            guiGraphics.m_280137_(f_96547_, statusText == null ? "" : statusText, centerX, y, 0xE6E6E6);
            y += 14;
            drawProgressBar(guiGraphics, centerX - 120, y, 240, 8, progress);
            // Progress is clamped before display, so 0.456 shows as 46% and values outside 0..1
            // show as 0% or 100%.
            int percent = Math.round(Math.max(0F, Math.min(1F, progress)) * 100F);
            guiGraphics.m_280137_(f_96547_, percent + "%", centerX, y + 12, TEXT_COLOR);
            y += 26;
        } else if (errorText != null && !errorText.isBlank()) {
            guiGraphics.m_280137_(f_96547_, errorText, centerX, y, 0xFF7777);
        } else if (checkResult.hasLatestGap()) {
            Component warning;
            if (checkResult.canDownload()) {
                warning = Component.m_237110_(
                        "dlc_manager.pack_update.latest_unreachable",
                        normalizeVersion(checkResult.downloadBase),
                        normalizeVersion(checkResult.downloadDlc));
            } else {
                warning = Component.m_237115_("dlc_manager.pack_update.latest_unreachable_no_download");
            }
            guiGraphics.m_280653_(f_96547_, warning, centerX, y, WARNING_COLOR);
            y += 12;
            if (checkResult.canDownload()) {
                guiGraphics.m_280653_(f_96547_, Component.m_237115_("dlc_manager.pack_update.partial_download_hint"), centerX, y, WARNING_COLOR);
            } else {
                guiGraphics.m_280653_(f_96547_, Component.m_237115_("dlc_manager.pack_update.asset_missing"), centerX, y, WARNING_COLOR);
            }
        } else if (!checkResult.canDownload()) {
            guiGraphics.m_280653_(f_96547_, Component.m_237115_("dlc_manager.pack_update.asset_missing"), centerX, y, WARNING_COLOR);
        }

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }

    private int renderChangelog(GuiGraphics guiGraphics, int y) {
        // With no rows, neither header nor panel is drawn and y is returned unchanged.
        if (changelogLines.isEmpty()) return y;
        guiGraphics.m_280614_(f_96547_, Component.m_237115_("dlc_manager.update.changelog_tooltip_title"), changelogLeft, y, 0xE6E6E6, false);
        y += 12;
        drawChangelogPanel(guiGraphics);
        return changelogBottom + 8;
    }

    private void drawChangelogPanel(GuiGraphics guiGraphics) {
        // Fills a background six pixels outside the text area, then draws four one-pixel border
        // strips on its edges.
        guiGraphics.m_280509_(changelogLeft - 6, changelogTop - 6, changelogRight + 6, changelogBottom + 6, PANEL_BG);
        guiGraphics.m_280509_(changelogLeft - 6, changelogTop - 6, changelogRight + 6, changelogTop - 5, PANEL_BORDER);
        guiGraphics.m_280509_(changelogLeft - 6, changelogBottom + 5, changelogRight + 6, changelogBottom + 6, PANEL_BORDER);
        guiGraphics.m_280509_(changelogLeft - 6, changelogTop - 6, changelogLeft - 5, changelogBottom + 6, PANEL_BORDER);
        guiGraphics.m_280509_(changelogRight + 5, changelogTop - 6, changelogRight + 6, changelogBottom + 6, PANEL_BORDER);

        // Rows start above the panel top by the scroll offset; rows pushed outside the panel are
        // skipped below.
        int textY = changelogTop - scrollOffset;
        // The matching m_280618_ is in finally, so the state opened over the text bounds is closed
        // even if drawing a row throws.
        guiGraphics.m_280588_(changelogLeft, changelogTop, changelogRight, changelogBottom);
        try {
            for (ChangelogLine line : changelogLines) {
                if (line.hr) {
                    // A rule is drawn through the middle of its row and only when that y lies
                    // inside the panel, but its height always counts towards later rows.
                    int ruleY = textY + (line.height / 2);
                    if (ruleY >= changelogTop && ruleY <= changelogBottom - 1) {
                        guiGraphics.m_280509_(changelogLeft, ruleY, changelogRight, ruleY + 1, 0xFF5A5A5A);
                    }
                    textY += line.height;
                    continue;
                }
                if (line.empty) {
                    textY += line.height;
                    continue;
                }
                // Skips drawing rows that fall outside the panel while still advancing y, so the
                // positions of later rows stay correct.
                if (textY > changelogBottom - line.height || textY + line.height < changelogTop) {
                    textY += line.height;
                    continue;
                }
                // Heading rows are drawn under a scaled pose, so their coordinates are divided by
                // the scale to land at the intended screen position; push and pop keep the scale
                // off later rows.
                if (line.scale > 1.0f) {
                    var pose = guiGraphics.m_280168_();
                    pose.m_85836_();
                    pose.m_85841_(line.scale, line.scale, 1.0f);
                    guiGraphics.m_280649_(f_96547_, line.sequence, (int) (changelogLeft / line.scale), (int) (textY / line.scale), line.color, false);
                    pose.m_85849_();
                } else {
                    guiGraphics.m_280649_(f_96547_, line.sequence, changelogLeft, textY, line.color, false);
                }
                textY += line.height;
            }
        } finally {
            guiGraphics.m_280618_();
        }
        // Drawn after the clip is released so the knob is not cut by the text bounds.
        drawScrollBar(guiGraphics);
    }

    @Override
    public boolean m_6913_() {
        // Reports false while a download runs.
        return !downloading;
    }

    @Override
    public void m_7379_() {
        // Ignored while downloading, so the screen cannot be left with the worker still running;
        // cancel first.
        if (!downloading) {
            super.m_7379_();
        }
    }

    private void openModpackUrl() {
        // Trimmed before use; a null or blank URL makes the button a no-op, and updateButtons also
        // keeps it disabled then.
        String url = checkResult.modpackUrl == null ? "" : checkResult.modpackUrl.trim();
        if (url.isBlank()) return;
        Util.m_137581_().m_137646_(url);
    }

    private String normalizeVersion(String value) {
        // Null or blank versions show as 1.0.0, and transitions are compared in this form too.
        return value == null || value.isBlank() ? "1.0.0" : value;
    }

    private int drawCenteredVersionLine(GuiGraphics guiGraphics, int centerX, int y, String prefix, String current, String target) {
        String prefixText = prefix + " ";
        String versionText = formatVersionLineValue(current, target);
        int totalWidth = f_96547_.m_92895_(prefixText) + f_96547_.m_92895_(versionText);
        int x = centerX - totalWidth / 2;
        guiGraphics.m_280056_(f_96547_, prefixText, x, y, LABEL_COLOR, false);
        guiGraphics.m_280056_(f_96547_, versionText, x + f_96547_.m_92895_(prefixText), y, VERSION_COLOR, false);
        // Returns y unchanged; the caller adds the gap to the next line.
        return y;
    }

    private String formatVersionLineValue(String current, String target) {
        String from = normalizeVersion(current);
        String to = normalizeVersion(target);
        // For current 1.2 and target 1.3 this yields "1.2 -> 1.3"; equal versions show once.
        if (!from.equals(to)) {
            return from + " -> " + to;
        }
        return from;
    }

    /**
     * Called forced from m_7856_ and unforced on each draw; bounds and scrollbar fields are always
     * refreshed, but rows are rebuilt only when something that affects wrapping changed.
     */
    private void relayoutChangelog(boolean force) {
        String language = CrossPlatformRuntime.languageCode();
        int nextLeft = 40;
        // Keeps at least 120 pixels of width on very narrow screens; with f_96543_ 427 the panel
        // spans 40..387 and rows wrap at 387 - 40 - 20 = 327.
        int nextRight = Math.max(nextLeft + 120, this.f_96543_ - 40);
        int nextTop = this.f_96544_ / 2 - 4 + CONTENT_Y_OFFSET;
        // With f_96544_ 240: top is 120 - 4 - 30 = 86 and bottom is max(146, 150) = 150, giving 64
        // visible pixels.
        int nextBottom = Math.max(nextTop + 60, this.f_96544_ - 60 + CONTENT_Y_OFFSET);
        int nextWidth = Math.max(120, nextRight - nextLeft - 20);
        boolean changed = force ||
                !language.equals(changelogLang) ||
                nextLeft != changelogLeft ||
                nextRight != changelogRight ||
                nextTop != changelogTop ||
                nextBottom != changelogBottom ||
                nextWidth != changelogWidth;

        changelogLeft = nextLeft;
        changelogRight = nextRight;
        changelogTop = nextTop;
        changelogBottom = nextBottom;
        changelogWidth = nextWidth;
        scrollbarX = changelogRight - 4;
        scrollbarTop = changelogTop;
        scrollbarBottom = changelogBottom;
        // At least 10 so scroll limits stay positive on tiny windows.
        visibleHeight = Math.max(10, changelogBottom - changelogTop);

        if (changed) {
            changelogLang = language;
            rebuildChangelogLines(language);
        }
    }

    private void rebuildChangelogLines(String language) {
        changelogLines.clear();
        // Base row height: the font's f_92710_ plus two pixels of spacing.
        int lineStep = f_96547_.f_92710_ + 2;
        List<DlcPackReleaseUpdateService.ReleaseStep> downloadableSteps = checkResult.steps == null ? List.of() : checkResult.steps;
        appendChangelogSteps(downloadableSteps, language, lineStep);

        // Steps in fullSteps that the downloadable list does not cover are listed after a warning
        // header, once the downloadable steps are done.
        List<DlcPackReleaseUpdateService.ReleaseStep> unreachableSteps = resolveUnreachableSteps(downloadableSteps);
        if (!unreachableSteps.isEmpty()) {
            // A blank separator only when something is above; a trailing blank always follows the
            // header.
            if (!changelogLines.isEmpty()) changelogLines.add(ChangelogLine.empty(lineStep));
            for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237115_("dlc_manager.pack_update.unreachable_changelog"), changelogWidth)) {
                changelogLines.add(ChangelogLine.text(line, WARNING_COLOR, 1.0f, lineStep));
            }
            changelogLines.add(ChangelogLine.empty(lineStep));
            appendChangelogSteps(unreachableSteps, language, lineStep);
        }

        totalContentHeight = 0;
        for (ChangelogLine line : changelogLines) {
            totalContentHeight += line.height;
        }
        // Rows are rebuilt, so the scroll offset is clamped against the new limit; if everything
        // fits it returns to the top.
        maxScroll = Math.max(0, totalContentHeight - visibleHeight);
        if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        if (maxScroll <= 0) scrollOffset = 0;
    }

    private void appendChangelogSteps(List<DlcPackReleaseUpdateService.ReleaseStep> steps, String language, int lineStep) {
        // Each step gives a transition heading, its localized changelog body as markdown, and a
        // blank row before the next step; null steps are skipped entirely.
        if (steps == null || steps.isEmpty()) return;
        for (int stepIndex = 0; stepIndex < steps.size(); stepIndex++) {
            DlcPackReleaseUpdateService.ReleaseStep step = steps.get(stepIndex);
            if (step == null) continue;

            String transition = formatTransition(step);
            for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(transition), changelogWidth)) {
                changelogLines.add(ChangelogLine.text(line, SECTION_COLOR, 1.0f, lineStep));
            }

            String body = step.resolveChangelog(language);
            if (body != null && !body.isBlank()) {
                for (FormattedCharSequence line : DlcMarkdownRenderer.wrapMarkdown(f_96547_, body.trim(), changelogWidth)) {
                    // Rule rows keep only the base height; other markdown rows take their scale
                    // and height from DlcMarkdownRenderer so headings get taller rows.
                    if (DlcMarkdownRenderer.isHrLine(line)) {
                        changelogLines.add(ChangelogLine.hr(lineStep));
                    } else {
                        float scale = DlcMarkdownRenderer.getHeadingScale(f_96547_, line, changelogWidth);
                        int height = DlcMarkdownRenderer.getLineHeight(f_96547_, line, lineStep, changelogWidth);
                        changelogLines.add(ChangelogLine.text(line, TEXT_COLOR, scale, height));
                    }
                }
            }
            // No blank row after the last step, so no extra space is added at the end.
            if (stepIndex < steps.size() - 1) {
                changelogLines.add(ChangelogLine.empty(lineStep));
            }
        }
    }

    /**
     * Walks the common prefix of fullSteps and the downloadable steps and returns the rest of
     * fullSteps. Full [A,B,C] with downloadable [A,B] gives [C]; with [A,X] it gives [B,C].
     * Without a latest gap the list is empty.
     */
    private List<DlcPackReleaseUpdateService.ReleaseStep> resolveUnreachableSteps(List<DlcPackReleaseUpdateService.ReleaseStep> downloadableSteps) {
        List<DlcPackReleaseUpdateService.ReleaseStep> fullSteps = checkResult.fullSteps == null ? List.of() : checkResult.fullSteps;
        if (fullSteps.isEmpty() || !checkResult.hasLatestGap()) return List.of();
        int index = 0;
        while (index < fullSteps.size()) {
            if (downloadableSteps != null && index < downloadableSteps.size()) {
                if (!sameTransition(fullSteps.get(index), downloadableSteps.get(index))) break;
            } else {
                break;
            }
            index++;
        }
        if (index >= fullSteps.size()) return List.of();
        // A subList view of checkResult.fullSteps, not a copy.
        return fullSteps.subList(index, fullSteps.size());
    }

    private boolean sameTransition(DlcPackReleaseUpdateService.ReleaseStep left, DlcPackReleaseUpdateService.ReleaseStep right) {
        // A null step never matches, so the unreachable list starts there.
        if (left == null || right == null) return false;
        // Compares all four versions after normalization, so a null and "1.0.0" count as equal.
        return normalizeVersion(left.oldBase).equals(normalizeVersion(right.oldBase))
                && normalizeVersion(left.oldDlc).equals(normalizeVersion(right.oldDlc))
                && normalizeVersion(left.newBase).equals(normalizeVersion(right.newBase))
                && normalizeVersion(left.newDlc).equals(normalizeVersion(right.newDlc));
    }

    private String formatTransition(DlcPackReleaseUpdateService.ReleaseStep step) {
        // Produces "oldBase+oldDlc -> newBase+newDlc", for example "1.0.0+2.1 -> 1.1.0+2.2".
        return normalizeVersion(step.oldBase) + "+" + normalizeVersion(step.oldDlc)
                + " -> " + normalizeVersion(step.newBase) + "+" + normalizeVersion(step.newDlc);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return handleMouseScrolled(delta);
    }

    // Scroll signature with separate horizontal and vertical deltas
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Uses only the vertical delta; horizontal scroll is ignored.
        return handleMouseScrolled(scrollY);
    }

    private boolean handleMouseScrolled(double delta) {
        // Returns false when nothing scrolls so the event can go elsewhere.
        if (maxScroll <= 0) return false;
        int step = f_96547_.f_92710_ + 2;
        // One notch moves one base row: with a step of 11, a delta of 1.0 moves the content 11
        // pixels towards the top, and negative deltas move it down.
        scrollOffset -= (int) Math.round(delta * step);
        if (scrollOffset < 0) scrollOffset = 0;
        else if (scrollOffset > maxScroll) scrollOffset = maxScroll;
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A left click on the changelog finds the row under the mouse by walking rows with the
        // same offsets as drawing, then asks for the text style at that x.
        if (button == 0 && isOverChangelogContent(mouseX, mouseY)) {
            int textY = changelogTop - scrollOffset;
            for (ChangelogLine line : changelogLines) {
                if (line.hr || line.empty) {
                    textY += line.height;
                    continue;
                }
                if (mouseY >= textY && mouseY < textY + line.height) {
                    int relX = (int) mouseX - changelogLeft;
                    // Row width is scaled like the drawn text, and the x offset is divided back by
                    // the scale for heading rows, so styles are looked up in unscaled units.
                    int maxWidth = Math.round(f_96547_.m_92724_(line.sequence) * line.scale);
                    if (relX >= 0 && relX <= maxWidth) {
                        int styleX = line.scale > 1.0f ? (int) (relX / line.scale) : relX;
                        Style style = findStyleAt(line.sequence, styleX);
                        // Returns at once only if m_5561_ accepts the style; otherwise the click
                        // goes on to the scrollbar check and the super handler.
                        if (style != null && m_5561_(style)) return true;
                    }
                    // Only one row can contain the mouse y, so the search stops once that row is
                    // found.
                    break;
                }
                textY += line.height;
            }
        }
        // A click on the track moves the knob centre to the mouse, then records the start point
        // for dragging from there.
        if (button == 0 && isOverScrollbar(mouseX, mouseY)) {
            updateScrollFromDrag(mouseY);
            draggingScrollbar = true;
            dragStartY = (int) mouseY;
            dragStartScroll = scrollOffset;
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (draggingScrollbar && button == 0) {
            // Converts mouse travel to scroll through the free track: with a 64-pixel track, an
            // 18-pixel knob and maxScroll 92, scale is 2, so moving 10 pixels scrolls by 20.
            int trackHeight = Math.max(1, scrollbarBottom - scrollbarTop - scrollbarHeight);
            int delta = (int) mouseY - dragStartY;
            double scale = (double) maxScroll / trackHeight;
            int next = dragStartScroll + (int) Math.round(delta * scale);
            scrollOffset = Math.max(0, Math.min(maxScroll, next));
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (draggingScrollbar && button == 0) {
            draggingScrollbar = false;
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    private boolean isOverChangelogContent(double mouseX, double mouseY) {
        // Bounds are inclusive on every side and ignore the six-pixel panel margin.
        return mouseX >= changelogLeft && mouseX <= changelogRight && mouseY >= changelogTop && mouseY <= changelogBottom;
    }

    private Style findStyleAt(FormattedCharSequence sequence, int x) {
        if (sequence == null || x < 0) return null;
        return f_96547_.m_92865_().m_92338_(sequence, x);
    }

    private boolean isOverScrollbar(double mouseX, double mouseY) {
        // Hit zone runs from two pixels left of the four-pixel bar to two pixels right of it, and
        // only when there is something to scroll.
        return maxScroll > 0 && mouseX >= scrollbarX - 2 && mouseX <= scrollbarX + 6 && mouseY >= scrollbarTop && mouseY <= scrollbarBottom;
    }

    private void updateScrollFromDrag(double mouseY) {
        if (maxScroll <= 0) {
            scrollOffset = 0;
            return;
        }
        int trackHeight = Math.max(1, scrollbarBottom - scrollbarTop - scrollbarHeight);
        // Centres the knob on the mouse, clamps its top to the track and maps it linearly onto
        // 0..maxScroll.
        int knobTop = (int) mouseY - scrollbarHeight / 2;
        int rel = Math.max(0, Math.min(trackHeight, knobTop - scrollbarTop));
        scrollOffset = (int) Math.round(rel * ((double) maxScroll / trackHeight));
    }

    private void drawScrollBar(GuiGraphics guiGraphics) {
        if (maxScroll <= 0) return;
        int trackHeight = Math.max(1, scrollbarBottom - scrollbarTop);
        // Knob height is proportional to the visible share, at least 18 pixels: a 64-pixel track
        // showing 64 of 156 pixels gives 26.
        scrollbarHeight = Math.max(18, (int) (trackHeight * ((double) visibleHeight / Math.max(visibleHeight, totalContentHeight))));
        if (scrollbarHeight > trackHeight) scrollbarHeight = trackHeight;
        int travel = Math.max(1, trackHeight - scrollbarHeight);
        // With travel 38, offset 46 and maxScroll 92, the knob top sits 19 pixels below the track
        // top.
        int knobTop = scrollbarTop + (int) Math.round((double) scrollOffset / maxScroll * travel);
        guiGraphics.m_280509_(scrollbarX, scrollbarTop, scrollbarX + 4, scrollbarBottom, 0x663A3F48);
        guiGraphics.m_280509_(scrollbarX, knobTop, scrollbarX + 4, knobTop + scrollbarHeight, 0xFF8A95A8);
    }

    private void onDownloadButton() {
        // The same button cancels a running download; the worker sees the flag on its next poll.
        if (downloading) {
            cancelRequested.set(true);
            return;
        }
        startDownload();
    }

    private void startDownload() {
        if (!checkResult.canDownload()) return;
        // State is reset and buttons switched to cancel mode before the thread starts, so the
        // first draw already shows the download state.
        downloading = true;
        progress = 0F;
        errorText = "";
        cancelRequested.set(false);
        statusText = Component.m_237115_("dlc_manager.pack_update.downloading").getString();
        updateButtons();

        new Thread(() -> {
            // The server side also passes the server entry and 600000; both routines report
            // through onProgress and check cancelRequested.
            DlcPackReleaseUpdateService.DownloadResult result = side == DlcPackReleaseUpdateService.Side.SERVER
                    ? DlcPackReleaseUpdateService.downloadServerPackages(checkResult, serverEntry, 600000, this::onProgress, cancelRequested::get)
                    : DlcPackReleaseUpdateService.downloadClientPackages(checkResult, this::onProgress, cancelRequested::get);
            // The result is handed back to the Minecraft main thread so screen changes and button
            // updates do not run on the worker.
            Minecraft.m_91087_().execute(() -> finishDownload(result));
        }, "dlc-pack-release-download").start();
    }

    private void onProgress(int stepIndex, int stepCount, String fileName, long downloaded, long total, float overallProgress) {
        this.progress = overallProgress;
        // Runs on the worker thread; it writes only volatile fields. Step indices are shown
        // one-based, so step 0 of 3 reads as 1 of 3.
        String safeFile = fileName == null || fileName.isBlank() ? "package.zip" : fileName;
        this.statusText = Component.m_237110_(
                "dlc_manager.pack_update.downloading_file",
                stepIndex + 1,
                stepCount,
                safeFile).getString();
    }

    private void finishDownload(DlcPackReleaseUpdateService.DownloadResult result) {
        // Cleared first so every return path below leaves buttons enabled again.
        downloading = false;
        updateButtons();

        if (result == null) {
            // A null result is reported as an unknown failure.
            errorText = DlcPackReleaseUpdateService.toDownloadFailureComponent("unknown").getString();
            return;
        }
        if (result.canceled) {
            statusText = "";
            errorText = Component.m_237115_("dlc_manager.pack_update.canceled").getString();
            return;
        }
        if (!result.success) {
            // An empty failure message falls back to "failed" before localization.
            String reason = result.message == null || result.message.isBlank() ? "failed" : result.message;
            errorText = DlcPackReleaseUpdateService.toDownloadFailureComponent(reason).getString();
            return;
        }

        if (side == DlcPackReleaseUpdateService.Side.SERVER) {
            // A successful server download refreshes the manager screen, if that is the parent,
            // before returning to it.
            if (parent instanceof DlcServerUpdateManagerScreen manager) {
                manager.refreshData();
            }
            Minecraft.m_91087_().m_91152_(parent);
            return;
        }

        // On the client the update check runs again; any remaining updates open a new prompt
        // instead of returning to the parent.
        DlcUpdateService.UpdateCheckResult check = DlcUpdateService.checkForUpdates(true);
        if (check != null && check.hasUpdates()) {
            DlcUpdateClient.showPrompt(parent, check);
            return;
        }
        DlcScreenCompat.addOrUpdatePeriodicNotification(
                Minecraft.m_91087_().m_91300_(),
                Component.m_237115_("dlc_manager.update.manager_title"),
                Component.m_237115_("dlc_manager.pack_update.download_success"));
        Minecraft.m_91087_().m_91152_(parent);
    }

    private void updateButtons() {
        if (openButton != null) {
            // The open button needs a non-blank URL and stays off during a download.
            boolean hasUrl = checkResult.modpackUrl != null && !checkResult.modpackUrl.isBlank();
            openButton.f_93623_ = hasUrl && !downloading;
        }
        if (downloadButton != null) {
            if (downloading) {
                // Stays enabled while downloading because it acts as the cancel button.
                downloadButton.f_93623_ = true;
                downloadButton.m_93666_(Component.m_237115_("dlc_manager.pack_update.cancel_download"));
            } else {
                if (checkResult.hasLatestGap()) {
                    downloadButton.m_93666_(Component.m_237115_("dlc_manager.pack_update.download_reachable"));
                } else {
                    downloadButton.m_93666_(Component.m_237115_("dlc_manager.pack_update.download"));
                }
                // Enabled only when the check result allows a download; the label marks a partial
                // download when a gap exists.
                downloadButton.f_93623_ = checkResult.canDownload();
            }
        }
        if (skipButton != null) {
            skipButton.f_93623_ = !downloading;
        }
        if (skipThisUpdateButton != null) {
            skipThisUpdateButton.f_93623_ = !downloading;
        }
    }

    private void drawProgressBar(GuiGraphics guiGraphics, int x, int y, int width, int height, float value) {
        float clamped = Math.max(0F, Math.min(1F, value));
        // Filled width is the clamped value times the width, rounded: 0.5 over 240 fills 120
        // pixels.
        int filled = Math.max(0, Math.min(width, Math.round(width * clamped)));
        guiGraphics.m_280509_(x, y, x + width, y + height, 0xFF2B2B2B);
        if (filled > 0) {
            guiGraphics.m_280509_(x, y, x + filled, y + height, 0xFF4CAF50);
        }
        // One-pixel lines above and below the bar.
        guiGraphics.m_280509_(x, y - 1, x + width, y, 0xFF4A4A4A);
        guiGraphics.m_280509_(x, y + height, x + width, y + height + 1, 0xFF1A1A1A);
    }

    /**
     * One drawn row of the changelog: rule and blank rows carry an empty sequence and only add
     * height, while text rows keep colour, heading scale and row height.
     */
    private static final class ChangelogLine {
        private final FormattedCharSequence sequence;
        private final int color;
        private final float scale;
        private final int height;
        private final boolean hr;
        private final boolean empty;

        private ChangelogLine(FormattedCharSequence sequence, int color, float scale, int height, boolean hr, boolean empty) {
            this.sequence = sequence;
            this.color = color;
            this.scale = scale;
            this.height = height;
            this.hr = hr;
            this.empty = empty;
        }

        private static ChangelogLine text(FormattedCharSequence sequence, int color, float scale, int height) {
            return new ChangelogLine(sequence, color, scale, height, false, false);
        }

        /**
         * Rule rows are marked with hr and drawn as a line in the panel rather than as text.
         */
        private static ChangelogLine hr(int height) {
            return new ChangelogLine(FormattedCharSequence.f_13691_, TEXT_COLOR, 1.0f, height, true, false);
        }

        /**
         * Blank rows only take up vertical space and are skipped by drawing and hit-testing.
         */
        private static ChangelogLine empty(int height) {
            return new ChangelogLine(FormattedCharSequence.f_13691_, TEXT_COLOR, 1.0f, height, false, true);
        }
    }
}
