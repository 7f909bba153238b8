/*
 * Writes a 4096-byte file to the app's files folder, starts HttpESFileServerService with that
 * file's location the way the list does, and drives the service by hand through Robolectric's
 * ServiceController. It then asks over HTTP for bytes 1000 to 1499 at the address buildUri gives
 * for the service locator's port. The answer must be a 206 with the matching Content-Range header,
 * and its body must equal that slice of the written data; the service is destroyed whatever the
 * outcome.
 */
package com.velvatra.ezfiles.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileSessionFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

/** A file streamed through the local HTTP server; a range request gets exactly its bytes. */
@RunWith(RobolectricTestRunner.class)
public class MediaServerRangeTest {

    @Test
    public void rangeRequestIsAnsweredWithTheRightBytes() throws Exception {
        Application context = RuntimeEnvironment.getApplication();
        File file = new File(context.getFilesDir(), "clip.bin");
        byte[] data = new byte[4096];
        for (int i = 0; i < data.length; i++) {
            // Each byte is its index times 7 cut to 8 bits, so a slice read at the wrong offset
            // differs: index 1000 holds 7000 mod 256 = 88, and index 1001 holds 95.
            data[i] = (byte) (i * 7);
        }
        Files.write(file.toPath(), data);

        FileSession session = FileSessionFactory.forFile(file);
        FileItem item = session.getItem(file.getAbsolutePath());
        // Started the way the list starts it for a video it streams (FileListFragment.createExternalIntent).
        HttpESFileServerService.start(context, item.getLocation(), item.getLocationKey(), false, true, false, null);
        // Robolectric records started services without running them, so the intent queued by start
        // is taken back and delivered by hand to create and onStartCommand before isRunning is
        // checked.
        Intent started = shadowOf(context).getNextStartedService();
        ServiceController<HttpESFileServerService> controller =
                Robolectric.buildService(HttpESFileServerService.class, started).create().startCommand(0, 1);
        assertTrue(HttpESFileServerService.isRunning());
        try {
            Uri uri = HttpESFileServerService.buildUri(ServiceLocator.getInstance(context).getPort(), item);
            assertEquals("localhost", uri.getHost());
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            // The range end is inclusive, so 1000-1499 asks for 500 bytes, matching
            // copyOfRange(1000, 1500), whose end is exclusive.
            connection.setRequestProperty("Range", "bytes=1000-1499");
            assertEquals(206, connection.getResponseCode());
            assertEquals("bytes 1000-1499/4096", connection.getHeaderField("Content-Range"));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    body.write(buffer, 0, n);
                }
            }
            assertArrayEquals(Arrays.copyOfRange(data, 1000, 1500), body.toByteArray());
        } finally {
            controller.destroy();
        }
    }
}
