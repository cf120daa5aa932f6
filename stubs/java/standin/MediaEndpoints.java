// Stand-in for the game backend's image endpoints (a server that is not part of this project): news
// banners at /game/news/image/<uuid>.png and profile avatars at /game/profile/avatar/<hex>.png,
// each served from the PNG of that name under stubs/backend/news or stubs/backend/avatars; any
// other name is 404. It counts the requests of each path, so a caller can tell a cached image from
// a fetched one.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MediaEndpoints {
    private static final Map<String, Integer> REQUESTS = new ConcurrentHashMap<>();

    private MediaEndpoints() {
    }

    static void register(HttpsServer server) {
        server.createContext("/game/news/image/", exchange -> image(exchange, "news",
                "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}\\.png"));
        server.createContext("/game/profile/avatar/", exchange -> image(exchange, "avatars",
                "[a-fA-F0-9-]+\\.png"));
    }

    /** How many requests this server has had for the path. */
    public static int requests(String path) {
        return REQUESTS.getOrDefault(path, 0);
    }

    /** Sends the file of the last path segment from the directory, if the name is one it holds. */
    private static void image(HttpExchange exchange, String directory, String names) throws IOException {
        String path = exchange.getRequestURI().getPath();
        REQUESTS.merge(path, 1, Integer::sum);
        String name = path.substring(path.lastIndexOf('/') + 1);
        // Only a plain name of the right form right under the context is looked up, so a path can
        // never leave the directory.
        File file = BackendServer.data(directory + "/" + name);
        if (!"GET".equals(exchange.getRequestMethod()) || !name.matches(names)
                || !path.equals(exchange.getHttpContext().getPath() + name) || !file.isFile()) {
            BackendServer.send(exchange, 404, "{}");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
