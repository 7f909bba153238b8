/*
 * Base for the REST cloud providers. It connects an account, signing in first when no token is
 * stored and then running checkConnection in a background task. It also gives subclasses OkHttp
 * helpers that add the stored Bearer token, map HTTP failures to exceptions, parse JSON objects,
 * and stream downloads and uploads. A single OkHttpClient serves every provider. The connected
 * flag is set only by the connect task and cleared by disconnect.
 */
package com.velvatra.ezfiles.filesystem;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.velvatra.ezfiles.StorageLocation;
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
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * What the cloud drives (Dropbox, Google Drive, OneDrive, Box) share: an account without a token
 * signs in through the cloud's account store first, then a connect task tries the account
 * (checkConnection); the REST clouds' OkHttp calls with the account's Bearer token; thumbnails
 * and search.
 */
public abstract class CloudProvider extends ThumbnailSource {

    /**
     * Content type for JSON request bodies, such as Box's move, copy and mkdir calls.
     */
    static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * One client for all cloud providers, so connections are pooled. Connecting is limited to 15
     * seconds, and each read to 60 seconds without data, which a slow download has to stay within
     * between bytes.
     */
    private static final OkHttpClient http = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS).readTimeout(60, TimeUnit.SECONDS).build();

    /**
     * True only after the latest connect task's checkConnection succeeded; a failed check and
     * disconnect both reset it.
     */
    private boolean connected;

    /** The cloud's saved accounts; this provider's account is the one at getRootIndex(). */
    abstract CloudAccountStore accounts();

    /** A call that fails unless the account can be reached; runs in the connect task. */
    abstract void checkConnection() throws Exception;

    @Override
    public void connect(Activity activity, Fragment fragment, final ItemSource.Listener listener) {
        // With a stored token the sign-in is skipped, so an expired token only shows up as a
        // failed checkConnection.
        if (accounts().getToken(getRootIndex()) != null) {
            connectTask(listener);
            return;
        }
        accounts().signIn(activity, getRootIndex(), new ConnectionCallback() {
            @Override
            public void onConnecting(StorageLocation location) {
            }

            @Override
            public void onError(StorageLocation location, String host, int port, String path, String message) {
                // Gives the listener the same onRetain-then-onComplete sequence that connectTask
                // produces, here for a failed sign-in.
                listener.onRetain();
                listener.onComplete(false, message);
            }

            @Override
            public void onSuccess(StorageLocation location, int key) {
                // The store has already saved the new account under getRootIndex() before calling
                // this, so token() now finds it.
                connectTask(listener);
            }
        });
    }

    /**
     * Runs checkConnection at higher priority on a PriorityAsyncTask. Any exception is returned
     * rather than thrown, so onPostExecute can pass it to the listener along with the success
     * flag.
     */
    private void connectTask(final ItemSource.Listener listener) {
        new PriorityAsyncTask<Object, Void, Exception>(PriorityAsyncTask.Priority.HIGHER) {
            @Override
            protected void onPreExecute() {
                if (listener != null) listener.onRetain();
            }

            @Override
            protected Exception doInBackground(Object... params) {
                try {
                    checkConnection();
                    connected = true;
                    return null;
                } catch (Exception e) {
                    connected = false;
                    return e;
                }
            }

            @Override
            protected void onPostExecute(Exception error) {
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

    /**
     * The current account's token from the store; without one, requests fail early with
     * InvalidStateException rather than being sent unauthenticated.
     */
    String token() throws FileException {
        String token = accounts().getToken(getRootIndex());
        if (token == null) {
            throw new InvalidStateException("Not signed in : " + getRootType().getCode());
        }
        return token;
    }

    /**
     * Removes only one trailing slash, so a URL ending in "//" keeps one slash.
     */
    static String trim(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    Request.Builder request(String url) throws FileException {
        return new Request.Builder().url(url).header("Authorization", "Bearer " + token());
    }

    /**
     * Sends the request synchronously, so it must be called off the main thread. IO failures
     * become NetworkException. A non-2xx response is closed and mapped: 401 and 403 to
     * PermissionDeniedException, 404 to StorageException, and all other codes to FileException,
     * each tagged with where. On success the caller owns the response and has to close it.
     */
    Response execute(Request request, String where) throws FileException {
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

    JsonObject executeJson(Request request, String where) throws FileException {
        Response response = execute(request, where);
        try {
            String body = response.body().string();
            // An empty body, as with HTTP 204, becomes an empty object; a body that is not a JSON
            // object throws a RuntimeException here, which surfaces as NetworkException. The
            // response is closed in every case.
            return body.length() == 0 ? new JsonObject() : new JsonParser().parse(body).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            throw new NetworkException(where, e);
        } finally {
            response.close();
        }
    }

    /** GET of a file's content from offset on. */
    InputStream download(String url, long offset, String where) throws FileException {
        Request.Builder builder = request(url).get();
        // Offset 0 fetches the whole file; offset 500 sends "Range: bytes=500-" for the rest.
        if (offset > 0) {
            builder.header("Range", "bytes=" + offset + "-");
        }
        // The response stays open, and closing the returned stream is what releases it.
        return execute(builder.build(), where).body().byteStream();
    }

    /** A request body that streams in (size bytes, or an unknown length when size is negative). */
    static RequestBody streamBody(final InputStream in, String mimeType, final long size) {
        // A null or empty mime type falls back to application/octet-stream.
        final MediaType type = MediaType.parse(mimeType != null && mimeType.length() > 0 ? mimeType : "application/octet-stream");
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return type;
            }

            @Override
            public long contentLength() {
                // OkHttp treats -1 as an unknown length and sends the body without a fixed
                // Content-Length.
                return size >= 0 ? size : -1;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Copies all of in into the request without closing it; the stream's owner closes
                // it.
                sink.writeAll(Okio.source(in));
            }
        };
    }

    /** A server-side copy or move is done in one step: the whole size at once. */
    static void reportDone(FileItem source, ProgressCallback progress) {
        long size = source.getSize();
        if (progress != null) progress.onProgress(size, size);
    }

    @Override
    public void deleteRecursively(FileItem file) throws FileException {
        // By default a recursive delete is just deleteFile; a cloud that needs a flag for folders
        // overrides this, as Box does.
        deleteFile(file);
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
    public int compareNames(String first, String second) {
        // Cloud names compare case-insensitively, unlike the local file system's compareNames.
        return first.compareToIgnoreCase(second);
    }

    @Override
    public String getThumbnailPath(FileItem file) {
        // Only images and videos get a thumbnail URI; every other category returns null.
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
        // Search here sends no query to the server; it goes through searchTree starting at folder.
        searchTree(folder, query, showHidden, callback, cancellable);
    }
}
