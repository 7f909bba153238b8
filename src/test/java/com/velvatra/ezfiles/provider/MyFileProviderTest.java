/*
 * Writes a small text file under the app's files directory and asks MyFileProvider for its content
 * URI. It checks the mapping both ways: the URI is recognized as the provider's own, and it maps
 * back to the file's absolute path. The test then reads the bytes through the content resolver,
 * queries the display name and size columns, and asks for the mime type. The provider's open,
 * query and type lookups must all resolve to the same file.
 */
package com.velvatra.ezfiles.provider;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** A picked file is handed out as a content URI of MyFileProvider that opens to its bytes. */
@RunWith(RobolectricTestRunner.class)
public class MyFileProviderTest {

    @Test
    public void contentUriOpensToTheFileBytes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Registers the provider under its authority, so the content resolver routes the URI's
        // requests to it.
        Robolectric.setupContentProvider(MyFileProvider.class, MyFileProvider.AUTHORITY);

        // The name has spaces, so the round trip through the URI must keep them in both the path
        // and the display name.
        File file = new File(context.getFilesDir(), "notes from picker.txt");
        byte[] content = "picked file content".getBytes(StandardCharsets.UTF_8);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }

        Uri uri = MyFileProvider.getUriForFile(file);
        assertEquals("content", uri.getScheme());
        assertTrue(MyFileProvider.isProviderUri(uri));
        assertTrue(MyFileProvider.isFileUri(uri));
        // getFileUri turns the content URI back into one whose path is the original absolute path.
        assertEquals(file.getAbsolutePath(), MyFileProvider.getFileUri(uri).getPath());

        ByteArrayOutputStream read = new ByteArrayOutputStream();
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            byte[] buf = new byte[64];
            int n;
            // The loop ends when read returns -1 at the end of the stream; the 64-byte buffer
            // makes a short final read possible.
            while ((n = in.read(buf)) > 0) {
                read.write(buf, 0, n);
            }
        }
        assertArrayEquals(content, read.toByteArray());

        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        assertEquals("notes from picker.txt", cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
        // The size equals the 19 bytes written for "picked file content".
        assertEquals(content.length, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
        cursor.close();
        // The .txt name yields text/plain.
        assertEquals("text/plain", context.getContentResolver().getType(uri));
    }
}
