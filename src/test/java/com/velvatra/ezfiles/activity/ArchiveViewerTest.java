package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.dialog.ChoosePathDialog;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.fragment.ArchiveViewerFragment;
import com.velvatra.ezfiles.fragment.FileListFragment;
import com.velvatra.ezfiles.provider.MyFileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** A ZIP opened with the app is browsed in the archive viewer, and one entry is extracted from it. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveViewerTest {

    @Test
    public void browsesAZipAndExtractsOneEntry() throws Exception {
        FolderMenus.bindCommandService();
        FolderMenus.mountMainStorage();
        FolderScreen screen = new FolderScreen("ArchiveViewerTest");
        File zip = zipBesideOut(screen, "trip.zip", "notes.txt", "packing list", "album/a.jpg", "jpeg a");
        File target = new File(screen.folder, "Out");

        // another app views the ZIP: the system hands it to the app's activity that takes it
        Context context = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(zip), "application/zip")
                .setPackage(context.getPackageName());
        boolean offered = false;
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(view, 0)) {
            offered |= info.activityInfo.name.equals(LaunchESFileActivity.class.getName());
        }
        assertTrue(offered);
        openViewer(screen, view.setClass(context, LaunchESFileActivity.class));
        assertTrue(AppLauncher.waitFor(() -> screen.names().contains("notes.txt") && screen.names().contains("album"), 10000));

        extractToOut(screen, "notes.txt");
        File extracted = new File(target, "notes.txt");
        // the entry is written after its file is made: wait for all its bytes
        assertTrue(AppLauncher.waitFor(() -> extracted.length() == "packing list".length(), 15000));
        assertEquals("packing list", FolderMenus.read(extracted));
        assertTrue(!new File(target, "album").exists());
    }

    /** From another app's provider: a content:// ZIP is browsed through its descriptor, one entry extracted. */
    @Test
    @Config(shadows = ArchiveViewerTest.DescriptorShadow.class, instrumentedPackages = "org.apache.commons.compress.archivers.zip")
    public void browsesAProvidedZipAndExtractsOneEntry() throws Exception {
        FolderMenus.bindCommandService();
        FolderMenus.mountMainStorage();
        FolderScreen screen = new FolderScreen("ArchiveViewerTestProvided");
        File zip = zipBesideOut(screen, "shared.zip", "docs/readme.txt", "read me");
        File target = new File(screen.folder, "Out");

        Context context = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(MyFileProvider.getUriForFile(zip), "application/zip")
                .setPackage(context.getPackageName());
        assertEquals(LaunchESFileActivity.class.getName(),
                context.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        openViewer(screen, view.setClass(context, LaunchESFileActivity.class));
        assertTrue(AppLauncher.waitFor(() -> screen.names().contains("docs"), 10000));
        screen.tap("docs");
        assertTrue(AppLauncher.waitFor(() -> screen.names().contains("readme.txt"), 10000));

        extractToOut(screen, "readme.txt");
        // an entry keeps its path inside the archive
        File extracted = new File(target, "docs/readme.txt");
        assertTrue(AppLauncher.waitFor(() -> extracted.length() == "read me".length(), 15000));
        assertEquals("read me", FolderMenus.read(extracted));
    }

    /** A ZIP named name in the screen's folder holding the entries (name, text, ...), beside an empty "Out". */
    private static File zipBesideOut(FolderScreen screen, String name, String... entries) throws IOException {
        File zip = new File(screen.folder, name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes("UTF-8"));
            }
        }
        assertTrue(new File(screen.folder, "Out").mkdir());
        return zip;
    }

    /** The app started by the system with the viewing intent shows the archive viewer. */
    private static void openViewer(FolderScreen screen, Intent view) throws Exception {
        AppLauncher.disconnectNetwork();
        AppLauncher.grantStorage();
        screen.main = (MainESFileActivity) new AppLauncher().start(view);
        screen.list = (FileListFragment) screen.main.getCurrentFragment();
        assertTrue(screen.list instanceof ArchiveViewerFragment);
    }

    /** Selects one entry, taps Extract and picks the test folder's "Out" in the folder dialog. */
    private static void extractToOut(FolderScreen screen, String name) throws Exception {
        FolderMenus.select(screen, name);
        FolderMenus.bottom(screen, R.id.menu_extract);
        ChoosePathDialog choose = FolderMenus.dialog(screen.main, ChoosePathDialog.class);
        FolderMenus.openFolder(choose, StorageVolume2.mainStorage);
        FolderMenus.openFolder(choose, screen.folder.getName());
        FolderMenus.openFolder(choose, "Out");
        FolderMenus.ok(choose);
    }

    /**
     * Robolectric's ParcelFileDescriptor has no native dup: a detached descriptor number stays open
     * (its file is kept) and fromFd opens the same file again through /proc/self/fd.
     */
    @Implements(ParcelFileDescriptor.class)
    public static class DescriptorShadow extends ShadowParcelFileDescriptor {
        private static final List<ParcelFileDescriptor> detached = new ArrayList<>();
        @RealObject
        private ParcelFileDescriptor real;

        @Implementation
        protected int detachFd() {
            detached.add(real);
            return getFd();
        }

        @Implementation
        protected static ParcelFileDescriptor fromFd(int fd) throws IOException {
            return ParcelFileDescriptor.open(new File("/proc/self/fd/" + fd), ParcelFileDescriptor.MODE_READ_ONLY);
        }
    }
}
