// Stand-in for the game's backend (a server that is not part of this project): an HTTPS server on
// localhost, on the origin that assets/branding/startup.json names. It uses the default SSLContext,
// whose key store the build makes (see pom.xml). Each endpoint does its work from its request and
// the data files under stubs/backend.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class BackendServer {
    public static final int PORT = 18443;
    private static HttpsServer server;

    private BackendServer() {
    }

    /** Starts the server once per process; later calls keep the running one. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        HttpsServer created = HttpsServer.create(new InetSocketAddress("localhost", PORT), 16);
        created.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        created.createContext("/notice", BackendServer::notice);
        created.createContext("/game/account/settings", BackendServer::accountSettings);
        AccountAuth.register(created);
        MediaEndpoints.register(created);
        LauncherNewsFeed.register(created);
        created.start();
        server = created;
    }

    /** Stops the server, as when the backend can't be reached; start() brings it back. */
    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    static File data(String name) {
        return new File(System.getProperty("stubs.dir", "stubs"), "backend/" + name);
    }

    /** The announcement: title and content each Base64 of a JSON string literal. */
    private static void notice(HttpExchange exchange) throws IOException {
        try {
            JSONObject source = new JSONObject(new String(Files.readAllBytes(
                    data("notice.json").toPath()), StandardCharsets.UTF_8));
            JSONObject body = new JSONObject()
                    .put("title", literal(source.getString("title")))
                    .put("content", literal(source.getString("content")));
            send(exchange, 200, body.toString());
        } catch (org.json.JSONException error) {
            send(exchange, 500, "{}");
        }
    }

    /** The account a bearer sign token belongs to, as the session check reads it. */
    private static void accountSettings(HttpExchange exchange) throws IOException {
        JSONObject account = accountBySign(bearer(exchange));
        try {
            send(exchange, 200, account == null
                    ? new JSONObject().put("code", 0).put("msg", "UNAUTHORIZED").toString()
                    : new JSONObject().put("code", 1).put("account", new JSONObject()
                            .put("username", account.getString("username"))).toString());
        } catch (org.json.JSONException error) {
            send(exchange, 500, "{}");
        }
    }

    /** The token of an "Authorization: Bearer" header, or null. */
    static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    /** The account of accounts.json whose sign token this is, or null. */
    static JSONObject accountBySign(String sign) throws IOException {
        if (sign == null) return null;
        try {
            org.json.JSONArray accounts = new org.json.JSONArray(new String(Files.readAllBytes(
                    data("accounts.json").toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.getJSONObject(i);
                if (sign.equals(account.getString("sign"))) return account;
            }
            return null;
        } catch (org.json.JSONException error) {
            throw new IOException(error);
        }
    }

    private static String literal(String text) {
        return Base64.getEncoder().encodeToString(
                JSONObject.quote(text).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
