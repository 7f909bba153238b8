package com.velvatra.ezfiles.operation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.PathUtils;

import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Jobs 5 and 6: compress a selection to a ZIP; extract ZIP, GZ, TGZ, XZ and TXZ archives. */
@RunWith(RobolectricTestRunner.class)
public class CompressExtractTest {

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void compressesTheSelectionToAZip() throws Exception {
        OpsHost host = new OpsHost();
        File dir = OpsHost.folder("Project");
        OpsHost.write(dir, "readme.txt", "read me");
        OpsHost.write(dir, "src/main.c", "int main;");
        OpsHost.write(dir, "other.txt", "not selected");
        FileSession session = OpsHost.session(dir);

        FileSelectionCommand compress = FileSelectionCommand.create();
        compress.load(session, Arrays.asList(OpsHost.item(new File(dir, "readme.txt")), OpsHost.item(new File(dir, "src"))),
                host.listener());
        compress.setName("Bundle");
        assertEquals(Command.CommandResult.SUCCESS, host.run(compress, true));

        File zip = new File(dir, "Bundle.zip");
        assertTrue(zip.isFile());
        Map<String, String> entries = new HashMap<>();
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry entry : java.util.Collections.list(file.entries())) {
                entries.put(entry.getName(), entry.isDirectory() ? "" : new String(file.getInputStream(entry).readAllBytes(), "UTF-8"));
            }
        }
        assertEquals("read me", entries.get("readme.txt"));
        assertEquals("int main;", entries.get("src/main.c"));
        assertTrue(entries + "", !entries.containsKey("other.txt"));
    }

    private static Command.CommandResult extract(OpsHost host, File archive, String destDir) throws Exception {
        FileSession session = OpsHost.session(archive);
        ArchiveTask task = ArchiveTask.create();
        task.init(ArchiveTask.detectFormat(archive.getName()), archive.getName(), null, archive.getAbsolutePath(),
                session, destDir, null, host.listener());
        return host.run(task, true);
    }

    @Test
    public void extractsZipGzTgzXzAndTxz() throws Exception {
        OpsHost host = new OpsHost();
        File dir = OpsHost.folder("Downloads");

        File zip = new File(dir, "photos.zip");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("album/a.jpg"));
            out.write("jpeg a".getBytes("UTF-8"));
            out.closeEntry();
            out.putNextEntry(new ZipEntry("list.txt"));
            out.write("a.jpg".getBytes("UTF-8"));
            out.closeEntry();
        }
        byte[] tar = "tar bytes".getBytes("UTF-8");
        try (OutputStream out = new GzipCompressorOutputStream(new FileOutputStream(new File(dir, "log.txt.gz")))) {
            out.write("gz text".getBytes("UTF-8"));
        }
        try (OutputStream out = new GzipCompressorOutputStream(new FileOutputStream(new File(dir, "site.tgz")))) {
            out.write(tar);
        }
        try (OutputStream out = new XZCompressorOutputStream(new FileOutputStream(new File(dir, "data.csv.xz")))) {
            out.write("xz text".getBytes("UTF-8"));
        }
        try (OutputStream out = new XZCompressorOutputStream(new FileOutputStream(new File(dir, "backup.txz")))) {
            out.write(tar);
        }

        // ZIP to a new folder named after the archive (the "extract to folder" choice)
        String auto = PathUtils.stripExtension(zip.getAbsolutePath());
        assertEquals(Command.CommandResult.SUCCESS, extract(host, zip, auto));
        assertEquals("jpeg a", read(new File(auto, "album/a.jpg")));
        assertEquals("a.jpg", read(new File(auto, "list.txt")));

        // the single-stream formats here
        assertEquals(Command.CommandResult.SUCCESS, extract(host, new File(dir, "log.txt.gz"), dir.getAbsolutePath()));
        assertEquals("gz text", read(new File(dir, "log.txt")));
        assertEquals(Command.CommandResult.SUCCESS, extract(host, new File(dir, "site.tgz"), dir.getAbsolutePath()));
        assertArrayEquals(tar, Files.readAllBytes(new File(dir, "site.tar").toPath()));
        assertEquals(Command.CommandResult.SUCCESS, extract(host, new File(dir, "data.csv.xz"), dir.getAbsolutePath()));
        assertEquals("xz text", read(new File(dir, "data.csv")));
        // TXZ into a chosen folder
        File chosen = OpsHost.folder("Restored");
        assertEquals(Command.CommandResult.SUCCESS, extract(host, new File(dir, "backup.txz"), chosen.getAbsolutePath()));
        assertArrayEquals(tar, Files.readAllBytes(new File(chosen, "backup.tar").toPath()));
    }
}
