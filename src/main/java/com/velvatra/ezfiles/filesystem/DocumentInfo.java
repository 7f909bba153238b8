/*
 * Holds one document row read from a documents-provider cursor, or a synthesized directory entry,
 * and answers type and writability questions from its MIME type and flags.
 */
package com.velvatra.ezfiles.filesystem;

import android.database.Cursor;
import android.provider.DocumentsContract.Document;
import android.text.TextUtils;

public class DocumentInfo {

    /**
     * The constructor reads columns by position, so this order must stay in step with indexes 0 to
     * 5 there.
     */
    public static final String[] PROJECTION = new String[] {
            Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME,
            Document.COLUMN_MIME_TYPE,
            Document.COLUMN_LAST_MODIFIED,
            Document.COLUMN_SIZE,
            Document.COLUMN_FLAGS
    };

    public final String documentId;
    public final String displayName;
    public final String mimeType;
    public final long lastModified;
    public final long size;
    public final int flags;

    public DocumentInfo(Cursor c) {
        documentId = c.getString(0);
        displayName = c.getString(1);
        mimeType = c.getString(2);
        // Null numeric columns become 0, while null string columns stay null.
        lastModified = c.isNull(3) ? 0 : c.getLong(3);
        size = c.isNull(4) ? 0 : c.getLong(4);
        flags = c.isNull(5) ? 0 : c.getInt(5);
    }

    /**
     * Synthesizes a directory entry with the given document id and display name.
     */
    public DocumentInfo(String fakePath, String displayName) {
        this.documentId = fakePath;
        this.displayName = displayName;
        this.mimeType = Document.MIME_TYPE_DIR;
        this.lastModified = 0;
        this.size = 0;
        this.flags = 0;
    }

    /**
     * An empty MIME type is never writable; otherwise any of delete support, write support, or
     * create support on a directory makes it writable, so a file carrying only the create flag is
     * not.
     */
    static boolean isWritable(String mimeType, int flags) {

        if (TextUtils.isEmpty(mimeType)) {
            return false;
        }

        if ((flags & Document.FLAG_SUPPORTS_DELETE) != 0) {
            return true;
        }

        if (Document.MIME_TYPE_DIR.equals(mimeType)
                && (flags & Document.FLAG_DIR_SUPPORTS_CREATE) != 0) {
            return true;
        }

        if (!TextUtils.isEmpty(mimeType) && (flags & Document.FLAG_SUPPORTS_WRITE) != 0) {
            return true;
        }

        return false;
    }

    public boolean hasMimeType() {
        return !TextUtils.isEmpty(mimeType);
    }

    public boolean canWrite() {
        return isWritable(mimeType, flags);
    }

    /**
     * A synthesized entry always counts as a directory.
     */
    public boolean isDirectory() {
        return Document.MIME_TYPE_DIR.equals(mimeType);
    }
}
