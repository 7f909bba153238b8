/*
 * Maps slash-separated title paths onto Drive v2 file ids and carries out listing, download,
 * upload, copy, move, delete and folder creation through one lazily built Drive client.
 * getFileInfo resolves a path by querying the children of each folder in turn, and the
 * GoogleDriveFile items it builds carry their parent, so later writes, copies and moves can take
 * the parent id from them without another lookup. Every Drive call goes through getDrive, and
 * IOExceptions are turned into the app's exception types by convert according to the HTTP status.
 * checkConnection drops the cached client so that a fresh token and server URL are picked up.
 */
package com.velvatra.ezfiles.filesystem;

import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;


import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponseException;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.exception.NetworkException;
import com.velvatra.ezfiles.exception.PermissionDeniedException;
import com.velvatra.ezfiles.exception.StorageException;
import com.velvatra.ezfiles.progress.ProgressCallback;
import com.velvatra.ezfiles.util.Cancellable;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Google Drive over the Drive v2 client. Provider paths are made of titles; ids are looked up
 * folder by folder from "root". The API root URL comes from the GOOGLEDRIVE server setting
 * (default https://www.googleapis.com/); the account's token is sent as a Bearer token.
 */
public class GoogleDriveProvider extends CloudProvider {

    static final String DEFAULT_ROOT_URL = "https://www.googleapis.com/";
    static final String FOLDER_MIME = "application/vnd.google-apps.folder";

    /**
     * One AccountStore for the process, created on the first getInstance call; later calls return
     * it whatever context they pass.
     */
    private static AccountStore store;

    /**
     * Built on first use by getDrive with the token of that moment and kept until checkConnection
     * clears it.
     */
    private Drive drive;

    /** Handed to the fragment when an account has to be chosen first. */
    public static class AuthResult {
        public final String account;

        public AuthResult(String account) {
            this.account = account;
        }
    }

    public static class AccountStore extends CloudAccountStore {
        AccountStore(Context context) {
            super(context, StorageLocation.GOOGLEDRIVE, "GoogleDrivePrefs");
        }

        /** The system's account chooser for Google accounts, preselecting account. */
        public Intent newChooseAccountIntent(String account) {
            // A null account opens the chooser with nothing preselected; the account type limits
            // the list to Google accounts.
            android.accounts.Account selected = account != null ? new android.accounts.Account(account, "com.google") : null;
            return AccountManager.newChooseAccountIntent(selected, null, new String[]{"com.google"}, false, null, null,
                    null, null);
        }
    }

    public static AccountStore getInstance(Context context) {
        if (store == null) {
            store = new AccountStore(context);
        }
        return store;
    }

    public static String getFileName(File file) {
        return file.getTitle();
    }

    private Drive getDrive() throws FileException {
        if (drive == null) {
            final String token = token();
            String rootUrl = CloudAccountStore.getServerUrl(getContext(), StorageLocation.GOOGLEDRIVE, DEFAULT_ROOT_URL);
            if (!rootUrl.endsWith("/")) {
                rootUrl += "/";
            }
            drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), new HttpRequestInitializer() {
                @Override
                public void initialize(HttpRequest request) {
                    // The token was captured when the client was built, so every request from this
                    // client sends that same value.
                    request.getHeaders().setAuthorization("Bearer " + token);
                    request.setConnectTimeout(15000);
                    request.setReadTimeout(30000);
                }
            }).setRootUrl(rootUrl).setApplicationName("ezfiles").build();
        }
        return drive;
    }

    /**
     * 401 and 403 become PermissionDeniedException, 404 StorageException, any other HTTP status a
     * plain FileException, and an IOException without a response, such as a connection failure or
     * timeout, NetworkException.
     */
    private FileException convert(String where, IOException e) {
        if (e instanceof HttpResponseException) {
            int code = ((HttpResponseException) e).getStatusCode();
            if (code == 401 || code == 403) {
                return new PermissionDeniedException(where, e);
            }
            if (code == 404) {
                return new StorageException(e);
            }
            return new FileException(where, e);
        }
        return new NetworkException(where, e);
    }

    private static String quote(String value) {
        // Builds a single-quoted literal for the Drive query language; backslashes are doubled
        // before quotes are escaped, so the title it's becomes 'it\'s', and escaping quotes first
        // would double the backslash just added.
        return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private static String idOf(FileItem item) {
        return item.getId();
    }

    @Override
    CloudAccountStore accounts() {
        return getInstance(getContext());
    }

    @Override
    void checkConnection() throws Exception {
        // Clearing the client makes getDrive read the current token and server URL; fetching the
        // root item then fails if either does not work.
        drive = null;
        getDrive().files().get("root").execute();
    }

    private List<File> listChildren(String parentId, String title) throws FileException {
        // Matches only non-trashed direct children of parentId; with a title, only exact title
        // matches, which can still be several items since Drive allows duplicate titles.
        String query = quote(parentId) + " in parents and trashed = false";
        if (title != null) {
            query += " and title = " + quote(title);
        }
        List<File> result = new ArrayList<>();
        try {
            // Up to 1000 items per page; the loop follows nextPageToken until the server returns
            // none or an empty one, so all pages are collected.
            Drive.Files.List request = getDrive().files().list().setQ(query).setMaxResults(1000);
            do {
                FileList page = request.execute();
                if (page.getItems() != null) {
                    result.addAll(page.getItems());
                }
                request.setPageToken(page.getNextPageToken());
            } while (request.getPageToken() != null && request.getPageToken().length() > 0);
        } catch (IOException e) {
            throw convert("drive list", e);
        }
        return result;
    }

    @Override
    public FileItem getFileInfo(String path) throws FileException {
        GoogleDriveFile current = new GoogleDriveFile(this, "/");
        if ("/".equals(path)) {
            return current;
        }
        String currentPath = "/";
        // For /Photos/2020/a.jpg the segments are Photos, 2020 and a.jpg; empty segments from
        // doubled slashes are skipped.
        String[] segments = PathUtils.removeLeadingSeparator(path).split("/");
        for (int i = 0; i < segments.length; i++) {
            String name = segments[i];
            if (name.length() == 0) {
                continue;
            }
            String childPath = PathUtils.joinPath(currentPath, name);
            // When several children share the title, the first one in the list is taken.
            List<File> matches = listChildren(current.getId(), name);
            // Only a missing last segment keeps its parent; a missing folder earlier in the path
            // gives a null parent, so parentIdOf later looks the parent path up again and reports
            // that no parent folder exists.
            if (matches.isEmpty()) {
                // The rest of the path does not exist; the item carries its parent for creation.
                return new GoogleDriveFile(this, i == segments.length - 1 ? current : null, path);
            }
            current = new GoogleDriveFile(this, current, matches.get(0), childPath);
            currentPath = childPath;
        }
        return current;
    }

    @Override
    public List<FileItem> listFiles(FileItem directory) throws FileException {
        // An item that is not a GoogleDriveFile is resolved again by path so that its Drive id is
        // known.
        GoogleDriveFile parent = directory instanceof GoogleDriveFile ? (GoogleDriveFile) directory
                : (GoogleDriveFile) getFileInfo(directory.getPath());
        List<FileItem> children = new ArrayList<>();
        for (File file : listChildren(parent.getId(), null)) {
            children.add(new GoogleDriveFile(this, parent, file, PathUtils.joinPath(parent.getPath(), file.getTitle())));
        }
        return children;
    }

    @Override
    public InputStream openInputStreamAt(FileItem file, long offset) throws FileException {
        try {
            Drive.Files.Get request = getDrive().files().get(idOf(file));
            // A positive offset asks for the bytes from there to the end with an HTTP Range
            // header, e.g. offset 1024 sends bytes=1024-; offset 0 downloads the whole content.
            if (offset > 0) {
                request.getRequestHeaders().setRange("bytes=" + offset + "-");
            }
            return request.executeMediaAsInputStream();
        } catch (IOException e) {
            throw convert("drive download", e);
        }
    }

    private String parentIdOf(FileItem target) throws FileException {
        // Uses the parent carried by the item when there is one; otherwise resolves the parent
        // path and requires that it exists.
        if (target instanceof GoogleDriveFile && ((GoogleDriveFile) target).getParent() != null) {
            return ((GoogleDriveFile) target).getParent().getId();
        }
        FileItem parent = getFileInfo(target.getParentPath());
        if (!parent.exists()) {
            throw new StorageException("no parent folder " + target.getParentPath());
        }
        return parent.getId();
    }

    @Override
    public void writeFile(FileItem target, StreamSource input, String mimeType, long size, Long lastModified,
                          boolean overwrite, Cancellable cancellable, ProgressCallback progress)
            throws FileException, BareException {
        InputStream in = null;
        try {
            in = new ProgressInputStream(input.open(), 0, size, cancellable, progress);
            // A null or empty mime type falls back to application/octet-stream.
            InputStreamContent content = new InputStreamContent(mimeType != null && mimeType.length() > 0
                    ? mimeType : "application/octet-stream", in);
            // A negative size leaves the content length unset.
            if (size >= 0) {
                content.setLength(size);
            }
            File meta = new File().setTitle(target.getName());
            if (lastModified != null && lastModified >= 0) {
                meta.setModifiedDate(new DateTime(lastModified));
            }
            // Only a GoogleDriveFile holding Drive metadata counts as existing; an item from a
            // failed lookup has none and is inserted as a new file under its parent.
            boolean existing = target instanceof GoogleDriveFile && ((GoogleDriveFile) target).getDriveFile() != null;
            if (existing && !overwrite) {
                throw new StorageException("file exists " + target.getPath());
            }
            if (existing) {
                // update replaces the content of the same id; setModifiedDate asks the server to
                // keep the supplied date when one was given.
                getDrive().files().update(idOf(target), meta, content).setSetModifiedDate(lastModified != null).execute();
            } else {
                meta.setParents(Collections.singletonList(new ParentReference().setId(parentIdOf(target))));
                getDrive().files().insert(meta, content).execute();
            }
        } catch (IOException e) {
            // A BareException raised while the progress stream is read arrives wrapped in an
            // IOException and is rethrown as itself rather than converted.
            if (e.getCause() instanceof BareException) {
                throw (BareException) e.getCause();
            }
            throw convert("drive upload", e);
        } finally {
            // Runs on every path, including the file-exists check, so the opened source stream is
            // always closed.
            StreamUtils.closeQuietly(in);
        }
    }

    @Override
    public void copyFile(FileItem source, FileItem target, Cancellable cancellable, ProgressCallback progress)
            throws FileException {
        try {
            File meta = new File().setTitle(target.getName())
                    .setParents(Collections.singletonList(new ParentReference().setId(parentIdOf(target))));
            // The copy is made on the server and gets the target's title and parent; no content
            // passes through the device.
            getDrive().files().copy(idOf(source), meta).execute();
            // Progress is reported once, after the call has completed.
            reportDone(source, progress);
        } catch (IOException e) {
            throw convert("drive copy", e);
        }
    }

    @Override
    public void moveFile(FileItem source, FileItem target, Cancellable cancellable, ProgressCallback progress)
            throws FileException {
        try {
            File meta = new File().setTitle(target.getName())
                    .setParents(Collections.singletonList(new ParentReference().setId(parentIdOf(target))));
            // patch changes title and parents of the same id, so moving and renaming happen in one
            // call without transferring content.
            getDrive().files().patch(idOf(source), meta).execute();
            reportDone(source, progress);
        } catch (IOException e) {
            throw convert("drive move", e);
        }
    }

    @Override
    public void deleteFile(FileItem file) throws FileException {
        try {
            getDrive().files().delete(idOf(file)).execute();
        } catch (IOException e) {
            throw convert("drive delete", e);
        }
    }

    @Override
    public boolean createFolder(FileItem folder) {
        try {
            // A folder is a file with the folder mime type; any failure, including a missing
            // parent, is reported only by returning false.
            File meta = new File().setTitle(folder.getName()).setMimeType(FOLDER_MIME)
                    .setParents(Collections.singletonList(new ParentReference().setId(parentIdOf(folder))));
            getDrive().files().insert(meta).execute();
            return true;
        } catch (IOException | FileException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public FileStats getRootItem() throws FileException {
        try {
            com.google.api.services.drive.model.About about = getDrive().about().get().execute();
            // A missing quota figure counts as 0.
            long total = about.getQuotaBytesTotal() != null ? about.getQuotaBytesTotal() : 0;
            long used = about.getQuotaBytesUsed() != null ? about.getQuotaBytesUsed() : 0;
            return new FileStats(total, used);
        } catch (IOException e) {
            throw convert("drive about", e);
        }
    }

    @Override
    public int compareNames(String first, String second) {
        // Case-sensitive comparison of UTF-16 code units, so B sorts before a.
        return first.compareTo(second);
    }
}
