package com.velvatra.ezfiles.activity;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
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
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stands in for the Microsoft Graph drive API ("/v1.0/me/drive": the drive, items by path
 * "root:/a/b:" and by id, children, content download and upload, copy, move, delete, new folder)
 * on 127.0.0.1 over a real folder, for one Bearer token. An item's id is its path, encoded.
 */
final class OneDriveTestServer {

    private static final String BASE = "/v1.0/me/drive";

    private final File root;
    private final String authorization;
    private HttpServer server;

    OneDriveTestServer(File root, String token) {
        this.root = root;
        this.authorization = "Bearer " + token;
    }

    /** Starts the server; returns its API address, "http://127.0.0.1:port/v1.0". */
    String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(BASE, this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1.0";
    }

    void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, "{\"error\":{\"code\":\"InvalidAuthenticationToken\"}}");
                return;
            }
            String method = exchange.getRequestMethod();
            String rest = exchange.getRequestURI().getPath().substring(BASE.length());
            byte[] body = readAll(exchange.getRequestBody());
            if (rest.isEmpty()) {
                reply(exchange, 200, "{\"id\":\"drive1\",\"driveType\":\"personal\",\"quota\":{\"total\":"
                        + root.getTotalSpace() + ",\"used\":" + used(root) + "}}");
                return;
            }
            File file;
            String action;
            if (rest.startsWith("/root:")) { // root:/a/b: then an optional action
                int end = rest.indexOf(':', "/root:".length());
                file = new File(root, rest.substring("/root:".length(), end));
                action = rest.substring(end + 1);
            } else if (rest.startsWith("/root")) {
                file = root;
                action = rest.substring("/root".length());
            } else if (rest.startsWith("/items/")) {
                String[] parts = rest.substring("/items/".length()).split("/", 2);
                file = fileOf(parts[0]);
                action = parts.length > 1 ? "/" + parts[1] : "";
            } else {
                reply(exchange, 400, "{\"error\":{\"code\":\"invalidRequest\"}}");
                return;
            }
            if (action.equals("/content") && method.equals("PUT")) {
                boolean existed = file.exists();
                Files.write(file.toPath(), body);
                reply(exchange, existed ? 200 : 201, item(file).toString());
            } else if (!file.exists()) {
                reply(exchange, 404, "{\"error\":{\"code\":\"itemNotFound\"}}");
            } else if (action.equals("/content")) {
                download(exchange, file);
            } else if (action.equals("/children") && method.equals("GET")) {
                JsonArray value = new JsonArray();
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        value.add(item(child));
                    }
                }
                JsonObject page = new JsonObject();
                page.add("value", value);
                reply(exchange, 200, page.toString());
            } else if (action.equals("/children") && method.equals("POST")) {
                JsonObject json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                File folder = new File(file, json.get("name").getAsString());
                if (!folder.mkdir()) {
                    reply(exchange, 409, "{\"error\":{\"code\":\"nameAlreadyExists\"}}");
                } else {
                    reply(exchange, 201, item(folder).toString());
                }
            } else if (action.equals("/copy") && method.equals("POST")) {
                File target = target(file, JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject());
                Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                exchange.sendResponseHeaders(202, -1);
            } else if (action.isEmpty() && method.equals("GET")) {
                reply(exchange, 200, item(file).toString());
            } else if (action.isEmpty() && method.equals("PATCH")) {
                JsonObject json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                if (json.has("name") || json.has("parentReference")) {
                    File target = target(file, json);
                    Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    file = target;
                }
                reply(exchange, 200, item(file).toString());
            } else if (action.isEmpty() && method.equals("DELETE")) {
                deleteTree(file);
                exchange.sendResponseHeaders(204, -1);
            } else {
                reply(exchange, 405, "{\"error\":{\"code\":\"notSupported\"}}");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, "{\"error\":{\"code\":\"generalException\"}}");
        } finally {
            exchange.close();
        }
    }

    /** Where a copy or move goes: parentReference (path "/drive/root:..." or id) and name. */
    private File target(File source, JsonObject json) {
        File parent = source.getParentFile();
        if (json.has("parentReference")) {
            JsonObject ref = json.getAsJsonObject("parentReference");
            if (ref.has("id")) {
                parent = fileOf(ref.get("id").getAsString());
            } else if (ref.has("path")) {
                parent = new File(root, ref.get("path").getAsString().substring("/drive/root:".length()));
            }
        }
        return new File(parent, json.has("name") ? json.get("name").getAsString() : source.getName());
    }

    private String relative(File file) {
        return file.getAbsolutePath().substring(root.getAbsolutePath().length()).replace(File.separatorChar, '/');
    }

    private String idOf(File file) {
        String path = relative(file);
        return path.isEmpty() ? "root"
                : "i" + Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8));
    }

    private File fileOf(String id) {
        if ("root".equals(id)) {
            return root;
        }
        return new File(root, new String(Base64.getUrlDecoder().decode(id.substring(1)), StandardCharsets.UTF_8));
    }

    private JsonObject item(File file) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject item = new JsonObject();
        item.addProperty("id", idOf(file));
        item.addProperty("name", file.equals(root) ? "root" : file.getName());
        item.addProperty("size", file.isDirectory() ? 0 : file.length());
        item.addProperty("lastModifiedDateTime", format.format(new Date(file.lastModified())));
        if (!file.equals(root)) {
            JsonObject parent = new JsonObject();
            parent.addProperty("id", idOf(file.getParentFile()));
            parent.addProperty("path", "/drive/root:" + relative(file.getParentFile()));
            item.add("parentReference", parent);
        }
        if (file.isDirectory()) {
            JsonObject folder = new JsonObject();
            String[] children = file.list();
            folder.addProperty("childCount", children == null ? 0 : children.length);
            item.add("folder", folder);
        } else {
            JsonObject facet = new JsonObject();
            facet.addProperty("mimeType", "application/octet-stream");
            item.add("file", facet);
        }
        return item;
    }

    private static void download(HttpExchange exchange, File file) throws IOException {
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

    private static void reply(HttpExchange exchange, int code, String json) throws IOException {
        byte[] data = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, data.length);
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

    private static long used(File file) {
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
