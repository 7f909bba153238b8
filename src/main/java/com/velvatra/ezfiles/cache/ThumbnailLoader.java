package com.velvatra.ezfiles.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import c.k.a.c.j.h_2;

import com.velvatra.ezfiles.FileManagerLog;
import com.velvatra.ezfiles.StorageVolumes;
import com.velvatra.ezfiles.apps.ApkInfoReader;
import com.velvatra.ezfiles.apps.AppItem;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.storage.DeviceQuirks;
import com.velvatra.ezfiles.util.LocalBroadcastHelper;
import com.velvatra.ezfiles.util.TaskExecutors;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Loader setup is static and shared by all instances. It is rebuilt when the display density
 * changes or a mount-change broadcast arrives.
 */
public class ThumbnailLoader {

    private static final Logger log = FileManagerLog.getLogger(ThumbnailLoader.class);

    /**
     * Sizes in dp. Pixel size is size * density, truncated: at density 2.75, 128 gives 352 and 64
     * gives 176.
     */
    private static final int THUMB_SIZE = 128;
    private static final int THUMB_SIZE_SM = 64;
    /**
     * Memory cache gets 10% of the max heap: a 256 MB heap gives 26,843,545 bytes.
     */
    private static final int LRU_CACHE_PERCENTAGE = 10;

    private static float displayDensity;
    private static c.k.a.c.e_2 loaderConfig;
    private static c.k.a.c.c_2 displayOptions;
    private static boolean hasExternalCache;
    private static BroadcastReceiver mountReceiver;

    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds only a key; every other member returns false, 0 or null. cancelPendingLoads reuses one
     * instance and calls setKey for each pending entry.
     */
    private static class TrackedImageAware implements c.k.a.c.n.a_2 {

        private int key;

        public void setKey(int key) {
            this.key = key;
        }

        @Override
        public int p() {
            return key;
        }

        private TrackedImageAware(int key) {
            this.key = key;
        }

        @Override
        public boolean a() {
            return false;
        }

        @Override
        public boolean b(Drawable drawable) {
            return false;
        }

        @Override
        public boolean g(Bitmap bitmap) {
            return false;
        }

        @Override
        public int c() {
            return 0;
        }

        @Override
        public h_2 f() {
            return null;
        }

        @Override
        public int e() {
            return 0;
        }

        @Override
        public View d() {
            return null;
        }
    }

    private Context context;
    private FileSession uriResolver;
    /**
     * Key to URI. Keys are the URI's hashCode in loadWithListener and imageAware.p() in
     * displayImage, so equal keys overwrite. Guarded by its own monitor.
     */
    private final HashMap<Integer, String> pendingKeys;

    public ThumbnailLoader(final Context context, final FileSession uriResolver) {
        this.context = context.getApplicationContext();
        this.uriResolver = uriResolver;
        this.pendingKeys = new HashMap<>();
        checkDensity(this.context);
    }

    /**
     * A 1x1 bitmap is never set on the view; it is only logged.
     */
    static class SafeBitmapDisplayer implements c.k.a.c.l.a_2 {

        @Override
        public void a(Bitmap bitmap, c.k.a.c.n.a_2 imageAware, c.k.a.c.j.f_2 loadedFrom) {
            if (!isEmptyBitmap(bitmap)) {
                imageAware.g(bitmap);
            } else {
                log.severe("Bitmap not loaded");
            }
        }
    }

    // a 1x1 bitmap is the placeholder for images that could not be loaded
    private static boolean isEmptyBitmap(final Bitmap bitmap) {
        return bitmap != null && bitmap.getHeight() == 1 && bitmap.getWidth() == 1;
    }

    /**
     * Synchronized on the class, like getLoader and reinit, so the caches are not swapped
     * mid-removal.
     */
    public static synchronized void removeFromCaches(final Context context, String imageUri) {
        c.k.a.d.a_2.a(imageUri, getLoader(context).i());
        c.k.a.d.e_2.c(imageUri, getLoader(context).k());
    }

    /**
     * The disk cache strips "://" from the prefix; the memory cache matches it as given.
     */
    public static synchronized void removeByPrefix(final Context context, String prefix) {
        ((DiskPhotoCache)getLoader(context).i()).clearScheme(prefix);
        ((LruBitmapMemoryCache)getLoader(context).k()).removeByPrefix(prefix);
    }

    public void removeFromCache(final String prefix) {
        removeByPrefix(context, prefix);
    }

    private void loadWithListener(final String imageUri, final c.k.a.c.o.a_2 listener) {
        synchronized (pendingKeys) {
            pendingKeys.put(imageUri.hashCode(), imageUri);
        }
        getLoader(context).m(imageUri, getDisplayOptions(), listener);
    }

    public void cancelPendingLoads() {
        c.k.a.c.d_2 loader = getLoader(context);
        if (loader == null) {
            return;
        }

        // Every pending key is passed to loader.b and its URI released from uriResolver, then the
        // map is emptied.
        TrackedImageAware trackedImageAware = new TrackedImageAware(0);
        synchronized (pendingKeys) {
            for (Map.Entry<Integer, String> entry : pendingKeys.entrySet()) {
                int key = entry.getKey();
                String imageUri = entry.getValue();
                trackedImageAware.setKey(key);
                loader.b(trackedImageAware);
                uriResolver.release(imageUri);
            }
            pendingKeys.clear();
        }

    }

    public void cancelDisplay(final ImageView imageView) {
        c.k.a.c.d_2 loader = getLoader(context);
        if (loader == null) {
            return;
        }

        loader.a(imageView);
    }

    private void applyTag(final ImageView imageView, final FileItem file) {
        imageView.setTag(file.getTagKey());
    }

    /**
     * Overlay shows only for a video MIME type with a real thumbnail; the tag is set either way.
     */
    private void updateVideoOverlay(final ImageView imageView, final ImageView overlay, final FileItem file, Bitmap thumb) {
        final String mimeType = file.getMimeType();
        if (mimeType != null && mimeType.startsWith("video") && !isEmptyBitmap(thumb)) {
            overlay.setVisibility(View.VISIBLE);
        } else {
            overlay.setVisibility(View.GONE);
        }

        applyTag(imageView, file);
    }

    private void displayImage(final String imageUri, final ImageView imageView, final c.k.a.c.o.a_2 listener) {
        final c.k.a.c.n.d_2 imageAware = new c.k.a.c.n.b_2(imageView);

        // Recorded before the loader calls so cancelPendingLoads can reach this load.
        synchronized (pendingKeys) {
            pendingKeys.put(imageAware.p(), imageUri);
        }

        getLoader(context).b(imageAware);
        getLoader(context).g(imageUri, imageAware, getDisplayOptions(), listener);
    }

    public void displayThumbnail(final FileItem file, final ImageView imageView, final ImageView videoOverlay) {
        final String imageUri = uriResolver.toUri(file);
        if (imageUri == null) {
            return;
        }

        displayImage(imageUri, imageView, new c.k.a.c.o.a_2() {

            @Override
            public void b(String imageUri, View view) {
            }

            @Override
            public void a(String imageUri, View view, Bitmap loadedImage) {
                updateVideoOverlay(imageView, videoOverlay, file, loadedImage);
            }

            @Override
            public void c(String imageUri, View view, c.k.a.c.j.b_2 failReason) {
                // Only a decoding error sets the tag; other failures leave the view's tag
                // unchanged.
                if (failReason != null && failReason.a() == c.k.a.c.j.b_2.a_2.DECODING_ERROR) {
                    applyTag(imageView, file);
                }
            }

            @Override
            public void d(String imageUri, View view) {
            }
        });
    }

    public void preload(final FileItem file) {
        final String imageUri = uriResolver.toUri(file);
        if (imageUri == null) {
            return;
        }

        loadWithListener(imageUri, new c.k.a.c.o.a_2() {

            @Override
            public void b(String imageUri, View view) {
            }

            @Override
            public void a(String imageUri, View view, Bitmap loadedImage) {
            }

            @Override
            public void c(String imageUri, View view, c.k.a.c.j.b_2 failReason) {
            }

            @Override
            public void d(String imageUri, View view) {
            }
        });
    }

    public void loadThumbnailBitmap(final FileItem file, final androidx.appcompat.app.d_2 actionBar, final int size) {
        final String uri = uriResolver.toUri(file);
        if (uri == null) {
            return;
        }

        loadWithListener(uri, new c.k.a.c.o.a_2() {
            @Override
            public void b(String imageUri, View view) {
            }

            @Override
            public void a(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null && loadedImage.getHeight() != 1 && loadedImage.getWidth() != 1) {
                    Bitmap thumb = ThumbnailUtils.extractThumbnail(loadedImage, size, size);
                    actionBar.j(new BitmapDrawable(context.getResources(), thumb));
                }
            }

            @Override
            public void c(String imageUri, View view, c.k.a.c.j.b_2 failReason) {
            }

            @Override
            public void d(String imageUri, View view) {
            }
        });
    }

    /**
     * Shows nothing and starts no load unless a disk-cache file already exists.
     */
    public void displayIfCached(final FileItem file, final ImageView imageView, final ImageView videoOverlay) {
        final String uri = uriResolver.toUri(file);
        if (uri == null) {
            return;
        }
        if (getCachedFile(context, uri) != null) {
            displayThumbnail(file, imageView, videoOverlay);
        }
    }

    /**
     * loader.a runs before the key check, so it still runs when the item has no key.
     */
    public void displayMedia(final AppItem item, final ImageView imageView) {
        getLoader(context).a(imageView);
        ApkInfoReader.getInstance(context);
        String key = ApkInfoReader.keyOf(item);
        if (key == null) {
            return;
        }

        Bitmap bitmap = ((LruBitmapMemoryCache) getLoader(context).k()).getFirstWithPrefix(key);
        if (bitmap != null) {
            // A cached 1x1 bitmap means the image failed; the view is left as is and no new load
            // starts.
            if (isEmptyBitmap(bitmap)) {
                return;
            }

            imageView.setImageBitmap(bitmap);
        } else {
            // Memory miss loads by key with no listener.
            displayImage(key, imageView, null);
        }
    }

    public static Bitmap getThumbnail(final Context context, final AppItem item) {
        String key = ApkInfoReader.keyOf(item);
        return ((LruBitmapMemoryCache) getLoader(context).k()).getFirstWithPrefix(key);
    }

    public boolean loadCachedBitmap(final AppItem item, final ImageView imageView) {
        final Bitmap bitmap = getThumbnail(context, item);

        if (bitmap != null) {
            if (isEmptyBitmap(bitmap)) {
                return false;
            }

            imageView.setImageBitmap(bitmap);
            return true;
        }

        return false;
    }

    public boolean displayFromMemory(final FileItem file, final ImageView imageView, final ImageView videoOverlay) {
        final String uri = uriResolver.toUri(file);
        if (uri == null) {
            return false;
        }

        final Bitmap bitmap = ((LruBitmapMemoryCache) getLoader(context).k()).getFirstWithPrefix(uri);
        if (bitmap != null) {
            if (isEmptyBitmap(bitmap)) {
                return false;
            }

            imageView.setImageBitmap(bitmap);
            updateVideoOverlay(imageView, videoOverlay, file, bitmap);
            return true;
        }

        return false;
    }

    /**
     * displayDensity starts at 0, so the first call always initialises; a later density change
     * rebuilds everything.
     */
    private static void checkDensity(final Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        if (displayDensity != density) {
            reinit(context);
        }
    }

    private static synchronized void initLoader(final Context context) {
        // The receiver is registered once and outlives reinit; each mount change rebuilds the
        // loader.
        if (mountReceiver == null) {
            mountReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    reinit(context);
                }
            };
            LocalBroadcastHelper.getInstance().registerAction("local.intent.action.MOUNT_CHANGED", mountReceiver);
        }

        // A null loaderConfig means not initialised. The density stored here is the one
        // checkDensity compares against.
        if (loaderConfig == null) {
            displayDensity = context.getResources().getDisplayMetrics().density;
            final int cacheSize = (int) (THUMB_SIZE * displayDensity);
            final int cacheSizeSm = (int) (THUMB_SIZE_SM * displayDensity);
            File cacheDir = StorageVolumes.getCacheDirectory(context);
            // hasExternalCache records whether the external cache directory was used and is passed
            // to optionsBuilder.w.
            if (cacheDir == null) {
                hasExternalCache = false;
                cacheDir = context.getCacheDir();
            } else {
                hasExternalCache = true;
                cacheDir = StorageVolumes.getCacheDirectory(context);
            }

            // Directory names carry the pixel size, e.g. "thumbnail352x352". The small-size
            // directory is never created here and is used only if it already exists.
            File thumbnailDir = new File(cacheDir, "thumbnail" + cacheSize + "x" + cacheSize);
            thumbnailDir.mkdirs();
            File fallbackDir = new File(cacheDir, "thumbnail" + cacheSizeSm + "x" + cacheSizeSm);
            if (!fallbackDir.exists()) {
                fallbackDir = null;
            }

            int cacheMemorySize = (int) (Runtime.getRuntime().maxMemory() * (LRU_CACHE_PERCENTAGE / 100f));
            c.k.a.c.e_2.b_2 builder = new c.k.a.c.e_2.b_2(context);
            builder.B(cacheSize, cacheSize);
            builder.w(cacheSize, cacheSize, null);
            builder.C(TaskExecutors.getImageLoaderExecutor());
            builder.D(TaskExecutors.getImageCacheLoaderExecutor());
            builder.A(new LruBitmapMemoryCache(cacheMemorySize));
            builder.v(new DiskPhotoCache(thumbnailDir, fallbackDir));
            builder.y(new ContentStreamFetcher(context));
            builder.x(new ThumbnailBitmapDecoder(false));
            builder.u(c.k.a.c.c_2.t());

            loaderConfig = builder.t();
            c.k.a.c.d_2.j().l(loaderConfig);

            // RGB_565 takes 2 bytes per pixel, ARGB_8888 takes 4.
            final Bitmap.Config argbConfig = DeviceQuirks.isOreo() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            c.k.a.c.c_2.b_2 optionsBuilder = new c.k.a.c.c_2.b_2();
            optionsBuilder.C(false);
            optionsBuilder.v(true);
            optionsBuilder.w(hasExternalCache);
            optionsBuilder.y(true);
            optionsBuilder.B(c.k.a.c.j.d_2.IN_SAMPLE_POWER_OF_2);
            optionsBuilder.t(argbConfig);
            optionsBuilder.z(new SafeBitmapDisplayer());
            optionsBuilder.A(mainHandler);
            displayOptions = optionsBuilder.u();
        }
    }

    /**
     * Not synchronized itself; only reinit calls it, under the class lock.
     */
    private static void releaseLoader() {
        if (loaderConfig != null) {
            c.k.a.c.d_2.j().e();
            loaderConfig = null;
            displayOptions = null;
        }
    }

    /**
     * Every use goes through here, so setup is lazy and always uses the application context.
     */
    private static synchronized c.k.a.c.d_2 getLoader(final Context context) {
        initLoader(context.getApplicationContext());
        return c.k.a.c.d_2.j();
    }

    private static synchronized void reinit(final Context context) {
        releaseLoader();
        initLoader(context.getApplicationContext());
    }

    private static c.k.a.c.c_2 getDisplayOptions() {
        return displayOptions;
    }

    public static synchronized File getCachedFile(final Context context, String imageUri) {
        final DiskPhotoCache cache = (DiskPhotoCache) getLoader(context).i();
        return cache.getCachedFile(imageUri);
    }

}
