/*
 * Routes the client into the update screens: a direct call opens the pending-package prompt, and a
 * screen-opening hook runs the start-up checks once per game instance, when the first title screen
 * is about to show. Local pending packages are checked on the spot and swap the title screen for
 * their prompt. The network checks for pack releases and for the mod's own releases run on a
 * worker thread. That thread hands its screen back through showOverTitle, which opens it only if
 * the title screen has not been replaced meanwhile. checkedGame is the only shared state, and only
 * the screen event writes it.
 */
package com.selladex.dlc_manager.client.update;

import com.selladex.dlc_manager.client.screen.DlcPackReleaseUpdateScreen;
import com.selladex.dlc_manager.client.screen.DlcSelfUpdateScreen;
import com.selladex.dlc_manager.client.screen.DlcUpdatePromptScreen;
import com.selladex.dlc_manager.client.selfupdate.DlcSelfUpdateService;
import com.selladex.dlc_manager.core.DlcPathConfig;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.client.event.ScreenEvent;

/** The client's ways into the update prompt: after a pack download, and the checks at start. */
public final class DlcUpdateClient {
    /** The game whose first title screen already ran the start-up checks (one per run). */
    private static Minecraft checkedGame;

    private DlcUpdateClient() {
    }

    /** Opens the prompt for the pending update packages in check. */
    public static void showPrompt(Screen parent, DlcUpdateService.UpdateCheckResult check) {
        Minecraft.m_91087_().m_91152_(new DlcUpdatePromptScreen(parent, check));
    }

    /**
     * Start-up checks, when the title screen first opens: pending update packages not skipped
     * replace it with their prompt. Otherwise a background thread checks the pack releases (when
     * a repo is configured) and then the mod's own releases (when the auto-check is on), and the
     * first newer one not skipped opens its screen, if the title screen is still showing.
     */
    public static void onScreenOpening(ScreenEvent.Opening event) {
        Minecraft game = Minecraft.m_91087_();
        // Comparing against the current game instance means the checks run only for the first
        // title screen; later returns to the title screen fall through here.
        if (!(event.getNewScreen() instanceof TitleScreen title) || checkedGame == game) return;
        // Set before any check runs, so an early return or an exception below still counts as the
        // one start-up check.
        checkedGame = game;
        // With includeSkipped false, a chain whose final target was skipped, or whose first step
        // was rolled back, yields no updates here.
        DlcUpdateService.UpdateCheckResult pending = DlcUpdateService.checkForUpdates(false);
        if (pending.hasUpdates()) {
            // The prompt keeps the title screen as its parent and shows in its place; the release
            // and self-update checks are not run in this case.
            event.setNewScreen(new DlcUpdatePromptScreen(title, pending, true));
            return;
        }
        String repo = DlcPathConfig.getUpdateGithubRepoUrl();
        // A blank or missing repo turns the pack release check off, and with both checks off no
        // thread is started at all.
        boolean packCheck = repo != null && !repo.isBlank();
        boolean selfCheck = DlcPathConfig.isSelfUpdateAutoCheckOn();
        if (!packCheck && !selfCheck) return;
        // The current versions come from the local check, read here on the client thread, and the
        // worker passes them to the release check.
        String base = pending.getCurrent().getBase();
        String dlc = pending.getCurrent().getDlc();
        // The network checks run off the client thread so the title screen is not held up while
        // they wait.
        Thread worker = new Thread(() -> {
            if (packCheck) {
                DlcPackReleaseUpdateService.CheckResult release = DlcPackReleaseUpdateService.checkForUpdates(
                        DlcPathConfig.getModpackUrl(), repo, base, dlc, DlcPackReleaseUpdateService.Side.CLIENT);
                if (release.hasUpdate() && !DlcPackReleaseUpdateService.isSkipped(release, DlcPackReleaseUpdateService.Side.CLIENT)) {
                    showOverTitle(game, title, () -> new DlcPackReleaseUpdateScreen(title, release, true));
                    // A pack release screen takes precedence: once one is queued, the self-update
                    // check does not run.
                    return;
                }
            }
            if (selfCheck) {
                DlcSelfUpdateService.CheckResult found = DlcSelfUpdateService.check();
                if (DlcSelfUpdateService.shouldPrompt(found)) {
                    showOverTitle(game, title, () -> new DlcSelfUpdateScreen(title, found));
                }
            }
        }, "dlc-startup-update-check");
        worker.start();
    }

    /** On the client thread, opens the screen only while the title screen is still the one shown. */
    private static void showOverTitle(Minecraft game, Screen title, Supplier<Screen> screen) {
        // The checks finish on the worker thread, so the screen swap is handed to the game to run
        // on the client thread.
        game.execute(() -> {
            // If another screen has replaced this title screen by the time the check returns,
            // nothing opens; the supplier builds the screen only after this test passes.
            if (game.f_91080_ == title) game.m_91152_(screen.get());
        });
    }
}
