package com.velvatra.ezfiles.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.velvatra.ezfiles.cache2.FileUri;
import com.velvatra.ezfiles.cache2.LocalManager;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.FolderItem;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/**
 * Content URIs for the files this app hands to other apps (share, pick, open with). A local file is
 * content://AUTHORITY/file/absolute/path; an item of a granted document tree is
 * content://AUTHORITY/doc/(its document URI). Other apps read them through the URI permission the
 * intent grants; the provider opens the file or forwards to the document's own provider.
 */
public class MyFileProvider extends ContentProvider {
    public static final String AUTHORITY = "com.explorer.filemanager.file.explorer.ex.fileprovider";

    private static final String FILE_SEGMENT = "file";
    private static final String DOC_SEGMENT = "doc";
    /**
     * Used when a caller passes a null projection.
     */
    private static final String[] DEFAULT_PROJECTION = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    public static Uri getUriForFile(File file) {
        return new Uri.Builder().scheme("content").authority(AUTHORITY)
                .path("/" + FILE_SEGMENT + file.getAbsolutePath()).build();
    }

    /** Null when the item's document URI cannot be had. */
    public static Uri getUriForFolderItem(FolderItem item) {
        try {
            Uri documentUri = item.getUri();
            // appendPath encodes the whole document URI, slashes included, as one path segment,
            // which is why getDocumentUri expects exactly two segments.
            return new Uri.Builder().scheme("content").authority(AUTHORITY)
                    .appendPath(DOC_SEGMENT).appendPath(documentUri.toString()).build();
        } catch (FileException e) {
            return null;
        }
    }

    public static boolean isProviderUri(Uri uri) {
        return uri != null && "content".equals(uri.getScheme()) && AUTHORITY.equals(uri.getAuthority());
    }

    /** A URI of getUriForFile. */
    public static boolean isFileUri(Uri uri) {
        if (!isProviderUri(uri)) {
            return false;
        }
        List<String> segments = uri.getPathSegments();
        // More than one segment is required, so a URI of just "file" with no path is not a file
        // URI.
        return segments.size() > 1 && FILE_SEGMENT.equals(segments.get(0));
    }

    /** A plain file:// URI, the way files were handed out before content URIs. */
    public static boolean isLegacyFileUri(Uri uri) {
        return uri != null && "file".equals(uri.getScheme()) && uri.getPath() != null;
    }

    /** The volume and path of a file URI of either kind; null for other URIs. */
    public static FileUri getFileUri(Uri uri) {
        String path = getFilePath(uri);
        // Only paths that PathUtils.isNormalized accepts are mapped to a volume.
        if (path == null || !PathUtils.isNormalized(path)) {
            return null;
        }
        // When no LocalManager instance exists, every path falls back to the system volume.
        StorageVolume2 volume = LocalManager.getInstance() != null
                ? LocalManager.getInstance().getLocationForPath(path) : StorageVolume2.system;
        return new FileUri(volume, path);
    }

    private static String getFilePath(Uri uri) {
        if (isFileUri(uri)) {
            // Drops the leading "/file" and keeps the slash that follows it; for example,
            // /file/storage/x.txt gives /storage/x.txt.
            return uri.getPath().substring(FILE_SEGMENT.length() + 1);
        }
        if (isLegacyFileUri(uri)) {
            return uri.getPath();
        }
        return null;
    }

    private static Uri getDocumentUri(Uri uri) {
        if (!isProviderUri(uri)) {
            return null;
        }
        List<String> segments = uri.getPathSegments();
        if (segments.size() == 2 && DOC_SEGMENT.equals(segments.get(0))) {
            // getPathSegments returns decoded segments, so parsing the second one gives back the
            // document URI that getUriForFolderItem wrapped.
            return Uri.parse(segments.get(1));
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Uri documentUri = getDocumentUri(uri);
        if (documentUri != null) {
            // Only the projection is passed on; selection, arguments and sort order are dropped.
            return getContext().getContentResolver().query(documentUri,
                    projection == null ? DEFAULT_PROJECTION : projection, null, null, null);
        }
        String path = getFilePath(uri);
        if (path == null) {
            // A URI of neither form gives no cursor.
            return null;
        }
        File file = new File(path);
        if (projection == null) {
            projection = DEFAULT_PROJECTION;
        }
        // Only DISPLAY_NAME and SIZE are answered; other columns are dropped and the arrays are
        // trimmed to the count. For example, {SIZE, "x", DISPLAY_NAME} gives the columns SIZE and
        // DISPLAY_NAME.
        String[] columns = new String[projection.length];
        Object[] values = new Object[projection.length];
        int count = 0;
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                columns[count] = OpenableColumns.DISPLAY_NAME;
                values[count++] = file.getName();
            } else if (OpenableColumns.SIZE.equals(column)) {
                columns[count] = OpenableColumns.SIZE;
                // File.length gives 0 for a file that does not exist, so a missing file still
                // returns a row.
                values[count++] = file.length();
            }
        }
        String[] outColumns = new String[count];
        Object[] outValues = new Object[count];
        System.arraycopy(columns, 0, outColumns, 0, count);
        System.arraycopy(values, 0, outValues, 0, count);
        // Always exactly one row, for the one file.
        MatrixCursor cursor = new MatrixCursor(outColumns, 1);
        cursor.addRow(outValues);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        Uri documentUri = getDocumentUri(uri);
        if (documentUri != null) {
            return getContext().getContentResolver().getType(documentUri);
        }
        String path = getFilePath(uri);
        if (path == null) {
            return null;
        }
        String mime = FileUtils.mimeFromPath(path);
        // Paths whose type FileUtils cannot tell are served as generic binary data.
        return mime != null ? mime : "application/octet-stream";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Uri documentUri = getDocumentUri(uri);
        if (documentUri != null) {
            // Forwarded with the caller's mode, so the document's own provider decides what access
            // is allowed.
            return getContext().getContentResolver().openFileDescriptor(documentUri, mode);
        }
        String path = getFilePath(uri);
        if (path == null) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        // parseMode turns mode strings such as "r" or "rw" into open flags and throws
        // IllegalArgumentException for an unknown mode.
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No insert");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No delete");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No update");
    }
}
