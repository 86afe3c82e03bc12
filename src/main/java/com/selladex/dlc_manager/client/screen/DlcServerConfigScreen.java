/*
 * Edits one remote server's DLC manager settings through a form of labelled toggle buttons and
 * text fields. m_7856_ builds the form and seeds the toggles from DlcPathConfig. It then starts
 * loadConfig, which fetches the server's JSON config off the calling thread, and calls
 * populateFromDefaults, which fills every field from local defaults at once. Once the fetch
 * finishes, applyConfig overwrites any section the server returned. Toggles only flip the boolean
 * fields of this screen, and nothing reaches the server until saveConfig packs the current form
 * into the same JSON section layout and submits it asynchronously.
 */
package com.selladex.dlc_manager.client.screen;

import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.JsonCaseUtil;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class DlcServerConfigScreen extends Screen {
    /**
     * Pairs a label with the row it belongs to. Labels have no x of their own because m_88315_
     * draws every one at the shared labelX.
     */
    private static class LabelEntry {
        private final Component label;
        private final int y;

        private LabelEntry(Component label, int y) {
            this.label = label;
            this.y = y;
        }
    }

    private final Screen parent;
    /**
     * Identifies the server that both fetchConfig and submitConfig talk to.
     */
    private final DlcServerEntry entry;
    private final List<LabelEntry> labels = new ArrayList<>();

    /**
     * These six booleans hold the pending toggle state that saveConfig writes out. They are seeded
     * from DlcPathConfig in m_7856_ and may then be replaced by applyConfig with server values.
     */
    private boolean serverSupport;
    private boolean apiEnabled;
    private boolean uiEnableAll;
    private boolean uiUpdateManagerOn;
    private boolean uiSelfUpdateAutoCheckOn;
    private boolean uiPresetFuncOn;

    private EditBox serverPortField;
    private EditBox serverPasswordField;
    private EditBox apiPortField;
    private EditBox apiTokenField;
    private EditBox dlcRootField;
    private EditBox taczRootField;
    private EditBox resourcepackRootField;
    private EditBox datapackRootField;
    private EditBox maxConcurrentField;
    private EditBox maxSegmentsField;
    private EditBox minSegmentField;
    private EditBox maxRetryField;
    private EditBox connectTimeoutField;
    private EditBox taskTimeoutField;

    private Button serverSupportButton;
    private Button apiEnabledButton;
    private Button uiEnableAllButton;
    private Button uiUpdateManagerButton;
    private Button uiSelfUpdateButton;
    private Button uiPresetButton;
    private Button selfUpdateCheckButton;
    private Button saveButton;
    private Button backButton;

    private int labelX;
    private int fieldX;
    /**
     * True while a config fetch is in flight, so loadConfig never starts a second one at the same
     * time.
     */
    private boolean loading;

    public DlcServerConfigScreen(Screen parent, DlcServerEntry entry) {
        super(Component.m_237115_("dlc_manager.server.config_title"));
        this.parent = parent;
        this.entry = entry;
    }

    @Override
    protected void m_7856_() {
        // Cleared first so that running this method again does not stack a second copy of every
        // label on top of the first.
        labels.clear();
        int centerX = this.f_96543_ / 2;
        int labelWidth = 160;
        int fieldWidth = 220;
        // The label column (160), a 6 pixel gap and the field column (220) make a 386 pixel block
        // centred on centerX. For example, if centerX is 240, labelX is 240 - 193 = 47 and fieldX
        // is 47 + 166 = 213.
        int totalWidth = labelWidth + 6 + fieldWidth;
        labelX = centerX - totalWidth / 2;
        fieldX = labelX + labelWidth + 6;

        // Rows start at y 40 and step down 22 pixels each. An extra 6 pixels is added after the
        // server, API, UI and path groups to separate them visually.
        int y = 40;
        int row = 22;

        // The toggle booleans must be set before their buttons are built below, because each
        // button's first label comes from them.
        serverSupport = DlcPathConfig.isServerSupportOnServer();
        apiEnabled = DlcPathConfig.isApiEnabled();
        uiEnableAll = DlcPathConfig.isEnableAllButtonShown();
        uiUpdateManagerOn = DlcPathConfig.isUpdateManagerOn();
        uiSelfUpdateAutoCheckOn = DlcPathConfig.isSelfUpdateAutoCheckOn();
        uiPresetFuncOn = DlcPathConfig.isPresetFuncOn();

        addLabel("dlc_manager.config.ui.serverSupport", y);
        serverSupportButton = Button.m_253074_(toggleLabel("dlc_manager.config.ui.serverSupport", serverSupport),
                        btn -> {
                            serverSupport = !serverSupport;
                            btn.m_93666_(toggleLabel("dlc_manager.config.ui.serverSupport", serverSupport));
                        })
                .m_252987_(fieldX, y, fieldWidth, 20)
                .m_253136_();
        this.m_142416_(serverSupportButton);
        y += row;

        addLabel("dlc_manager.config.ui.serverPort", y);
        serverPortField = new EditBox(this.f_96547_, fieldX, y, fieldWidth, 20,
                Component.m_237115_("dlc_manager.config.ui.serverPort"));
        // Port and numeric fields get a limit of 8 and text fields 256. saveConfig still parses,
        // and for ports clamps, whatever is typed.
        serverPortField.m_94199_(8);
        this.m_142416_(serverPortField);
        y += row;

        addLabel("dlc_manager.config.ui.serverPassword", y);
        serverPasswordField = new EditBox(this.f_96547_, fieldX, y, fieldWidth, 20,
                Component.m_237115_("dlc_manager.config.ui.serverPassword"));
        serverPasswordField.m_94199_(256);
        this.m_142416_(serverPasswordField);
        y += row + 6;

        addLabel("dlc_manager.config.ui.apiEnabled", y);
        apiEnabledButton = Button.m_253074_(toggleLabel("dlc_manager.config.ui.apiEnabled", apiEnabled),
                        btn -> {
                            apiEnabled = !apiEnabled;
                            btn.m_93666_(toggleLabel("dlc_manager.config.ui.apiEnabled", apiEnabled));
                        })
                .m_252987_(fieldX, y, fieldWidth, 20)
                .m_253136_();
        this.m_142416_(apiEnabledButton);
        y += row;

        addLabel("dlc_manager.config.ui.apiPort", y);
        apiPortField = new EditBox(this.f_96547_, fieldX, y, fieldWidth, 20,
                Component.m_237115_("dlc_manager.config.ui.apiPort"));
        apiPortField.m_94199_(8);
        this.m_142416_(apiPortField);
        y += row;

        addLabel("dlc_manager.config.ui.apiToken", y);
        apiTokenField = new EditBox(this.f_96547_, fieldX, y, fieldWidth, 20,
                Component.m_237115_("dlc_manager.config.ui.apiToken"));
        apiTokenField.m_94199_(256);
        this.m_142416_(apiTokenField);
        y += row + 6;

        addLabel("dlc_manager.config.ui.isEnableAllButtonShown", y);
        uiEnableAllButton = Button.m_253074_(toggleLabel("dlc_manager.config.ui.isEnableAllButtonShown", uiEnableAll),
                        btn -> {
                            uiEnableAll = !uiEnableAll;
                            btn.m_93666_(toggleLabel("dlc_manager.config.ui.isEnableAllButtonShown", uiEnableAll));
                        })
                .m_252987_(fieldX, y, fieldWidth, 20)
                .m_253136_();
        this.m_142416_(uiEnableAllButton);
        y += row;

        addLabel("dlc_manager.config.ui.isUpdateManagerOn", y);
        uiUpdateManagerButton = Button.m_253074_(toggleLabel("dlc_manager.config.ui.isUpdateManagerOn", uiUpdateManagerOn),
                        btn -> {
                            uiUpdateManagerOn = !uiUpdateManagerOn;
                            btn.m_93666_(toggleLabel("dlc_manager.config.ui.isUpdateManagerOn", uiUpdateManagerOn));
                        })
                .m_252987_(fieldX, y, fieldWidth, 20)
                .m_253136_();
        this.m_142416_(uiUpdateManagerButton);
        y += row;

        addLabel("dlc_manager.config.ui.isSelfUpdateAutoCheckOn", y);
        uiSelfUpdateButton = Button.m_253074_(toggleLabel("dlc_manager.config.ui.isSelfUpdateAutoCheckOn", uiSelfUpdateAutoCheckOn),
                        btn -> {
                            uiSelfUpdateAutoCheckOn = !uiSelfUpdateAutoCheckOn;
                            btn.m_93666_(toggleLabel("dlc_manager.config.ui.isSelfUpdateAutoCheckOn", uiSelfUpdateAutoCheckOn));
                        })
                .m_252987_(fieldX, y, fieldWidth, 20)
                .m_253136_();
        this.m_142416_(uiSelfUpdateButton);
        y += row;

        addLabel("dlc_manager.config.ui.isPresetFuncOn", y);
        uiPresetButton = Button.m_253074_(toggleLabel("dlc_manager.config.ui.isPresetFuncOn", uiPresetFuncOn),
                        btn -> {
                            uiPresetFuncOn = !uiPresetFuncOn;
                            btn.m_93666_(toggleLabel("dlc_manager.config.ui.isPresetFuncOn", uiPresetFuncOn));
                        })
                .m_252987_(fieldX, y, fieldWidth, 20)
                .m_253136_();
        this.m_142416_(uiPresetButton);
        y += row + 6;

        addLabel("dlc_manager.config.dlc_root", y);
        dlcRootField = new EditBox(this.f_96547_, fieldX, y, fieldWidth, 20,
                Component.m_237115_("dlc_manager.config.dlc_root"));
        dlcRootField.m_94199_(256);
        this.m_142416_(dlcRootField);
        y += row;

        addLabel("dlc_manager.config.tacz_root", y);
        taczRootField = new EditBox(this.f_96547_, fieldX, y, fieldWidth, 20,
                Component.m_237115_("dlc_manager.config.tacz_root"));
        taczRootField.m_94199_(256);
        this.m_142416_(taczRootField);
        y += row;

        addLabel("dlc_manager.config.resourcepack_root", y);
        resourcepackRootField = new EditBox(this.f_96547_, fieldX, y, fieldWidth, 20,
                Component.m_237115_("dlc_manager.config.resourcepack_root"));
        resourcepackRootField.m_94199_(256);
        this.m_142416_(resourcepackRootField);
        y += row;

        addLabel("dlc_manager.config.datapack_root", y);
        datapackRootField = new EditBox(this.f_96547_, fieldX, y, fieldWidth, 20,
                Component.m_237115_("dlc_manager.config.datapack_root"));
        datapackRootField.m_94199_(256);
        this.m_142416_(datapackRootField);
        y += row + 6;

        addLabel("dlc_manager.config.download.max_concurrent", y);
        maxConcurrentField = new EditBox(this.f_96547_, fieldX, y, fieldWidth, 20,
                Component.m_237115_("dlc_manager.config.download.max_concurrent"));
        maxConcurrentField.m_94199_(8);
        this.m_142416_(maxConcurrentField);
        y += row;

        addLabel("dlc_manager.config.download.max_segments", y);
        maxSegmentsField = new EditBox(this.f_96547_, fieldX, y, fieldWidth, 20,
                Component.m_237115_("dlc_manager.config.download.max_segments"));
        maxSegmentsField.m_94199_(8);
        this.m_142416_(maxSegmentsField);
        y += row;

        addLabel("dlc_manager.config.download.min_segment_bytes", y);
        minSegmentField = new EditBox(this.f_96547_, fieldX, y, fieldWidth, 20,
                Component.m_237115_("dlc_manager.config.download.min_segment_bytes"));
        minSegmentField.m_94199_(8);
        this.m_142416_(minSegmentField);
        y += row;

        addLabel("dlc_manager.config.download.max_retry", y);
        maxRetryField = new EditBox(this.f_96547_, fieldX, y, fieldWidth, 20,
                Component.m_237115_("dlc_manager.config.download.max_retry"));
        maxRetryField.m_94199_(8);
        this.m_142416_(maxRetryField);
        y += row;

        addLabel("dlc_manager.config.download.connect_timeout", y);
        connectTimeoutField = new EditBox(this.f_96547_, fieldX, y, fieldWidth, 20,
                Component.m_237115_("dlc_manager.config.download.connect_timeout"));
        connectTimeoutField.m_94199_(8);
        this.m_142416_(connectTimeoutField);
        y += row;

        addLabel("dlc_manager.config.download.task_timeout", y);
        taskTimeoutField = new EditBox(this.f_96547_, fieldX, y, fieldWidth, 20,
                Component.m_237115_("dlc_manager.config.download.task_timeout"));
        taskTimeoutField.m_94199_(8);
        this.m_142416_(taskTimeoutField);

        // The three bottom buttons sit 36 pixels above the f_96544_ value and are centred as one
        // row. With a check button of 110, the row is 110 + 6 + 100 + 6 + 100 = 322 wide. With
        // centerX 240, startX is 79 and the save button starts at 195.
        int buttonHeight = 20;
        int bottomY = this.f_96544_ - 36;
        int gap = 6;
        int saveWidth = 100;
        int backWidth = 100;
        // The check button is at least 110 wide and grows to fit its translated text plus 12
        // pixels of padding.
        int checkWidth = Math.max(110, this.f_96547_.m_92852_(Component.m_237115_("dlc_manager.self_update.button")) + 12);
        int totalButtonWidth = checkWidth + gap + saveWidth + gap + backWidth;
        int startX = centerX - totalButtonWidth / 2;
        selfUpdateCheckButton = Button.m_253074_(Component.m_237115_("dlc_manager.self_update.button"),
                        btn -> Minecraft.m_91087_().m_91152_(new DlcSelfUpdateScreen(this, null)))
                .m_252987_(startX, bottomY, checkWidth, buttonHeight)
                .m_253136_();
        saveButton = Button.m_253074_(Component.m_237115_("dlc_manager.config.save"),
                        btn -> saveConfig())
                .m_252987_(startX + checkWidth + gap, bottomY, saveWidth, buttonHeight)
                .m_253136_();
        backButton = Button.m_253074_(Component.m_237115_("gui.back"),
                        btn -> Minecraft.m_91087_().m_91152_(parent))
                .m_252987_(saveButton.m_252754_() + saveWidth + gap, bottomY, backWidth, buttonHeight)
                .m_253136_();
        this.m_142416_(selfUpdateCheckButton);
        this.m_142416_(saveButton);
        this.m_142416_(backButton);

        // The fetch is only started here, so populateFromDefaults fills every field immediately. A
        // server reply later overwrites the sections it contains. If the fetch fails, the local
        // defaults stay in the fields.
        loadConfig();
        populateFromDefaults();
    }

    @Override
    public void m_88315_(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Draws in this order: the background, the centred title at y 16, each label, then the
        // widgets on top.
        DlcScreenCompat.renderModalBackground(this, guiGraphics, mouseX, mouseY, partialTick);
        guiGraphics.m_280653_(this.f_96547_, this.m_96636_(), this.f_96543_ / 2, 16, 0xFFFFFF);
        for (LabelEntry entry : labels) {
            // Labels are drawn 6 pixels below their row's y so that the text sits inside the 20
            // pixel tall widget next to it.
            guiGraphics.m_280614_(this.f_96547_, entry.label, labelX, entry.y + 6, 0xC8C8C8, false);
        }
        DlcScreenCompat.renderWidgets(this, guiGraphics, mouseX, mouseY, partialTick);
    }

    private void addLabel(String key, int y) {
        labels.add(new LabelEntry(Component.m_237115_(key), y));
    }

    /**
     * Builds the toggle text as the setting's translated name, then ": ", then the translated on
     * or off word.
     */
    private Component toggleLabel(String key, boolean value) {
        return Component.m_237115_(key)
                .m_6881_()
                .m_7220_(Component.m_237113_(": "))
                .m_7220_(Component.m_237115_(value ? "options.on" : "options.off"));
    }

    /**
     * Fills every text field from DlcPathConfig. The three converted values use the helper methods
     * below, so those fields show MB and seconds instead of raw bytes and milliseconds. Of the
     * toggle buttons, only the API one is relabelled here.
     */
    private void populateFromDefaults() {
        serverPortField.m_94144_(Integer.toString(DlcPathConfig.getServerPort()));
        serverPasswordField.m_94144_(DlcPathConfig.getServerPassword());
        apiEnabledButton.m_93666_(toggleLabel("dlc_manager.config.ui.apiEnabled", apiEnabled));
        apiPortField.m_94144_(Integer.toString(DlcPathConfig.getApiPort()));
        apiTokenField.m_94144_(DlcPathConfig.getApiToken());
        dlcRootField.m_94144_(DlcPathConfig.getDlcRootRaw());
        taczRootField.m_94144_(DlcPathConfig.getTaczRootRaw());
        resourcepackRootField.m_94144_(DlcPathConfig.getResourcepackRootRaw());
        datapackRootField.m_94144_(DlcPathConfig.getDatapackRootRaw());
        maxConcurrentField.m_94144_(Integer.toString(DlcPathConfig.getMaxConcurrentDownloads()));
        maxSegmentsField.m_94144_(Integer.toString(DlcPathConfig.getMaxSegmentsPerFile()));
        minSegmentField.m_94144_(Integer.toString(getDefaultMinSegmentMb()));
        maxRetryField.m_94144_(Integer.toString(DlcPathConfig.getMaxRetryCount()));
        connectTimeoutField.m_94144_(Integer.toString(getDefaultConnectTimeoutSeconds()));
        taskTimeoutField.m_94144_(Integer.toString(getDefaultTaskTimeoutSeconds()));
    }

    /**
     * Does nothing while a fetch is already running. Otherwise it fetches in the background and
     * hands the result to execute, so the widgets are only touched by the task given to execute.
     * The loading flag is reset before the null check, so a failed fetch still allows a later
     * retry.
     */
    private void loadConfig() {
        if (loading) {
            return;
        }
        loading = true;
        CompletableFuture.supplyAsync(this::fetchConfig)
                .whenComplete((config, throwable) -> Minecraft.m_91087_().execute(() -> {
                    loading = false;
                    // A null config means fetchConfig caught an exception. The callback also sees
                    // null if the future itself failed, and in that case the throwable is not
                    // inspected.
                    if (config == null) {
                        return;
                    }
                    applyConfig(config);
                }));
    }

    /**
     * Passes 8000 to fetchServerConfig along with the entry. Any exception is turned into null, so
     * loadConfig handles failure in one place.
     */
    private JsonObject fetchConfig() {
        try {
            return DlcServerConnection.fetchServerConfig(entry, 8000);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Each section is looked up by name ignoring case and applied only if present. A missing
     * section leaves the matching fields and toggles as they were.
     */
    private void applyConfig(JsonObject root) {
        JsonObject server = JsonCaseUtil.getObjectIgnoreCase(root, "server");
        if (server != null) {
            // Toggle fallbacks are the current values, so a missing or malformed key keeps what
            // the screen already shows.
            serverSupport = getBoolean(server, "serverSupport", serverSupport);
            serverPortField.m_94144_(Integer.toString(getInt(server, "serverPort", DlcPathConfig.getServerPort())));
            // Unlike the other fields, the password falls back to an empty string rather than the
            // local config. A server section without this key therefore clears the field.
            serverPasswordField.m_94144_(getString(server, "serverPassword", ""));
            serverSupportButton.m_93666_(toggleLabel("dlc_manager.config.ui.serverSupport", serverSupport));
        }
        JsonObject api = JsonCaseUtil.getObjectIgnoreCase(root, "api");
        if (api != null) {
            apiEnabled = getBoolean(api, "apiEnabled", apiEnabled);
            apiPortField.m_94144_(Integer.toString(getInt(api, "apiPort", DlcPathConfig.getApiPort())));
            apiTokenField.m_94144_(getString(api, "apiToken", DlcPathConfig.getApiToken()));
            apiEnabledButton.m_93666_(toggleLabel("dlc_manager.config.ui.apiEnabled", apiEnabled));
        }
        JsonObject ui = JsonCaseUtil.getObjectIgnoreCase(root, "ui");
        if (ui != null) {
            uiEnableAll = getBoolean(ui, "isEnableAllButtonShown", uiEnableAll);
            uiUpdateManagerOn = getBoolean(ui, "isUpdateManagerOn", uiUpdateManagerOn);
            uiSelfUpdateAutoCheckOn = getBoolean(ui, "isSelfUpdateAutoCheckOn", uiSelfUpdateAutoCheckOn);
            uiPresetFuncOn = getBoolean(ui, "isPresetFuncOn", uiPresetFuncOn);
            uiEnableAllButton.m_93666_(toggleLabel("dlc_manager.config.ui.isEnableAllButtonShown", uiEnableAll));
            uiUpdateManagerButton.m_93666_(toggleLabel("dlc_manager.config.ui.isUpdateManagerOn", uiUpdateManagerOn));
            uiSelfUpdateButton.m_93666_(toggleLabel("dlc_manager.config.ui.isSelfUpdateAutoCheckOn", uiSelfUpdateAutoCheckOn));
            uiPresetButton.m_93666_(toggleLabel("dlc_manager.config.ui.isPresetFuncOn", uiPresetFuncOn));
        }
        JsonObject paths = JsonCaseUtil.getObjectIgnoreCase(root, "paths");
        if (paths != null) {
            dlcRootField.m_94144_(getString(paths, "dlcRoot", DlcPathConfig.getDlcRootRaw()));
            taczRootField.m_94144_(getString(paths, "taczRoot", DlcPathConfig.getTaczRootRaw()));
            resourcepackRootField.m_94144_(getString(paths, "resourcepackRoot", DlcPathConfig.getResourcepackRootRaw()));
            datapackRootField.m_94144_(getString(paths, "datapackRoot", DlcPathConfig.getDatapackRootRaw()));
        }
        JsonObject downloads = JsonCaseUtil.getObjectIgnoreCase(root, "downloads");
        if (downloads != null) {
            maxConcurrentField.m_94144_(Integer.toString(getInt(downloads, "maxConcurrentDownloads", DlcPathConfig.getMaxConcurrentDownloads())));
            maxSegmentsField.m_94144_(Integer.toString(getInt(downloads, "maxSegmentsPerFile", DlcPathConfig.getMaxSegmentsPerFile())));
            // The server's minSegmentMB, connectTimeoutSeconds and taskTimeoutSeconds are read as
            // already in MB and seconds, in the same units saveConfig writes.
            minSegmentField.m_94144_(Integer.toString(getInt(downloads, "minSegmentMB", getDefaultMinSegmentMb())));
            maxRetryField.m_94144_(Integer.toString(getInt(downloads, "maxRetryCount", DlcPathConfig.getMaxRetryCount())));
            connectTimeoutField.m_94144_(Integer.toString(getInt(downloads, "connectTimeoutSeconds", getDefaultConnectTimeoutSeconds())));
            taskTimeoutField.m_94144_(Integer.toString(getInt(downloads, "taskTimeoutSeconds", getDefaultTaskTimeoutSeconds())));
        }
    }

    /**
     * Builds a fresh JSON tree with the server, api, ui, paths and downloads sections from the
     * current form and submits it asynchronously.
     */
    private void saveConfig() {
        JsonObject root = new JsonObject();

        JsonObject server = new JsonObject();
        server.addProperty("serverSupport", serverSupport);
        // Unparseable text falls back to the local server port, and the result is clamped to
        // 1..65535. For example, "70000" is sent as 65535 and " 8080 " as 8080 after trimming.
        server.addProperty("serverPort", clampInt(parseInt(serverPortField.m_94155_(), DlcPathConfig.getServerPort()), 1, 65535));
        server.addProperty("serverPassword", serverPasswordField.m_94155_());
        root.add("server", server);

        JsonObject api = new JsonObject();
        api.addProperty("apiEnabled", apiEnabled);
        // The API port uses the same steps but allows 0 as its lower bound.
        api.addProperty("apiPort", clampInt(parseInt(apiPortField.m_94155_(), DlcPathConfig.getApiPort()), 0, 65535));
        api.addProperty("apiToken", apiTokenField.m_94155_());
        root.add("api", api);

        JsonObject ui = new JsonObject();
        ui.addProperty("isEnableAllButtonShown", uiEnableAll);
        ui.addProperty("isUpdateManagerOn", uiUpdateManagerOn);
        ui.addProperty("isSelfUpdateAutoCheckOn", uiSelfUpdateAutoCheckOn);
        ui.addProperty("isPresetFuncOn", uiPresetFuncOn);
        root.add("ui", ui);

        JsonObject paths = new JsonObject();
        paths.addProperty("dlcRoot", dlcRootField.m_94155_());
        paths.addProperty("taczRoot", taczRootField.m_94155_());
        paths.addProperty("resourcepackRoot", resourcepackRootField.m_94155_());
        paths.addProperty("datapackRoot", datapackRootField.m_94155_());
        root.add("paths", paths);

        JsonObject downloads = new JsonObject();
        // The download numbers are parsed with a fallback only and are not clamped, so values like
        // 0 or negatives are sent as typed.
        downloads.addProperty("maxConcurrentDownloads", parseInt(maxConcurrentField.m_94155_(), DlcPathConfig.getMaxConcurrentDownloads()));
        downloads.addProperty("maxSegmentsPerFile", parseInt(maxSegmentsField.m_94155_(), DlcPathConfig.getMaxSegmentsPerFile()));
        downloads.addProperty("minSegmentMB", parseInt(minSegmentField.m_94155_(), getDefaultMinSegmentMb()));
        downloads.addProperty("maxRetryCount", parseInt(maxRetryField.m_94155_(), DlcPathConfig.getMaxRetryCount()));
        downloads.addProperty("connectTimeoutSeconds", parseInt(connectTimeoutField.m_94155_(), getDefaultConnectTimeoutSeconds()));
        downloads.addProperty("taskTimeoutSeconds", parseInt(taskTimeoutField.m_94155_(), getDefaultTaskTimeoutSeconds()));
        root.add("downloads", downloads);

        // The notification is posted through execute after the submit finishes. Only a true result
        // counts as success. Both false and a null result, which happens when the future fails,
        // show the failure message.
        CompletableFuture.supplyAsync(() -> submitConfig(root))
                .whenComplete((ok, throwable) -> Minecraft.m_91087_().execute(() -> {
                    if (ok != null && ok) {
                        DlcScreenCompat.addOrUpdatePeriodicNotification(Minecraft.m_91087_().m_91300_(),
                                Component.m_237115_("dlc_manager.server.config_save_success"), Component.m_237119_());
                    } else {
                        DlcScreenCompat.addOrUpdatePeriodicNotification(Minecraft.m_91087_().m_91300_(),
                                Component.m_237115_("dlc_manager.server.config_save_failed"), Component.m_237119_());
                    }
                }));
    }

    /**
     * Any exception from saveServerConfig becomes false, so saveConfig only ever sees true, false
     * or a failed future.
     */
    private boolean submitConfig(JsonObject root) {
        try {
            return DlcServerConnection.saveServerConfig(entry, 8000, root);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Returns the fallback for null, for empty or blank text, and for anything Integer.parseInt
     * rejects after trimming. For example, " 12 " gives 12, while "12.5" or "abc" give the
     * fallback.
     */
    private static int parseInt(String text, int fallback) {
        if (text == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /**
     * Limits value to the closed range min..max. For example, clampInt(0, 1, 65535) gives 1.
     */
    private static int clampInt(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }

    /**
     * A missing key or a JSON object, array or null value returns the fallback without conversion.
     * A primitive that cannot become an int, such as the string "abc", also returns the fallback
     * through the catch.
     */
    private static int getInt(JsonObject obj, String key, int fallback) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(obj, key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return element.getAsInt();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * Gson reads a non-boolean primitive as its text run through Boolean.parseBoolean, so a string
     * such as "yes" or a number becomes false rather than the fallback. The fallback covers
     * missing keys, non-primitive values and exceptions.
     */
    private static boolean getBoolean(JsonObject obj, String key, boolean fallback) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(obj, key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return element.getAsBoolean();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    /**
     * A numeric or boolean primitive is returned as its text, for example 5 becomes "5". Only
     * missing keys, non-primitive values or exceptions yield the fallback.
     */
    private static String getString(JsonObject obj, String key, String fallback) {
        JsonElement element = JsonCaseUtil.getIgnoreCase(obj, key);
        if (element == null || !element.isJsonPrimitive()) {
            return fallback;
        }
        try {
            return element.getAsString();
        } catch (Exception ignored) {
            return fallback;
        }
    }

    private static int getDefaultMinSegmentMb() {
        return toMb(DlcPathConfig.getMinSegmentBytes());
    }

    /**
     * Milliseconds are converted to whole seconds by integer division, with a floor of 1. For
     * example, 2500 ms shows as 2 and 800 ms as 1, not 0.
     */
    private static int getDefaultConnectTimeoutSeconds() {
        return Math.max(1, DlcPathConfig.getConnectTimeoutMs() / 1000);
    }

    private static int getDefaultTaskTimeoutSeconds() {
        return Math.max(1, DlcPathConfig.getTaskTimeoutMs() / 1000);
    }

    /**
     * Converts bytes to whole MB by integer division, capped at Integer.MAX_VALUE and raised to at
     * least 1. For example, 3,000,000 bytes gives 2, while 500,000 bytes or a negative value gives
     * 1.
     */
    private static int toMb(long bytes) {
        long mb = bytes / (1024L * 1024L);
        if (mb > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) Math.max(1, mb);
    }
}
