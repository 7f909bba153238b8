// Replacement for Yandex Disk's WebDAV server (the real service cannot be had here): it serves a real
// folder over just the WebDAV requests the app sends, on 127.0.0.1, for runs and tests (see YandexDiskServer).
package cloud.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A small WebDAV server (class 1: PROPFIND depth 0/1, GET, PUT, DELETE, MKCOL, MOVE, COPY of a file)
 * over a folder, on the JDK's HTTP server on 127.0.0.1 with one account.
 */
final class TestWebDavServer {

    private final File root;
    private final String authorization;
    private HttpServer server;

    /** One account that signs in with this Authorization header value (e.g. "OAuth <token>"). */
    TestWebDavServer(File root, String authorization) {
        this.root = root;
        this.authorization = authorization;
    }

    int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
                reply(exchange, 401, null);
                return;
            }
            String path = URLDecoder.decode(exchange.getRequestURI().getRawPath(), "UTF-8");
            File file = resolve(path);
            switch (exchange.getRequestMethod()) {
                case "PROPFIND":
                    drain(exchange.getRequestBody());
                    propfind(exchange, path, file);
                    break;
                case "GET":
                    if (!file.isFile()) {
                        reply(exchange, 404, null);
                    } else {
                        get(exchange, file);
                    }
                    break;
                case "PUT":
                    boolean existed = file.exists();
                    Files.copy(exchange.getRequestBody(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    reply(exchange, existed ? 204 : 201, null);
                    break;
                case "DELETE":
                    if (!file.exists()) {
                        reply(exchange, 404, null);
                    } else {
                        deleteTree(file);
                        reply(exchange, 204, null);
                    }
                    break;
                case "MKCOL":
                    reply(exchange, file.mkdir() ? 201 : 405, null);
                    break;
                case "MOVE":
                    reply(exchange, file.renameTo(destination(exchange)) ? 201 : 409, null);
                    break;
                case "COPY":
                    File copy = destination(exchange);
                    if (!file.isFile()) {
                        reply(exchange, 404, null);
                    } else if (copy.exists() && "F".equals(exchange.getRequestHeaders().getFirst("Overwrite"))) {
                        reply(exchange, 412, null);
                    } else {
                        boolean replaced = copy.exists();
                        Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        reply(exchange, replaced ? 204 : 201, null);
                    }
                    break;
                default:
                    reply(exchange, 405, null);
            }
        } finally {
            exchange.close();
        }
    }

    /** The file a MOVE or COPY names in its Destination header. */
    private File destination(HttpExchange exchange) throws IOException {
        return resolve(URLDecoder.decode(
                URI.create(exchange.getRequestHeaders().getFirst("Destination")).getRawPath(), "UTF-8"));
    }

    private File resolve(String path) {
        File file = new File(root, path);
        while (path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
            file = new File(root, path);
        }
        return file;
    }

    private void propfind(HttpExchange exchange, String path, File file) throws IOException {
        if (!file.exists()) {
            reply(exchange, 404, null);
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><D:multistatus xmlns:D=\"DAV:\">");
        String base = path.endsWith("/") || !file.isDirectory() ? path : path + "/";
        describe(xml, base, file);
        if (file.isDirectory() && !"0".equals(exchange.getRequestHeaders().getFirst("Depth"))) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    describe(xml, base + child.getName() + (child.isDirectory() ? "/" : ""), child);
                }
            }
        }
        xml.append("</D:multistatus>");
        exchange.getResponseHeaders().add("Content-Type", "application/xml; charset=utf-8");
        reply(exchange, 207, xml.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void describe(StringBuilder xml, String href, File file) {
        SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        http.setTimeZone(TimeZone.getTimeZone("GMT"));
        String[] segments = href.split("/", -1);
        StringBuilder encoded = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            encoded.append(i > 0 ? "/" : "").append(URLEncoder.encode(segments[i], StandardCharsets.UTF_8).replace("+", "%20"));
        }
        xml.append("<D:response><D:href>").append(encoded)
                .append("</D:href><D:propstat><D:prop>")
                .append("<D:displayname>").append(file.getName().replace("&", "&amp;").replace("<", "&lt;")).append("</D:displayname>")
                .append("<D:getlastmodified>").append(http.format(new Date(file.lastModified()))).append("</D:getlastmodified>");
        if (file.isDirectory()) {
            xml.append("<D:resourcetype><D:collection/></D:resourcetype>");
        } else {
            xml.append("<D:resourcetype/><D:getcontentlength>").append(file.length()).append("</D:getcontentlength>")
                    .append("<D:getcontenttype>application/octet-stream</D:getcontenttype>");
        }
        xml.append("</D:prop><D:status>HTTP/1.1 200 OK</D:status></D:propstat></D:response>");
    }

    private static void get(HttpExchange exchange, File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            int from = Integer.parseInt(range.substring(6, range.length() - 1));
            byte[] part = new byte[Math.max(0, data.length - from)];
            System.arraycopy(data, Math.min(from, data.length), part, 0, part.length);
            exchange.getResponseHeaders().add("Content-Range",
                    "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
            reply(exchange, 206, part);
        } else {
            reply(exchange, 200, data);
        }
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
            return;
        }
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void drain(InputStream in) throws IOException {
        ByteArrayOutputStream sink = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            sink.write(buffer, 0, n);
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
