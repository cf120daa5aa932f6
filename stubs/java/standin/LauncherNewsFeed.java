// Stand-in for the game backend's launcher news feed (GET /game/news/launcher), which the update
// hub fetches over HTTPS from the newsUrl in assets/ota/config.json. It serves the feed kept in
// stubs/backend/launcher-news.json.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

final class LauncherNewsFeed {
    private LauncherNewsFeed() {
    }

    static void register(HttpsServer server) {
        server.createContext("/game/news/launcher", LauncherNewsFeed::feed);
    }

    /** The feed document, re-read on each request so an edited file is served at once. */
    private static void feed(HttpExchange exchange) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            BackendServer.send(exchange, 405, "{}");
            return;
        }
        try {
            JSONObject feed = new JSONObject(new String(Files.readAllBytes(
                    BackendServer.data("launcher-news.json").toPath()), StandardCharsets.UTF_8));
            BackendServer.send(exchange, 200, feed.toString());
        } catch (org.json.JSONException error) {
            BackendServer.send(exchange, 500, "{}");
        }
    }
}
