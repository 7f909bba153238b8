/*
 * Connects the app's provider interface to a Dropbox account through dropbox-core-sdk v2. Every
 * operation goes through one lazily built DbxClientV2, which takes its token from token() and its
 * hosts and HTTP requestor from the DROPBOX server setting; refresh drops it so the next call
 * rebuilds it. Operations turn an item's raw path into an API path, call the SDK, and map
 * DbxException to the app's FileException types through convert. Account data lives in one static
 * CloudAccountStore shared by all instances.
 */
package com.velvatra.ezfiles.filesystem;

import android.content.Context;


import com.dropbox.core.DbxDownloader;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxHost;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.InvalidAccessTokenException;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.GetMetadataErrorException;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.SpaceUsage;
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
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Dropbox over dropbox-core-sdk (API v2). Items are LocalFileInfo (a Metadata wrapper). The API,
 * content and web hosts come from the DROPBOX server setting (a host name, default the Dropbox
 * hosts); the token of the account comes from the account store.
 */
public class DropboxProvider extends CloudProvider {

    /**
     * Created by the first getInstance call with that call's context and reused by every instance
     * afterwards.
     */
    private static CloudAccountStore store;

    /**
     * Null until getClient first runs and again after refresh; null means the next call rebuilds
     * it from the current token and setting.
     */
    private DbxClientV2 client;

    public static CloudAccountStore getInstance(Context context) {
        if (store == null) {
            store = new CloudAccountStore(context, StorageLocation.DROPBOX, "DropboxPrefs");
        }
        return store;
    }

    /**
     * The SDK takes bare host names, so the setting is cut down to one name that serves as the
     * API, content, web and notify host.
     */
    static DbxHost getHost(Context context) {
        String host = CloudAccountStore.getServerUrl(context, StorageLocation.DROPBOX, null);
        if (host == null) {
            return DbxHost.DEFAULT;
        }
        // A setting may be a URL or a bare host[:port]; the SDK wants host names (the port and the
        // scheme are put back by getRequestor).
        host = host.replaceFirst("^https?://", "");
        if (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        // Only a trailing ":digits" is removed, so "files.local:8080" becomes "files.local".
        host = host.replaceFirst(":\\d+$", "");
        return new DbxHost(host, host, host, host);
    }

    /**
     * The SDK always builds "https://host/..." URLs; a setting with a port or "http://" (a server
     * without TLS) is reached at the setting's own scheme and port.
     */
    static HttpRequestor getRequestor(Context context) {
        // With no setting the SDK's stock requestor and default hosts are used together.
        String url = CloudAccountStore.getServerUrl(context, StorageLocation.DROPBOX, null);
        if (url == null) {
            return StandardHttpRequestor.INSTANCE;
        }
        final String sdkBase = "https://" + getHost(context).getApi();
        // A bare "host:port" setting is taken as https.
        String base = url.contains("://") ? url : "https://" + url;
        final String serverBase = base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
        if (serverBase.equals(sdkBase)) {
            return StandardHttpRequestor.INSTANCE;
        }
        return new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
            @Override
            protected HttpURLConnection prepRequest(String url, Iterable<Header> headers, boolean streaming)
                    throws IOException {
                return super.prepRequest(url.startsWith(sdkBase + "/")
                        ? serverBase + url.substring(sdkBase.length()) : url, headers, streaming);
            }
        };
    }

    private DbxClientV2 getClient() throws FileException {
        if (client == null) {
            // Built once with the client identifier "ezfiles"; the requestor and hosts are read
            // from the setting only at this point, so a changed setting takes effect only after
            // refresh.
            DbxRequestConfig config = DbxRequestConfig.newBuilder("ezfiles").withHttpRequestor(getRequestor(getContext()))
                    .build();
            client = new DbxClientV2(config, token(), getHost(getContext()));
        }
        return client;
    }

    /** Called by the viewer on resume: the token may have changed, so the client is rebuilt. */
    public void refresh() {
        client = null;
        clearFailures();
    }

    private static String toApiPath(String path) {
        // The API names the root with the empty path, so both "/" and null map to "".
        return "/".equals(path) || path == null ? "" : path;
    }

    private static String toApiPath(FileItem item) {
        return toApiPath(item.getRawPath());
    }

    private FileException convert(String where, Exception e) {
        // A bad or expired token becomes a permission error; a metadata error becomes a
        // StorageException without the where text; SDK network failures become NetworkException;
        // anything else becomes a plain FileException.
        if (e instanceof InvalidAccessTokenException) {
            return new PermissionDeniedException(where, e);
        }
        if (e instanceof GetMetadataErrorException) {
            return new StorageException(e);
        }
        if (e instanceof NetworkIOException) {
            return new NetworkException(where, e);
        }
        return new FileException(where, e);
    }

    @Override
    CloudAccountStore accounts() {
        return getInstance(getContext());
    }

    @Override
    void checkConnection() throws Exception {
        // Drops the cached client first so that the check runs with the current token and setting;
        // getCurrentAccount throws when the account cannot be reached.
        refresh();
        getClient().users().getCurrentAccount();
    }

    @Override
    public FileItem getFileInfo(String path) throws FileException {
        // The API has no metadata for the root, so the root item is built from its path alone.
        if ("/".equals(path)) {
            return new LocalFileInfo(this, "/");
        }
        try {
            return new LocalFileInfo(this, getClient().files().getMetadata(path));
        } catch (GetMetadataErrorException e) {
            // A not-found path returns a path-only item instead of throwing, while every other
            // metadata error is converted and thrown.
            if (e.errorValue != null && e.errorValue.isPath() && e.errorValue.getPathValue().isNotFound()) {
                return new LocalFileInfo(this, path);
            }
            throw convert("dropbox getFileInfo", e);
        } catch (DbxException e) {
            throw convert("dropbox getFileInfo", e);
        }
    }

    @Override
    public List<FileItem> listFiles(FileItem directory) throws FileException {
        List<FileItem> children = new ArrayList<>();
        try {
            ListFolderResult result = getClient().files().listFolder(toApiPath(directory));
            // Results come in pages; each further page is fetched with the previous page's cursor
            // until getHasMore is false. A failure on a later page throws and the pages already
            // read are lost.
            while (true) {
                for (Metadata entry : result.getEntries()) {
                    children.add(new LocalFileInfo(this, entry));
                }
                if (!result.getHasMore()) {
                    break;
                }
                result = getClient().files().listFolderContinue(result.getCursor());
            }
            return children;
        } catch (DbxException e) {
            throw convert("dropbox listFiles", e);
        }
    }

    @Override
    public InputStream openInputStreamAt(FileItem file, long offset) throws FileException {
        try {
            // A positive offset starts a ranged download from that byte; zero or a negative offset
            // downloads the whole file.
            DbxDownloader<FileMetadata> downloader = offset > 0
                    ? getClient().files().downloadBuilder(toApiPath(file)).range(offset).start()
                    : getClient().files().download(toApiPath(file));
            return downloader.getInputStream();
        } catch (DbxException e) {
            throw convert("dropbox download", e);
        }
    }

    @Override
    public void writeFile(FileItem target, StreamSource input, String mimeType, long size, Long lastModified,
                          boolean overwrite, Cancellable cancellable, ProgressCallback progress)
            throws FileException, BareException {
        InputStream in = null;
        try {
            in = new ProgressInputStream(input.open(), 0, size, cancellable, progress);
            com.dropbox.core.v2.files.UploadBuilder builder = getClient().files().uploadBuilder(toApiPath(target))
                    .withMode(overwrite ? WriteMode.OVERWRITE : WriteMode.ADD);
            if (lastModified != null && lastModified >= 0) {
                // Milliseconds are cut off because the API keeps client times in whole seconds:
                // 12345678 becomes 12345000.
                builder.withClientModified(new Date(lastModified / 1000 * 1000));
            }
            builder.uploadAndFinish(in);
        } catch (IOException e) {
            // A BareException raised inside the progress stream arrives here as the cause of an
            // IOException and is rethrown unchanged; other I/O failures while reading or uploading
            // become NetworkException.
            if (e.getCause() instanceof BareException) {
                throw (BareException) e.getCause();
            }
            throw new NetworkException("dropbox upload", e);
        } catch (DbxException e) {
            throw convert("dropbox upload", e);
        } finally {
            // Runs on success and on failure; in is still null when opening the source failed.
            StreamUtils.closeQuietly(in);
        }
    }

    @Override
    public void copyFile(FileItem source, FileItem target, Cancellable cancellable, ProgressCallback progress)
            throws FileException {
        try {
            // The server copies in a single call, so progress is reported as done only after it
            // returns, and cancellable is never checked.
            getClient().files().copyV2(toApiPath(source), toApiPath(target));
            reportDone(source, progress);
        } catch (DbxException e) {
            throw convert("dropbox copy", e);
        }
    }

    @Override
    public void moveFile(FileItem source, FileItem target, Cancellable cancellable, ProgressCallback progress)
            throws FileException {
        try {
            getClient().files().moveV2(toApiPath(source), toApiPath(target));
            reportDone(source, progress);
        } catch (DbxException e) {
            throw convert("dropbox move", e);
        }
    }

    @Override
    public void deleteFile(FileItem file) throws FileException {
        try {
            getClient().files().deleteV2(toApiPath(file));
        } catch (DbxException e) {
            throw convert("dropbox delete", e);
        }
    }

    @Override
    public boolean createFolder(FileItem folder) {
        try {
            // Every failure, including one to build the client, is printed and turned into false
            // rather than thrown.
            getClient().files().createFolderV2(toApiPath(folder));
            return true;
        } catch (DbxException | FileException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public FileStats getRootItem() throws FileException {
        try {
            SpaceUsage usage = getClient().users().getSpaceUsage();
            // The total comes from an individual or a team allocation; any other kind of
            // allocation gives 0.
            long total = usage.getAllocation().isIndividual()
                    ? usage.getAllocation().getIndividualValue().getAllocated()
                    : usage.getAllocation().isTeam() ? usage.getAllocation().getTeamValue().getAllocated() : 0;
            return new FileStats(total, usage.getUsed());
        } catch (DbxException e) {
            throw convert("dropbox space", e);
        }
    }
}
