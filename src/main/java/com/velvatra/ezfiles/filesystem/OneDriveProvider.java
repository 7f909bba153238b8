package com.velvatra.ezfiles.filesystem;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.microsoft.graph.extensions.DriveItem;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.exception.InvalidStateException;
import com.velvatra.ezfiles.exception.NetworkException;
import com.velvatra.ezfiles.exception.PermissionDeniedException;
import com.velvatra.ezfiles.exception.StorageException;
import com.velvatra.ezfiles.listener.ConnectionCallback;
import com.velvatra.ezfiles.progress.ProgressCallback;
import com.velvatra.ezfiles.search.SearchCallback;
import com.velvatra.ezfiles.util.Cancellable;
import com.velvatra.ezfiles.util.PriorityAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * OneDrive over the Microsoft Graph REST API with OkHttp; items are OneDriveFile around the
 * Graph DriveItem model. The API base URL comes from the ONEDRIVE server setting (default
 * https://graph.microsoft.com/v1.0); the account's token is sent as a Bearer token.
 */
public class OneDriveProvider extends ThumbnailSource {

    static final String DEFAULT_API_URL = "https://graph.microsoft.com/v1.0";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private static CloudAccountStore store;

    private final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();
    private boolean connected;

    public static CloudAccountStore getInstance(Context context) {
        if (store == null) {
            store = new CloudAccountStore(context, StorageLocation.ONEDRIVE, "OneDrivePrefs");
        }
        return store;
    }

    private String apiUrl() {
        String url = CloudAccountStore.getServerUrl(getContext(), StorageLocation.ONEDRIVE, DEFAULT_API_URL);
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /** Items of other drives (shared with the user) are shown below the root. */
    public String getDrivePath(String driveId) {
        return "";
    }

    /** The API address of a drive path: "/me/drive/root" or "/me/drive/root:/a/b:". */
    private String pathUrl(String path) {
        if (path == null || "/".equals(path)) {
            return apiUrl() + "/me/drive/root";
        }
        return apiUrl() + "/me/drive/root:" + Uri.encode(path, "/") + ":";
    }

    private Request.Builder request(String url) throws FileException {
        String token = getInstance(getContext()).getToken(getRootIndex());
        if (token == null) {
            throw new InvalidStateException("Not signed in : onedrive");
        }
        return new Request.Builder().url(url).header("Authorization", "Bearer " + token);
    }

    private Response execute(Request request, String where) throws FileException {
        Response response;
        try {
            response = http.newCall(request).execute();
        } catch (IOException e) {
            throw new NetworkException(where, e);
        }
        if (!response.isSuccessful()) {
            int code = response.code();
            response.close();
            if (code == 401 || code == 403) {
                throw new PermissionDeniedException(where + ": HTTP " + code);
            }
            if (code == 404) {
                throw new StorageException(where + ": HTTP 404");
            }
            throw new FileException(where + ": HTTP " + code);
        }
        return response;
    }

    private JsonObject executeJson(Request request, String where) throws FileException {
        Response response = execute(request, where);
        try {
            String body = response.body().string();
            return body.length() == 0 ? new JsonObject() : new JsonParser().parse(body).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw new NetworkException(where, e);
        } finally {
            response.close();
        }
    }

    @Override
    public void connect(Activity activity, Fragment fragment, final ItemSource.Listener listener) {
        if (getInstance(getContext()).getToken(getRootIndex()) == null) {
            getInstance(getContext()).signIn(activity, new ConnectionCallback() {
                @Override
                public void onConnecting(StorageLocation location) {
                }

                @Override
                public void onError(StorageLocation location, String host, int port, String path, String message) {
                    listener.onRetain();
                    listener.onComplete(false, message);
                }

                @Override
                public void onSuccess(StorageLocation location, int key) {
                    connectTask(listener);
                }
            });
            return;
        }
        connectTask(listener);
    }

    private void connectTask(final ItemSource.Listener listener) {
        new PriorityAsyncTask<Object, Void, Object>(PriorityAsyncTask.Priority.HIGHER) {
            @Override
            protected void onPreExecute() {
                if (listener != null) listener.onRetain();
            }

            @Override
            protected Object doInBackground(Object... params) {
                try {
                    executeJson(request(apiUrl() + "/me/drive").get().build(), "onedrive connect");
                    connected = true;
                    return null;
                } catch (FileException e) {
                    connected = false;
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Object error) {
                if (listener != null) listener.onComplete(error == null, error);
            }
        }.execute();
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void disconnect() {
        connected = false;
    }

    @Override
    public FileItem getFileInfo(String path) throws FileException {
        try {
            JsonObject json = executeJson(request(pathUrl(path)).get().build(), "onedrive getFileInfo");
            return new OneDriveFile(this, DriveItem.fromJson(json));
        } catch (StorageException e) {
            return new OneDriveFile(this, path);
        }
    }

    private String childrenUrl(FileItem directory) {
        if (directory.exists() && !"/".equals(directory.getPath())) {
            return apiUrl() + "/me/drive/items/" + directory.getId() + "/children";
        }
        return pathUrl(directory.getPath()) + "/children";
    }

    @Override
    public List<FileItem> listFiles(FileItem directory) throws FileException {
        List<FileItem> children = new ArrayList<>();
        String url = childrenUrl(directory) + "?$expand=thumbnails";
        while (url != null) {
            JsonObject page = executeJson(request(url).get().build(), "onedrive list");
            if (page.has("value")) {
                for (JsonElement entry : page.getAsJsonArray("value")) {
                    children.add(new OneDriveFile(this, DriveItem.fromJson(entry.getAsJsonObject())));
                }
            }
            JsonElement next = page.get("@odata.nextLink");
            url = next != null && next.isJsonPrimitive() ? next.getAsString() : null;
        }
        return children;
    }

    @Override
    public InputStream openInputStreamAt(FileItem file, long offset) throws FileException {
        Request.Builder builder = request(apiUrl() + "/me/drive/items/" + file.getId() + "/content").get();
        if (offset > 0) {
            builder.header("Range", "bytes=" + offset + "-");
        }
        return execute(builder.build(), "onedrive download").body().byteStream();
    }

    @Override
    public void writeFile(FileItem target, StreamSource input, String mimeType, long size, Long lastModified,
                          boolean overwrite, Cancellable cancellable, ProgressCallback progress)
            throws FileException, BareException {
        final InputStream in = new ProgressInputStream(input.open(), 0, size, cancellable, progress);
        final long length = size;
        final MediaType type = MediaType.parse(mimeType != null && mimeType.length() > 0 ? mimeType : "application/octet-stream");
        try {
            RequestBody body = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return type;
                }

                @Override
                public long contentLength() {
                    return length >= 0 ? length : -1;
                }

                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    sink.writeAll(Okio.source(in));
                }
            };
            execute(request(pathUrl(target.getPath()) + "/content").put(body).build(), "onedrive upload").close();
            if (lastModified != null && lastModified >= 0) {
                JsonObject info = new JsonObject();
                JsonObject fileSystemInfo = new JsonObject();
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
            StreamUtils.closeQuietly(in);
        }
    }

    private JsonObject targetJson(FileItem target) throws FileException {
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
        long size = source.getSize();
        execute(request(apiUrl() + "/me/drive/items/" + source.getId() + "/copy")
                .post(RequestBody.create(JSON, targetJson(target).toString())).build(), "onedrive copy").close();
        if (progress != null) progress.onProgress(size, size);
    }

    @Override
    public void moveFile(FileItem source, FileItem target, Cancellable cancellable, ProgressCallback progress)
            throws FileException {
        long size = source.getSize();
        execute(request(apiUrl() + "/me/drive/items/" + source.getId())
                .patch(RequestBody.create(JSON, targetJson(target).toString())).build(), "onedrive move").close();
        if (progress != null) progress.onProgress(size, size);
    }

    @Override
    public void deleteFile(FileItem file) throws FileException {
        execute(request(apiUrl() + "/me/drive/items/" + file.getId()).delete().build(), "onedrive delete").close();
    }

    @Override
    public void deleteRecursively(FileItem file) throws FileException {
        deleteFile(file);
    }

    @Override
    public boolean createFolder(FileItem folder) {
        try {
            JsonObject json = new JsonObject();
            json.addProperty("name", folder.getName());
            json.add("folder", new JsonObject());
            String parentPath = folder.getParentPath();
            String url = "/".equals(parentPath) ? apiUrl() + "/me/drive/root/children" : pathUrl(parentPath) + "/children";
            execute(request(url).post(RequestBody.create(JSON, json.toString())).build(), "onedrive mkdir").close();
            return true;
        } catch (FileException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean canCreate(FileItem file) {
        return createFile(file);
    }

    @Override
    public boolean canMove(FileItem target) {
        return true;
    }

    @Override
    public FileStats getRootItem() throws FileException {
        JsonObject drive = executeJson(request(apiUrl() + "/me/drive").get().build(), "onedrive quota");
        JsonObject quota = drive.has("quota") ? drive.getAsJsonObject("quota") : new JsonObject();
        long total = quota.has("total") ? quota.get("total").getAsLong() : 0;
        long used = quota.has("used") ? quota.get("used").getAsLong() : 0;
        return new FileStats(total, used);
    }

    @Override
    public int compareNames(String first, String second) {
        return first.compareToIgnoreCase(second);
    }

    @Override
    public String getThumbnailPath(FileItem file) {
        FileCategory2 category = file.getCategory();
        if (FileCategory2.IMAGE == category || FileCategory2.VIDEO == category) {
            return FileUtils.buildUri(file);
        }
        return null;
    }

    @Override
    public InputStream openStream(String path, String mimeType) {
        return openThumbnail(path, mimeType);
    }

    @Override
    void scanDirectory(FileItem folder, String query, boolean showHidden, SearchCallback callback,
                       Cancellable cancellable) throws FileException {
        searchTree(folder, query, showHidden, callback, cancellable);
    }
}
