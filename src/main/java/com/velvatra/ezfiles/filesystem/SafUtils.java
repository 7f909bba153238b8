package com.velvatra.ezfiles.filesystem;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.UriPermission;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.text.TextUtils;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.StorageVolumes;
import com.velvatra.ezfiles.cache2.LocalManager;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.DecodeException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.exception.FileExceptionMapper;
import com.velvatra.ezfiles.exception.ParseException2;
import com.velvatra.ezfiles.exception.SecurityFileException;
import com.velvatra.ezfiles.exception.StorageException;
import com.velvatra.ezfiles.exception.UnsupportedFileException;
import com.velvatra.ezfiles.progress.ProgressCallback;
import com.velvatra.ezfiles.storage.DocumentStorageHelper;
import com.velvatra.ezfiles.util.Cancellable;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Storage Access Framework helpers. A volume's access is the tree Uri the user granted for it,
 * kept by the system as a persisted Uri permission; a document id is the tree's volume id, ":",
 * and the path below the volume root (the externalstorage provider's scheme), for example
 * "1234-5678:DCIM/a.jpg" for /storage/1234-5678/DCIM/a.jpg.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class SafUtils {
    private static final String PRIMARY_VOLUME_ID = "primary";

    // ---------------------------------------------------------------- granted roots

    /**
     * The id the externalstorage provider gives the volume: "primary" for main storage,
     * otherwise its uuid, or the "/storage/XXXX" segment of its path.
     */
    private static String getVolumeId(Context context, StorageVolume2 volume) {
        if (volume == null) {
            return null;
        }
        if (volume.getType() == StorageLocation.MAINSTORAGE) {
            return PRIMARY_VOLUME_ID;
        }
        String uuid = LocalManager.getInstance().getLocationUuid(volume);
        if (!TextUtils.isEmpty(uuid)) {
            return uuid;
        }
        String path = volume.getPath();
        if (path != null) {
            return StorageVolumes.getVolumeId(context, path);
        }
        return null;
    }

    private static String getTreeVolumeId(Uri treeUri) {
        String treeId = getTreeDocumentId(treeUri);
        if (treeId == null) {
            return null;
        }
        int colon = treeId.indexOf(':');
        return colon < 0 ? treeId : treeId.substring(0, colon);
    }

    private static String getTreeDocumentId(Uri treeUri) {
        try {
            return DocumentsContract.getTreeDocumentId(treeUri);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static UriPermission findRootPermission(Context context, StorageVolume2 volume) {
        String volumeId = getVolumeId(context, volume);
        if (volumeId == null) {
            return null;
        }
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            // only the tree of the volume's root: a folder picked below it is no access to the volume
            String treeId = getTreeDocumentId(permission.getUri());
            if (volumeId.equals(treeId) || (volumeId + ":").equals(treeId)) {
                return permission;
            }
        }
        return null;
    }

    /**
     * The granted tree Uri of the volume as a string, or null when none is granted.
     */
    public static String getRootUriString(Context context, StorageVolume2 volume) {
        UriPermission permission = findRootPermission(context, volume);
        return permission != null ? permission.getUri().toString() : null;
    }

    /**
     * True when a tree is granted for the volume with both read and write access.
     */
    public static boolean isRootAccessible(Context context, StorageVolume2 volume) {
        UriPermission permission = findRootPermission(context, volume);
        return permission != null && permission.isReadPermission() && permission.isWritePermission();
    }

    /**
     * Gives up the volume's granted tree, so access must be requested again.
     */
    public static void clearRootUri(Context context, StorageVolume2 volume) {
        UriPermission permission = findRootPermission(context, volume);
        if (permission == null) {
            return;
        }
        int flags = 0;
        if (permission.isReadPermission()) {
            flags |= android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION;
        }
        if (permission.isWritePermission()) {
            flags |= android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        }
        try {
            context.getContentResolver().releasePersistableUriPermission(permission.getUri(), flags);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * The path of a document or tree the externalstorage provider serves from main storage or the
     * SD card (a folder another app views), or null for other documents.
     */
    public static String getLocalPath(Context context, Uri documentUri) {
        if (!"com.android.externalstorage.documents".equals(documentUri.getAuthority())) {
            return null;
        }
        String docId;
        try {
            // a bare tree address (no document part) names the tree's own folder
            docId = DocumentsContract.isTreeUri(documentUri) && documentUri.getPathSegments().size() == 2
                    ? DocumentsContract.getTreeDocumentId(documentUri) : DocumentsContract.getDocumentId(documentUri);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = docId.indexOf(':');
        for (StorageVolume2 volume : new StorageVolume2[]{StorageVolume2.mainStorage, StorageVolume2.sdCard}) {
            if (colon > 0 && docId.substring(0, colon).equals(getVolumeId(context, volume))) {
                return docIdToPath(volume.getPath(), docId);
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- ids and uris

    /**
     * Document id of path inside a volume whose root is rootPath, for the given tree.
     */
    private static String toDocumentId(Uri treeUri, String rootPath, String path) throws FileException {
        String treeId = getTreeDocumentId(treeUri);
        if (treeId == null) {
            throw new DecodeException(new IllegalArgumentException("not a tree uri: " + treeUri));
        }
        String relative;
        if (rootPath == null || PathUtils.isSameFilePath(rootPath, path)) {
            relative = rootPath == null ? PathUtils.removeLeadingSeparator(path) : "";
        } else if (PathUtils.isSubdirectory(rootPath, path)) {
            relative = PathUtils.removeLeadingSeparator(PathUtils.getSubPath(rootPath, path));
        } else {
            throw new FileException("path outside of volume : " + path);
        }
        if (relative == null) {
            relative = "";
        }
        int colon = treeId.indexOf(':');
        if (colon >= 0) {
            return treeId.substring(0, colon + 1) + relative;
        }
        // A provider without the "volume:path" scheme: ids are paths below the tree's own id.
        return relative.length() == 0 ? treeId : treeId + "/" + relative;
    }

    /**
     * The inverse of the id scheme: the part after ':' joined to rootPath. An id without ':'
     * is taken as a path below rootPath.
     */
    public static String docIdToPath(String rootPath, String docId) {
        if (docId == null) {
            return null;
        }
        int colon = docId.indexOf(':');
        String relative = colon >= 0 ? docId.substring(colon + 1) : docId;
        if (TextUtils.isEmpty(relative)) {
            return rootPath;
        }
        return PathUtils.joinPath(rootPath, relative);
    }

    /**
     * Document Uri of path on a document volume (its paths start at "/" under the tree).
     */
    public static Uri buildDocumentUri(StorageVolume2 root, Uri treeUri, String path) throws FileException {
        if (treeUri == null) {
            throw new SecurityFileException("no granted tree for " + root);
        }
        String rootPath = root != null ? root.getPath() : null;
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, toDocumentId(treeUri, rootPath, path));
    }

    /**
     * The granted tree of a local entry's volume.
     */
    public static Uri getTreeUri(FileEntry entry) throws FileException {
        Uri treeUri = entry.getRootUri();
        if (treeUri == null) {
            throw new ParseException2("no tree uri below API 21");
        }
        return treeUri;
    }

    private static Uri getLocalDocumentUri(FileEntry entry) throws FileException {
        Uri treeUri = getTreeUri(entry);
        StorageVolume2 base = entry.getBaseLocation();
        String rootPath = base != null ? base.getPath() : null;
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, toDocumentId(treeUri, rootPath, entry.getAbsolutePath()));
    }

    /**
     * Document Uri of a local entry on a granted volume, or of an item of a document volume.
     */
    public static Uri getDocumentUri(FileItem item) throws FileException {
        if (item instanceof FileEntry) {
            return getLocalDocumentUri((FileEntry) item);
        }
        DocumentStorage storage = storageOf(item);
        if (storage == null) {
            throw new FileException("not a document item : " + item.getPath());
        }
        return buildDocumentUri(storage.getRoot(), storage.getTreeUri(), item.getPath());
    }

    private static DocumentStorage storageOf(FileItem item) {
        ThumbnailSource source = item.getProvider();
        return source instanceof DocumentStorage ? (DocumentStorage) source : null;
    }

    private static Uri getParentDocumentUri(DocumentStorage storage, FileItem item) throws FileException {
        return buildDocumentUri(storage.getRoot(), storage.getTreeUri(), item.getParentPath());
    }

    // ---------------------------------------------------------------- queries

    /**
     * Maps a provider failure to the exception kinds the callers tell apart.
     */
    private static FileException mapQueryException(String what, Exception e) {
        if (e instanceof SecurityException) {
            return new SecurityFileException(what + " : " + e.getMessage());
        }
        if (e instanceof UnsupportedOperationException) {
            return new UnsupportedFileException(e);
        }
        if (e instanceof IllegalArgumentException || e instanceof IllegalStateException) {
            return new DecodeException(e);
        }
        return FileExceptionMapper.mapException(what + " : " + e.getClass().getSimpleName() + ":" + e.getMessage(), e);
    }

    private static boolean isNotFound(Exception e) {
        if (e instanceof FileNotFoundException || e.getCause() instanceof FileNotFoundException) {
            return true;
        }
        return e.getMessage() != null && e.getMessage().contains("FileNotFoundException");
    }

    /**
     * Document info of uri, or null when the document does not exist.
     */
    private static DocumentInfo queryDocument(Context context, Uri uri) throws FileException {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, DocumentInfo.PROJECTION, null, null, null);
            if (cursor == null) {
                throw new FileException("query return null");
            }
            return cursor.moveToFirst() ? new DocumentInfo(cursor) : null;
        } catch (FileException e) {
            throw e;
        } catch (Exception e) {
            if (isNotFound(e)) {
                return null;
            }
            throw mapQueryException("queryDocument", e);
        } finally {
            StreamUtils.closeQuietly(cursor);
        }
    }

    /**
     * Null when the entry has no document.
     */
    public static DocumentInfo getDocumentInfo(Context context, FileEntry entry) throws FileException {
        return queryDocument(context, getLocalDocumentUri(entry));
    }

    /**
     * Rows of the children of the document parentUri; each row goes to the factory.
     */
    private interface RowFactory {
        FileItem create(Cursor cursor) throws FileException;
    }

    private static List<FileItem> queryChildDocuments(Context context, Uri treeUri, Uri parentUri, RowFactory factory) throws FileException {
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getDocumentId(parentUri));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(childrenUri, DocumentInfo.PROJECTION, null, null, null);
            if (cursor == null) {
                throw new FileException("query return null");
            }
            List<FileItem> list = new ArrayList<FileItem>();
            while (cursor.moveToNext()) {
                try {
                    list.add(factory.create(cursor));
                } catch (FileException e) {
                    // A row that does not map to a path below the parent is left out.
                    e.printStackTrace();
                }
            }
            return list;
        } catch (FileException e) {
            throw e;
        } catch (Exception e) {
            if (isNotFound(e)) {
                throw new StorageException("document not exist : " + parentUri);
            }
            throw mapQueryException("queryChildDocuments", e);
        } finally {
            StreamUtils.closeQuietly(cursor);
        }
    }

    /**
     * Children of a local directory listed through its volume's granted tree.
     */
    public static List<FileItem> listDocuments(final DocumentFileSystem fs, final FileEntry dir) throws FileException {
        final Uri treeUri = getTreeUri(dir);
        final StorageVolume2 root = dir.getBaseLocation();
        final String parent = dir.getAbsolutePath();
        return queryChildDocuments(dir.getContext(), treeUri, getLocalDocumentUri(dir), new RowFactory() {
            @Override
            public FileItem create(Cursor cursor) throws FileException {
                return new FileEntry(fs, treeUri, root, parent, cursor);
            }
        });
    }

    /**
     * Children of a directory of a document volume.
     */
    public static List<FileItem> queryChildren(final DocumentStorage storage, final FileItem parent) throws FileException {
        return queryChildDocuments(storage.getContext(), storage.getTreeUri(), getDocumentUri(parent), new RowFactory() {
            @Override
            public FileItem create(Cursor cursor) {
                return new FolderItem(storage, parent.getPath(), cursor);
            }
        });
    }

    /**
     * Capacity and free space of the provider root the tree belongs to.
     */
    public static FileStats queryRootStats(Context context, StorageVolume2 volume, Uri treeUri) throws FileException {
        if (treeUri == null) {
            throw new SecurityFileException("no granted tree for " + volume);
        }
        String volumeId = getTreeVolumeId(treeUri);
        Uri rootsUri = DocumentsContract.buildRootsUri(treeUri.getAuthority());
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(rootsUri, null, null, null, null);
            if (cursor == null) {
                throw new FileException("query return null");
            }
            int idColumn = cursor.getColumnIndex(DocumentsContract.Root.COLUMN_ROOT_ID);
            int docColumn = cursor.getColumnIndex(DocumentsContract.Root.COLUMN_DOCUMENT_ID);
            int availableColumn = cursor.getColumnIndex(DocumentsContract.Root.COLUMN_AVAILABLE_BYTES);
            int capacityColumn = cursor.getColumnIndex("capacity_bytes");
            while (cursor.moveToNext()) {
                String rootId = idColumn >= 0 ? cursor.getString(idColumn) : null;
                String rootDocId = docColumn >= 0 ? cursor.getString(docColumn) : null;
                boolean match = volumeId != null && (volumeId.equals(rootId)
                        || (rootDocId != null && volumeId.equals(rootDocId.indexOf(':') >= 0 ? rootDocId.substring(0, rootDocId.indexOf(':')) : rootDocId)));
                if (!match) {
                    continue;
                }
                long available = availableColumn >= 0 && !cursor.isNull(availableColumn) ? cursor.getLong(availableColumn) : -1;
                long capacity = capacityColumn >= 0 && !cursor.isNull(capacityColumn) ? cursor.getLong(capacityColumn) : -1;
                if (capacity >= 0 && available >= 0) {
                    return new FileStats(capacity, capacity - available);
                }
                FileStats stats = new FileStats();
                stats.freeBytes = available;
                return stats;
            }
            throw new StorageException("root not found : " + treeUri);
        } catch (FileException e) {
            throw e;
        } catch (Exception e) {
            throw mapQueryException("queryRootStats", e);
        } finally {
            StreamUtils.closeQuietly(cursor);
        }
    }

    /**
     * The document of file, found by name in its parent's listing: exactly, or ignoring case
     * when ignoreCase is set. Null when the parent holds no such document.
     */
    public static Uri resolveDocument(DocumentStorage storage, FileItem file, boolean ignoreCase) throws FileException {
        Uri treeUri = storage.getTreeUri();
        Uri parentUri = getParentDocumentUri(storage, file);
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, DocumentsContract.getDocumentId(parentUri));
        String name = file.getName();
        Cursor cursor = null;
        try {
            cursor = storage.getContext().getContentResolver().query(childrenUri, DocumentInfo.PROJECTION, null, null, null);
            if (cursor == null) {
                throw new FileException("query return null");
            }
            while (cursor.moveToNext()) {
                DocumentInfo info = new DocumentInfo(cursor);
                boolean same = ignoreCase ? name.equalsIgnoreCase(info.displayName) : name.equals(info.displayName);
                if (same) {
                    return DocumentsContract.buildDocumentUriUsingTree(treeUri, info.documentId);
                }
            }
            return null;
        } catch (FileException e) {
            throw e;
        } catch (Exception e) {
            if (isNotFound(e)) {
                return null;
            }
            throw mapQueryException("resolveDocument", e);
        } finally {
            StreamUtils.closeQuietly(cursor);
        }
    }

    // ---------------------------------------------------------------- streams

    public static ParcelFileDescriptor openFileDescriptor(Context context, Uri uri, String mode) throws FileException {
        try {
            ParcelFileDescriptor fd = context.getContentResolver().openFileDescriptor(uri, mode);
            if (fd == null) {
                throw new FileException("openFileDescriptor return null");
            }
            return fd;
        } catch (FileNotFoundException e) {
            throw new StorageException(e);
        } catch (FileException e) {
            throw e;
        } catch (Exception e) {
            throw mapQueryException("openFileDescriptor", e);
        }
    }

    /**
     * A stream positioned at offset.
     */
    public static InputStream openDocumentStream(Context context, FileItem file, long offset) throws FileException {
        ParcelFileDescriptor fd = openFileDescriptor(context, getDocumentUri(file), "r");
        InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(fd);
        if (offset > 0) {
            try {
                long skipped = 0;
                while (skipped < offset) {
                    long n = in.skip(offset - skipped);
                    if (n <= 0) {
                        break;
                    }
                    skipped += n;
                }
            } catch (IOException e) {
                StreamUtils.closeQuietly(in);
                throw new FileException(e);
            }
        }
        return in;
    }

    private static String mimeTypeOf(String name) {
        String mime = FileUtils.mimeFromPath(name);
        return TextUtils.isEmpty(mime) ? "application/octet-stream" : mime;
    }

    /**
     * Creates name in the parent document and returns the new document's Uri.
     */
    private static Uri createDocument(ContentResolver resolver, Uri parentUri, String mimeType, String name) throws FileException {
        try {
            Uri uri = DocumentsContract.createDocument(resolver, parentUri, mimeType, name);
            if (uri == null) {
                throw new FileException("createDocument return null : " + name);
            }
            return uri;
        } catch (FileException e) {
            throw e;
        } catch (Exception e) {
            if (isNotFound(e)) {
                throw new StorageException("parent not exist : " + parentUri);
            }
            throw mapQueryException("createDocument", e);
        }
    }

    /**
     * Opens file for writing, creating the document first when it does not exist yet.
     */
    public static OutputStream createOutputStream(DocumentStorage storage, FileItem file, boolean append) throws FileException {
        Context context = storage.getContext();
        Uri uri;
        if (file.exists()) {
            uri = getDocumentUri(file);
        } else {
            uri = createDocument(context.getContentResolver(), getParentDocumentUri(storage, file), mimeTypeOf(file.getName()), file.getName());
        }
        ParcelFileDescriptor fd = openFileDescriptor(context, uri, append ? "wa" : "wt");
        return new ParcelFileDescriptor.AutoCloseOutputStream(fd);
    }

    /**
     * Writes input into a new document for targetFile. With useTemp the data goes to a temporary
     * name first and the document is renamed once complete, so a failed copy leaves no partial
     * file under the target name. lastModified cannot be set through SAF and is not applied.
     */
    public static void writeDocument(DocumentStorage storage, FileItem targetFile, StreamSource input, long size,
                                     Long lastModified, boolean useTemp, Cancellable signal,
                                     ProgressCallback listener) throws FileException, BareException {
        Context context = storage.getContext();
        ContentResolver resolver = context.getContentResolver();
        String name = targetFile.getName();
        String createName = useTemp ? name + ".tmp" + System.currentTimeMillis() : name;
        Uri uri = createDocument(resolver, getParentDocumentUri(storage, targetFile), mimeTypeOf(name), createName);
        boolean done = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = input.open(0);
            out = new ParcelFileDescriptor.AutoCloseOutputStream(openFileDescriptor(context, uri, "w"));
            StreamUtils.copyWithProgress(in, out, size, signal, listener);
            out.close();
            out = null;
            if (useTemp) {
                Uri renamed;
                try {
                    renamed = DocumentsContract.renameDocument(resolver, uri, name);
                } catch (Exception e) {
                    throw mapQueryException("renameDocument", e);
                }
                if (renamed == null) {
                    throw new FileException("renameDocument return null : " + name);
                }
                uri = renamed;
            }
            done = true;
        } catch (IOException e) {
            throw FileExceptionMapper.mapException("writeDocument : " + e.getMessage(), e);
        } finally {
            StreamUtils.closeQuietly(in);
            StreamUtils.closeQuietly(out);
            if (!done) {
                try {
                    DocumentsContract.deleteDocument(resolver, uri);
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Creates folder as a directory document in its parent; false when the provider refuses.
     */
    public static boolean createDirectory(DocumentStorage storage, FileItem folder) {
        try {
            createDocument(storage.getContext().getContentResolver(), getParentDocumentUri(storage, folder),
                    DocumentsContract.Document.MIME_TYPE_DIR, folder.getName());
            return true;
        } catch (FileException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * A local entry of a granted volume that java.io may not write: its document, created in the
     * parent's document when missing, opened for writing.
     */
    public static OutputStream createLocalOutputStream(FileEntry entry) throws FileException {
        Context context = entry.getContext();
        Uri uri = entry.getFile().exists() ? getLocalDocumentUri(entry)
                : createDocument(context.getContentResolver(), getLocalParentDocumentUri(entry), mimeTypeOf(entry.getName()), entry.getName());
        return new ParcelFileDescriptor.AutoCloseOutputStream(openFileDescriptor(context, uri, "wt"));
    }

    /**
     * Creates a local entry of a granted volume as a directory document; false when refused.
     */
    public static boolean createLocalDirectory(FileEntry entry) {
        try {
            createDocument(entry.getContext().getContentResolver(), getLocalParentDocumentUri(entry),
                    DocumentsContract.Document.MIME_TYPE_DIR, entry.getName());
            return true;
        } catch (FileException e) {
            e.printStackTrace();
            return false;
        }
    }

    private static Uri getLocalParentDocumentUri(FileEntry entry) throws FileException {
        Uri treeUri = getTreeUri(entry);
        StorageVolume2 base = entry.getBaseLocation();
        return DocumentsContract.buildDocumentUriUsingTree(treeUri, toDocumentId(treeUri, base != null ? base.getPath() : null, entry.getParentPath()));
    }

    public static void deleteDocument(ThumbnailSource storage, FileItem file) throws FileException {
        Uri uri = getDocumentUri(file);
        boolean deleted;
        try {
            deleted = DocumentsContract.deleteDocument(storage.getContext().getContentResolver(), uri);
        } catch (Exception e) {
            if (isNotFound(e)) {
                throw new StorageException("document not exist : " + file.getPath());
            }
            throw mapQueryException("deleteDocument", e);
        }
        if (!deleted) {
            throw new FileException("deleteDocument failed : " + file.getPath());
        }
    }

    // ---------------------------------------------------------------- moves

    /**
     * Source and target share a parent, so the move is a rename of the document.
     */
    public static void moveBetweenVolumes(Context context, FileItem src, FileItem target, Cancellable signal, ProgressCallback listener) throws FileException {
        Uri uri = getDocumentUri(src);
        if (src.getName().equals(target.getName())) {
            return;
        }
        try {
            if (DocumentsContract.renameDocument(context.getContentResolver(), uri, target.getName()) == null) {
                throw new FileException("renameDocument return null : " + target.getName());
            }
        } catch (FileException e) {
            throw e;
        } catch (Exception e) {
            if (isNotFound(e)) {
                throw new StorageException("document not exist : " + src.getPath());
            }
            throw mapQueryException("renameDocument", e);
        }
    }

    /**
     * Different parents in one tree: the provider moves the document (API 24), and a changed name
     * is applied afterwards.
     */
    @TargetApi(24)
    public static void moveWithinVolume(Context context, FileItem src, FileItem target, Cancellable signal, ProgressCallback listener) throws FileException {
        DocumentStorage storage = storageOf(src);
        Uri srcUri = getDocumentUri(src);
        Uri srcParentUri = storage != null ? getParentDocumentUri(storage, src) : null;
        DocumentStorage targetStorage = storageOf(target);
        Uri targetParentUri = targetStorage != null ? getParentDocumentUri(targetStorage, target) : null;
        if (srcParentUri == null || targetParentUri == null) {
            throw new FileException("moveWithinVolume : not document items");
        }
        ContentResolver resolver = context.getContentResolver();
        Uri moved = DocumentStorageHelper.moveDocument(resolver, srcUri, srcParentUri, targetParentUri, src.getSize(), src.getLastModified());
        if (moved != null && !src.getName().equals(target.getName())) {
            try {
                DocumentsContract.renameDocument(resolver, moved, target.getName());
            } catch (Exception e) {
                throw mapQueryException("renameDocument", e);
            }
        }
    }

    /**
     * Between trees: copy through the storage, then delete the source.
     */
    public static void moveViaStorage(DocumentStorage storage, FileItem src, FileItem target, Cancellable signal, ProgressCallback listener) throws FileException {
        try {
            storage.copyFile(src, target, signal, listener);
        } catch (BareException e) {
            throw new FileException(e);
        }
        deleteDocument(storage, src);
    }
}
