/*
 * Draws a scrollable list of entries, each with a state code, plus a status line and a progress
 * bar. startDownload runs a worker thread that walks the entries and calls
 * DlcDownloadService.download for each missing file. State changes go back to the client thread
 * through Minecraft.execute, while progress, statusText and downloading are volatile fields that
 * render reads directly. A full pass calls next(true); the first failure shows the error and
 * brings the buttons back labelled Retry. A new pass starts again from the first entry and skips
 * files that are already present.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.update.DlcUpdateService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Lists the required DLC an applied update asked for and downloads them one after another on a
 * worker thread, with a status per file and a progress bar. Afterwards it goes on to the missing
 * remote DLC, or to the success result screen. The remote screen reuses all of this.
 */
public class DlcRequiredDownloadScreen extends Screen {
    /**
     * States index both STATE_KEYS and STATE_COLORS; the empty PENDING key is never looked up,
     * because render adds text only for other states.
     */
    private static final int PENDING = 0;
    private static final int ACTIVE = 1;
    private static final int DONE = 2;
    private static final int FAILED = 3;
    private static final String[] STATE_KEYS = {"", "dlc_manager.download.active", "dlc_manager.download.done", "dlc_manager.download.failed"};
    private static final int[] STATE_COLORS = {0xC8C8C8, 0xE6E6E6, 0x9BE17A, 0xFF6B6B};
    /**
     * The list starts below the title at y 20 and the description at y 36, one entry per 12 px.
     */
    private static final int LIST_TOP = 52;
    private static final int LINE_HEIGHT = 12;

    /**
     * Protected so the remote subclass can open it as its next screen.
     */
    protected final Screen parent;
    private final String keyPrefix;
    private final List<? extends DlcRequiredEntry> entries;
    private final DlcUpdateService.UpdateApplyResult result;
    /** Changed only on the client thread, through Minecraft.execute from the worker. */
    private final int[] states;
    private Button downloadButton;
    private Button leaveButton;
    private int scrollIndex;
    /**
     * Read by m_7856_, so the download button keeps its Retry label whenever the buttons are built
     * again.
     */
    private boolean failed;
    /**
     * Set only on failure and cleared when a new pass starts; shown only while no download runs.
     */
    private String errorText;
    /** Written by the worker thread and read by render. */
    private volatile boolean downloading;
    private volatile String statusText;
    private volatile float progress;

    public DlcRequiredDownloadScreen(Screen parent, List<DlcRequiredEntry> missing, DlcUpdateService.UpdateApplyResult result) {
        this("dlc_manager.required", parent, missing, result);
    }

    /** keyPrefix picks the title, description and leave-button texts: prefix.title/.desc/.leave. */
    protected DlcRequiredDownloadScreen(String keyPrefix, Screen parent, List<? extends DlcRequiredEntry> missing, DlcUpdateService.UpdateApplyResult result) {
        super(Component.m_237115_(keyPrefix + ".title"));
        this.keyPrefix = keyPrefix;
        this.parent = parent;
        this.entries = missing;
        this.result = result;
        // One state per entry, indexed like entries, all starting at PENDING (0).
        this.states = new int[missing.size()];
    }

    @Override
    protected void m_7856_() {
        int buttonWidth = 120;
        int y = this.f_96544_ - 40;
        // After a failure the download button reads Retry; it downloads what is still missing.
        Component label = Component.m_237115_(failed ? "dlc_manager.download.retry" : "dlc_manager.download.start");
        downloadButton = Button.m_253074_(label, button -> startDownload())
                .m_252987_(this.f_96543_ / 2 - buttonWidth - 6, y, buttonWidth, 20)
                .m_253136_();
        // Leaving early calls next(false), which never opens the remote list.
        leaveButton = Button.m_253074_(Component.m_237115_(keyPrefix + ".leave"), button -> next(false))
                .m_252987_(this.f_96543_ / 2 + 6, y, buttonWidth, 20)
                .m_253136_();
        this.m_142416_(downloadButton);
        this.m_142416_(leaveButton);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        // Recomputed each frame from downloading, so the worker never has to touch the buttons to
        // block them.
        downloadButton.f_93623_ = !downloading;
        leaveButton.f_93623_ = !downloading;

        int centerX = this.f_96543_ / 2;
        int titleX = (this.f_96543_ - this.f_96547_.m_92852_(this.m_96636_())) / 2;
        guiGraphics.m_280614_(this.f_96547_, this.m_96636_(), titleX, 20, 0xFFFFFF, false);
        guiGraphics.m_280653_(this.f_96547_, Component.m_237115_(keyPrefix + ".desc"), centerX, 36, 0xC8C8C8);

        // One line per entry: its name and, once touched, its download state.
        int maxVisible = maxVisible();
        int maxScroll = Math.max(0, entries.size() - maxVisible);
        // Clamped each frame, so a size change that shows more lines cannot leave the list
        // scrolled past its end; 30 entries with 10 visible give a maximum of 20.
        scrollIndex = Math.min(scrollIndex, maxScroll);
        int y = LIST_TOP;
        for (int i = scrollIndex; i < Math.min(entries.size(), scrollIndex + maxVisible); i++) {
            String line = "- " + entries.get(i).getName();
            if (states[i] != PENDING) {
                line += ": " + Component.m_237115_(STATE_KEYS[states[i]]).getString();
            }
            guiGraphics.m_280056_(this.f_96547_, line, 24, y, STATE_COLORS[states[i]], false);
            y += LINE_HEIGHT;
        }
        drawScrollBar(guiGraphics, listBottom(), maxVisible, maxScroll);

        // The status line sits 6 px below the list's bottom edge, with the bar 14 px and the
        // percentage 26 px below it.
        int statusY = this.f_96544_ - 78;
        if (downloading) {
            guiGraphics.m_280137_(this.f_96547_, statusText == null ? "" : statusText, centerX, statusY, 0xE6E6E6);
            float clamped = Math.max(0f, Math.min(1f, progress));
            int barY = statusY + 14;
            guiGraphics.m_280509_(centerX - 120, barY, centerX + 120, barY + 8, 0xFF2B2B2B);
            // A progress of 0.5 fills 120 of the bar's 240 px.
            guiGraphics.m_280509_(centerX - 120, barY, centerX - 120 + (int) (240 * clamped), barY + 8, 0xFF4CAF50);
            guiGraphics.m_280137_(this.f_96547_, Math.round(clamped * 100f) + "%", centerX, barY + 12, 0xC8C8C8);
        } else if (errorText != null) {
            guiGraphics.m_280137_(this.f_96547_, errorText, centerX, statusY, 0xFF6B6B);
        }

        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }

    private int listBottom() {
        return this.f_96544_ - 84;
    }

    private int maxVisible() {
        // At least one line even on a tiny window; a bottom of 156 gives (156 - 52) / 12 = 8
        // lines.
        return Math.max(1, (listBottom() - LIST_TOP) / LINE_HEIGHT);
    }

    private void drawScrollBar(GuiGraphics guiGraphics, int bottom, int maxVisible, int maxScroll) {
        if (maxScroll <= 0) {
            return;
        }
        int barX = this.f_96543_ - 12;
        // A proportional thumb of at least 12 px, as on the update prompt.
        int barHeight = Math.max(12, (bottom - LIST_TOP) * maxVisible / entries.size());
        // The thumb moves over the track minus its own height: scrollIndex 11 of 22 puts it at 52
        // + 0.5 * 77 = 90.
        int barY = LIST_TOP + (int) ((float) scrollIndex / maxScroll * Math.max(1, bottom - LIST_TOP - barHeight));
        guiGraphics.m_280509_(barX, LIST_TOP, barX + 4, bottom, 0xFF2B2B2B);
        guiGraphics.m_280509_(barX, barY, barX + 4, barY + barHeight, 0xFF6B6B6B);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        int maxScroll = Math.max(0, entries.size() - maxVisible());
        // With nothing to scroll the event is left unhandled.
        if (maxScroll <= 0) {
            return false;
        }
        // One line per event; a positive delta moves toward the top.
        scrollIndex = Math.max(0, Math.min(maxScroll, scrollIndex + (delta > 0 ? -1 : 1)));
        return true;
    }

    /**
     * Downloads every entry still missing, in list order, and stops at the first failure, which
     * is shown with the buttons back. Files already in place (from an earlier try) are skipped.
     */
    private void startDownload() {
        // Ignores a second press that comes before the next frame disables the buttons.
        if (downloading) {
            return;
        }
        downloading = true;
        errorText = null;
        Minecraft minecraft = Minecraft.m_91087_();
        new Thread(() -> {
            for (int i = 0; i < entries.size(); i++) {
                DlcRequiredEntry entry = entries.get(i);
                int index = i;
                // Checked on the worker, so files from an earlier try are marked done without
                // being downloaded again.
                if (!entry.isMissing()) {
                    minecraft.execute(() -> states[index] = DONE);
                    continue;
                }
                // Reset for each file, so the bar restarts at 0 for the next file.
                progress = 0f;
                statusText = Component.m_237110_("dlc_manager.download.file", i + 1, entries.size(), entry.getName()).getString();
                minecraft.execute(() -> states[index] = ACTIVE);
                try {
                    Path file = entry.resolveFile();
                    // The resolved path is split into folder and file name. Cancel is null, so
                    // once a download starts only its own errors or the task timeout can end it.
                    DlcDownloadService.download(entry.getUrl(), file.getParent(), file.getFileName().toString(),
                            (done, total) -> progress = total > 0L ? (float) done / total : 0f, null);
                    minecraft.execute(() -> states[index] = DONE);
                } catch (IOException | RuntimeException e) {
                    // Some exceptions carry no message; the class name is shown instead.
                    String reason = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
                    // All failure changes happen in one task on the client thread, including the
                    // Retry label and the end of downloading.
                    minecraft.execute(() -> {
                        states[index] = FAILED;
                        errorText = Component.m_237110_("dlc_manager.download.error", entry.getName(), reason).getString();
                        failed = true;
                        downloadButton.m_93666_(Component.m_237115_("dlc_manager.download.retry"));
                        downloading = false;
                    });
                    // Later entries stay PENDING; the next try walks the list again from the first
                    // entry.
                    return;
                }
            }
            // The next screen is opened on the client thread only after every entry is done.
            minecraft.execute(() -> {
                downloading = false;
                next(true);
            });
        }, "dlc-post-update-download").start();
    }

    /**
     * Leaves the screen. After all downloads, missing remote DLC the update added comes next;
     * otherwise (also for Later) the success result screen, with the deferred message when a
     * helper was scheduled.
     */
    protected void next(boolean downloaded) {
        // Without an update result the plain success message is used.
        boolean deferred = result != null && result.isHelperScheduled();
        Screen success = new DlcUpdateResultScreen(parent, true,
                Component.m_237115_(deferred ? "dlc_manager.update.deferred_restart" : "dlc_manager.update.success"));
        // Remote entries are looked up only after a complete pass, and only when the update result
        // reports a remote addition; the remote screen then goes on to the success screen.
        List<DlcRemoteEntry> remote = downloaded && result != null && result.hasRemoteAdd() ? DlcRemoteManager.collectMissing() : List.of();
        Minecraft.m_91087_().m_91152_(remote.isEmpty() ? success : new DlcRemoteDownloadScreen(success, remote));
    }

    /** Esc is refused while downloading; otherwise it leaves like the second button. */
    @Override
    public boolean m_6913_() {
        return !downloading;
    }

    @Override
    public void m_7379_() {
        if (!downloading) {
            next(false);
        }
    }
}
