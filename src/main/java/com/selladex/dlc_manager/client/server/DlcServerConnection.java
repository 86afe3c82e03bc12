/*
 * Builds one HTTP request per call to the DLC server described by a DlcServerEntry and reads the
 * answer as text. The public methods only choose a path and a body. The read calls go through
 * getJson, which accepts only a 200 answer holding a JSON object. The save and upload calls just
 * compare the status with 200. Every call goes through send, which builds a new client with the
 * caller's timeout, so no connection state is kept between calls.
 */
package com.selladex.dlc_manager.client.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;

/**
 * Talks to the server half of the mod over HTTP at http://host:port. Every request carries the
 * password in the X-DLC-Password header; the server answers 403 to a wrong one.
 */
public final class DlcServerConnection {
    private DlcServerConnection() {
    }

    /** The server's settings, in the sections server, api, ui, paths and downloads. */
    public static JsonObject fetchServerConfig(DlcServerEntry entry, int timeoutMs) throws IOException {
        return getJson(entry, timeoutMs, "/config");
    }

    /** Sends the whole settings object; true only when the server answered 200. */
    public static boolean saveServerConfig(DlcServerEntry entry, int timeoutMs, JsonObject config) throws IOException {
        HttpRequest.BodyPublisher body = HttpRequest.BodyPublishers.ofString(config.toString(), StandardCharsets.UTF_8);
        // A non-200 answer gives false here instead of an exception. The read methods, by
        // contrast, throw through getJson.
        return send(entry, timeoutMs, "/config", body).statusCode() == 200;
    }

    /** The server's versions as {"base": "...", "dlc": "..."}. */
    public static JsonObject fetchVersions(DlcServerEntry entry, int timeoutMs) throws IOException {
        return getJson(entry, timeoutMs, "/versions");
    }

    /**
     * Hands one update package to the server, which keeps it for its own update. True when the
     * server took it; a failed connection throws.
     */
    public static boolean uploadPackage(DlcServerEntry entry, int timeoutMs, String fileName, Path file) throws IOException {
        // URLEncoder uses form encoding, so the '+' in a name such as 1.0.0+1.2.0-server.zip is
        // sent as %2B and a space as '+'.
        String path = "/packages?name=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8);
        return send(entry, timeoutMs, path, HttpRequest.BodyPublishers.ofFile(file)).statusCode() == 200;
    }

    /**
     * Any status other than 200 becomes an IOException. A body that is not JSON, or JSON that is
     * not an object, raises a runtime error that is rethrown as an IOException, so callers handle
     * only one exception type.
     */
    private static JsonObject getJson(DlcServerEntry entry, int timeoutMs, String path) throws IOException {
        HttpResponse<String> response = send(entry, timeoutMs, path, null);
        if (response.statusCode() != 200) {
            throw new IOException("HTTP " + response.statusCode());
        }
        try {
            return JsonParser.parseString(response.body()).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException("unreadable answer", e);
        }
    }

    /** A GET when body is null, otherwise a POST with that body. */
    private static HttpResponse<String> send(DlcServerEntry entry, int timeoutMs, String path,
                                             HttpRequest.BodyPublisher body) throws IOException {
        // Clamped to at least 1 ms because the HttpClient and HttpRequest builders reject a zero
        // or negative duration. The same value limits both the connect and the whole request.
        Duration timeout = Duration.ofMillis(Math.max(1, timeoutMs));
        HttpClient client = HttpClient.newBuilder().connectTimeout(timeout).build();
        // An IPv6 literal needs brackets inside a URL.
        String host = entry.host.contains(":") && !entry.host.startsWith("[") ? "[" + entry.host + "]" : entry.host;
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://" + host + ":" + entry.port + path))
                .timeout(timeout)
                .header("X-DLC-Password", entry.password == null ? "" : entry.password);
        if (body != null) {
            request.POST(body);
        }
        try {
            return client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see the interruption after
            // it is wrapped in an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("interrupted", e);
        }
    }
}
