/*
 * Wraps the window, progress bar and cookie calls that exist from API 21 on, and looks up one SAF
 * document by its Uri in two styles. Both lookups query the Uri with DocumentInfo.PROJECTION,
 * build a DocumentInfo from the first row only, and close the cursor in a finally block whatever
 * the outcome. resolve reports the outcome as a status code, while checkDocument returns the info
 * or throws. Both use isNotFound, so a provider failure that names a missing file counts as "does
 * not exist" rather than as an error.
 */
package com.velvatra.ezfiles.storage;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.widget.ProgressBar;

import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.exception.FileExceptionMapper;
import com.velvatra.ezfiles.exception.StorageException;
import com.velvatra.ezfiles.filesystem.DocumentInfo;

import java.io.FileNotFoundException;

/**
 * Calls that exist only from API 21 on (status bar color, progress tints, cookie removal), and
 * the lookup of a single SAF document by its Uri.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class DocumentResolver {
    /**
     * The query failed for a reason other than a missing document.
     */
    public static final int STATUS_ERROR = 0;
    public static final int STATUS_EXISTS = 1;
    public static final int STATUS_NOT_EXIST = 2;

    /**
     * info is set only when status is STATUS_EXISTS.
     */
    public static class ResolvedDocument {
        /**
         * One of the STATUS_ constants above.
         */
        public final int status;
        public final DocumentInfo info;

        ResolvedDocument(int status, DocumentInfo info) {
            this.status = status;
            this.info = info;
        }
    }

    /**
     * Without FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS the window does not draw the status bar
     * background, so the color set next would not show.
     */
    public static void setStatusBarColor(Window window, int color) {
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
    }

    public static void setProgressTint(ProgressBar progressBar, ColorStateList tint) {
        progressBar.setProgressTintList(tint);
    }

    public static void setProgressBackgroundTint(ProgressBar progressBar, ColorStateList tint) {
        progressBar.setProgressBackgroundTintList(tint);
    }

    /**
     * The platform removes the cookies asynchronously and then tells callback whether any were
     * removed.
     */
    public static void removeAllCookies(ValueCallback<Boolean> callback) {
        CookieManager.getInstance().removeAllCookies(callback);
    }

    /**
     * A row means the document exists. No row, or a provider that reports the document as not
     * found, means it does not. Any other failure gives STATUS_ERROR.
     */
    public static ResolvedDocument resolve(ContentResolver resolver, Uri documentUri) {
        Cursor cursor = null;
        try {
            cursor = resolver.query(documentUri, DocumentInfo.PROJECTION, null, null, null);
            // A null cursor says nothing about the document, so it counts as an error, not as a
            // missing document.
            if (cursor == null) {
                return new ResolvedDocument(STATUS_ERROR, null);
            }
            // Any rows after the first are ignored.
            if (cursor.moveToFirst()) {
                return new ResolvedDocument(STATUS_EXISTS, new DocumentInfo(cursor));
            }
            return new ResolvedDocument(STATUS_NOT_EXIST, null);
        } catch (Exception e) {
            // isNotFound accepts the exception itself, its cause, or its message as signs of a
            // missing document.
            if (isNotFound(e)) {
                return new ResolvedDocument(STATUS_NOT_EXIST, null);
            }
            return new ResolvedDocument(STATUS_ERROR, null);
        } finally {
            if (cursor != null) {
                // A failure while closing is swallowed, so it cannot replace the result already
                // returned.
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Throws StorageException when the document does not exist and a mapped FileException when it
     * cannot be queried.
     */
    public static DocumentInfo checkDocument(Context context, Uri documentUri) throws FileException {
        // Checked up front, so a null Uri gives a plain FileException rather than whatever the
        // query would throw.
        if (documentUri == null) {
            throw new FileException("document uri is null");
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(documentUri, DocumentInfo.PROJECTION, null, null, null);
            if (cursor == null) {
                throw new FileException("query return null");
            }
            if (!cursor.moveToFirst()) {
                throw new StorageException("document not exist : " + documentUri);
            }
            return new DocumentInfo(cursor);
        } catch (FileException e) {
            throw e;
        } catch (Exception e) {
            if (isNotFound(e)) {
                throw new StorageException("document not exist : " + documentUri);
            }
            // The message records the exception's simple class name and its own message, and the
            // original is handed to the mapper as well.
            throw FileExceptionMapper.mapException("checkDocument : " + e.getClass().getSimpleName() + ":" + e.getMessage(), e);
        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * The message test counts any exception whose text contains "FileNotFoundException", such as
     * an IllegalArgumentException carrying that text, as a missing document; a null message leaves
     * only the type and cause checks.
     */
    private static boolean isNotFound(Exception e) {
        if (e instanceof FileNotFoundException || e.getCause() instanceof FileNotFoundException) {
            return true;
        }
        return e.getMessage() != null && e.getMessage().contains("FileNotFoundException");
    }
}
