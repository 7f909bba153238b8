/*
 * Installs two fake packages in Robolectric's package manager, a plain one and one flagged
 * FLAG_SYSTEM, then runs ApkInfoReader.refresh. The "APPS_DOWNLOADED" list must hold only the
 * plain package, while "APPS_ALL" holds both. The same reader is then asked for counts, a lookup
 * by package name and an extracted APK name, and each answer must agree with those two lists.
 */
package com.velvatra.ezfiles.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The app manager's lists come from the installed packages. */
@RunWith(RobolectricTestRunner.class)
public class ApkInfoReaderTest {

    /**
     * Builds a package the shadow package manager can install. The label is set as
     * nonLocalizedLabel so it reads back without resources, and sourceDir gives each package its
     * own base.apk path.
     */
    private static PackageInfo app(String packageName, String label, String version, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        info.lastUpdateTime = 1234L;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        info.applicationInfo.sourceDir = "/data/app/" + packageName + "/base.apk";
        return info;
    }

    /**
     * Linear search by package name that returns null when nothing matches; the test uses that
     * null to show the system app is kept out of the downloaded list.
     */
    private static AppItem find(List<AppItem> apps, String packageName) {
        for (AppItem item : apps) {
            if (packageName.equals(item.getPackageName())) {
                return item;
            }
        }
        return null;
    }

    @Test
    public void readsInstalledPackagesIntoTheDownloadedAndAllTabs() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(context.getPackageManager()).installPackage(app("org.example.notes", "Notes", "2.1", 0));
        shadowOf(context.getPackageManager()).installPackage(app("org.example.system", "System UI", "1.0", ApplicationInfo.FLAG_SYSTEM));

        ApkInfoReader reader = ApkInfoReader.getInstance(context);
        reader.refresh();
        // A scan is still reported pending after refresh, yet getApps below must already return
        // the installed packages.
        assertTrue(reader.hasPendingScan());

        List<AppItem> downloaded = reader.getApps("APPS_DOWNLOADED");
        List<AppItem> all = reader.getApps("APPS_ALL");
        AppItem notes = find(downloaded, "org.example.notes");
        assertNotNull(notes);
        assertEquals("Notes", notes.getLabel());
        assertEquals("2.1", notes.getVersionName());
        assertEquals(null, find(downloaded, "org.example.system"));
        assertNotNull(find(all, "org.example.system"));
        assertTrue(reader.isCached("APPS_ALL"));
        // The boolean picks the list being counted: true must match the all list and false the
        // downloaded list.
        assertEquals(all.size(), reader.getAppCount(true));
        assertEquals(downloaded.size(), reader.getAppCount(false));
        assertEquals("Notes", reader.findApp("org.example.notes").getLabel());
        // The file name joins label and version with an underscore, so "Notes" and "2.1" give
        // Notes_2.1.apk.
        assertEquals("Notes_2.1.apk", reader.extractApk(notes).getName());
    }
}
