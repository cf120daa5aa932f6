// Stand-in for the update channel's file host (a server that is not part of this project): plain
// HTTP on 127.0.0.1, the origin that channelUrl in assets/ota/config.json names, serving the folder
// that ReleasePublisher wrote. A "Range: bytes=N-" request is answered with 206 and the rest of the
// file, as a CDN answers a resumed archive download.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChannelServer {
    public static final int PORT = 18480;
    /** One line per answered request: status, path and Range header (or "-"). */
    public static final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private static HttpServer server;
    private static volatile File folder;

    private ChannelServer() {
    }

    /** Serves this folder from now on; the server starts once per process. */
    public static synchronized void serve(File published) throws IOException {
        folder = published;
        if (server != null) return;
        HttpServer created = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 16);
        created.createContext("/", ChannelServer::file);
        created.start();
        server = created;
    }

    private static void file(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String range = exchange.getRequestHeaders().getFirst("Range");
        File file = new File(folder, path);
        int status = 404;
        byte[] body = new byte[0];
        if (!path.contains("..") && file.isFile()) {
            byte[] data = Files.readAllBytes(file.toPath());
            Matcher match = Pattern.compile("bytes=([0-9]+)-").matcher(range == null ? "" : range);
            if (range == null) {
                status = 200;
                body = data;
            } else if (match.matches() && Long.parseLong(match.group(1)) < data.length) {
                int start = Integer.parseInt(match.group(1));
                status = 206;
                body = java.util.Arrays.copyOfRange(data, start, data.length);
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
            } else {
                status = 416;
            }
        }
        log.add(status + " " + path + " " + (range == null ? "-" : range));
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
