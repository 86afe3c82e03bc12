/*
 * Serves the mod's settings as typed values through static getters, each of which calls get with a
 * section, a key and a conversion. get rereads and parses the config file through readConfig on
 * every call, finds the section and key ignoring case through JsonCaseUtil, and falls back to the
 * same section and key in DEFAULTS when the file gives nothing usable. DEFAULTS is parsed once,
 * when the class initializes. Nothing is cached between calls, so two getters called one after the
 * other may see different file contents.
 */
package com.selladex.dlc_manager.core;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import net.minecraftforge.fml.loading.FMLPaths;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

/**
 * The mod's settings, read from config/dlc_manager.json in the game folder on every call, so an
 * edit of the file counts at once. Sections and keys are those DlcServerConfigScreen sends, plus
 * an update section; both are matched ignoring case. A missing file, section or key, or a value of
 * the wrong kind, gives the default from the resource dlc_manager-defaults.json. The file keeps
 * sizes in MB and timeouts in seconds; the getters below hand out bytes and milliseconds.
 */
public final class DlcPathConfig {
    /**
     * Loaded during static initialization, so a failure here surfaces as an
     * ExceptionInInitializerError on first use of the class, and the class stays unusable
     * afterwards.
     */
    private static final JsonObject DEFAULTS = readDefaults();

    private DlcPathConfig() {
    }

    public static boolean isServerSupportOnServer() {
        return get("server", "serverSupport", DlcPathConfig::asBoolean);
    }

    public static int getServerPort() {
        return get("server", "serverPort", JsonPrimitive::getAsInt);
    }

    public static String getServerPassword() {
        return get("server", "serverPassword", JsonPrimitive::getAsString);
    }

    public static boolean isApiEnabled() {
        return get("api", "apiEnabled", DlcPathConfig::asBoolean);
    }

    public static int getApiPort() {
        return get("api", "apiPort", JsonPrimitive::getAsInt);
    }

    public static String getApiToken() {
        return get("api", "apiToken", JsonPrimitive::getAsString);
    }

    public static boolean isEnableAllButtonShown() {
        return get("ui", "isEnableAllButtonShown", DlcPathConfig::asBoolean);
    }

    public static boolean isUpdateManagerOn() {
        return get("ui", "isUpdateManagerOn", DlcPathConfig::asBoolean);
    }

    public static boolean isSelfUpdateAutoCheckOn() {
        return get("ui", "isSelfUpdateAutoCheckOn", DlcPathConfig::asBoolean);
    }

    public static boolean isPresetFuncOn() {
        return get("ui", "isPresetFuncOn", DlcPathConfig::asBoolean);
    }

    public static String getDlcRootRaw() {
        return get("paths", "dlcRoot", JsonPrimitive::getAsString);
    }

    public static String getTaczRootRaw() {
        return get("paths", "taczRoot", JsonPrimitive::getAsString);
    }

    public static String getResourcepackRootRaw() {
        return get("paths", "resourcepackRoot", JsonPrimitive::getAsString);
    }

    public static String getDatapackRootRaw() {
        return get("paths", "datapackRoot", JsonPrimitive::getAsString);
    }

    public static int getMaxConcurrentDownloads() {
        return get("downloads", "maxConcurrentDownloads", JsonPrimitive::getAsInt);
    }

    public static int getMaxSegmentsPerFile() {
        return get("downloads", "maxSegmentsPerFile", JsonPrimitive::getAsInt);
    }

    /** downloads.minSegmentMB in bytes. */
    public static long getMinSegmentBytes() {
        // The int is widened before it is multiplied, so 4 MB gives 4 * 1024 * 1024 = 4194304
        // bytes without int overflow.
        return get("downloads", "minSegmentMB", JsonPrimitive::getAsInt) * 1024L * 1024L;
    }

    public static int getMaxRetryCount() {
        return get("downloads", "maxRetryCount", JsonPrimitive::getAsInt);
    }

    /** downloads.connectTimeoutSeconds in milliseconds. */
    public static int getConnectTimeoutMs() {
        // For example, 30 seconds becomes 30000 ms.
        return get("downloads", "connectTimeoutSeconds", JsonPrimitive::getAsInt) * 1000;
    }

    /** downloads.taskTimeoutSeconds in milliseconds. */
    public static int getTaskTimeoutMs() {
        return get("downloads", "taskTimeoutSeconds", JsonPrimitive::getAsInt) * 1000;
    }

    /** update.packRepoUrl: the repository whose releases carry the pack's update packages. */
    public static String getUpdateGithubRepoUrl() {
        return get("update", "packRepoUrl", JsonPrimitive::getAsString);
    }

    /** update.modpackUrl: the modpack's page, opened from the pack release screen. */
    public static String getModpackUrl() {
        return get("update", "modpackUrl", JsonPrimitive::getAsString);
    }

    /** update.selfUpdateRepoUrl: the repository whose releases carry the mod's own jar. */
    public static String getSelfUpdateRepoUrl() {
        return get("update", "selfUpdateRepoUrl", JsonPrimitive::getAsString);
    }

    /**
     * Reads one value from the config file with the given conversion; when the value is missing
     * or the conversion fails (an object, "abc" for a number, 1 for a boolean), the default is
     * converted instead.
     */
    private static <T> T get(String section, String key, Function<JsonPrimitive, T> as) {
        // A missing file gives a null root, and getIgnoreCase returns null for a null object, so a
        // missing file or section reaches the default branch without further checks.
        JsonElement value = JsonCaseUtil.getIgnoreCase(JsonCaseUtil.getObjectIgnoreCase(readConfig(), section), key);
        // JSON null, objects and arrays fail this test and go straight to the default.
        if (value != null && value.isJsonPrimitive()) {
            try {
                // getAsString accepts any primitive, so a port or password written as a number
                // still reads as text. getAsInt truncates a decimal number such as 8.9 to 8 and
                // parses a string such as "8".
                return as.apply(value.getAsJsonPrimitive());
            } catch (RuntimeException unreadable) {
                // Falls through to the default.
            }
        }
        // The defaults are looked up with exact case, so the resource must hold every section and
        // key under the spellings used in the getters. A conversion error at this point propagates
        // to the caller.
        return as.apply(DEFAULTS.getAsJsonObject(section).getAsJsonPrimitive(key));
    }

    /** Only true and false count as booleans; Gson alone would read "yes" or 1 as false. */
    private static boolean asBoolean(JsonPrimitive value) {
        if (!value.isBoolean()) {
            // get catches this and returns the default boolean.
            throw new IllegalArgumentException("not a boolean: " + value);
        }
        return value.getAsBoolean();
    }

    /** The config file's root object, or null when the file is missing or not a JSON object. */
    private static JsonObject readConfig() {
        Path file = FMLPaths.CONFIGDIR.get().resolve("dlc_manager.json");
        // A directory or an absent file counts as no config.
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonElement root = JsonParser.parseReader(reader);
            // A root array or primitive is treated as no config, so every key takes its default.
            return root.isJsonObject() ? root.getAsJsonObject() : null;
        } catch (Exception unreadable) {
            return null;
        }
    }

    private static JsonObject readDefaults() {
        try (Reader reader = new InputStreamReader(
                DlcPathConfig.class.getResourceAsStream("/dlc_manager-defaults.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (Exception e) {
            throw new IllegalStateException("dlc_manager-defaults.json is missing from the mod jar", e);
        }
    }
}
