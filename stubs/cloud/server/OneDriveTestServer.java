// Replacement for OneDrive (Microsoft Graph)'s API server (the real service cannot be had here): it serves a real folder
// over just the endpoints the app calls, on 127.0.0.1, for runs and tests.
package cloud.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stands in for the Microsoft Graph drive API ("/v1.0/me/drive": the drive, items by path
 * "root:/a/b:" and by id, children, content download and upload, copy, move, delete, new folder)
 * on 127.0.0.1 over a real folder, for one Bearer token. An item's id is its path, encoded.
 */
public final class OneDriveTestServer extends CloudTestServer {

    private static final String BASE = "/v1.0/me/drive";

    public OneDriveTestServer(File root, String token) {
        super(root, "Bearer " + token, "{\"error\":{\"code\":\"InvalidAuthenticationToken\"}}", "root");
    }

    /** Starts the server; returns its API address, "http://127.0.0.1:port/v1.0". */
    public String start() throws IOException {
        return start(BASE) + "/v1.0";
    }

    @Override
    void serve(HttpExchange exchange, byte[] body) throws IOException {
        String method = exchange.getRequestMethod();
        String rest = exchange.getRequestURI().getPath().substring(BASE.length());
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
            JsonObject page = new JsonObject();
            page.add("value", children(file, null));
            reply(exchange, 200, page.toString());
        } else if (action.equals("/children") && method.equals("POST")) {
            JsonObject json = json(body);
            File folder = new File(file, json.get("name").getAsString());
            if (!folder.mkdir()) {
                reply(exchange, 409, "{\"error\":{\"code\":\"nameAlreadyExists\"}}");
            } else {
                reply(exchange, 201, item(folder).toString());
            }
        } else if (action.equals("/copy") && method.equals("POST")) {
            File target = target(file, json(body));
            Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            exchange.sendResponseHeaders(202, -1);
        } else if (action.isEmpty() && method.equals("GET")) {
            reply(exchange, 200, item(file).toString());
        } else if (action.isEmpty() && method.equals("PATCH")) {
            JsonObject json = json(body);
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

    @Override
    JsonObject item(File file) {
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
}
