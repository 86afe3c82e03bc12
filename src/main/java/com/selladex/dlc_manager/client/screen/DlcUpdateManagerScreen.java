/*
 * Shows the client's update history as a scrollable list of rows, each of which may carry a
 * rollback, re-apply or apply button, above a bar with import, URL import, pack release check and
 * back buttons. refreshData loads a snapshot and a row plan and splits the planned rows into
 * parallel lists that share one index. buildWidgets then recreates every button from those lists.
 * Each frame, drawHistoryList moves the row buttons onto the rows inside the scroll window. A row
 * click opens a ConfirmScreen, and after acceptance a worker thread does the work and hands its
 * result back through Minecraft.execute, which opens a result, missing-files or download screen.
 * While a worker runs, applyingUpdates keeps the buttons locked.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer;
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService;
import com.selladex.dlc_manager.client.update.DlcUpdateFilePicker;
import com.selladex.dlc_manager.client.update.DlcUpdateMeta;
import com.selladex.dlc_manager.client.update.DlcUpdatePackage;
import com.selladex.dlc_manager.client.update.DlcUpdateRowPlanner;
import com.selladex.dlc_manager.client.update.DlcUpdateRuntime;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * Screen for the update manager.
 * UI actions and state transitions.
 */
public class DlcUpdateManagerScreen extends Screen {
    /**
     * Screen reopened by the back button; cancelled confirmations reopen this screen instead.
     */
    private final Screen parent;

    private Button importButton;
    private Button urlButton;
    private Button packUpdateButton;
    private Button backButton;

    /**
     * Row metadata from the last plan; index i here lines up with index i in rollbackTargets,
     * rowActions, rowTypes, rowDisplayOld, rowDisplayNew and rollbackButtons.
     */
    private List<DlcUpdateMeta> history = List.of();

    /**
     * First history row drawn. drawHistoryList clamps it, and handleMouseScrolled moves it one row
     * per scroll event.
     */
    private int scrollIndex;

    /**
     * One button per history row at the same index; the click handler finds its row with indexOf,
     * so this order must match history.
     */
    private List<Button> rollbackButtons = new ArrayList<>();
    private List<String> rollbackTargets = List.of();
    private List<DlcUpdateRowPlanner.Action> rowActions = List.of();
    private List<DlcUpdateRowPlanner.Type> rowTypes = List.of();
    private List<String> rowDisplayOld = List.of();
    private List<String> rowDisplayNew = List.of();
    /**
     * Snapshot versions shown in the header as stored; checkPackUpdate and the rollback info line
     * replace a null or blank value with 1.0.0.
     */
    private String currentVersion;
    private String baseVersion;
    private String rollbackFrom;
    /**
     * rolledBackMode adds the rollback info line to the header, which pushes the list 12 pixels
     * down in both m_88315_ and handleMouseScrolled.
     */
    private boolean rolledBackMode;
    private DlcUpdateService.UpdateCheckResult updateCheck;
    private boolean hasVisibleUpdates;
    /**
     * True while a worker runs an apply or rollback; drawHistoryList, m_6913_ and m_7379_ read it,
     * and buildWidgets re-applies it at its end.
     */
    private boolean applyingUpdates;

    public DlcUpdateManagerScreen(Screen parent) {
        super(Component.m_237115_("dlc_manager.update.manager_title"));
        this.parent = parent;
    }

    /**
     * All widgets come from refreshData, so each call reloads the snapshot and rebuilds every
     * button.
     */
    @Override
    protected void m_7856_() {
        refreshData();
    }

    /**
     * Reads the client snapshot under DlcPaths.dlcRoot() and the self-update history, asks
     * DlcUpdateRowPlanner for rows, then stores the result and rebuilds widgets. It is called from
     * m_7856_ and after an import finds no updates.
     */
    public void refreshData() {
        DlcUpdateRuntime.ClientUpdateSnapshot snapshot = DlcUpdateRuntime.loadClientSnapshot(DlcPaths.dlcRoot());
        this.currentVersion = snapshot.currentVersion;
        this.baseVersion = snapshot.baseVersion;
        this.rollbackFrom = snapshot.rollbackFrom;
        this.rolledBackMode = snapshot.rolledBackMode;
        this.updateCheck = snapshot.updateCheck;
        this.hasVisibleUpdates = false;

        DlcSelfUpdateService.SelfUpdateHistory selfUpdateHistory = DlcSelfUpdateService.loadHistory();
        // The planner receives both histories together with the rollback mode and the versions
        // just copied into fields.
        DlcUpdateRowPlanner.PlanResult plan = DlcUpdateRowPlanner.planClientRows(
                snapshot.history,
                selfUpdateHistory,
                updateCheck,
                rolledBackMode,
                baseVersion,
                currentVersion);
        // Each planned row is split across parallel lists presized to the row count, so one index
        // reads the same row from every list.
        List<DlcUpdateMeta> rows = new ArrayList<>(plan.rows.size());
        List<String> targets = new ArrayList<>(plan.rows.size());
        List<DlcUpdateRowPlanner.Action> actions = new ArrayList<>(plan.rows.size());
        List<DlcUpdateRowPlanner.Type> types = new ArrayList<>(plan.rows.size());
        List<String> displayOld = new ArrayList<>(plan.rows.size());
        List<String> displayNew = new ArrayList<>(plan.rows.size());
        for (DlcUpdateRowPlanner.UpdateRow row : plan.rows) {
            rows.add(row.meta);
            targets.add(row.rollbackTarget);
            actions.add(row.action);
            types.add(row.type);
            displayOld.add(row.displayOldVersion);
            displayNew.add(row.displayNewVersion);
        }
        // Fields are assigned only after every list is filled. buildWidgets runs last because it
        // reads history and rowActions to create one button per row.
        this.hasVisibleUpdates = plan.hasVisibleUpdates;
        this.history = rows;
        this.rollbackTargets = targets;
        this.rowActions = actions;
        this.rowTypes = types;
        this.rowDisplayOld = displayOld;
        this.rowDisplayNew = displayNew;
        buildWidgets();
    }

    private void buildWidgets() {
        m_169413_();
        // The bottom bar holds four buttons 40 pixels above the lower edge. w starts at 120 and
        // shrinks to an equal share only when that share is between 81 and 119. For f_96543_ =
        // 400, perW = (360 - 30) / 4 = 82, so w becomes 82.
        int w = 120;
        int h = 20;
        int y = this.f_96544_ - 40;
        int spacing = 10;
        int maxWidth = this.f_96543_ - 40;
        int perW = (maxWidth - spacing * 3) / 4;
        if (perW > 80 && perW < w) {
            w = perW;
        }
        // startX centres the bar but never goes below 20. For f_96543_ = 400, totalW = 358 and
        // startX = 21. For 600, perW = 132 keeps w at 120, so totalW = 510 and startX = 45. For
        // 300, perW = 57 also keeps w at 120, and startX = 20.
        int totalW = w * 4 + spacing * 3;
        int startX = Math.max(20, (this.f_96543_ - totalW) / 2);
        importButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.import"), b -> importUpdate())
                .m_252987_(startX, y, w, h)
                .m_253136_();
        int secondX = startX + w + spacing;
        urlButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.import_url"),
                b -> Minecraft.m_91087_().m_91152_(new DlcUpdateUrlScreen(this)))
                .m_252987_(secondX, y, w, h)
                .m_253136_();
        int thirdX = secondX + w + spacing;
        packUpdateButton = Button.m_253074_(Component.m_237115_("dlc_manager.pack_update.check_button"),
                        b -> checkPackUpdate())
                .m_252987_(thirdX, y, w, h)
                .m_253136_();
        // The pack check button starts with f_93623_ true only when a repo URL is configured;
        // checkPackUpdate also returns early without one.
        packUpdateButton.f_93623_ = hasPackUpdateRepoConfigured();
        int fourthX = thirdX + w + spacing;
        backButton = Button.m_253074_(Component.m_237115_("gui.back"), b -> Minecraft.m_91087_().m_91152_(parent))
                .m_252987_(fourthX, y, w, h)
                .m_253136_();
        m_142416_(importButton);
        m_142416_(urlButton);
        m_142416_(packUpdateButton);
        m_142416_(backButton);

        // rollbackButtons is refilled in history order, keeping button i tied to row i.
        rollbackButtons.clear();
        for (int i = 0; i < history.size(); i++) {
            // A row past the end of rowActions counts as NONE. It still gets the rollback label
            // here, and drawHistoryList hides it.
            DlcUpdateRowPlanner.Action action = i < rowActions.size() ? rowActions.get(i) : DlcUpdateRowPlanner.Action.NONE;
            Component label;
            switch (action) {
                case MANAGER_ROLLBACK:
                case ROLLBACK:
                    label = Component.m_237115_("dlc_manager.update.rollback");
                    break;
                case REUPDATE:
                    label = Component.m_237115_("dlc_manager.update.reapply");
                    break;
                case UPDATE:
                    label = Component.m_237115_("dlc_manager.update.apply");
                    break;
                default:
                    label = Component.m_237115_("dlc_manager.update.rollback");
            }
            // Same width rule as rollW in drawHistoryList: 80 for re-apply and apply, 50 for
            // everything else.
            int baseWidth = (action == DlcUpdateRowPlanner.Action.REUPDATE
                    || action == DlcUpdateRowPlanner.Action.UPDATE) ? 80 : 50;
            // The handler finds its row by its own position in rollbackButtons rather than
            // capturing i, then routes by the action stored at that index.
            Button roll = Button.m_253074_(label, btn -> {
                        int idx = rollbackButtons.indexOf(btn);
                        if (idx >= 0 && idx < rowActions.size()) {
                            DlcUpdateRowPlanner.Action chosen = rowActions.get(idx);
                            // Both rollback actions need a non-blank entry in rollbackTargets, and
                            // without one the click does nothing. Re-apply and apply read the four
                            // versions from the row's DlcUpdateMeta instead.
                            if (chosen == DlcUpdateRowPlanner.Action.MANAGER_ROLLBACK) {
                                String target = rollbackTargets.get(idx);
                                if (target != null && !target.isBlank()) {
                                    confirmManagerRollback(target);
                                }
                            } else if (chosen == DlcUpdateRowPlanner.Action.ROLLBACK) {
                                String target = rollbackTargets.get(idx);
                                if (target != null && !target.isBlank()) {
                                    confirmRollback(target);
                                }
                            } else if (chosen == DlcUpdateRowPlanner.Action.REUPDATE) {
                                // A missing or null meta makes the click do nothing.
                                DlcUpdateMeta meta = idx < history.size() ? history.get(idx) : null;
                                if (meta != null) {
                                    confirmReupdate(
                                            meta.getBaseOld(),
                                            meta.getDlcOld(),
                                            meta.getBaseNew(),
                                            meta.getDlcNew());
                                }
                            } else if (chosen == DlcUpdateRowPlanner.Action.UPDATE) {
                                DlcUpdateMeta meta = idx < history.size() ? history.get(idx) : null;
                                if (meta != null) {
                                    confirmApply(
                                            meta.getBaseOld(),
                                            meta.getDlcOld(),
                                            meta.getBaseNew(),
                                            meta.getDlcNew());
                                }
                            }
                        }
                    })
                    .m_252987_(-10000, -10000, baseWidth, 16)
                    .m_253136_();
            // Each button starts with f_93624_ false, parked at -10000. drawHistoryList gives the
            // visible rows their real position every frame.
            roll.f_93624_ = false;
            m_142416_(roll);
            rollbackButtons.add(roll);
        }
        // A screen rebuilt while an update or rollback runs stays locked.
        setApplyingUpdates(applyingUpdates);
    }

    /**
     * Header lines stack from y = 20: the title, then 16 down the base line, then 14 down the
     * current line, then 14 more, which gives 64. Each optional line adds 12. handleMouseScrolled
     * repeats this sum, so both must change together.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, graphics, mouseX, mouseY, partialTick);
        int centerX = this.f_96543_ / 2;
        int y = 20;
        graphics.m_280653_(this.f_96547_, this.m_96636_(), centerX, y, 0xFFFFFF);
        y += 16;
        graphics.m_280653_(this.f_96547_, Component.m_237110_("dlc_manager.update.base", baseVersion), centerX, y, 0xC8C8C8);
        y += 14;
        graphics.m_280653_(this.f_96547_, Component.m_237110_("dlc_manager.update.current", currentVersion), centerX, y, 0xC8C8C8);
        y += 14;
        if (rolledBackMode) {
            // Blank versions show as 1.0.0 inside the combined string.
            String combined = normalizeVersion(baseVersion) + "+" + normalizeVersion(currentVersion);
            graphics.m_280653_(this.f_96547_, Component.m_237110_("dlc_manager.update.rollback_info", rollbackFrom, combined), centerX, y, 0xE6E6E6);
            y += 12;
        }
        if (hasVisibleUpdates) {
            graphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.update.desc"), centerX, y, 0xE6E6E6);
            y += 12;
        }

        // The list starts where the header ended. Widgets are drawn after it, so buttons moved
        // during this frame are drawn at their new positions.
        drawHistoryList(graphics, y, mouseX, mouseY);
        DlcScreenCompat.renderWidgets(this, graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Draws the rows inside the scroll window and moves each row's button to its line. It then
     * parks the buttons of rows outside the window and draws the tooltip and scroll bar.
     */
    private void drawHistoryList(GuiGraphics graphics, int listTop, int mouseX, int mouseY) {
        // With f_96544_ = 240 and listTop = 64, listBottom = 180 and maxLines = 116 / 20 = 5, so
        // eight rows give maxScroll = 3. maxLines is at least 1 even when the area is too short.
        int listBottom = this.f_96544_ - 60;
        int lineHeight = 20;
        int totalLines = history.size();
        int maxLines = Math.max(1, (listBottom - listTop) / lineHeight);
        int maxScroll = Math.max(0, totalLines - maxLines);
        // The clamp covers a list that shrank, for example after refreshData, while scrollIndex
        // was high.
        if (scrollIndex > maxScroll) {
            scrollIndex = maxScroll;
        }
        int y = listTop;
        int end = Math.min(totalLines, scrollIndex + maxLines);
        for (int i = scrollIndex; i < end; i++) {
            DlcUpdateMeta meta = history.get(i);
            String baseOld = meta == null ? null : meta.getBaseOld();
            String dlcOld = meta == null ? null : meta.getDlcOld();
            String baseNew = meta == null ? null : meta.getBaseNew();
            String dlcNew = meta == null ? null : meta.getDlcNew();
            // A blank new version means that part did not change, so it falls back to the old
            // value before the label is built.
            if (baseNew == null || baseNew.isBlank()) {
                baseNew = baseOld;
            }
            if (dlcNew == null || dlcNew.isBlank()) {
                dlcNew = dlcOld;
            }
            // The planner's display strings win; the base+dlc fallback applies only to rows past
            // the end of those lists.
            String oldLabel = i < rowDisplayOld.size() ? rowDisplayOld.get(i)
                    : (normalizeVersion(baseOld) + "+" + normalizeVersion(dlcOld));
            String newLabel = i < rowDisplayNew.size() ? rowDisplayNew.get(i)
                    : (normalizeVersion(baseNew) + "+" + normalizeVersion(dlcNew));
            String label = formatUpdateRowLabel(baseOld, dlcOld, baseNew, dlcNew, oldLabel, newLabel);
            DlcUpdateRowPlanner.Type rowType = i < rowTypes.size() ? rowTypes.get(i)
                    : DlcUpdateRowPlanner.Type.UPDATE;
            // Manager rows drop the dlc prefix that formatUpdateRowLabel may add and show the
            // manager prefix in its place.
            if (rowType == DlcUpdateRowPlanner.Type.MANAGER) {
                String dlcPrefix = Component.m_237115_("dlc_manager.update.dlc_prefix").getString();
                if (label.startsWith(dlcPrefix)) {
                    label = label.substring(dlcPrefix.length());
                }
                label = Component.m_237115_("dlc_manager.update.manager_prefix").getString() + label;
            }
            // Re-apply rows get the rolled-back marker appended.
            if (i < rowActions.size() && rowActions.get(i) == DlcUpdateRowPlanner.Action.REUPDATE) {
                label = label + " " + Component.m_237115_("dlc_manager.update.rolled_back").getString();
            }
            graphics.m_280056_(this.f_96547_, label, 24, y + 6, 0xE6E6E6, false);

            // Re-apply and apply buttons are wider than rollback buttons.
            // Right-aligns the button with a 24-pixel margin. For f_96543_ = 400 and an UPDATE
            // row, rollX = 400 - 24 - 80 = 296.
            int rollW = (i < rowActions.size() && (rowActions.get(i) == DlcUpdateRowPlanner.Action.REUPDATE
                    || rowActions.get(i) == DlcUpdateRowPlanner.Action.UPDATE))
                    ? 80 : 50;
            int rollX = this.f_96543_ - 24 - rollW;
            int rollY = y + 2;
            // f_93624_ follows whether the row has an action, and f_93623_ also requires that no
            // worker is running. Rows with NONE are parked at -10000.
            if (i < rollbackButtons.size()) {
                Button roll = rollbackButtons.get(i);
                DlcUpdateRowPlanner.Action action = i < rowActions.size() ? rowActions.get(i) : DlcUpdateRowPlanner.Action.NONE;
                boolean visible = action != DlcUpdateRowPlanner.Action.NONE;
                roll.f_93624_ = visible;
                roll.f_93623_ = visible && !applyingUpdates;
                if (visible) {
                    roll.m_252865_(rollX);
                    roll.m_253211_(rollY);
                } else {
                    roll.m_252865_(-10000);
                    roll.m_253211_(-10000);
                }
            }
            y += lineHeight;
        }

        // Buttons of rows scrolled out of the window are hidden and parked, so none is left at the
        // position it had before scrolling.
        for (int i = 0; i < rollbackButtons.size(); i++) {
            if (i < scrollIndex || i >= end) {
                Button roll = rollbackButtons.get(i);
                roll.f_93624_ = false;
                roll.m_252865_(-10000);
                roll.m_253211_(-10000);
            }
        }

        renderChangelogTooltip(graphics, listTop, listBottom, lineHeight, totalLines, maxLines, maxScroll, mouseX, mouseY, history);
        drawScrollBar(graphics, listTop, listBottom, totalLines, maxLines, maxScroll);
    }

    /**
     * Names only the part that changed. With base 1.2 -> 1.3 and dlc 2.0 on both sides, the result
     * is the base prefix plus "1.2 -> 1.3". When both parts or neither changed, the precomputed
     * "oldLabel -> newLabel" is used. Comparison goes through normalizeVersion, so blank and 1.0.0
     * count as equal.
     */
    private String formatUpdateRowLabel(String baseOld,
                                        String dlcOld,
                                        String baseNew,
                                        String dlcNew,
                                        String oldLabel,
                                        String newLabel) {
        boolean baseChanged = !normalizeVersion(baseOld).equals(normalizeVersion(baseNew));
        boolean dlcChanged = !normalizeVersion(dlcOld).equals(normalizeVersion(dlcNew));
        if (baseChanged && !dlcChanged) {
            return Component.m_237115_("dlc_manager.update.base_prefix").getString()
                    + normalizeVersion(baseOld)
                    + " -> "
                    + normalizeVersion(baseNew);
        }
        if (!baseChanged && dlcChanged) {
            return Component.m_237115_("dlc_manager.update.dlc_prefix").getString()
                    + normalizeVersion(dlcOld)
                    + " -> "
                    + normalizeVersion(dlcNew);
        }
        return oldLabel + " -> " + newLabel;
    }

    /**
     * Shows the changelog of the row under the mouse in the current language, under a title line
     * and wrapped to at least 120 pixels. It draws nothing for an empty list, a pointer outside
     * the list band, a row past the end or a blank changelog.
     */
    private void renderChangelogTooltip(GuiGraphics graphics,
                                        int listTop,
                                        int listBottom,
                                        int lineHeight,
                                        int totalLines,
                                        int maxLines,
                                        int maxScroll,
                                        int mouseX,
                                        int mouseY,
                                        List<DlcUpdateMeta> history) {
        if (history == null || history.isEmpty()) {
            return;
        }
        if (mouseY < listTop || mouseY > listBottom) {
            return;
        }
        // For listTop = 64 and mouseY = 107, (107 - 64) / 20 = 2, so rowIndex = scrollIndex + 2.
        // The check against scrollIndex + maxLines rejects the partial line below the last full
        // row.
        int rowIndex = scrollIndex + Math.max(0, (mouseY - listTop) / lineHeight);
        if (rowIndex < scrollIndex || rowIndex >= history.size() || rowIndex >= scrollIndex + maxLines) {
            return;
        }
        DlcUpdateMeta meta = history.get(rowIndex);
        String lang = CrossPlatformRuntime.languageCode();
        String changelog = meta == null ? "" : meta.resolveChangelog(lang);
        if (changelog == null || changelog.isBlank()) {
            return;
        }
        int maxWidth = Math.max(120, this.f_96543_ - 60);
        List<FormattedCharSequence> lines = new ArrayList<>();
        lines.addAll(this.f_96547_.m_92923_(Component.m_237115_("dlc_manager.update.changelog_tooltip_title"), maxWidth));
        lines.addAll(DlcMarkdownRenderer.wrapMarkdown(this.f_96547_, changelog, maxWidth));
        graphics.m_280245_(this.f_96547_, lines, mouseX, mouseY);
    }

    /**
     * Both scroll entry points go to handleMouseScrolled; this one passes its single delta.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        return handleMouseScrolled(delta);
    }

    /**
     * Only scrollY is used; the horizontal amount is ignored.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return handleMouseScrolled(scrollY);
    }

    /**
     * Recomputes the list geometry from the same header sum as m_88315_, because the listTop used
     * while drawing is not stored. Each event moves one row, up for a positive delta and down
     * otherwise, clamped to 0..maxScroll. It returns false when all rows fit.
     */
    private boolean handleMouseScrolled(double delta) {
        int listTop = 64 + (rolledBackMode ? 12 : 0) + (hasVisibleUpdates ? 12 : 0);
        int listBottom = this.f_96544_ - 60;
        int lineHeight = 20;
        int totalLines = history.size();
        int maxLines = Math.max(1, (listBottom - listTop) / lineHeight);
        int maxScroll = Math.max(0, totalLines - maxLines);
        if (maxScroll > 0) {
            int step = delta > 0 ? -1 : 1;
            scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + step));
            return true;
        }
        return false;
    }

    /**
     * A blank target does nothing. Otherwise DlcUpdateService.rollbackTo runs on a worker thread,
     * and the client thread then unlocks the screen and opens a success or failure result screen
     * whose parent is this screen.
     */
    private void startRollback(String targetVersion) {
        if (targetVersion == null || targetVersion.isBlank()) {
            return;
        }
        // Locks the screen like an apply while the rollback runs on its own thread.
        setApplyingUpdates(true);
        Thread worker = new Thread(() -> {
            DlcUpdateService.UpdateRollbackResult result = DlcUpdateService.rollbackTo(targetVersion);
            // Screen changes are posted through execute so they run on the client thread; the
            // worker only computes the result.
            Minecraft.m_91087_().execute(() -> {
                setApplyingUpdates(false);
                if (!result.isSuccess()) {
                    Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(
                            this,
                            false,
                            Component.m_237115_("dlc_manager.update.rollback_failed")));
                } else {
                    Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(
                            this,
                            true,
                            Component.m_237115_("dlc_manager.update.rollback_success")));
                }
            });
        }, "dlc-update-rollback");
        worker.start();
    }

    /**
     * Same flow as startRollback, but the worker calls DlcSelfUpdateService.rollbackToPrevious and
     * branches on its boolean. targetVersion is checked for blank before the lock and is not
     * passed on.
     */
    private void startManagerRollback(String targetVersion) {
        if (targetVersion == null || targetVersion.isBlank()) {
            return;
        }
        setApplyingUpdates(true);
        Thread worker = new Thread(() -> {
            boolean ok = DlcSelfUpdateService.rollbackToPrevious();
            Minecraft.m_91087_().execute(() -> {
                setApplyingUpdates(false);
                if (!ok) {
                    Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(
                            this,
                            false,
                            Component.m_237115_("dlc_manager.update.rollback_failed")));
                } else {
                    Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(
                            this,
                            true,
                            Component.m_237115_("dlc_manager.update.rollback_success")));
                }
            });
        }, "dlc-selfupdate-rollback");
        worker.start();
    }

    /**
     * Rejecting reopens this screen. Accepting starts the rollback straight from the
     * ConfirmScreen, which stays shown until the worker opens the result screen.
     */
    private void confirmRollback(String targetVersion) {
        Component title = Component.m_237115_("dlc_manager.update.manager_title");
        Component message = Component.m_237110_("dlc_manager.update.confirm_rollback", targetVersion);
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(accepted -> {
            if (accepted) {
                startRollback(targetVersion);
            } else {
                Minecraft.m_91087_().m_91152_(this);
            }
        }, title, message, Component.m_237115_("dlc_manager.confirm_yes"), Component.m_237115_("dlc_manager.confirm_no")));
    }

    private void confirmManagerRollback(String targetVersion) {
        Component title = Component.m_237115_("dlc_manager.update.manager_title");
        Component message = Component.m_237110_("dlc_manager.update.confirm_rollback", targetVersion);
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(accepted -> {
            if (accepted) {
                startManagerRollback(targetVersion);
            } else {
                Minecraft.m_91087_().m_91152_(this);
            }
        }, title, message, Component.m_237115_("dlc_manager.confirm_yes"), Component.m_237115_("dlc_manager.confirm_no")));
    }

    /**
     * Resolves the package chain on the client thread before locking. A null or empty chain shows
     * the failed result at once and leaves the screen unlocked; only applyUpdates runs on the
     * worker.
     */
    private void startReupdate(String baseOld, String dlcOld, String baseNew, String dlcNew) {
        List<DlcUpdatePackage> packages = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true);
        if (packages == null || packages.isEmpty()) {
            Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(
                    this,
                    false,
                    Component.m_237115_("dlc_manager.update.failed")));
            return;
        }
        setApplyingUpdates(true);
        Thread worker = new Thread(() -> {
            DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(packages, false);
            Minecraft.m_91087_().execute(() -> handleReupdateResult(result, null));
        }, "dlc-update-reapply");
        worker.start();
    }

    /**
     * Same steps as startReupdate under another thread name, and its result also goes through
     * handleReupdateResult.
     */
    private void startApply(String baseOld, String dlcOld, String baseNew, String dlcNew) {
        List<DlcUpdatePackage> packages = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true);
        if (packages == null || packages.isEmpty()) {
            Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(
                    this,
                    false,
                    Component.m_237115_("dlc_manager.update.failed")));
            return;
        }
        setApplyingUpdates(true);
        Thread worker = new Thread(() -> {
            DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(packages, false);
            Minecraft.m_91087_().execute(() -> handleReupdateResult(result, null));
        }, "dlc-update-apply");
        worker.start();
    }

    /**
     * Resolves the chain once to build the changelog for the dialog; startReupdate resolves it
     * again after the player accepts.
     */
    private void confirmReupdate(String baseOld, String dlcOld, String baseNew, String dlcNew) {
        String changelog = DlcUpdateService.buildChangelogText(
                DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true),
                CrossPlatformRuntime.languageCode());
        confirmReupdateNow(baseOld, dlcOld, baseNew, dlcNew, changelog);
    }

    /**
     * Plain confirmation with no changelog, unlike confirmReupdate.
     */
    private void confirmApply(String baseOld, String dlcOld, String baseNew, String dlcNew) {
        Component title = Component.m_237115_("dlc_manager.update.manager_title");
        Component message = Component.m_237115_("dlc_manager.update.confirm_apply");
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(accepted -> {
            if (accepted) {
                startApply(baseOld, dlcOld, baseNew, dlcNew);
            } else {
                Minecraft.m_91087_().m_91152_(this);
            }
        }, title, message, Component.m_237115_("dlc_manager.confirm_yes"), Component.m_237115_("dlc_manager.confirm_no")));
    }

    private void confirmReupdateNow(String baseOld,
                                    String dlcOld,
                                    String baseNew,
                                    String dlcNew,
                                    String changelog) {
        Component title = Component.m_237115_("dlc_manager.update.manager_title");
        Component message = buildReupdateMessage(baseOld, dlcOld, baseNew, dlcNew, changelog);
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(accepted -> {
            if (accepted) {
                startReupdate(baseOld, dlcOld, baseNew, dlcNew);
            } else {
                Minecraft.m_91087_().m_91152_(this);
            }
        }, title, message, Component.m_237115_("dlc_manager.confirm_yes"), Component.m_237115_("dlc_manager.confirm_no")));
    }

    /**
     * The message names the transition from compactTransition. When a changelog exists, it appends
     * a blank line, the tooltip title and the changelog rendered as markdown.
     */
    private Component buildReupdateMessage(String baseOld,
                                           String dlcOld,
                                           String baseNew,
                                           String dlcNew,
                                           String changelog) {
        String[] transition = compactTransition(baseOld, dlcOld, baseNew, dlcNew);
        Component base = Component.m_237110_("dlc_manager.update.confirm_reapply", transition[0], transition[1]);
        if (changelog == null || changelog.isBlank()) {
            return base;
        }
        return Component.m_237119_()
                .m_7220_(base)
                .m_130946_("\n\n")
                .m_7220_(Component.m_237115_("dlc_manager.update.changelog_tooltip_title"))
                .m_130946_("\n")
                .m_7220_(DlcMarkdownRenderer.renderMarkdownComponent(changelog));
    }

    /**
     * Checks run in a fixed order: missing files first, then failure, then follow-up download
     * prompts, and only then success. Both callers pass returnTo as null, so the missing screen
     * gets a fresh checkForUpdates(true) result.
     */
    private void handleReupdateResult(DlcUpdateService.UpdateApplyResult result,
                                      DlcUpdateService.UpdateCheckResult returnTo) {
        setApplyingUpdates(false);
        if (result.isMissing()) {
            DlcUpdateService.UpdateCheckResult check = returnTo == null ? DlcUpdateService.checkForUpdates(true) : returnTo;
            Minecraft.m_91087_().m_91152_(new DlcUpdateMissingScreen(this, check, result.getMissingPaths()));
            return;
        }
        if (!result.isSuccess()) {
            Component message = DlcUpdateService.toFailureComponent(result);
            Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(this, false, message));
            return;
        }
        if (tryShowPostUpdateDownloads(result)) {
            return;
        }
        // isHelperScheduled picks the deferred-restart message over plain success.
        Component message = result != null && result.isHelperScheduled()
                ? Component.m_237115_("dlc_manager.update.deferred_restart")
                : Component.m_237115_("dlc_manager.update.success");
        Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(this, true, message));
    }

    /**
     * Returns true when it opened a download screen. Required downloads are checked before remote
     * ones. The required screen receives the apply result, while the remote screen receives the
     * screen built by createSuccessResultScreen.
     */
    private boolean tryShowPostUpdateDownloads(DlcUpdateService.UpdateApplyResult result) {
        if (result == null || !result.isSuccess()) {
            return false;
        }
        if (result.hasRequiredAdd()) {
            List<DlcRequiredEntry> missing = DlcRequiredManager.collectMissingDownloadsForPrompt();
            if (!missing.isEmpty()) {
                Minecraft.m_91087_().m_91152_(new DlcRequiredDownloadScreen(this, missing, result));
                return true;
            }
        }
        if (result.hasRemoteAdd()) {
            List<DlcRemoteEntry> missing = DlcRemoteManager.collectMissing();
            if (!missing.isEmpty()) {
                Minecraft.m_91087_().m_91152_(new DlcRemoteDownloadScreen(createSuccessResultScreen(result), missing));
                return true;
            }
        }
        return false;
    }

    private Screen createSuccessResultScreen(DlcUpdateService.UpdateApplyResult result) {
        Component message = result != null && result.isHelperScheduled()
                ? Component.m_237115_("dlc_manager.update.deferred_restart")
                : Component.m_237115_("dlc_manager.update.success");
        return new DlcUpdateResultScreen(this, true, message);
    }

    /**
     * Null and blank become 1.0.0 and other values are trimmed, so " 1.2 " and "1.2" compare
     * equal.
     */
    private static String normalizeVersion(String value) {
        return value == null || value.isBlank() ? "1.0.0" : value.trim();
    }

    /**
     * Returns the {old, new} pair for the re-apply message, showing only the part that changed.
     * With base 1.0 -> 1.1 and dlc 2.0 unchanged it gives {"1.0", "1.1"}. With dlc 2.0 -> 2.1 as
     * well it gives {"1.0+2.0", "1.1+2.1"}. A blank new side counts as unchanged.
     */
    private static String[] compactTransition(String baseOld,
                                              String dlcOld,
                                              String baseNew,
                                              String dlcNew) {
        String safeBaseOld = normalizeVersion(baseOld);
        String safeDlcOld = normalizeVersion(dlcOld);
        String safeBaseNew = normalizeVersion((baseNew == null || baseNew.isBlank()) ? safeBaseOld : baseNew);
        String safeDlcNew = normalizeVersion((dlcNew == null || dlcNew.isBlank()) ? safeDlcOld : dlcNew);
        boolean baseChanged = !safeBaseOld.equals(safeBaseNew);
        boolean dlcChanged = !safeDlcOld.equals(safeDlcNew);
        if (baseChanged && dlcChanged) {
            return new String[]{safeBaseOld + "+" + safeDlcOld, safeBaseNew + "+" + safeDlcNew};
        }
        if (baseChanged) {
            return new String[]{safeBaseOld, safeBaseNew};
        }
        if (dlcChanged) {
            return new String[]{safeDlcOld, safeDlcNew};
        }
        return new String[]{safeBaseOld + "+" + safeDlcOld, safeBaseNew + "+" + safeDlcNew};
    }

    /**
     * Disables import, url, back and every row button. packUpdateButton is not touched here.
     */
    private void setApplyingUpdates(boolean applying) {
        applyingUpdates = applying;
        if (importButton != null) {
            importButton.f_93623_ = !applying;
        }
        if (urlButton != null) {
            urlButton.f_93623_ = !applying;
        }
        if (backButton != null) {
            backButton.f_93623_ = !applying;
        }
        for (Button roll : rollbackButtons) {
            roll.f_93623_ = !applying;
        }
    }

    /**
     * While an apply or a rollback runs, this returns false and m_7379_ does nothing, so the
     * screen stays until the worker reports back.
     */
    @Override
    public boolean m_6913_() {
        return !applyingUpdates;
    }

    @Override
    public void m_7379_() {
        if (!applyingUpdates) {
            super.m_7379_();
        }
    }

    /**
     * A cancelled pick returns quietly. The zip is validated first and then imported through
     * importUpdatePackage, and a false result shows the dlc_root_missing toast. After a successful
     * import, promptImportedUpdate checks for updates again.
     */
    private void importUpdate() {
        Path zip = DlcUpdateFilePicker.pickUpdateZip("Import Update");
        if (zip == null) {
            return;
        }
        DlcUpdateService.ImportValidationResult validation = DlcUpdateService.validateImportPackage(zip);
        if (!validation.isValid()) {
            showToast(Component.m_237115_("dlc_manager.update.manager_title"), DlcUpdateService.toImportValidationComponent(validation));
            return;
        }
        if (!DlcUpdateService.importUpdatePackage(zip)) {
            showToast(Component.m_237115_("dlc_manager.update.manager_title"), Component.m_237115_("dlc_manager.update.dlc_root_missing"));
            return;
        }
        promptImportedUpdate();
    }

    /**
     * Opens the prompt screen when the fresh check finds updates. Otherwise it shows a toast and
     * refreshes, so the list reflects the import.
     */
    private void promptImportedUpdate() {
        DlcUpdateService.UpdateCheckResult check = DlcUpdateService.checkForUpdates(true);
        if (check != null && check.hasUpdates()) {
            Minecraft.m_91087_().m_91152_(new DlcUpdatePromptScreen(this, check));
            return;
        }
        showToast(Component.m_237115_("dlc_manager.update.manager_title"),
                Component.m_237115_("dlc_manager.update.no_updates"));
        refreshData();
    }

    /**
     * The button is disabled while the network check runs on a worker. Blank versions default to
     * 1.0.0 and are captured before the thread starts. Any exception becomes a CheckResult
     * carrying its message, or the exception's simple class name when the message is null.
     */
    private void checkPackUpdate() {
        String repo = DlcPathConfig.getUpdateGithubRepoUrl();
        if (repo == null || repo.isBlank()) {
            return;
        }
        if (packUpdateButton != null) {
            packUpdateButton.f_93623_ = false;
        }
        String baseCurrent = baseVersion == null || baseVersion.isBlank() ? "1.0.0" : baseVersion;
        String dlcCurrent = currentVersion == null || currentVersion.isBlank() ? "1.0.0" : currentVersion;
        Thread worker = new Thread(() -> {
            DlcPackReleaseUpdateService.CheckResult result;
            try {
                result = DlcPackReleaseUpdateService.checkForUpdates(
                        DlcPathConfig.getModpackUrl(),
                        repo,
                        baseCurrent,
                        dlcCurrent,
                        DlcPackReleaseUpdateService.Side.CLIENT
                );
            } catch (Exception e) {
                result = new DlcPackReleaseUpdateService.CheckResult();
                result.error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            }
            DlcPackReleaseUpdateService.CheckResult finalResult = result;
            // Back on the client thread the button is re-enabled first. A found update opens
            // DlcPackReleaseUpdateScreen, an error shows a failure toast, and anything else shows
            // the no-updates toast.
            Minecraft.m_91087_().execute(() -> {
                if (packUpdateButton != null) {
                    packUpdateButton.f_93623_ = true;
                }
                if (finalResult.hasUpdate()) {
                    Minecraft.m_91087_().m_91152_(new DlcPackReleaseUpdateScreen(this, finalResult));
                    return;
                }
                if (finalResult.error != null && !finalResult.error.isBlank()) {
                    showToast(Component.m_237115_("dlc_manager.update.manager_title"),
                            DlcPackReleaseUpdateService.toCheckFailureComponent(finalResult.error));
                    return;
                }
                showToast(Component.m_237115_("dlc_manager.update.manager_title"),
                        Component.m_237115_("dlc_manager.pack_update.no_updates"));
            });
        }, "dlc-pack-update-check-manual");
        worker.start();
    }

    private boolean hasPackUpdateRepoConfigured() {
        String repo = DlcPathConfig.getUpdateGithubRepoUrl();
        return repo != null && !repo.isBlank();
    }

    /**
     * Toasts go through DlcScreenCompat.addOrUpdatePeriodicNotification with the value of
     * Minecraft's m_91300_.
     */
    private void showToast(Component title, Component desc) {
        DlcScreenCompat.addOrUpdatePeriodicNotification(Minecraft.m_91087_().m_91300_(), title, desc);
    }

    /**
     * Nothing is drawn when all rows fit. With listHeight 116, maxLines 5 and 8 rows, the thumb is
     * max(12, 116 * 5 / 8) = 72 tall and barRange = 44. At scrollIndex 3 = maxScroll it sits 44
     * pixels below listTop, which places its end at listBottom.
     */
    private void drawScrollBar(GuiGraphics graphics, int listTop, int listBottom, int totalLines, int maxLines, int maxScroll) {
        if (maxScroll <= 0 || totalLines <= maxLines) {
            return;
        }
        int barX = this.f_96543_ - 12;
        int barWidth = 4;
        int listHeight = listBottom - listTop;
        int barHeight = Math.max(12, listHeight * maxLines / totalLines);
        int barRange = Math.max(1, listHeight - barHeight);
        int barY = listTop + (int) ((float) scrollIndex / maxScroll * barRange);
        graphics.m_280509_(barX, listTop, barX + barWidth, listBottom, 0xFF2B2B2B);
        graphics.m_280509_(barX, barY, barX + barWidth, barY + barHeight, 0xFF6B6B6B);
    }
}
