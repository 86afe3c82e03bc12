/*
 * Checks a repository's releases for pack updates and fetches the update packages for the client
 * or the server side. checkForUpdates reads the releases through fetchReleases and keeps those
 * whose tag names a base+dlc version. It sorts them oldest first and chains every release newer
 * than the current version into ReleaseSteps. The download methods take the resulting CheckResult
 * and run downloadSteps, which walks the downloadable steps in order and reports progress: the
 * client keeps each file in the update folder, while the server side uploads each one through
 * DlcServerConnection. A small JSON file under the DLC root remembers, per side, a target version
 * the user chose to skip.
 */
package com.selladex.dlc_manager.client.update;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.selladex.dlc_manager.client.download.DlcDownloadService;
import com.selladex.dlc_manager.client.server.DlcServerConnection;
import com.selladex.dlc_manager.client.server.DlcServerEntry;
import com.selladex.dlc_manager.core.DlcPathConfig;
import com.selladex.dlc_manager.core.DlcPaths;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;

/**
 * Pack release updates read from a repository's GitHub releases. A release whose tag is
 * "base+dlc" (a leading v allowed) is one step, from the release before it to that version. Its
 * .zip assets whose names contain "client" and "server" are the update packages of the step for
 * each side, and its notes are the step's changelog, one part per language.
 */
public final class DlcPackReleaseUpdateService {
    /**
     * The whole trimmed tag must match: "v1.0.0+1.2.0" gives base 1.0.0 and dlc 1.2.0, while
     * "1.0.0" alone or "1.0.0+beta" gives no version.
     */
    private static final Pattern TAG = Pattern.compile("[vV]?(\\d+(?:\\.\\d+)*)\\+(\\d+(?:\\.\\d+)*)");
    /** A notes line such as "<!-- lang: zh_cn -->" starts the part for that language. */
    private static final Pattern LANG_MARKER = Pattern.compile("\\s*<!--\\s*lang:\\s*([A-Za-z_]+)\\s*-->\\s*");
    /**
     * Lives under the DLC root and maps "client" and "server" to a skipped "base+dlc" target.
     */
    private static final String SKIP_FILE = "pack_release_skip.json";

    private DlcPackReleaseUpdateService() {
    }

    /**
     * Chooses which package a step must carry: the client or the server asset.
     */
    public enum Side { CLIENT, SERVER }

    /** Progress of a download: the step (zero-based) of stepCount, its file and bytes, and the whole 0..1. */
    public interface ProgressListener {
        void onProgress(int stepIndex, int stepCount, String fileName, long downloaded, long total, float overall);
    }

    /** What a check found. The no-argument result is empty: no steps, no versions, no error. */
    public static final class CheckResult {
        /**
         * All three version pairs start as the current version; target and download move forward
         * only when steps are found.
         */
        public String currentBase;
        public String currentDlc;
        public String targetBase;
        public String targetDlc;
        public String downloadBase;
        public String downloadDlc;
        /** The leading steps of fullSteps that have the side's package. */
        public List<ReleaseStep> steps = new ArrayList<>();
        /** Every step from the current version to the newest release. */
        public List<ReleaseStep> fullSteps = new ArrayList<>();
        public String modpackUrl;
        /**
         * Set only when reading the releases failed; the step lists are then empty.
         */
        public String error;

        public boolean hasUpdate() {
            return !fullSteps.isEmpty();
        }

        /** True when the downloadable steps stop before the newest release. */
        public boolean hasLatestGap() {
            return steps.size() < fullSteps.size();
        }

        public boolean canDownload() {
            return !steps.isEmpty();
        }
    }

    /** One release: the version it moves from and to, its packages and its changelog per language. */
    public static final class ReleaseStep {
        public final String oldBase;
        public final String oldDlc;
        public final String newBase;
        public final String newDlc;
        private final Asset client;
        private final Asset server;
        private final Map<String, String> changelog;

        /**
         * from and to are {base, dlc} pairs as returned by versionOf. Either asset may be null
         * when the release has no matching package.
         */
        private ReleaseStep(String[] from, String[] to, Asset client, Asset server, Map<String, String> changelog) {
            this.oldBase = from[0];
            this.oldDlc = from[1];
            this.newBase = to[0];
            this.newDlc = to[1];
            this.client = client;
            this.server = server;
            this.changelog = changelog;
        }

        /** The notes in lang, else in en_us, else in any language given, else "". */
        public String resolveChangelog(String lang) {
            return DlcUpdateMeta.pickChangelog(changelog, lang == null ? null : lang.toLowerCase(Locale.ROOT));
        }

        private Asset asset(Side side) {
            return side == Side.SERVER ? server : client;
        }

        /** Local name of the step's package, e.g. "1.0.0+1.2.0-client.zip", unique per step. */
        private String fileName(Side side) {
            return newBase + "+" + newDlc + "-" + asset(side).name;
        }
    }

    private record Asset(String name, String url) {
    }

    public static final class DownloadResult {
        public final boolean success;
        public final boolean canceled;
        public final String message;

        public DownloadResult(boolean success, boolean canceled, String message) {
            this.success = success;
            this.canceled = canceled;
            this.message = message;
        }
    }

    /** Reads the releases and works out the steps from base+dlc for the side. Never throws. */
    public static CheckResult checkForUpdates(String modpackUrl, String repoUrl, String base, String dlc, Side side) {
        CheckResult result = new CheckResult();
        // A missing or blank version counts as 1.0.0, so a fresh install is offered every release
        // above 1.0.0+1.0.0.
        String[] current = {base == null || base.isBlank() ? "1.0.0" : base, dlc == null || dlc.isBlank() ? "1.0.0" : dlc};
        result.modpackUrl = modpackUrl;
        result.currentBase = result.targetBase = result.downloadBase = current[0];
        result.currentDlc = result.targetDlc = result.downloadDlc = current[1];
        List<JsonObject> releases = new ArrayList<>();
        try {
            for (JsonElement element : fetchReleases(repoUrl)) {
                // Releases that are not objects, or whose tag names no version, are dropped here,
                // so the later versionOf calls never return null.
                if (element.isJsonObject() && versionOf(element.getAsJsonObject()) != null) releases.add(element.getAsJsonObject());
            }
        } catch (IOException | RuntimeException e) {
            // Any failure, including malformed JSON, is reported through result.error instead of
            // thrown; hasUpdate() then stays false.
            result.error = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
            return result;
        }
        // Sorted by base first, then dlc. For example, 1.0.0+2.0.0 comes before 1.1.0+1.0.0.
        releases.sort((a, b) -> comparePairs(versionOf(a), versionOf(b)));
        // Oldest first: each release newer than the current version is a step from the release
        // before it (the oldest release starts at the current version).
        String[] previous = current;
        for (JsonObject release : releases) {
            String[] version = versionOf(release);
            // Releases at or below the current version add no step but still become previous. With
            // current 1.0.0+1.1.0 and releases 1.0.0+1.0.0, 1.0.0+1.1.0 and 1.0.0+1.2.0, the only
            // step is 1.0.0+1.1.0 to 1.0.0+1.2.0.
            if (comparePairs(version, current) > 0) {
                result.fullSteps.add(new ReleaseStep(previous, version, findAsset(release, "client"), findAsset(release, "server"), splitNotes(string(release, "body"))));
            }
            previous = version;
        }
        for (ReleaseStep step : result.fullSteps) {
            // Stops at the first step without this side's package, so steps stays an unbroken
            // chain from the current version. If the second of three steps lacks it, steps holds
            // one, and hasLatestGap() is true.
            if (step.asset(side) == null) break;
            result.steps.add(step);
        }
        if (result.hasUpdate()) {
            ReleaseStep last = result.fullSteps.get(result.fullSteps.size() - 1);
            result.targetBase = last.newBase;
            result.targetDlc = last.newDlc;
        }
        if (result.canDownload()) {
            ReleaseStep last = result.steps.get(result.steps.size() - 1);
            result.downloadBase = last.newBase;
            result.downloadDlc = last.newDlc;
        }
        return result;
    }

    /**
     * The releases API address of a repository URL: https://github.com/O/R reads
     * https://api.github.com/repos/O/R/releases, any other host http://H:P/O/R reads
     * http://H:P/api/v3/repos/O/R/releases. Null when the URL names no owner and repository.
     */
    public static String releasesApiUrl(String repoUrl) {
        if (repoUrl == null || repoUrl.isBlank()) return null;
        URI uri;
        try {
            uri = URI.create(repoUrl.trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
        String path = uri.getRawPath() == null ? "" : uri.getRawPath().replaceAll("^/+|/+$", "");
        String[] parts = path.split("/+");
        if (uri.getScheme() == null || uri.getHost() == null || parts.length < 2) return null;
        String tail = "repos/" + parts[0] + "/" + parts[1].replaceAll("\\.git$", "") + "/releases";
        if (uri.getHost().equalsIgnoreCase("github.com") || uri.getHost().equalsIgnoreCase("www.github.com")) {
            return "https://api.github.com/" + tail;
        }
        // The raw authority keeps any port, and user info if present, exactly as written in the
        // repository URL.
        return uri.getScheme() + "://" + uri.getRawAuthority() + "/api/v3/" + tail;
    }

    /** The repository's releases as GitHub lists them (up to 100, newest first). */
    public static JsonArray fetchReleases(String repoUrl) throws IOException {
        String api = releasesApiUrl(repoUrl);
        if (api == null) throw new IOException("not a repository URL: " + repoUrl);
        // Only the first page is requested, so releases beyond the first hundred are not seen.
        HttpURLConnection connection = (HttpURLConnection) URI.create(api + "?per_page=100").toURL().openConnection();
        connection.setConnectTimeout(DlcPathConfig.getConnectTimeoutMs());
        connection.setReadTimeout(DlcPathConfig.getTaskTimeoutMs());
        connection.setRequestProperty("Accept", "application/vnd.github+json");
        try {
            // The status is checked before getInputStream, which would itself throw on an error
            // status and hide the code.
            int status = connection.getResponseCode();
            if (status != 200) throw new IOException("HTTP " + status);
            try (Reader reader = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
                JsonElement json = JsonParser.parseReader(reader);
                if (!json.isJsonArray()) throw new IOException("unreadable answer");
                return json.getAsJsonArray();
            } catch (JsonParseException e) {
                throw new IOException("unreadable answer", e);
            }
        } finally {
            // Runs whether the read succeeded or threw.
            connection.disconnect();
        }
    }

    /** Compares dotted numbers part by part, e.g. 1.10 after 1.9 and 1.2 equal to 1.2.0; a leading v is ignored. */
    public static int compareVersions(String a, String b) {
        String[] x = a == null ? new String[0] : a.trim().replaceFirst("^[vV]", "").split("\\.");
        String[] y = b == null ? new String[0] : b.trim().replaceFirst("^[vV]", "").split("\\.");
        // The shorter list is padded with zeros through number, so 1.2 and 1.2.0 compare equal.
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Long.compare(number(x, i), number(y, i));
            if (c != 0) return c;
        }
        return 0;
    }

    /** The leading digits of a part as a number; a missing or non-numeric part counts as 0. */
    private static long number(String[] parts, int i) {
        // Cuts at the first non-digit, so the part "3rc1" counts as 3 and "rc1" counts as 0.
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0L : Long.parseLong(digits);
    }

    private static int comparePairs(String[] a, String[] b) {
        int c = compareVersions(a[0], b[0]);
        return c != 0 ? c : compareVersions(a[1], b[1]);
    }

    /** {base, dlc} named by the release's tag, or null when the tag names no version. */
    private static String[] versionOf(JsonObject release) {
        String tag = string(release, "tag_name");
        Matcher m = TAG.matcher(tag.trim());
        return m.matches() ? new String[]{m.group(1), m.group(2)} : null;
    }

    /**
     * Returns the first .zip asset, in the release's order, whose name contains word in any letter
     * case and that has a download URL; null when there is none.
     */
    private static Asset findAsset(JsonObject release, String word) {
        JsonElement assets = release.get("assets");
        if (assets == null || !assets.isJsonArray()) return null;
        for (JsonElement element : assets.getAsJsonArray()) {
            if (!element.isJsonObject()) continue;
            String name = string(element.getAsJsonObject(), "name");
            String url = string(element.getAsJsonObject(), "browser_download_url");
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.endsWith(".zip") && lower.contains(word) && !url.isBlank()) return new Asset(name, url);
        }
        return null;
    }

    /** Splits notes at language markers; text before the first marker is en_us, blank parts are left out. */
    private static Map<String, String> splitNotes(String body) {
        Map<String, String> parts = new LinkedHashMap<>();
        String lang = "en_us";
        StringBuilder text = new StringBuilder();
        // A closing marker is added so the last part is stored by the same branch as the others.
        for (String line : (body + "\n<!-- lang: end -->").split("\r?\n")) {
            Matcher m = LANG_MARKER.matcher(line);
            if (!m.matches()) {
                text.append(line).append('\n');
                continue;
            }
            // A later marker for the same language replaces the earlier part. The closing marker's
            // own name is never stored, because the loop ends right after it.
            if (!text.toString().isBlank()) parts.put(lang, text.toString().trim());
            lang = m.group(1).toLowerCase(Locale.ROOT);
            text.setLength(0);
        }
        return parts;
    }

    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        // Missing keys, nulls, objects and arrays all read as "", which keeps the callers free of
        // null checks.
        return value != null && value.isJsonPrimitive() ? value.getAsString() : "";
    }

    /** Downloads each step's client package into the update folder; on failure or cancel none of them stays. */
    public static DownloadResult downloadClientPackages(CheckResult result, ProgressListener progress, BooleanSupplier cancel) {
        Path dir = DlcUpdateService.getUpdateDir();
        if (dir == null) return new DownloadResult(false, false, "no DLC folder");
        List<Path> written = new ArrayList<>();
        DownloadResult outcome = downloadSteps(result, Side.CLIENT, progress, cancel, (step, listener) ->
                written.add(DlcDownloadService.download(step.client.url, dir, step.fileName(Side.CLIENT), listener, cancel)));
        if (!outcome.success) {
            for (Path file : written) deleteTree(file);
        }
        return outcome;
    }

    /** Downloads each step's server package to a temporary file and hands it to the server. */
    public static DownloadResult downloadServerPackages(CheckResult result, DlcServerEntry entry, int timeoutMs, ProgressListener progress, BooleanSupplier cancel) {
        return downloadSteps(result, Side.SERVER, progress, cancel, (step, listener) -> {
            // Each step gets its own temporary folder, removed in the finally block whether the
            // upload succeeded or not.
            Path dir = Files.createTempDirectory("dlc-pack-release");
            try {
                String name = step.fileName(Side.SERVER);
                Path file = DlcDownloadService.download(step.server.url, dir, name, listener, cancel);
                // A refusal ends the loop in downloadSteps, so later steps are never sent to the
                // server.
                if (!DlcServerConnection.uploadPackage(entry, timeoutMs, name, file)) throw new IOException("the server refused " + name);
            } finally {
                deleteTree(dir);
            }
        });
    }

    private interface StepAction {
        void run(ReleaseStep step, DlcDownloadService.ProgressListener listener) throws IOException;
    }

    /** Runs action for each downloadable step in order, turning byte progress into step and overall progress. */
    private static DownloadResult downloadSteps(CheckResult result, Side side, ProgressListener progress, BooleanSupplier cancel, StepAction action) {
        List<ReleaseStep> steps = result == null ? List.of() : result.steps;
        if (steps.isEmpty()) return new DownloadResult(false, false, "nothing to download");
        try {
            for (int i = 0; i < steps.size(); i++) {
                int index = i;
                // Every step in result.steps has this side's package, because checkForUpdates only
                // kept such steps.
                String name = steps.get(i).asset(side).name;
                DlcDownloadService.ProgressListener listener = (done, total) -> {
                    // share is this step's fraction done, 0 while the size is unknown. Overall is
                    // (index + share) / count, so step index 1 of 4 at half done gives 0.375.
                    float share = total > 0 ? Math.min(1F, (float) done / total) : 0F;
                    if (progress != null) progress.onProgress(index, steps.size(), name, done, total, (index + share) / steps.size());
                };
                // Reports the start of each step before any bytes arrive, so a listener sees the
                // new step and file name at once.
                listener.onProgress(0L, 0L);
                action.run(steps.get(i), listener);
            }
        } catch (IOException | RuntimeException e) {
            // A runtime error (e.g. a host name the HTTP client refuses) must still end the download.
            boolean canceled = "canceled".equals(e.getMessage()) || (cancel != null && cancel.getAsBoolean());
            return new DownloadResult(false, canceled, e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage());
        }
        return new DownloadResult(true, false, "");
    }

    private static void deleteTree(Path path) {
        try (Stream<Path> files = Files.walk(path)) {
            // Reverse order deletes children before their folder; a plain file walks as itself
            // only and is simply deleted.
            for (Path file : files.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(file);
        } catch (IOException ignored) {
            // Left for the system's temporary-file cleanup.
        }
    }

    /** Remembers the result's target for the side, so the start-up check does not offer it again. */
    public static void skipPromptForUpdate(CheckResult result, Side side) {
        Path file = skipFile();
        // Without an update there is no target to remember.
        if (result == null || !result.hasUpdate()) return;
        JsonObject skipped = readSkipped(file);
        // Other keys already in the file are kept; only this side's entry is replaced, for example
        // with "client": "1.0.0+1.2.0".
        skipped.addProperty(side.name().toLowerCase(Locale.ROOT), result.targetBase + "+" + result.targetDlc);
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, skipped.toString());
        } catch (IOException ignored) {
            // Not remembered: the update is offered again at the next start.
        }
    }

    /** True when the user skipped exactly this result's target for the side. */
    public static boolean isSkipped(CheckResult result, Side side) {
        if (result == null || !result.hasUpdate()) return false;
        // A newer target no longer equals the stored value, so that update is offered again.
        return string(readSkipped(skipFile()), side.name().toLowerCase(Locale.ROOT)).equals(result.targetBase + "+" + result.targetDlc);
    }

    private static Path skipFile() {
        return DlcPaths.dlcRoot().resolve(SKIP_FILE);
    }

    private static JsonObject readSkipped(Path file) {
        try {
            // A missing or unreadable file, or JSON that is not an object, reads as an empty
            // object.
            JsonElement json = JsonParser.parseString(Files.readString(file));
            return json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        } catch (IOException | JsonParseException e) {
            return new JsonObject();
        }
    }

    public static Component toCheckFailureComponent(String error) {
        // The error text is passed as the argument, with "unknown" in place of a null or blank
        // one.
        return Component.m_237110_("dlc_manager.pack_update.check_failed", error == null || error.isBlank() ? "unknown" : error);
    }

    public static Component toDownloadFailureComponent(String reason) {
        // A null or blank reason is shown as "unknown".
        return Component.m_237110_("dlc_manager.pack_update.download_failed", reason == null || reason.isBlank() ? "unknown" : reason);
    }
}
