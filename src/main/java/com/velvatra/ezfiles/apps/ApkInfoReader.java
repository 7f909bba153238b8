package com.velvatra.ezfiles.apps;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache2.LocalManager;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.util.PriorityAsyncTask;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The installed apps as the app manager shows them: one scan of the package manager gives the
 * "APPS_ALL" list and the "APPS_DOWNLOADED" list (apps the user installed or updated). Also reads
 * APK archives, app icons for the image loader and app cache folders ("/Android/data/pkg/cache").
 */
public class ApkInfoReader {
    public static final String TAG_ALL = "APPS_ALL";
    public static final String TAG_DOWNLOADED = "APPS_DOWNLOADED";

    private static final Pattern APP_DATA_PATH = Pattern.compile("^/Android/data/([^/]+)(/.*)?$", Pattern.CASE_INSENSITIVE);
    private static final Pattern APP_CACHE_PATH = Pattern.compile("^/Android/data/[^/]+/cache$", Pattern.CASE_INSENSITIVE);
    private static final Map<String, Long> dataSizes = new ConcurrentHashMap<>();

    private static ApkInfoReader instance;

    private final Context context;
    private final HashMap<String, CacheEntry> labelCache = new HashMap<>();
    private Map<String, List<AppItem>> appsByTag = new HashMap<>();
    private Map<String, AppItem> appsByPackage = new HashMap<>();
    private boolean scanned;

    /** Label of an app as read for one update time of it. */
    public static class CacheEntry {
        private final String label;
        private final long lastUpdateTime;

        CacheEntry(String label, long lastUpdateTime) {
            this.label = label;
            this.lastUpdateTime = lastUpdateTime;
        }

        public String getLabel() {
            return label;
        }

        public long getLastUpdateTime() {
            return lastUpdateTime;
        }
    }

    /** Scans the installed packages off the UI thread. */
    public static class ScanTask extends PriorityAsyncTask<Void, Void, Void> {
        private final Context context;

        public ScanTask(Context context) {
            super(Priority.NORMAL);
            this.context = context.getApplicationContext();
        }

        @Override
        protected Void doInBackground(Void... params) {
            getInstance(context).scan();
            return null;
        }
    }

    private ApkInfoReader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized ApkInfoReader getInstance(Context context) {
        if (instance == null) {
            instance = new ApkInfoReader(context);
        }
        return instance;
    }

    /** Reads every installed package once; later calls reuse the lists until refresh(). */
    synchronized void scan() {
        if (scanned) {
            return;
        }
        PackageManager pm = context.getPackageManager();
        List<AppItem> all = new ArrayList<>();
        List<AppItem> downloaded = new ArrayList<>();
        Map<String, AppItem> byPackage = new HashMap<>();
        for (PackageInfo info : pm.getInstalledPackages(0)) {
            if (info.applicationInfo == null) {
                continue;
            }
            AppItem item = new AppItem(pm, info);
            item.resolveLabel(labelCache);
            labelCache.put(item.getPackageName(), new CacheEntry(item.getLabel(), item.getLastUpdateTime()));
            all.add(item);
            if (item.isUpdatable()) {
                downloaded.add(item);
            }
            byPackage.put(item.getPackageName(), item);
        }
        Map<String, List<AppItem>> byTag = new HashMap<>();
        byTag.put(TAG_ALL, all);
        byTag.put(TAG_DOWNLOADED, downloaded);
        appsByTag = byTag;
        appsByPackage = byPackage;
        scanned = true;
    }

    /** True while the lists must be read again before use. */
    public synchronized boolean hasPendingScan() {
        return !scanned;
    }

    public synchronized boolean isCached(String tag) {
        return scanned && appsByTag.containsKey(tag);
    }

    /** A new list each call (callers sort it); empty for an unknown tag. */
    public synchronized List<AppItem> getApps(String tag) {
        scan();
        List<AppItem> apps = appsByTag.get(tag);
        return apps == null ? new ArrayList<AppItem>() : new ArrayList<>(apps);
    }

    /** The installed packages as the package manager gives them now, by package name. */
    public Map<String, PackageInfo> getPackageInfos() {
        Map<String, PackageInfo> infos = new HashMap<>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            infos.put(info.packageName, info);
        }
        return infos;
    }

    /**
     * Apps shown in the app manager: all of them with hidden items shown, else the downloaded
     * ones. Counts what the last scan found (0 before any); it does not scan.
     */
    public synchronized int getAppCount(boolean showHidden) {
        if (!scanned) {
            return 0;
        }
        return appsByTag.get(showHidden ? TAG_ALL : TAG_DOWNLOADED).size();
    }

    /** Sum of the APK sizes of the apps getAppCount counts. */
    public synchronized long getAppSize(boolean showHidden) {
        if (!scanned) {
            return 0;
        }
        long size = 0;
        for (AppItem item : appsByTag.get(showHidden ? TAG_ALL : TAG_DOWNLOADED)) {
            size += item.getApkSize();
        }
        return size;
    }

    public synchronized AppItem findApp(String packageName) {
        if (packageName == null) {
            return null;
        }
        if (scanned) {
            return appsByPackage.get(packageName);
        }
        try {
            PackageManager pm = context.getPackageManager();
            return new AppItem(pm, pm.getPackageInfo(packageName, 0));
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Drops the lists; the next read scans again. */
    public synchronized void refresh() {
        scanned = false;
        appsByTag = new HashMap<>();
        appsByPackage = new HashMap<>();
    }

    /** A package was added, replaced, changed or removed. */
    public synchronized void handlePackageIntent(Intent intent) {
        Uri data = intent.getData();
        String packageName = data == null ? null : data.getSchemeSpecificPart();
        if (packageName != null && Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())
                && !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
            labelCache.remove(packageName);
        }
        if (packageName != null) {
            dataSizes.remove(packageName);
        }
        refresh();
    }

    /** The folder APK backups go to: "backups/apps" on the main storage. */
    public File getBackupFolder() {
        String mainPath = LocalManager.getInstance() != null ? LocalManager.getInstance().getMainPath() : null;
        File root = mainPath != null ? new File(mainPath) : Environment.getExternalStorageDirectory();
        return new File(root, "backups/apps");
    }

    /** Prepares the backup folder. */
    public void open() {
        getBackupFolder().mkdirs();
    }

    /** The backup file of an app's APK: "label_version.apk" in the backup folder. */
    public File extractApk(AppItem item) {
        String name = item.getLabel();
        if (item.getVersionName() != null) {
            name = name + "_" + item.getVersionName();
        }
        return new File(getBackupFolder(), PathUtils.sanitizeName(name + ".apk"));
    }

    /** Package name, version and label of an APK file; null when it is not a readable APK. */
    public static AppRecord readApkInfo(Context context, String path) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(path, 0);
        if (info == null) {
            return null;
        }
        AppRecord record = new AppRecord();
        record.packageName = info.packageName;
        record.versionName = info.versionName;
        if (info.applicationInfo != null) {
            info.applicationInfo.sourceDir = path;
            info.applicationInfo.publicSourceDir = path;
            CharSequence label = info.applicationInfo.loadLabel(pm);
            record.label = label == null ? null : label.toString();
        }
        if (record.label == null) {
            record.label = info.packageName;
        }
        return record;
    }

    /** Size of the app's folder under "Android/data" of the shared storage (0 when unreadable). */
    public static long getDataSize(PackageInfo info) {
        if (info == null) {
            return 0;
        }
        Long size = dataSizes.get(info.packageName);
        if (size == null) {
            File dir = new File(Environment.getExternalStorageDirectory(), "Android/data/" + info.packageName);
            size = dir.isDirectory() ? FileUtils.computeSize(dir, null) : 0L;
            dataSizes.put(info.packageName, size);
        }
        return size;
    }

    /** Image-loader key of an app's icon; openStream reads it back. */
    public static String keyOf(AppItem item) {
        if (item == null || item.getPackageName() == null) {
            return null;
        }
        Uri.Builder builder = new Uri.Builder();
        builder.scheme(StorageLocation.APP.getPrefKey());
        builder.authority("app");
        builder.path("/" + encode(item.getPackageName()));
        builder.fragment(String.valueOf(item.getLastUpdateTime()));
        return builder.build().toString();
    }

    /** Makes a path one URI path segment; decode with Uri.decode. */
    public static String encode(String path) {
        return Uri.encode(path);
    }

    /** The icon of the app an "apps" URI names (by package name or by its cache folder), as PNG. */
    public InputStream openStream(Uri uri) throws IOException {
        String segment = uri.getPath();
        if (segment == null) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        if (segment.startsWith("/")) {
            segment = segment.substring(1);
        }
        String name = Uri.decode(segment);
        String packageName = name.startsWith("/") ? extractPackageName(name) : name;
        Drawable icon;
        try {
            icon = context.getPackageManager().getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            throw new FileNotFoundException(packageName);
        }
        Bitmap bitmap;
        if (icon instanceof BitmapDrawable && ((BitmapDrawable) icon).getBitmap() != null) {
            bitmap = ((BitmapDrawable) icon).getBitmap();
        } else {
            int w = Math.max(1, icon.getIntrinsicWidth());
            int h = Math.max(1, icon.getIntrinsicHeight());
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            icon.setBounds(0, 0, w, h);
            icon.draw(canvas);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    /** True for an app's cache folder, given relative to its volume: "/Android/data/pkg/cache". */
    public static boolean isCachedPath(String path) {
        return path != null && APP_CACHE_PATH.matcher(path).matches();
    }

    /** The package a path under "/Android/data/" belongs to; else the path's last name. */
    public static String extractPackageName(String path) {
        if (path == null) {
            return null;
        }
        Matcher m = APP_DATA_PATH.matcher(path);
        if (m.matches()) {
            return m.group(1);
        }
        return PathUtils.getFileName(path);
    }
}
