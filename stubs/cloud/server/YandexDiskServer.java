// Replacement for Yandex Disk's API server (the real service cannot be had here): it serves a real folder
// over just the endpoints the app calls, on 127.0.0.1, for runs and tests.
package cloud.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stands in for Yandex Disk on 127.0.0.1: its WebDAV server over a folder (TestWebDavServer with
 * "OAuth <token>" sign-in) and the JSON API's disk information ("v1/disk/": the folder's used bytes
 * and the disk's space) for one token.
 */
public final class YandexDiskServer implements AutoCloseable {

    private final File root;
    private final String authorization;
    private final TestWebDavServer webDav;
    private HttpServer api;

    public YandexDiskServer(File root, String token) {
        this.root = root;
        this.authorization = "OAuth " + token;
        this.webDav = new TestWebDavServer(root, authorization);
    }

    /** Starts both; returns {webDavUrl, apiUrl}. */
    public String[] start() throws IOException {
        int davPort = webDav.start();
        api = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/v1/disk", this::disk);
        api.start();
        return new String[]{"http://127.0.0.1:" + davPort, "http://127.0.0.1:" + api.getAddress().getPort()};
    }

    @Override
    public void close() {
        webDav.stop();
        if (api != null) {
            api.stop(0);
        }
    }

    private void disk(HttpExchange exchange) throws IOException {
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.sendResponseHeaders(401, -1);
                return;
            }
            byte[] body = ("{\"total_space\":" + root.getTotalSpace() + ",\"used_space\":" + CloudTestServer.used(root)
                    + ",\"trash_size\":0}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }
}
