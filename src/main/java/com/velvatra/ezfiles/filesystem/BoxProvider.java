/*
 * Connects the file browser to Box through its JSON REST API, using CloudProvider's request,
 * execute and executeJson helpers, which add the account's Bearer token and turn HTTP failures
 * into exceptions. Box addresses items by id rather than path, so getFileInfo resolves a path by
 * listing each folder downward from the root folder "0" and matching names. Write, copy, move and
 * mkdir look up the parent folder's id the same way. listFolder pages through listings until the
 * reported total is reached. Uploads go as multipart forms to a separate upload host, and every
 * other call goes to the API host.
 */
package com.velvatra.ezfiles.filesystem;

import android.content.Context;


import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.renranor.ggbox.content.models.BoxItem;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.progress.ProgressCallback;
import com.velvatra.ezfiles.util.Cancellable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Box over its content API (REST, JSON) with OkHttp; items are BoxFileEntry around the Box
 * models. The API and upload base URLs come from the BOX server settings ("box_url", default
 * https://api.box.com/2.0; "box_upload_url", default https://upload.box.com/api/2.0).
 */
public class BoxProvider extends CloudProvider {

    static final String DEFAULT_API_URL = "https://api.box.com/2.0";
    static final String DEFAULT_UPLOAD_URL = "https://upload.box.com/api/2.0";
    /**
     * Fields requested with each folder listing and with the root lookup; these are the properties
     * BoxItem.fromJson receives for each item.
     */
    static final String FIELDS = "type,id,name,size,modified_at,content_modified_at,item_status,parent,permissions";

    /**
     * One account store shared by every Box provider, kept in the "BoxPrefs" preferences; it is
     * created on the first getInstance call and never replaced.
     */
    private static CloudAccountStore store;

    /**
     * The first caller's context builds the store, which keeps only its application context, so
     * later contexts are ignored.
     */
    public static CloudAccountStore getInstance(Context context) {
        if (store == null) {
            store = new CloudAccountStore(context, StorageLocation.BOX, "BoxPrefs");
        }
        return store;
    }

    /**
     * API base from the "box_url" setting through getServerUrl, with one trailing slash removed so
     * that paths such as "/users/me" can be appended; a stored value ending in "/2.0/" yields one
     * ending in "/2.0".
     */
    private String apiUrl() {
        return trim(CloudAccountStore.getServerUrl(getContext(), StorageLocation.BOX, DEFAULT_API_URL));
    }

    /**
     * Upload base read directly from the "box_upload_url" key of "CloudServers", or
     * DEFAULT_UPLOAD_URL when the key is absent; the trailing slash is trimmed as in apiUrl.
     */
    private String uploadUrl() {
        String url = getContext().getSharedPreferences("CloudServers", 0).getString("box_upload_url", null);
        return trim(url != null ? url : DEFAULT_UPLOAD_URL);
    }

    @Override
    CloudAccountStore accounts() {
        return getInstance(getContext());
    }

    @Override
    void checkConnection() throws Exception {
        // Fetching the current user succeeds only with a usable token, so any exception from
        // execute (network, 401/403 or another HTTP code) makes the connect task report failure.
        executeJson(request(apiUrl() + "/users/me").get().build(), "box connect");
    }

    /**
     * Collects every item of a folder id in pages of 1000. Entries that BoxItem.fromJson turns
     * into null are skipped but still count toward the offset.
     */
    private List<BoxItem> listFolder(String folderId) throws FileException {
        List<BoxItem> items = new ArrayList<>();
        int offset = 0;
        while (true) {
            JsonObject page = executeJson(request(apiUrl() + "/folders/" + folderId + "/items?limit=1000&offset=" + offset
                    + "&fields=" + FIELDS).get().build(), "box list");
            JsonArray entries = page.has("entries") ? page.getAsJsonArray("entries") : new JsonArray();
            for (JsonElement entry : entries) {
                BoxItem item = BoxItem.fromJson(entry.getAsJsonObject());
                if (item != null) {
                    items.add(item);
                }
            }
            // The offset advances by the entries actually received. For a total_count of 2500,
            // pages are read at offsets 0, 1000 and 2000; after the third, the offset is 2500,
            // which is not below the total, so the loop stops.
            offset += entries.size();
            // Without total_count the total is taken as the current offset, so only one page is
            // read; an empty page also ends the loop, so a total that is never reached cannot loop
            // forever.
            long total = page.has("total_count") ? page.get("total_count").getAsLong() : offset;
            if (entries.size() == 0 || offset >= total) {
                break;
            }
        }
        return items;
    }

    @Override
    public FileItem getFileInfo(String path) throws FileException {
        if ("/".equals(path)) {
            // The root carries its folder item: BoxFileEntry reads permissions from the item.
            return new BoxFileEntry(this, null, BoxItem.fromJson(executeJson(request(apiUrl() + "/folders/0?fields="
                    + FIELDS).get().build(), "box root")), "/");
        }
        // Other paths are resolved segment by segment from root folder "0". Each segment costs one
        // full listing of the current folder, and the first item with an exactly equal name wins,
        // whether it is a folder or a file.
        String folderId = "0";
        String currentPath = "/";
        BoxFileEntry current = new BoxFileEntry(this, "/");
        String[] segments = PathUtils.removeLeadingSeparator(path).split("/");
        for (int i = 0; i < segments.length; i++) {
            String name = segments[i];
            // Empty segments from doubled or trailing slashes are skipped, so "/a//b/" resolves
            // like "/a/b".
            if (name.length() == 0) continue;
            String childPath = PathUtils.joinPath(currentPath, name);
            BoxItem found = null;
            for (BoxItem item : listFolder(folderId)) {
                if (name.equals(item.getName())) {
                    found = item;
                    break;
                }
            }
            if (found == null) {
                // A missing last segment yields an entry for the whole path built on the deepest
                // found entry (current); a miss earlier yields one with a null parent and item.
                // For "/a/b/c" with "a" and "b" present but no "c", the result is built on the
                // entry for "/a/b".
                return i == segments.length - 1 ? new BoxFileEntry(this, current, path) : new BoxFileEntry(this, null, null, path);
            }
            // Each entry records the id of the folder it was found in, and the walk then descends
            // into the found item's id.
            current = new BoxFileEntry(this, folderId, found, childPath);
            folderId = found.getId();
            currentPath = childPath;
        }
        return current;
    }

    @Override
    public List<FileItem> listFiles(FileItem directory) throws FileException {
        List<FileItem> children = new ArrayList<>();
        // The directory's id is the Box folder id to list; each child gets that id as its parent
        // and a path made from the directory path and the item name.
        String folderId = directory.getId();
        for (BoxItem item : listFolder(folderId)) {
            children.add(new BoxFileEntry(this, folderId, item, PathUtils.joinPath(directory.getPath(), item.getName())));
        }
        return children;
    }

    private static boolean isFolder(FileItem item) {
        return item.isDirectory();
    }

    @Override
    public InputStream openInputStreamAt(FileItem file, long offset) throws FileException {
        // Content is fetched from the API host by file id; a positive offset becomes a Range
        // header inside download.
        return download(apiUrl() + "/files/" + file.getId() + "/content", offset, "box download");
    }

    @Override
    public void writeFile(FileItem target, StreamSource input, String mimeType, long size, Long lastModified,
                          boolean overwrite, Cancellable cancellable, ProgressCallback progress)
            throws FileException, BareException {
        // Wraps the source so that reads report progress against size and honour cancellation; the
        // finally block closes this wrapper on every path.
        InputStream in = new ProgressInputStream(input.open(), 0, size, cancellable, progress);
        try {
            JsonObject attributes = new JsonObject();
            attributes.addProperty("name", target.getName());
            // content_modified_at is sent as ISO 8601 in the default time zone, with the offset
            // written as Z or in a form like +02:00; a null or negative time leaves the value to
            // the server.
            if (lastModified != null && lastModified >= 0) {
                java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", java.util.Locale.US);
                attributes.addProperty("content_modified_at", format.format(new java.util.Date(lastModified)));
            }
            String url;
            // An existing non-root target is uploaded to its own file id's content URL, and only
            // when overwrite is set. Otherwise a new file is posted with the parent folder id,
            // which is looked up by path through a folder walk.
            if (target.exists() && !"/".equals(target.getPath())) {
                if (!overwrite) {
                    throw new FileException("exists: " + target.getPath());
                }
                url = uploadUrl() + "/files/" + target.getId() + "/content";
            } else {
                FileItem parent = getFileInfo(target.getParentPath());
                JsonObject parentRef = new JsonObject();
                parentRef.addProperty("id", parent.getId());
                attributes.add("parent", parentRef);
                url = uploadUrl() + "/files/content";
            }
            // Multipart form holding the JSON attributes and the streamed file. streamBody gets a
            // null type, so the file part is sent as application/octet-stream, and a negative size
            // sends it without a length.
            MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("attributes", attributes.toString())
                    .addFormDataPart("file", target.getName(), streamBody(in, null, size))
                    .build();
            // Only the status check in execute matters, so the response is closed at once.
            execute(request(url).post(body).build(), "box upload").close();
        } finally {
            StreamUtils.closeQuietly(in);
        }
    }

    /**
     * Shared by copy and move: both send the new name and the target parent's folder id. Copy
     * POSTs to the item's /copy endpoint, while move PUTs the same body on the item itself, which
     * renames and reparents it in one call. The endpoint prefix follows whether the source is a
     * folder.
     */
    private void update(FileItem source, FileItem target, boolean copy) throws FileException {
        FileItem parent = getFileInfo(target.getParentPath());
        JsonObject json = new JsonObject();
        json.addProperty("name", target.getName());
        JsonObject parentRef = new JsonObject();
        parentRef.addProperty("id", parent.getId());
        json.add("parent", parentRef);
        String kind = isFolder(source) ? "/folders/" : "/files/";
        RequestBody body = RequestBody.create(JSON, json.toString());
        Request request = copy ? request(apiUrl() + kind + source.getId() + "/copy").post(body).build()
                : request(apiUrl() + kind + source.getId()).put(body).build();
        execute(request, copy ? "box copy" : "box move").close();
    }

    @Override
    public void copyFile(FileItem source, FileItem target, Cancellable cancellable, ProgressCallback progress)
            throws FileException {
        // One server call does all the work, so cancellable is never checked and progress jumps
        // straight to the full size.
        update(source, target, true);
        reportDone(source, progress);
    }

    @Override
    public void moveFile(FileItem source, FileItem target, Cancellable cancellable, ProgressCallback progress)
            throws FileException {
        update(source, target, false);
        reportDone(source, progress);
    }

    @Override
    public void deleteFile(FileItem file) throws FileException {
        // Folders and files use different endpoints; unlike deleteRecursively, this sends no
        // recursive flag for folders.
        String url = isFolder(file) ? apiUrl() + "/folders/" + file.getId() : apiUrl() + "/files/" + file.getId();
        execute(request(url).delete().build(), "box delete").close();
    }

    @Override
    public void deleteRecursively(FileItem file) throws FileException {
        // recursive=true asks Box to remove the folder together with its contents in one request;
        // files need no flag.
        String url = isFolder(file) ? apiUrl() + "/folders/" + file.getId() + "?recursive=true"
                : apiUrl() + "/files/" + file.getId();
        execute(request(url).delete().build(), "box delete").close();
    }

    @Override
    public boolean createFolder(FileItem folder) {
        try {
            // Looks up the parent's id by path, then POSTs the name and parent. Any FileException,
            // from the lookup or from an HTTP error, is printed and turned into false.
            FileItem parent = getFileInfo(folder.getParentPath());
            JsonObject json = new JsonObject();
            json.addProperty("name", folder.getName());
            JsonObject parentRef = new JsonObject();
            parentRef.addProperty("id", parent.getId());
            json.add("parent", parentRef);
            execute(request(apiUrl() + "/folders").post(RequestBody.create(JSON, json.toString())).build(),
                    "box mkdir").close();
            return true;
        } catch (FileException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public FileStats getRootItem() throws FileException {
        // Quota comes from the current user's space_amount and space_used; a missing field counts
        // as 0.
        JsonObject me = executeJson(request(apiUrl() + "/users/me?fields=space_amount,space_used").get().build(), "box space");
        long total = me.has("space_amount") ? me.get("space_amount").getAsLong() : 0;
        long used = me.has("space_used") ? me.get("space_used").getAsLong() : 0;
        return new FileStats(total, used);
    }
}
