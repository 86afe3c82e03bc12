// Stand-in for GitHub's releases API (a server, not the host). `GitHubStandIn PORT FOLDER`:
// FOLDER/OWNER/REPO/TAG/ is one release, its notes.md the body and every other file an asset.
// GET /api/v3/repos/OWNER/REPO/releases lists them newest first, GET
// /OWNER/REPO/releases/download/TAG/NAME serves an asset, anything else is 404.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class GitHubStandIn {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("GitHub stand-in on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts on 127.0.0.1 (port 0 picks a free one); the caller stops it. */
    public static HttpServer start(int port, Path folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange, folder);
            } catch (Exception ignored) {
                // The client sees the connection close.
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Path folder) throws Exception {
        List<String> p = List.of(exchange.getRequestURI().getPath().split("/", -1));
        if (p.size() == 7 && !p.contains("..")) {
            Path repo = folder.resolve(p.get(4)).resolve(p.get(5));
            // The /api/v3 prefix is GitHub Enterprise Server's REST path; the public API serves
            // /repos/... at its own host root.
            if (String.join("/", p.subList(0, 4)).equals("/api/v3/repos") && p.get(6).equals("releases") && Files.isDirectory(repo)) {
                send(exchange, "application/json", releases(repo, exchange).toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            Path file = folder.resolve(p.get(1)).resolve(p.get(2)).resolve(p.get(5)).resolve(p.get(6));
            if (p.get(3).equals("releases") && p.get(4).equals("download") && Files.isRegularFile(file)) {
                send(exchange, "application/octet-stream", Files.readAllBytes(file));
                return;
            }
        }
        // Errors come with no body here, while GitHub answers 404 with a JSON message.
        exchange.sendResponseHeaders(404, -1);
    }

    /** The releases in GitHub's REST shape, newest tag first. */
    private static JsonArray releases(Path repo, HttpExchange exchange) throws Exception {
        JsonArray list = new JsonArray();
        try (Stream<Path> tags = Files.list(repo)) {
            // Every release comes in one answer with no paging; GitHub pages this list.
            for (Path tag : tags.filter(Files::isDirectory).sorted(Comparator.comparing(GitHubStandIn::key).reversed()).toList()) {
                String name = tag.getFileName().toString();
                Path notes = tag.resolve("notes.md");
                JsonObject release = new JsonObject();
                // Only tag_name, name, body and assets are given; GitHub's release objects also
                // carry ids, draft and prerelease flags, dates and more.
                release.addProperty("tag_name", name);
                release.addProperty("name", name);
                release.addProperty("body", Files.isRegularFile(notes) ? Files.readString(notes) : "");
                JsonArray assets = new JsonArray();
                try (Stream<Path> files = Files.list(tag)) {
                    for (Path file : files.filter(f -> Files.isRegularFile(f) && !f.equals(notes)).sorted().toList()) {
                        String path = "/" + repo.getParent().getFileName() + "/" + repo.getFileName() + "/releases/download/" + name + "/" + file.getFileName();
                        JsonObject asset = new JsonObject();
                        asset.addProperty("name", file.getFileName().toString());
                        asset.addProperty("size", Files.size(file));
                        asset.addProperty("browser_download_url", new URI("http", null, "127.0.0.1", exchange.getLocalAddress().getPort(), path, null, null).toASCIIString());
                        assets.add(asset);
                    }
                }
                release.add("assets", assets);
                list.add(release);
            }
        }
        return list;
    }

    /** Sort key of a tag folder: digit runs zero-padded, so v1.10+2 comes after v1.9+2. */
    private static String key(Path tag) {
        return Pattern.compile("\\d+").matcher(tag.getFileName().toString()).replaceAll(m -> "%012d".formatted(Long.parseLong(m.group())));
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
