/*
 * Lets the player enter a URL for a DLC update package, downloads it into the update directory on
 * a worker thread, validates and imports it, then hands off to an update prompt or back to the
 * parent screen. The worker writes progress, status and error text into volatile fields that the
 * render method reads each frame. Every widget change the worker needs is posted back through
 * Minecraft execute so that it runs on the client thread. A second path resolves an update chain
 * between two version pairs, asks for confirmation with a changelog, applies the chain on another
 * thread and routes the result to missing, failure, download or success screens.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.core.DlcMarkdownRenderer;
import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.download.DlcDownloadUtil;
import com.selladex.dlc_manager.client.remote.DlcRemoteEntry;
import com.selladex.dlc_manager.client.remote.DlcRemoteManager;
import com.selladex.dlc_manager.client.required.DlcRequiredEntry;
import com.selladex.dlc_manager.client.required.DlcRequiredManager;
import com.selladex.dlc_manager.client.update.DlcUpdatePackage;
import com.selladex.dlc_manager.client.update.DlcUpdateService;
import com.selladex.dlc_manager.platform.CrossPlatformRuntime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcUpdateUrlScreen extends Screen {
    /**
     * Screen that the back button, and every finishing path, returns to or passes on to follow-up
     * screens.
     */
    private final Screen parent;
    private EditBox urlField;
    private Button downloadButton;
    private Button pasteButton;
    private Button backButton;
    /**
     * The volatile fields below are written by the download thread and read by the render method,
     * so each write is seen on the next frame without locking.
     */
    private volatile boolean downloading;
    private volatile float progress;
    private volatile String errorText;
    private volatile String statusText;
    private volatile long totalBytes;
    private volatile long downloadedBytes;
    /**
     * Holds the field text across a rebuild of the widgets, because the EditBox is created anew
     * each time the layout runs.
     */
    private String urlValue = "";
    /**
     * Set only while startReupdate's worker runs; m_6913_ and m_7379_ check it.
     */
    private boolean applyingUpdates;

    public DlcUpdateUrlScreen(Screen parent) {
        super(Component.m_237115_("dlc_manager.update.import_url_title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // The field is at most 320 wide and keeps a 20-pixel margin on each side of narrow
        // windows, e.g. width 300 gives 260.
        int fieldWidth = Math.min(320, this.f_96543_ - 40);
        int fieldHeight = 18;
        int fieldX = f_96543_ / 2 - fieldWidth / 2;
        int fieldY = f_96544_ / 2 - 20;
        this.urlField = new EditBox(this.f_96547_, fieldX, fieldY, fieldWidth, fieldHeight, Component.m_237119_());
        this.urlField.m_94199_(Integer.MAX_VALUE);
        this.urlField.m_93692_(true);
        this.urlField.m_94144_(this.urlValue);
        this.m_142416_(this.urlField);

        int buttonWidth = 90;
        int buttonHeight = 20;
        int buttonY = fieldY + 30;
        // Three 90-wide buttons with 10-pixel gaps around the middle one: for width 400, left is
        // 55, centre 155, right 255.
        int leftX = f_96543_ / 2 - buttonWidth - 10 - buttonWidth / 2;
        int centerX = f_96543_ / 2 - buttonWidth / 2;
        int rightX = f_96543_ / 2 + buttonWidth / 2 + 10;
        this.downloadButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.url_download"), btn -> startDownload())
            .m_252987_(leftX, buttonY, buttonWidth, buttonHeight)
            .m_253136_();
        this.pasteButton = Button.m_253074_(Component.m_237115_("dlc_manager.update.url_paste"), btn -> pasteClipboard())
            .m_252987_(centerX, buttonY, buttonWidth, buttonHeight)
            .m_253136_();
        this.backButton = Button.m_253074_(Component.m_237115_("gui.back"), btn -> Minecraft.m_91087_().m_91152_(this.parent))
            .m_252987_(rightX, buttonY, buttonWidth, buttonHeight)
            .m_253136_();
        this.m_142416_(this.downloadButton);
        this.m_142416_(this.pasteButton);
        this.m_142416_(this.backButton);
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        int centerX = f_96543_ / 2;
        int y = f_96544_ / 2 - 80;
        guiGraphics.m_280653_(this.f_96547_, this.m_96636_(), centerX, y, 0xFFFFFF);
        y += 18;
        guiGraphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.update.url_prompt"), centerX, y, 0xC8C8C8);

        if (this.downloading) {
            int barY = f_96544_ / 2 + 60;
            String status = statusText == null ? "" : statusText;
            guiGraphics.m_280137_(this.f_96547_, status, centerX, barY - 14, 0xE6E6E6);
            drawProgressBar(guiGraphics, centerX - 120, barY, 240, 8, this.progress);
            // The percentage shows as 0 until a total size is known, and progress is clamped so a
            // done count past the total never shows above 100.
            int percent = this.totalBytes > 0L ? Math.round(Math.max(0.0F, Math.min(1.0F, this.progress)) * 100.0F) : 0;
            guiGraphics.m_280137_(this.f_96547_, percent + "%", centerX, barY + 10, 0xC8C8C8);
        } else if (this.errorText != null && !this.errorText.isBlank()) {
            guiGraphics.m_280137_(this.f_96547_, this.errorText, centerX, f_96544_ / 2 + 60, 0xFF6B6B);
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The URL field gets each key first, and the screen handles it only if the field did not.
        if (this.urlField != null && this.urlField.m_7933_(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (this.urlField != null && this.urlField.m_5534_(codePoint, modifiers)) {
            return true;
        }
        return super.m_5534_(codePoint, modifiers);
    }

    /**
     * Copies the current text out before the rebuild and writes it into the new field afterwards,
     * so a window resize keeps what was typed.
     */
    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        if (this.urlField != null) {
            this.urlValue = this.urlField.m_94155_();
        }
        super.m_6574_(minecraft, width, height);
        if (this.urlField != null) {
            this.urlField.m_94144_(this.urlValue);
        }
    }

    private void pasteClipboard() {
        String clipboard = Minecraft.m_91087_().f_91068_.m_90876_();
        // Clipboard text is trimmed before it replaces the field contents.
        if (clipboard != null) {
            this.urlField.m_94144_(clipboard.trim());
        }
    }

    private void startDownload() {
        // Guards against starting a second download while one is in progress.
        if (this.downloading) {
            return;
        }
        String rawUrl = this.urlField.m_94155_();
        String url = rawUrl == null ? "" : rawUrl.trim();
        if (url.isBlank()) {
            this.errorText = Component.m_237115_("dlc_manager.update.url_empty").getString();
            return;
        }
        // Resets the progress state and clears the f_93623_ flag on all three buttons before the
        // worker starts, so no stale numbers from an earlier run show.
        this.downloading = true;
        this.progress = 0.0F;
        this.downloadedBytes = 0L;
        this.totalBytes = 0L;
        this.errorText = null;
        this.statusText = Component.m_237115_("dlc_manager.update.url_downloading").getString();
        this.downloadButton.f_93623_ = false;
        this.pasteButton.f_93623_ = false;
        this.backButton.f_93623_ = false;

        new Thread(() -> {
            Path downloaded = null;
            try {
                downloaded = downloadToUpdateDir(url);
                // A null path from the download service counts as a failure, so the catch block
                // below reports it.
                if (downloaded == null) {
                    throw new IOException("download failed");
                }
                DlcUpdateService.ImportValidationResult validation = DlcUpdateService.validateImportPackage(downloaded);
                if (!validation.isValid()) {
                    // An invalid package is deleted before the message is shown, so it does not
                    // stay in the update directory.
                    Files.deleteIfExists(downloaded);
                    Minecraft.m_91087_().execute(() -> {
                        Component message = DlcUpdateService.toImportValidationComponent(validation);
                        showToast(Component.m_237115_("dlc_manager.update.manager_title"), message);
                        this.errorText = message.getString();
                        this.downloading = false;
                        this.downloadButton.f_93623_ = true;
                        this.pasteButton.f_93623_ = true;
                        this.backButton.f_93623_ = true;
                    });
                    return;
                }

                boolean imported = DlcUpdateService.importUpdatePackage(downloaded);
                if (!imported) {
                    Minecraft.m_91087_().execute(() -> {
                        showToast(Component.m_237115_("dlc_manager.update.manager_title"), Component.m_237115_("dlc_manager.update.dlc_root_missing"));
                        this.errorText = Component.m_237115_("dlc_manager.update.dlc_root_missing").getString();
                        this.downloading = false;
                        this.downloadButton.f_93623_ = true;
                        this.pasteButton.f_93623_ = true;
                        this.backButton.f_93623_ = true;
                    });
                    return;
                }
                // On success the downloading flag is cleared and the update check runs on the
                // client thread; the buttons are not touched here because the screen is replaced.
                Minecraft.m_91087_().execute(() -> {
                    this.downloading = false;
                    promptImportedUpdate();
                });
            } catch (Exception ex) {
                // Any exception, from download, validation or import, removes the partial or
                // downloaded file when one was written; a failed delete is ignored so the error
                // message still reaches the player.
                if (downloaded != null) {
                    try {
                        Files.deleteIfExists(downloaded);
                    } catch (IOException ignored) {
                    }
                }
                String msg = ex.getMessage();
                // Exceptions without a message fall back to the same "download failed" text used
                // above.
                if (msg == null) {
                    msg = "download failed";
                }
                String finalMsg = msg;
                Minecraft.m_91087_().execute(() -> {
                    this.errorText = Component.m_237110_("dlc_manager.update.url_failed", finalMsg).getString();
                    this.downloading = false;
                    this.downloadButton.f_93623_ = true;
                    this.pasteButton.f_93623_ = true;
                    this.backButton.f_93623_ = true;
                });
            }
        }, "dlc-update-url-download").start();
    }

    private void promptImportedUpdate() {
        // Checks for updates after the import; the new package leads to the prompt screen only if
        // the check reports updates, and otherwise a toast is shown and the parent returns.
        DlcUpdateService.UpdateCheckResult check = DlcUpdateService.checkForUpdates(true);
        if (check != null && check.hasUpdates()) {
            Minecraft.m_91087_().m_91152_(new DlcUpdatePromptScreen(this.parent, check));
        } else {
            showToast(Component.m_237115_("dlc_manager.update.manager_title"), Component.m_237115_("dlc_manager.update.no_updates"));
            Minecraft.m_91087_().m_91152_(this.parent);
        }
    }

    private Path downloadToUpdateDir(String url) throws IOException {
        Path updateDir = DlcUpdateService.getUpdateDir();
        if (updateDir == null) {
            throw new IOException("missing dlc root");
        }
        Files.createDirectories(updateDir);
        // The file name comes from the download service's suggestion first, then from a sanitised
        // name taken from the URL, then "update.zip"; a name not ending in ".zip" in any letter
        // case gets the suffix, so "pack" becomes "pack.zip" while "pack.ZIP" is kept.
        String fileName = DlcDownloadService.suggestFileName(url);
        if (fileName == null || fileName.isBlank()) {
            fileName = DlcDownloadUtil.sanitizeFileName(DlcDownloadUtil.extractFileNameFromUrl(url));
        }
        if (fileName == null || fileName.isBlank()) {
            fileName = "update.zip";
        } else if (!fileName.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            fileName = fileName + ".zip";
        }
        this.totalBytes = 0L;
        this.downloadedBytes = 0L;
        // The progress callback stores the fraction done, e.g. 512 of 2048 bytes gives 0.25, and
        // stays at 0 while the total is unknown (zero or less).
        return DlcDownloadService.download(url, updateDir, fileName, (done, total) -> {
            this.downloadedBytes = done;
            this.totalBytes = total;
            this.progress = total > 0L ? (float) done / total : 0.0F;
        }, null);
    }

    private void confirmReupdate(String baseOld, String dlcOld, String baseNew, String dlcNew) {
        // Resolves the chain between the two version pairs and builds its changelog in the current
        // language before showing the confirmation.
        String changelog = DlcUpdateService.buildChangelogText(DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true), CrossPlatformRuntime.languageCode());
        confirmReupdateNow(baseOld, dlcOld, baseNew, dlcNew, changelog);
    }

    private void confirmReupdateNow(String baseOld, String dlcOld, String baseNew, String dlcNew, String changelog) {
        Component title = Component.m_237115_("dlc_manager.update.manager_title");
        Component message = buildReupdateMessage(baseOld, dlcOld, baseNew, dlcNew, changelog);
        // Accepting starts the re-application; declining returns straight to the parent screen.
        Minecraft.m_91087_().m_91152_(new ConfirmScreen(accepted -> {
            if (accepted) {
                startReupdate(baseOld, dlcOld, baseNew, dlcNew);
            } else {
                Minecraft.m_91087_().m_91152_(this.parent);
            }
        }, title, message, Component.m_237115_("dlc_manager.confirm_yes"), Component.m_237115_("dlc_manager.confirm_no")));
    }

    private Component buildReupdateMessage(String baseOld, String dlcOld, String baseNew, String dlcNew, String changelog) {
        String[] compact = compactTransition(baseOld, dlcOld, baseNew, dlcNew);
        Component base = Component.m_237110_("dlc_manager.update.confirm_reapply", compact[0], compact[1]);
        // Without a changelog the message is just the version line; otherwise a blank line, the
        // changelog heading and the rendered Markdown follow it.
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

    private void startReupdate(String baseOld, String dlcOld, String baseNew, String dlcNew) {
        List<DlcUpdatePackage> chain = DlcUpdateService.resolveUpdateChainTo(baseOld, dlcOld, baseNew, dlcNew, true);
        // An empty or null chain goes straight to a failure result, and no worker thread is
        // started.
        if (chain == null || chain.isEmpty()) {
            Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(this.parent, false, Component.m_237115_("dlc_manager.update.failed")));
            return;
        }
        // Marks the screen busy before the worker starts, so the buttons and the two overridden
        // methods refuse input while updates are applied.
        setApplyingUpdates(true);
        new Thread(() -> {
            DlcUpdateService.UpdateApplyResult result = DlcUpdateService.applyUpdates(chain, false);
            Minecraft.m_91087_().execute(() -> handleReupdateResult(result, null));
        }, "dlc-update-url-apply").start();
    }

    private void handleReupdateResult(DlcUpdateService.UpdateApplyResult result, DlcUpdateService.UpdateCheckResult check) {
        setApplyingUpdates(false);
        // Missing files take priority over failure; when no check result was passed in, a fresh
        // check is run for the missing-files screen.
        if (result.isMissing()) {
            DlcUpdateService.UpdateCheckResult missingCheck = check == null ? DlcUpdateService.checkForUpdates(true) : check;
            Minecraft.m_91087_().m_91152_(new DlcUpdateMissingScreen(this.parent, missingCheck, result.getMissingPaths()));
            return;
        }
        if (!result.isSuccess()) {
            Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(this.parent, false, DlcUpdateService.toFailureComponent(result)));
            return;
        }
        // After a success, required and remote downloads are offered first, and the plain success
        // screen appears only when neither has entries to show.
        if (tryShowPostUpdateDownloads(result)) {
            return;
        }
        // A scheduled helper changes the message to the deferred-restart text instead of plain
        // success.
        Component message = result != null && result.isHelperScheduled() ? Component.m_237115_("dlc_manager.update.deferred_restart") : Component.m_237115_("dlc_manager.update.success");
        Minecraft.m_91087_().m_91152_(new DlcUpdateResultScreen(this.parent, true, message));
    }

    private void setApplyingUpdates(boolean applying) {
        this.applyingUpdates = applying;
        // Each button is null-checked because this can run before the widgets exist.
        if (this.downloadButton != null) {
            this.downloadButton.f_93623_ = !applying;
        }
        if (this.pasteButton != null) {
            this.pasteButton.f_93623_ = !applying;
        }
        if (this.backButton != null) {
            this.backButton.f_93623_ = !applying;
        }
    }

    @Override
    public boolean m_6913_() {
        // Reports false while updates are being applied, and m_7379_ below skips its super call
        // for the same period.
        return !this.applyingUpdates;
    }

    @Override
    public void m_7379_() {
        if (!this.applyingUpdates) {
            super.m_7379_();
        }
    }

    private static String normalizeVersion(String value) {
        // Null or blank versions are treated as "1.0.0" so the comparisons below always have a
        // value.
        return value == null || value.isBlank() ? "1.0.0" : value.trim();
    }

    private static String[] compactTransition(String oldBase, String oldDlc, String newBase, String newDlc) {
        String sourceBase = normalizeVersion(oldBase);
        String sourceDlc = normalizeVersion(oldDlc);
        // A blank target version falls back to the source, so that part counts as unchanged.
        String targetBase = normalizeVersion((newBase == null || newBase.isBlank()) ? sourceBase : newBase);
        String targetDlc = normalizeVersion((newDlc == null || newDlc.isBlank()) ? sourceDlc : newDlc);

        boolean baseChanged = !sourceBase.equals(targetBase);
        boolean dlcChanged = !sourceDlc.equals(targetDlc);

        // Shows only the part that changed: base 1.0.0 to 1.1.0 with DLC 2.0.0 unchanged gives
        // ["1.0.0", "1.1.0"], while both changed, or neither, gives "base+dlc" pairs such as
        // "1.0.0+2.0.0".
        if (baseChanged && dlcChanged) {
            return new String[] {sourceBase + "+" + sourceDlc, targetBase + "+" + targetDlc};
        }
        if (baseChanged) {
            return new String[] {sourceBase, targetBase};
        }
        if (dlcChanged) {
            return new String[] {sourceDlc, targetDlc};
        }
        return new String[] {sourceBase + "+" + sourceDlc, targetBase + "+" + targetDlc};
    }

    private boolean tryShowPostUpdateDownloads(DlcUpdateService.UpdateApplyResult result) {
        if (result == null || !result.isSuccess()) {
            return false;
        }
        // Required downloads are checked before remote ones, so when both are missing only the
        // required screen opens, taking the parent and the result.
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
                // The remote download screen is given a ready-made success screen to open next,
                // instead of the parent.
                Minecraft.m_91087_().m_91152_(new DlcRemoteDownloadScreen(createSuccessResultScreen(result), missing));
                return true;
            }
        }
        return false;
    }

    private Screen createSuccessResultScreen(DlcUpdateService.UpdateApplyResult result) {
        Component message = result != null && result.isHelperScheduled() ? Component.m_237115_("dlc_manager.update.deferred_restart") : Component.m_237115_("dlc_manager.update.success");
        return new DlcUpdateResultScreen(this.parent, true, message);
    }

    private void showToast(Component title, Component desc) {
        DlcScreenCompat.addOrUpdatePeriodicNotification(Minecraft.m_91087_().m_91300_(), title, desc);
    }

    private void drawProgressBar(GuiGraphics guiGraphics, int x, int y, int width, int height, float progress) {
        // The fill width is the clamped fraction of the bar width, e.g. 240 at 0.5 fills 120
        // pixels; the dark track is drawn first so the green fill covers it.
        int filled = (int) (width * Math.max(0.0F, Math.min(1.0F, progress)));
        guiGraphics.m_280509_(x, y, x + width, y + height, 0xFF2B2B2B);
        guiGraphics.m_280509_(x, y, x + filled, y + height, 0xFF4CAF50);
    }
}
