package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.dialog.ChoosePathDialog;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.fragment.ArchiveViewerFragment;
import com.velvatra.ezfiles.fragment.FileListFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Job 6: a ZIP opened with the app is browsed in the archive viewer, and one entry is extracted from it. */
@RunWith(RobolectricTestRunner.class)
public class ArchiveViewerTest {

    @Test
    public void browsesAZipAndExtractsOneEntry() throws Exception {
        FolderMenus.bindCommandService();
        FolderMenus.mountMainStorage();
        FolderScreen screen = new FolderScreen("ArchiveViewerTest");
        File zip = new File(screen.folder, "trip.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("notes.txt"));
            out.write("packing list".getBytes("UTF-8"));
            out.putNextEntry(new ZipEntry("album/a.jpg"));
            out.write("jpeg a".getBytes("UTF-8"));
        }
        File target = new File(screen.folder, "Out");
        assertTrue(target.mkdir());

        // another app views the ZIP: the system hands it to the app's activity that takes it
        Context context = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(zip), "application/zip")
                .setPackage(context.getPackageName());
        boolean offered = false;
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(view, 0)) {
            offered |= info.activityInfo.name.equals(LaunchESFileActivity.class.getName());
        }
        assertTrue(offered);
        AppLauncher.disconnectNetwork();
        AppLauncher.grantStorage();
        screen.main = (MainESFileActivity) new AppLauncher().start(view.setClass(context, LaunchESFileActivity.class));
        screen.list = (FileListFragment) screen.main.getCurrentFragment();
        assertTrue(screen.list instanceof ArchiveViewerFragment);
        assertTrue(AppLauncher.waitFor(() -> screen.names().contains("notes.txt") && screen.names().contains("album"), 10000));

        FolderMenus.select(screen, "notes.txt");
        FolderMenus.bottom(screen, R.id.menu_extract);
        ChoosePathDialog choose = FolderMenus.dialog(screen.main, ChoosePathDialog.class);
        FolderMenus.openFolder(choose, StorageVolume2.mainStorage);
        FolderMenus.openFolder(choose, screen.folder.getName());
        FolderMenus.openFolder(choose, "Out");
        FolderMenus.ok(choose);
        File extracted = new File(target, "notes.txt");
        assertTrue(AppLauncher.waitFor(extracted::exists, 15000));
        assertEquals("packing list", FolderMenus.read(extracted));
        assertTrue(!new File(target, "album").exists());
    }
}
