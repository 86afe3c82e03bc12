// Stand-in for a server: the DLC server half of the mod, for runs and tests only.
package standin;

import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the server half of the mod (it runs on a multiplayer server and is not in this
 * repository). Listens on 127.0.0.1 and keeps everything in one folder:
 * config.json (the server's settings, first copied from the mod's defaults resource),
 * versions.json ({"base", "dlc"}, 1.0.0 each when missing) and updates/ (packages it is handed).
 * GET /config, POST /config, GET /versions, POST /packages?name=FILE; a wrong X-DLC-Password
 * header gets 403.
 */
public final class DlcServerStandIn {
    private DlcServerStandIn() {
    }

    /** Usage: DlcServerStandIn PORT PASSWORD FOLDER */
    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: DlcServerStandIn PORT PASSWORD FOLDER");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), args[1], Path.of(args[2]));
        System.out.println("DLC server stand-in on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the stand-in; port 0 picks a free port, read it from getAddress(). */
    public static HttpServer start(int port, String password, Path folder) throws IOException {
        Files.createDirectories(folder.resolve("updates"));
        Path config = folder.resolve("config.json");
        if (!Files.exists(config)) {
            try (InputStream in = DlcServerStandIn.class.getResourceAsStream("/dlc_manager-defaults.json")) {
                Files.write(config, in == null ? "{}".getBytes(StandardCharsets.UTF_8) : in.readAllBytes());
            }
        }
        Path versions = folder.resolve("versions.json");
        if (!Files.exists(versions)) {
            Files.writeString(versions, "{\"base\": \"1.0.0\", \"dlc\": \"1.0.0\"}\n");
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange, password, folder);
            } catch (RuntimeException e) {
                reply(exchange, 500, e.toString());
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, String password, Path folder) throws IOException {
        if (!password.equals(exchange.getRequestHeaders().getFirst("X-DLC-Password"))) {
            reply(exchange, 403, "wrong password");
            return;
        }
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        switch (route) {
            case "GET /config" -> reply(exchange, 200, Files.readString(folder.resolve("config.json")));
            case "GET /versions" -> reply(exchange, 200, Files.readString(folder.resolve("versions.json")));
            case "POST /config" -> {
                String text = new String(body, StandardCharsets.UTF_8);
                if (!JsonParser.parseString(text).isJsonObject()) {
                    reply(exchange, 400, "not a JSON object");
                    return;
                }
                Files.writeString(folder.resolve("config.json"), text);
                reply(exchange, 200, "{}");
            }
            case "POST /packages" -> {
                String query = exchange.getRequestURI().getRawQuery();
                String name = query == null || !query.startsWith("name=") ? ""
                        : URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8);
                // Only the file name part is used, so a package can't land outside updates/.
                Path file = name.isBlank() ? null : Path.of(name).getFileName();
                if (file == null) {
                    reply(exchange, 400, "missing name");
                    return;
                }
                Files.write(folder.resolve("updates").resolve(file.toString()), body);
                reply(exchange, 200, "{}");
            }
            default -> reply(exchange, 404, "no such endpoint");
        }
    }

    private static void reply(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
