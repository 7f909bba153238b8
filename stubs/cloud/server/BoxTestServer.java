// Replacement for Box's API server (the real service cannot be had here): it serves a real folder
// over just the endpoints the app calls, on 127.0.0.1, for runs and tests.
package cloud.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stands in for the Box content API 2.0 (users/me, folder items, file content download, multipart
 * upload of new and existing files, copy, move, delete, new folder) on 127.0.0.1 over a real
 * folder, for one Bearer token; the API and the upload address are the same here. An item's id is
 * its path, encoded; the folder itself is "0".
 */
public final class BoxTestServer extends CloudTestServer {

    private static final String BASE = "/2.0";

    public BoxTestServer(File root, String token) {
        super(root, "Bearer " + token, "{\"type\":\"error\",\"status\":401,\"code\":\"unauthorized\"}", "0");
    }

    /** Starts the server; returns its API (and upload) address, "http://127.0.0.1:port/2.0". */
    public String start() throws IOException {
        return start(BASE) + BASE;
    }

    @Override
    void serve(HttpExchange exchange, byte[] body) throws IOException {
        String method = exchange.getRequestMethod();
        String[] parts = exchange.getRequestURI().getPath().substring(BASE.length() + 1).split("/");
        String kind = parts[0];
        if (kind.equals("users")) {
            reply(exchange, 200, "{\"type\":\"user\",\"id\":\"1\",\"name\":\"Tester\",\"login\":\"tester@box\","
                    + "\"space_amount\":" + root.getTotalSpace() + ",\"space_used\":" + used(root) + "}");
            return;
        }
        if (kind.equals("files") && parts.length == 2 && parts[1].equals("content") && method.equals("POST")) {
            upload(exchange, null, body);
            return;
        }
        if (kind.equals("folders") && parts.length == 1 && method.equals("POST")) {
            JsonObject json = json(body);
            File folder = new File(fileOf(json.getAsJsonObject("parent").get("id").getAsString()),
                    json.get("name").getAsString());
            if (!folder.mkdir()) {
                reply(exchange, 409, "{\"type\":\"error\",\"status\":409,\"code\":\"item_name_in_use\"}");
            } else {
                reply(exchange, 201, item(folder).toString());
            }
            return;
        }
        File file = parts.length > 1 ? fileOf(parts[1]) : null;
        String action = parts.length > 2 ? parts[2] : "";
        if (file == null || !file.exists()) {
            reply(exchange, 404, "{\"type\":\"error\",\"status\":404,\"code\":\"not_found\"}");
        } else if (kind.equals("folders") && action.equals("items")) {
            // Every child comes back in one page whose total_count is its size, and no limit or
            // offset in the query is read, whereas Box pages a folder's items by limit and offset.
            JsonArray entries = children(file, null);
            JsonObject page = new JsonObject();
            page.addProperty("total_count", entries.size());
            page.add("entries", entries);
            reply(exchange, 200, page.toString());
        } else if (action.equals("content") && method.equals("GET")) {
            download(exchange, file);
        } else if (action.equals("content") && method.equals("POST")) {
            upload(exchange, file, body);
        } else if (action.equals("copy") || (action.isEmpty() && method.equals("PUT"))) {
            JsonObject json = json(body);
            File parent = json.has("parent") ? fileOf(json.getAsJsonObject("parent").get("id").getAsString())
                    : file.getParentFile();
            File target = new File(parent, json.has("name") ? json.get("name").getAsString() : file.getName());
            if (action.equals("copy")) {
                // An existing item of the target name is overwritten here, where Box answers a
                // name conflict with 409. A folder is copied as an empty directory, since
                // Files.copy does not copy its contents, while Box copies the folder's items too.
                Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } else {
                Files.move(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            reply(exchange, action.equals("copy") ? 201 : 200, item(target).toString());
        } else if (action.isEmpty() && method.equals("GET")) {
            reply(exchange, 200, item(file).toString());
        } else if (action.isEmpty() && method.equals("DELETE")) {
            if (file.isDirectory() && file.list().length > 0
                    && !String.valueOf(exchange.getRequestURI().getQuery()).contains("recursive=true")) {
                reply(exchange, 400, "{\"type\":\"error\",\"status\":400,\"code\":\"folder_not_empty\"}");
            } else {
                deleteTree(file);
                exchange.sendResponseHeaders(204, -1);
            }
        } else {
            reply(exchange, 405, "{\"type\":\"error\",\"status\":405,\"code\":\"method_not_allowed\"}");
        }
    }

    /** A multipart form with "attributes" (JSON: name, parent.id) and "file" (the bytes). */
    private void upload(HttpExchange exchange, File existing, byte[] body) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length()).replace("\"", "");
        String text = new String(body, StandardCharsets.ISO_8859_1);
        JsonObject attributes = null;
        byte[] data = null;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) {
                continue;
            }
            String headers = part.substring(0, split);
            String content = part.substring(split + 4, part.length() - 2); // ends with CRLF
            if (headers.contains("name=\"attributes\"")) {
                attributes = JsonParser.parseString(new String(content.getBytes(StandardCharsets.ISO_8859_1),
                        StandardCharsets.UTF_8)).getAsJsonObject();
            } else if (headers.contains("name=\"file\"")) {
                data = content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        if (data == null) {
            reply(exchange, 400, "{\"type\":\"error\",\"status\":400,\"code\":\"bad_request\"}");
            return;
        }
        File target = existing;
        if (target == null) {
            target = new File(fileOf(attributes.getAsJsonObject("parent").get("id").getAsString()),
                    attributes.get("name").getAsString());
            if (target.exists()) {
                reply(exchange, 409, "{\"type\":\"error\",\"status\":409,\"code\":\"item_name_in_use\"}");
                return;
            }
        }
        Files.write(target.toPath(), data);
        JsonArray entries = new JsonArray();
        entries.add(item(target));
        JsonObject result = new JsonObject();
        result.addProperty("total_count", 1);
        result.add("entries", entries);
        reply(exchange, 201, result.toString());
    }

    @Override
    JsonObject item(File file) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject item = new JsonObject();
        item.addProperty("type", file.isDirectory() ? "folder" : "file");
        item.addProperty("id", idOf(file));
        item.addProperty("name", file.equals(root) ? "All Files" : file.getName());
        item.addProperty("size", file.isDirectory() ? used(file) : file.length());
        item.addProperty("modified_at", format.format(new Date(file.lastModified())));
        item.addProperty("content_modified_at", format.format(new Date(file.lastModified())));
        item.addProperty("item_status", "active");
        if (!file.equals(root)) {
            JsonObject parent = new JsonObject();
            parent.addProperty("type", "folder");
            parent.addProperty("id", idOf(file.getParentFile()));
            parent.addProperty("name", file.getParentFile().equals(root) ? "All Files" : file.getParentFile().getName());
            item.add("parent", parent);
        }
        JsonObject permissions = new JsonObject();
        // Every permission is true here, while Box reports what the token's user may actually do
        // with the item.
        for (String permission : new String[]{"can_download", "can_upload", "can_rename", "can_delete", "can_share", "can_preview"}) {
            permissions.addProperty(permission, true);
        }
        item.add("permissions", permissions);
        return item;
    }
}
