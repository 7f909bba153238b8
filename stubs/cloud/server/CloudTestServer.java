// Base of the replacements for the cloud drives' API servers (Google Drive, OneDrive, Dropbox, Box):
// each serves a real folder over just the endpoints the app calls, on 127.0.0.1, for runs and tests.
package cloud.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

/**
 * What the loopback replacements of the clouds' APIs share: a JDK HttpServer on 127.0.0.1 over a
 * real folder that answers only requests carrying its one Authorization value; JSON replies,
 * folder listings, file downloads from a byte offset, item ids made from paths.
 */
abstract class CloudTestServer implements AutoCloseable {

    final File root;
    private final String authorization;
    private final String unauthorized;
    private final String rootId;
    private HttpServer server;

    /** unauthorized: the reply to a wrong token; rootId: the id of the folder itself. */
    CloudTestServer(File root, String authorization, String unauthorized, String rootId) {
        this.root = root;
        this.authorization = authorization;
        this.unauthorized = unauthorized;
        this.rootId = rootId;
    }

    /** Starts the server for the requests below context; returns "http://127.0.0.1:port". */
    String start(String context) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(context, exchange -> {
            try {
                if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    reply(exchange, 401, unauthorized);
                } else {
                    InputStream in = exchange.getRequestBody();
                    serve(exchange, readAll("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                            ? new GZIPInputStream(in) : in));
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
                reply(exchange, 500, "{\"error\":" + new JsonPrimitive(String.valueOf(e)) + "}");
            } finally {
                exchange.close();
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Answers a request that carries the right token; body is the request's (unzipped) body. */
    abstract void serve(HttpExchange exchange, byte[] body) throws IOException;

    /** The API's description of a file or folder. */
    abstract JsonObject item(File file);

    /** The items of a folder's children named name (all of them when name is null). */
    JsonArray children(File folder, String name) {
        JsonArray items = new JsonArray();
        File[] children = folder.listFiles();
        if (children != null) {
            for (File child : children) {
                if (name == null || name.equals(child.getName())) {
                    items.add(item(child));
                }
            }
        }
        return items;
    }

    /** A file's path below the folder, "/a/b"; "" for the folder itself. */
    String relative(File file) {
        return file.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
    }

    String idOf(File file) {
        String path = relative(file);
        return path.isEmpty() ? rootId
                : "f" + Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    File fileOf(String id) {
        if (rootId.equals(id)) {
            return root;
        }
        if (!id.startsWith("f")) {
            return null;
        }
        return new File(root, new String(Base64.getUrlDecoder().decode(id.substring(1)), StandardCharsets.UTF_8));
    }

    static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** The file's bytes, from the offset of a "Range: bytes=n-" header on. */
    static void download(HttpExchange exchange, File file) throws IOException {
        byte[] data = Files.readAllBytes(file.toPath());
        int code = 200;
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            int from = Math.min(data.length, Integer.parseInt(range.substring(6, range.length() - 1)));
            byte[] part = new byte[data.length - from];
            System.arraycopy(data, from, part, 0, part.length);
            data = part;
            code = 206;
        }
        exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static long used(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long sum = 0;
        for (File child : children) {
            sum += used(child);
        }
        return sum;
    }

    static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
