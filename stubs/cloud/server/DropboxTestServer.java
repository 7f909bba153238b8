// Replacement for Dropbox's API server (the real service cannot be had here): it serves a real folder
// over just the endpoints the app calls, on 127.0.0.1, for runs and tests.
package cloud.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stands in for the Dropbox API v2 hosts (api and content on one address, plain http on 127.0.0.1)
 * over a real folder, for one Bearer token: users/get_current_account, users/get_space_usage,
 * files/list_folder, get_metadata, download, upload, delete_v2, copy_v2, move_v2, create_folder_v2.
 */
public final class DropboxTestServer extends CloudTestServer {

    public DropboxTestServer(File root, String token) {
        super(root, "Bearer " + token,
                "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}", "");
    }

    /** Starts the server; returns its address, "http://127.0.0.1:port". */
    public String start() throws IOException {
        return start("/2/");
    }

    @Override
    void serve(HttpExchange exchange, byte[] body) throws IOException {
        String route = exchange.getRequestURI().getPath().substring("/2/".length());
        String apiArg = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        JsonObject arg = null;
        if (route.equals("files/download") || route.equals("files/upload")) {
            arg = parse(apiArg);
        } else if (body.length > 0) {
            arg = parse(new String(body, StandardCharsets.UTF_8));
        }
        switch (route) {
            case "users/get_current_account":
                reply(exchange, 200, account());
                break;
            case "users/get_space_usage":
                reply(exchange, 200, "{\"used\":" + used(root) + ",\"allocation\":{\".tag\":\"individual\",\"allocated\":"
                        + root.getTotalSpace() + "}}");
                break;
            case "files/list_folder": {
                File folder = resolve(arg.get("path").getAsString());
                if (!folder.isDirectory()) {
                    notFound(exchange);
                    break;
                }
                JsonObject result = new JsonObject();
                result.add("entries", children(folder, null));
                // Every entry comes back in one reply with has_more false, so this stub never
                // pages; the real list_folder may set has_more and expect
                // files/list_folder/continue with the cursor.
                result.addProperty("cursor", "end");
                result.addProperty("has_more", false);
                reply(exchange, 200, result.toString());
                break;
            }
            case "files/get_metadata": {
                File file = resolve(arg.get("path").getAsString());
                if (!file.exists()) {
                    notFound(exchange);
                } else {
                    reply(exchange, 200, item(file).toString());
                }
                break;
            }
            case "files/download": {
                File file = resolve(arg.get("path").getAsString());
                if (!file.isFile()) {
                    notFound(exchange);
                    break;
                }
                exchange.getResponseHeaders().add("Dropbox-API-Result", ascii(item(file).toString()));
                download(exchange, file);
                break;
            }
            case "files/upload": {
                File file = resolve(arg.get("path").getAsString());
                // The stub overwrites any file already at the path and ignores the mode field in
                // Dropbox-API-Arg; the real upload defaults to mode add and reports a conflict
                // instead.
                Files.write(file.toPath(), body);
                reply(exchange, 200, item(file).toString());
                break;
            }
            case "files/delete_v2": {
                File file = resolve(arg.get("path").getAsString());
                if (!file.exists()) {
                    notFound(exchange);
                    break;
                }
                JsonObject result = new JsonObject();
                result.add("metadata", item(file));
                deleteTree(file);
                reply(exchange, 200, result.toString());
                break;
            }
            case "files/copy_v2":
            case "files/move_v2": {
                File from = resolve(arg.get("from_path").getAsString());
                File to = resolve(arg.get("to_path").getAsString());
                if (!from.exists()) {
                    notFound(exchange);
                    break;
                }
                if (route.equals("files/copy_v2")) {
                    // The target is replaced if it exists; the real copy_v2 and move_v2 answer
                    // with a to/conflict error unless told to autorename.
                    Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                } else {
                    Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                JsonObject result = new JsonObject();
                result.add("metadata", item(to));
                reply(exchange, 200, result.toString());
                break;
            }
            case "files/create_folder_v2": {
                File folder = resolve(arg.get("path").getAsString());
                if (!folder.mkdir()) {
                    reply(exchange, 409, "{\"error_summary\":\"path/conflict/folder/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"folder\"}}}}");
                    break;
                }
                JsonObject result = new JsonObject();
                result.add("metadata", item(folder));
                reply(exchange, 200, result.toString());
                break;
            }
            default:
                reply(exchange, 400, "Unknown API function: " + route);
        }
    }

    private static JsonObject parse(String json) {
        if (json == null) {
            return null;
        }
        JsonElement element = JsonParser.parseString(json);
        return element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private File resolve(String path) {
        // "" and "/" both mean the root here; the real API takes only "" for the root and rejects
        // "/".
        return path.isEmpty() || path.equals("/") ? root : new File(root, path);
    }

    @Override
    JsonObject item(File file) {
        // The real get_metadata refuses the root folder; this stub describes it, with path "/".
        String path = file.equals(root) ? "/" : relative(file);
        JsonObject meta = new JsonObject();
        meta.addProperty(".tag", file.isDirectory() ? "folder" : "file");
        meta.addProperty("name", file.getName());
        meta.addProperty("id", "id:" + Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(StandardCharsets.UTF_8)));
        meta.addProperty("path_lower", path.toLowerCase(Locale.ROOT));
        meta.addProperty("path_display", path);
        if (file.isFile()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            String modified = format.format(new Date(file.lastModified()));
            meta.addProperty("client_modified", modified);
            meta.addProperty("server_modified", modified);
            meta.addProperty("rev", String.format(Locale.US, "%012x", file.lastModified()));
            meta.addProperty("size", file.length());
        }
        return meta;
    }

    private static String account() {
        JsonObject name = new JsonObject();
        name.addProperty("given_name", "Test");
        name.addProperty("surname", "User");
        name.addProperty("familiar_name", "Test");
        name.addProperty("display_name", "Test User");
        name.addProperty("abbreviated_name", "TU");
        JsonObject rootInfo = new JsonObject();
        rootInfo.addProperty(".tag", "user");
        rootInfo.addProperty("root_namespace_id", "1");
        rootInfo.addProperty("home_namespace_id", "1");
        JsonObject type = new JsonObject();
        type.addProperty(".tag", "basic");
        JsonObject account = new JsonObject();
        account.addProperty("account_id", "dbid:AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");
        account.add("name", name);
        account.addProperty("email", "tester@dropbox");
        account.addProperty("email_verified", true);
        account.addProperty("disabled", false);
        account.addProperty("locale", "en");
        account.addProperty("referral_link", "http://127.0.0.1/referral");
        account.addProperty("is_paired", false);
        account.add("account_type", type);
        account.add("root_info", rootInfo);
        return new Gson().toJson(account);
    }

    private static void notFound(HttpExchange exchange) throws IOException {
        reply(exchange, 409, "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}");
    }

    private static String ascii(String json) {
        StringBuilder out = new StringBuilder();
        for (char c : json.toCharArray()) {
            out.append(c < 0x7f ? String.valueOf(c) : String.format(Locale.US, "\\u%04x", (int) c));
        }
        return out.toString();
    }
}
