/*
 * Installs a fake app whose sourceDir points at a 3000-byte file in the app's files directory,
 * then finds it in ApkInfoReader's downloaded list. It fills an AppBackupStarter with that app and
 * a collecting listener, builds the task and hands it to a directly created CommandESFileService.
 * The test thread then polls the main looper until a result arrives. It expects a single SUCCESS
 * and a backup file, named after the app's label and version, whose bytes equal the source file's.
 */
package com.velvatra.ezfiles.operation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.velvatra.ezfiles.apps.ApkInfoReader;
import com.velvatra.ezfiles.apps.AppItem;
import com.velvatra.ezfiles.service.CommandESFileService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Backing up a selected app writes its APK to /backups/apps (AppBackupStarter -> AppBackupTask). */
@RunWith(RobolectricTestRunner.class)
public class AppBackupTaskTest {

    @Test
    public void backupCopiesTheSelectedAppsApk() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File apk = new File(context.getFilesDir(), "installed/base.apk");
        assertTrue(apk.getParentFile().mkdirs());
        // Each byte is i * 7 cut to eight bits, so a copy that drops, reorders or truncates bytes
        // fails the array comparison at the end.
        byte[] content = new byte[3000];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) (i * 7);
        }
        try (FileOutputStream out = new FileOutputStream(apk)) {
            out.write(content);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = "org.example.backup";
        info.versionName = "3.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.nonLocalizedLabel = "Backup Me";
        // The backup must come from this path, since the copied bytes are compared with the file
        // just written there.
        info.applicationInfo.sourceDir = apk.getAbsolutePath();
        shadowOf(context.getPackageManager()).installPackage(info);

        // The app as the app manager lists it.
        ApkInfoReader reader = ApkInfoReader.getInstance(context);
        // No flags are set on the package, so it is expected in the downloaded list.
        reader.refresh();
        // There is no break, so the last match would win; only one package has this name here.
        AppItem app = null;
        for (AppItem item : reader.getApps("APPS_DOWNLOADED")) {
            if (info.packageName.equals(item.getPackageName())) {
                app = item;
            }
        }
        assertNotNull(app);

        // As AppListFragment.backupApps: fill the starter, make its task, hand it to the command service.
        final List<Command.CommandResult> results = new ArrayList<>();
        AppBackupStarter starter = AppBackupStarter.create();
        // The starter is filled before createTask, so the task built from it carries the selected
        // app and this listener.
        starter.start(new ArrayList<>(Collections.singletonList(app)), new Command.CommandListener() {
            @Override
            public void onResult(Command.CommandResult result, String msg, String detailMsg, ArrayList<String> notifiedFiles) {
                // Each reported result is appended here, and the polling loop below reads this
                // list.
                results.add(result);
            }

            @Override
            public void onLaunched() {
            }
        });
        CommandTask task = starter.createTask();
        // The service is created directly, so runCommand gets no activity, a null second argument
        // and popup set to false.
        CommandESFileService service = Robolectric.buildService(CommandESFileService.class).create().get();
        service.runCommand(null, null, task, false);

        long end = System.currentTimeMillis() + 10000;
        // Polls for up to ten seconds, draining the main looper each time so that results posted
        // there reach the listener.
        while (results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Exactly one result is expected, and it must be SUCCESS.
        assertEquals(Collections.singletonList(Command.CommandResult.SUCCESS), results);
        // The label "Backup Me" and version "3.0" give Backup Me_3.0.apk in the reader's backup
        // folder.
        File backup = new File(reader.getBackupFolder(), "Backup Me_3.0.apk");
        assertTrue(backup.getAbsolutePath(), backup.isFile());
        assertArrayEquals(content, Files.readAllBytes(backup.toPath()));
    }
}
