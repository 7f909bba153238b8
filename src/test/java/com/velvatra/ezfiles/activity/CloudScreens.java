package com.velvatra.ezfiles.activity;

import static org.junit.Assert.assertTrue;

import cloud.server.GoogleDriveTestServer;

import android.content.Context;
import android.widget.ListView;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.HistoryEntry;
import com.velvatra.ezfiles.filesystem.CloudAccountStore;
import com.velvatra.ezfiles.fragment.BaseFileFragment;
import com.velvatra.ezfiles.fragment.FileListFragment;
import com.velvatra.ezfiles.widget.ServiceListAdapter;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * What a user does with a cloud drive on the main screen's cloud list: the footer's "add" opens the
 * cloud choice, a tap on a cloud signs in (through the sign-in stand-in) and opens its screen; a
 * saved account's row opens it again.
 */
final class CloudScreens {

    private CloudScreens() {
    }

    /** The cloud's API server is the test's replacement; its sign-in hands out token. */
    static void pointAt(StorageLocation cloud, String url, String token) {
        Context context = RuntimeEnvironment.getApplication();
        CloudAccountStore.setServerUrl(context, cloud, url);
        context.getSharedPreferences("cloud_signin", 0).edit()
                .putString("account_" + cloud.getCode(), "tester@" + cloud.getCode())
                .putString("token_" + cloud.getCode(), token).commit();
    }

    /**
     * Google Drive's replacement server on home's files, its SDK's classes loaded, and the device's
     * accounts allowed to the app (Drive asks first).
     */
    static void googleDrive(File home, String token) throws Exception {
        pointAt(StorageLocation.GOOGLEDRIVE, RemoteServerScreens.stopAfterTest(new GoogleDriveTestServer(home, token)).start(), token);
        preloadClasses("google-api-services-drive");
        preloadClasses("google-http-client");
        preloadClasses("google-api-client");
        org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(android.Manifest.permission.GET_ACCOUNTS);
    }

    /**
     * Loads the classes of the class path's jar named jarName on the test's thread. The app's
     * background threads have 32 KB stacks (TaskExecutors); Robolectric instruments each class as it
     * is loaded, and loading a deep SDK hierarchy that way overflows such a stack.
     */
    static void preloadClasses(String jarName) throws Exception {
        for (String entry : System.getProperty("java.class.path").split(java.io.File.pathSeparator)) {
            if (!entry.contains(jarName)) {
                continue;
            }
            try (java.util.jar.JarFile jar = new java.util.jar.JarFile(entry)) {
                java.util.Enumeration<java.util.jar.JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    String name = entries.nextElement().getName();
                    if (name.endsWith(".class") && !name.contains("module-info")) {
                        try {
                            Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false,
                                    CloudScreens.class.getClassLoader());
                        } catch (Throwable ignored) {
                            // a class of an optional part the SDK links against (App Engine, OkHttp 2)
                        }
                    }
                }
            }
        }
    }

    static ListView cloudList(MainESFileActivity main) {
        return main.getCurrentFragment().getView().findViewById(R.id.list);
    }

    /** Footer "add" -> the cloud in the choice -> its screen (signed in) lists name. */
    static FileListFragment addCloud(MainESFileActivity main, StorageLocation cloud, String name) throws Exception {
        chooseCloud(main, cloud);
        return waitForScreen(main, cloud, name);
    }

    /** The cloud list's footer, then cloud's row in the cloud choice. */
    static void chooseCloud(MainESFileActivity main, StorageLocation cloud) throws Exception {
        ListView accounts = cloudList(main);
        RemoteServerScreens.clickRow(accounts, accounts.getAdapter().getCount() - 1); // the footer
        AppLauncher.idle();
        ListView clouds = RemoteServerScreens.dialog(main, "add_cloud").getListView();
        int row = -1;
        for (int i = 0; i < clouds.getAdapter().getCount(); i++) {
            if (((ServiceListAdapter.ServiceItem) clouds.getAdapter().getItem(i)).type == cloud) {
                row = i;
            }
        }
        assertTrue(cloud + " offered", row >= 0);
        RemoteServerScreens.clickRow(clouds, row);
    }

    /** Taps a saved account's row on the cloud list; its screen lists name. */
    static FileListFragment openAccount(MainESFileActivity main, StorageLocation cloud, String name) throws Exception {
        ListView accounts = cloudList(main);
        int row = -1;
        for (int i = 0; i < accounts.getAdapter().getCount() - 1; i++) {
            if (((HistoryEntry) accounts.getAdapter().getItem(i)).getLocation().getType() == cloud) {
                row = i;
            }
        }
        assertTrue(cloud + " account listed", row >= 0);
        RemoteServerScreens.clickRow(accounts, row);
        return waitForScreen(main, cloud, name);
    }

    private static FileListFragment waitForScreen(MainESFileActivity main, StorageLocation cloud, String name) throws Exception {
        assertTrue(cloud + " screen opens", AppLauncher.waitFor(() -> {
            BaseFileFragment current = main.getCurrentFragment();
            return current != null && current.getFileLocation() == cloud;
        }, 10000));
        FileListFragment files = (FileListFragment) main.getCurrentFragment();
        if (!AppLauncher.waitFor(() -> RemoteServerScreens.listed(files, name) != null, 20000)) {
            RemoteServerScreens.dump(files.getView(), "");
        }
        assertTrue(name + " listed", RemoteServerScreens.listed(files, name) != null);
        return files;
    }
}
