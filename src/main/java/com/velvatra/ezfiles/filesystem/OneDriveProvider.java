/*
 * Drives a OneDrive account through Graph REST requests. Items are addressed by path
 * ("/me/drive/root:/a/b:") when only their path is known, and by item id once the API has returned
 * them. getFileInfo turns a StorageException into a path-only OneDriveFile. listFiles follows the
 * paging links until none is left. Uploads PUT the content to the target path and then PATCH the
 * modification time. Copy and move send a parentReference built from the target's parent. The
 * account store is one static instance shared by all providers.
 */
package com.velvatra.ezfiles.filesystem;

import android.content.Context;
import android.net.Uri;


import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.graph.extensions.DriveItem;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.exception.StorageException;
import com.velvatra.ezfiles.progress.ProgressCallback;
import com.velvatra.ezfiles.util.Cancellable;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import okhttp3.RequestBody;

/**
 * OneDrive over the Microsoft Graph REST API with OkHttp; items are OneDriveFile around the
 * Graph DriveItem model. The API base URL comes from the ONEDRIVE server setting (default
 * https://graph.microsoft.com/v1.0); the account's token is sent as a Bearer token.
 */
public class OneDriveProvider extends CloudProvider {

    /**
     * Used when no ONEDRIVE server URL is set.
     */
    static final String DEFAULT_API_URL = "https://graph.microsoft.com/v1.0";

    private static CloudAccountStore store;

    /**
     * Created on the first call and kept afterwards, so later contexts passed in are ignored.
     */
    public static CloudAccountStore getInstance(Context context) {
        if (store == null) {
            store = new CloudAccountStore(context, StorageLocation.ONEDRIVE, "OneDrivePrefs");
        }
        return store;
    }

    private String apiUrl() {
        // The setting is read on every call, so a changed server URL applies to the next request.
        return trim(CloudAccountStore.getServerUrl(getContext(), StorageLocation.ONEDRIVE, DEFAULT_API_URL));
    }

    /** Items of other drives (shared with the user) are shown below the root. */
    public String getDrivePath(String driveId) {
        return "";
    }

    /** The API address of a drive path: "/me/drive/root" or "/me/drive/root:/a/b:". */
    private String pathUrl(String path) {
        // Null and "/" both name the drive root; "/Docs/a b.txt" becomes
        // ".../me/drive/root:/Docs/a%20b.txt:", with "/" left unencoded.
        if (path == null || "/".equals(path)) {
            return apiUrl() + "/me/drive/root";
        }
        return apiUrl() + "/me/drive/root:" + Uri.encode(path, "/") + ":";
    }

    @Override
    CloudAccountStore accounts() {
        return getInstance(getContext());
    }

    @Override
    void checkConnection() throws Exception {
        // The drive resource is fetched only so that a failing request throws.
        executeJson(request(apiUrl() + "/me/drive").get().build(), "onedrive connect");
    }

    @Override
    public FileItem getFileInfo(String path) throws FileException {
        try {
            JsonObject json = executeJson(request(pathUrl(path)).get().build(), "onedrive getFileInfo");
            return new OneDriveFile(this, DriveItem.fromJson(json));
        } catch (StorageException e) {
            // The item carries only the path; other FileExceptions still propagate.
            return new OneDriveFile(this, path);
        }
    }

    private String childrenUrl(FileItem directory) {
        // Existing non-root folders use their id; the root, or an item with no id from the API,
        // falls back to the path form.
        if (directory.exists() && !"/".equals(directory.getPath())) {
            return apiUrl() + "/me/drive/items/" + directory.getId() + "/children";
        }
        return pathUrl(directory.getPath()) + "/children";
    }

    @Override
    public List<FileItem> listFiles(FileItem directory) throws FileException {
        List<FileItem> children = new ArrayList<>();
        // Thumbnails are expanded so each child arrives with its thumbnail data in the same page.
        String url = childrenUrl(directory) + "?$expand=thumbnails";
        while (url != null) {
            JsonObject page = executeJson(request(url).get().build(), "onedrive list");
            if (page.has("value")) {
                for (JsonElement entry : page.getAsJsonArray("value")) {
                    children.add(new OneDriveFile(this, DriveItem.fromJson(entry.getAsJsonObject())));
                }
            }
            JsonElement next = page.get("@odata.nextLink");
            // The next link is an absolute URL that already carries the query; paging ends when it
            // is absent or not a string.
            url = next != null && next.isJsonPrimitive() ? next.getAsString() : null;
        }
        return children;
    }

    @Override
    public InputStream openInputStreamAt(FileItem file, long offset) throws FileException {
        return download(apiUrl() + "/me/drive/items/" + file.getId() + "/content", offset, "onedrive download");
    }

    @Override
    public void writeFile(FileItem target, StreamSource input, String mimeType, long size, Long lastModified,
                          boolean overwrite, Cancellable cancellable, ProgressCallback progress)
            throws FileException, BareException {
        InputStream in = new ProgressInputStream(input.open(), 0, size, cancellable, progress);
        try {
            // Without overwrite, the "fail" conflict behaviour makes an existing name reject the
            // upload instead of replacing it.
            String uploadUrl = pathUrl(target.getPath()) + "/content"
                    + (overwrite ? "" : "?@microsoft.graph.conflictBehavior=fail");
            execute(request(uploadUrl).put(streamBody(in, mimeType, size)).build(),
                    "onedrive upload").close();
            // A null or negative time leaves the server's own time in place.
            if (lastModified != null && lastModified >= 0) {
                JsonObject info = new JsonObject();
                JsonObject fileSystemInfo = new JsonObject();
                // Whole seconds in UTC: 0 ms becomes "1970-01-01T00:00:00Z", and milliseconds are
                // dropped.
                java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.US);
                format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
                fileSystemInfo.addProperty("lastModifiedDateTime", format.format(new java.util.Date(lastModified)));
                info.add("fileSystemInfo", fileSystemInfo);
                try {
                    execute(request(pathUrl(target.getPath())).patch(RequestBody.create(JSON, info.toString())).build(),
                            "onedrive touch").close();
                } catch (FileException e) {
                    // The upload stands; only the time could not be set.
                }
            }
        } finally {
            // The wrapped stream is closed even when the upload throws.
            StreamUtils.closeQuietly(in);
        }
    }

    private JsonObject targetJson(FileItem target) throws FileException {
        // The parent is fetched to get its id; the root is referenced by the path "/drive/root:"
        // instead.
        FileItem parent = getFileInfo(target.getParentPath());
        JsonObject json = new JsonObject();
        json.addProperty("name", target.getName());
        JsonObject parentRef = new JsonObject();
        if ("/".equals(parent.getPath())) {
            parentRef.addProperty("path", "/drive/root:");
        } else {
            parentRef.addProperty("id", parent.getId());
        }
        json.add("parentReference", parentRef);
        return json;
    }

    @Override
    public void copyFile(FileItem source, FileItem target, Cancellable cancellable, ProgressCallback progress)
            throws FileException {
        // One request does the whole copy: cancellable is not consulted, and progress is reported
        // once through reportDone.
        execute(request(apiUrl() + "/me/drive/items/" + source.getId() + "/copy")
                .post(RequestBody.create(JSON, targetJson(target).toString())).build(), "onedrive copy").close();
        reportDone(source, progress);
    }

    @Override
    public void moveFile(FileItem source, FileItem target, Cancellable cancellable, ProgressCallback progress)
            throws FileException {
        // A move is a PATCH of the item's name and parentReference.
        execute(request(apiUrl() + "/me/drive/items/" + source.getId())
                .patch(RequestBody.create(JSON, targetJson(target).toString())).build(), "onedrive move").close();
        reportDone(source, progress);
    }

    @Override
    public void deleteFile(FileItem file) throws FileException {
        // Deletion is by id, so the item must have been returned by the API.
        execute(request(apiUrl() + "/me/drive/items/" + file.getId()).delete().build(), "onedrive delete").close();
    }

    @Override
    public boolean createFolder(FileItem folder) {
        try {
            JsonObject json = new JsonObject();
            json.addProperty("name", folder.getName());
            json.add("folder", new JsonObject());
            String parentPath = folder.getParentPath();
            // For a root parent this is the same URL that pathUrl("/") would give.
            String url = "/".equals(parentPath) ? apiUrl() + "/me/drive/root/children" : pathUrl(parentPath) + "/children";
            execute(request(url).post(RequestBody.create(JSON, json.toString())).build(), "onedrive mkdir").close();
            return true;
        } catch (FileException e) {
            e.printStackTrace();
            // Any request failure ends as false; the cause is only printed.
            return false;
        }
    }

    @Override
    public FileStats getRootItem() throws FileException {
        JsonObject drive = executeJson(request(apiUrl() + "/me/drive").get().build(), "onedrive quota");
        // A missing quota object or field counts as 0 bytes.
        JsonObject quota = drive.has("quota") ? drive.getAsJsonObject("quota") : new JsonObject();
        long total = quota.has("total") ? quota.get("total").getAsLong() : 0;
        long used = quota.has("used") ? quota.get("used").getAsLong() : 0;
        return new FileStats(total, used);
    }
}
