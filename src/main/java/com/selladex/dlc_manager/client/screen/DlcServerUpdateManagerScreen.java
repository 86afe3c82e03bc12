/*
 * Screen for the DLC server the player is connected to. A pause-screen hook adds a button that
 * opens it with a DlcServerEntry built from the current server address and the locally configured
 * port and password. On init the screen fetches the server's base and DLC versions on a worker
 * thread. Check runs a SERVER-side pack release check with those versions on a second worker. Both
 * workers post their results back through Minecraft.execute. The check either opens
 * DlcPackReleaseUpdateScreen or shows a toast. The loading, failed and checking flags only change
 * on the client thread, and they drive both the status line and whether the check button is
 * enabled.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.client.update.DlcPackReleaseUpdateService;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;

/**
 * Manages the DLC server the player is connected to: shows the server's base and DLC versions,
 * checks pack releases for the SERVER side and opens the server's settings.
 */
public class DlcServerUpdateManagerScreen extends Screen {
    /**
     * Time limit passed to the versions fetch; when it is exceeded the fetch counts as failed like
     * any other exception.
     */
    private static final int TIMEOUT_MS = 8000;

    private final Screen parent;
    private final DlcServerEntry entry;

    /**
     * Kept as a field because updateButtons enables or disables it whenever loading, checking or
     * the versions change.
     */
    private Button checkButton;

    /** Null until the server has answered. */
    private String baseVersion;
    private String dlcVersion;
    /**
     * True from the start of a fetch until its answer is applied; it also stops a second fetch
     * from overlapping.
     */
    private boolean loading;
    /**
     * Set only when the last fetch got no answer; the versions from an earlier successful fetch
     * stay on screen.
     */
    private boolean failed;
    private boolean checking;

    public DlcServerUpdateManagerScreen(Screen parent, DlcServerEntry entry) {
        super(Component.m_237115_("dlc_manager.server.manager_title"));
        this.parent = parent;
        this.entry = entry;
    }

    /**
     * Adds the server manager button to the pause screen while the player is on a multiplayer
     * server. The host comes from the server address; port and password from the local settings.
     */
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        // Every other screen's init event is ignored, so the button only ever appears on the pause
        // screen.
        if (!(event.getScreen() instanceof PauseScreen pause)) {
            return;
        }
        ServerData server = Minecraft.m_91087_().m_91089_();
        // With no current server data or no address there is nothing to connect to, so no button
        // is added.
        if (server == null || server.f_105363_ == null) {
            return;
        }
        // The entry is built when the pause screen opens, so changes to the port or password
        // settings take effect the next time it opens.
        DlcServerEntry entry = new DlcServerEntry(hostOf(server.f_105363_),
                DlcPathConfig.getServerPort(), DlcPathConfig.getServerPassword());
        // Top-left corner, clear of the vanilla buttons in the middle.
        event.addListener(Button.m_253074_(Component.m_237115_("dlc_manager.server.pause_button"),
                        b -> Minecraft.m_91087_().m_91152_(new DlcServerUpdateManagerScreen(pause, entry)))
                .m_252987_(4, 4, 120, 20)
                .m_253136_());
    }

    /**
     * The host part of a server address: "example.com:25565" gives "example.com", "[::1]:25565"
     * gives "::1", and an address without a port (or a bare IPv6 literal) stays as it is.
     */
    private static String hostOf(String address) {
        // "[::1]:25565" starts with a bracket, so the text between the brackets is returned. A
        // bracket without a closing one falls through to the colon rule.
        String text = address.trim();
        if (text.startsWith("[") && text.indexOf(']') > 0) {
            return text.substring(1, text.indexOf(']'));
        }
        int colon = text.indexOf(':');
        // Only a single colon is read as a host and port separator: "2001:db8::1" has several, so
        // it is returned whole.
        return colon >= 0 && colon == text.lastIndexOf(':') ? text.substring(0, colon) : text;
    }

    @Override
    protected void m_7856_() {
        int w = 120;
        int h = 20;
        int y = this.f_96544_ - 40;
        int spacing = 10;
        // Three buttons, narrowed like the update manager's when the window is small.
        int perW = (this.f_96543_ - 40 - spacing * 2) / 3;
        if (perW > 80 && perW < w) {
            w = perW;
        }
        int startX = Math.max(20, (this.f_96543_ - (w * 3 + spacing * 2)) / 2);
        checkButton = Button.m_253074_(Component.m_237115_("dlc_manager.pack_update.check_button"), b -> checkPackUpdate())
                .m_252987_(startX, y, w, h)
                .m_253136_();
        Button configButton = Button.m_253074_(Component.m_237115_("dlc_manager.server.config_button"),
                        b -> Minecraft.m_91087_().m_91152_(new DlcServerConfigScreen(this, entry)))
                .m_252987_(startX + w + spacing, y, w, h)
                .m_253136_();
        Button backButton = Button.m_253074_(Component.m_237115_("gui.back"), b -> Minecraft.m_91087_().m_91152_(parent))
                .m_252987_(startX + (w + spacing) * 2, y, w, h)
                .m_253136_();
        m_142416_(checkButton);
        m_142416_(configButton);
        m_142416_(backButton);
        // Disables the check button before the first fetch has returned any versions.
        updateButtons();
        // Called on every init. When init runs again while a fetch is pending, the loading guard
        // keeps it to one fetch.
        refreshData();
    }

    /**
     * Fetches the server's versions off the client thread. Only one fetch runs at a time; the
     * answer is applied on the client thread. Safe to call before the screen is shown.
     */
    public void refreshData() {
        if (loading) {
            return;
        }
        loading = true;
        // Clears an earlier failure so the status shows loading, not the old error, while the new
        // fetch runs.
        failed = false;
        updateButtons();
        new Thread(() -> {
            JsonObject versions;
            try {
                versions = DlcServerConnection.fetchVersions(entry, TIMEOUT_MS);
            } catch (Exception ignored) {
                versions = null;
            }
            JsonObject answer = versions;
            Minecraft.m_91087_().execute(() -> {
                loading = false;
                failed = answer == null;
                // A failed fetch leaves the earlier versions in place and does not reset them to
                // null.
                if (answer != null) {
                    baseVersion = readVersion(answer, "base");
                    dlcVersion = readVersion(answer, "dlc");
                }
                updateButtons();
            });
        }, "dlc-server-versions").start();
    }

    /** A missing or blank version counts as 1.0.0, the version of a folder with no state. */
    private static String readVersion(JsonObject versions, String key) {
        JsonElement element = versions.get(key);
        // A value that is an object, an array or absent counts as blank, so it also becomes
        // "1.0.0".
        String value = element != null && element.isJsonPrimitive() ? element.getAsString().trim() : "";
        return value.isEmpty() ? "1.0.0" : value;
    }

    /** The release check needs a pack repo and the server's versions, and runs once at a time. */
    private void updateButtons() {
        if (checkButton != null) {
            String repo = DlcPathConfig.getUpdateGithubRepoUrl();
            // The repo setting is read again on each call, so a repo set on another screen takes
            // effect when this screen updates its buttons.
            checkButton.f_93623_ = repo != null && !repo.isBlank() && baseVersion != null && !loading && !checking;
        }
    }

    private void checkPackUpdate() {
        String repo = DlcPathConfig.getUpdateGithubRepoUrl();
        // Checks the same conditions as the button, since a click can arrive before the button
        // state is updated.
        if (repo == null || repo.isBlank() || baseVersion == null) {
            return;
        }
        checking = true;
        updateButtons();
        // Copied into locals so the worker does not read fields a refresh may change.
        String base = baseVersion;
        String dlc = dlcVersion;
        new Thread(() -> {
            DlcPackReleaseUpdateService.CheckResult result;
            try {
                result = DlcPackReleaseUpdateService.checkForUpdates(DlcPathConfig.getModpackUrl(), repo, base, dlc,
                        DlcPackReleaseUpdateService.Side.SERVER);
            } catch (Exception ignored) {
                result = null;
            }
            DlcPackReleaseUpdateService.CheckResult finalResult = result;
            Minecraft.m_91087_().execute(() -> {
                checking = false;
                updateButtons();
                // An update opens the release screen with this screen as its parent and the server
                // entry, so the install targets this server.
                if (finalResult != null && finalResult.hasUpdate()) {
                    Minecraft.m_91087_().m_91152_(new DlcPackReleaseUpdateScreen(this, finalResult, entry));
                    return;
                }
                // A non-blank error becomes a failure message; a null result or no update gives
                // the "no updates" toast.
                Component desc = finalResult != null && finalResult.error != null && !finalResult.error.isBlank()
                        ? DlcPackReleaseUpdateService.toCheckFailureComponent(finalResult.error)
                        : Component.m_237115_("dlc_manager.pack_update.no_updates");
                // The toast reuses the screen title and replaces any periodic toast still showing,
                // so repeated checks do not stack toasts.
                DlcScreenCompat.addOrUpdatePeriodicNotification(Minecraft.m_91087_().m_91300_(), this.m_96636_(), desc);
            });
        }, "dlc-server-pack-update-check").start();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        DlcScreenCompat.renderModalBackground(this, graphics, mouseX, mouseY, partialTick);
        int centerX = this.f_96543_ / 2;
        int y = 20;
        graphics.m_280653_(this.f_96547_, this.m_96636_(), centerX, y, 0xFFFFFF);
        y += 16;
        // The port shown comes from the local setting, not from the address the player typed.
        graphics.m_280653_(this.f_96547_, Component.m_237110_("dlc_manager.server.address", entry.host + ":" + entry.port), centerX, y, 0xC8C8C8);
        y += 14;
        // Versions show "?" until the server has answered once.
        graphics.m_280653_(this.f_96547_, Component.m_237110_("dlc_manager.server.base", baseVersion == null ? "?" : baseVersion), centerX, y, 0xC8C8C8);
        y += 14;
        graphics.m_280653_(this.f_96547_, Component.m_237110_("dlc_manager.server.dlc", dlcVersion == null ? "?" : dlcVersion), centerX, y, 0xC8C8C8);
        y += 14;
        // The loading line takes priority; the failure line shows only after a fetch has finished
        // without an answer.
        if (loading) {
            graphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.server.loading"), centerX, y, 0xE6E6E6);
        } else if (failed) {
            graphics.m_280653_(this.f_96547_, Component.m_237115_("dlc_manager.server.fetch_failed"), centerX, y, 0xFF5555);
        }
        DlcScreenCompat.renderWidgets(this, graphics, mouseX, mouseY, partialTick);
    }
}
