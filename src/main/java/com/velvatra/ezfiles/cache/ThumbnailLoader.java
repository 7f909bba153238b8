/*
 * Shows file and app thumbnails through one process-wide image loader, which this class configures
 * with the disk cache, memory cache, fetcher and decoder of this package. All static state is
 * built lazily: getLoader calls initLoader, which builds the configuration and display options
 * once. reinit tears them down and rebuilds them when the display density changes or a
 * mount-change broadcast arrives. Each instance turns FileItems into URIs through its FileSession
 * and records the loads it starts in pendingKeys, so cancelPendingLoads can stop them together.
 * The display paths here do not put a 1x1 placeholder bitmap on a view.
 */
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

import com.nostra13.universalimageloader.core.assist.ViewScaleType;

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

public class ThumbnailLoader {

    private static final Logger log = FileManagerLog.getLogger(ThumbnailLoader.class);

    /**
     * Base thumbnail edge in dp. Multiplied by density it gives the cache size in pixels and the
     * directory name: 128 at density 2.0 gives 256 and "thumbnail256x256".
     */
    private static final int THUMB_SIZE = 128;
    /**
     * Edge of the smaller cache; its directory becomes DiskPhotoCache's fallback only if it
     * already exists.
     */
    private static final int THUMB_SIZE_SM = 64;
    /**
     * Percent of the VM's maximum heap given to the memory cache; a 256 MB limit gives about 25.6
     * MB.
     */
    private static final int LRU_CACHE_PERCENTAGE = 10;

    /**
     * Density the current configuration was built for; it starts at 0, so the first constructor
     * call always triggers a rebuild.
     */
    private static float displayDensity;
    private static com.nostra13.universalimageloader.core.ImageLoaderConfiguration loaderConfig;
    private static com.nostra13.universalimageloader.core.DisplayImageOptions displayOptions;
    private static boolean hasExternalCache;
    /**
     * Created and registered once; reinit leaves it in place.
     */
    private static BroadcastReceiver mountReceiver;

    /**
     * Passed to the display options so that displays and listener callbacks are posted to the main
     * looper.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Stands in for a view when cancelling loads: only getId matters, because the loader cancels
     * tasks by that id, and every other member returns an inert value.
     */
    private static class TrackedImageAware implements com.nostra13.universalimageloader.core.imageaware.ImageAware {

        private int key;

        public void setKey(int key) {
            this.key = key;
        }

        @Override
        public int getId() {
            return key;
        }

        private TrackedImageAware(int key) {
            this.key = key;
        }

        @Override
        public boolean isCollected() {
            return false;
        }

        @Override
        public boolean setImageDrawable(Drawable drawable) {
            return false;
        }

        @Override
        public boolean setImageBitmap(Bitmap bitmap) {
            return false;
        }

        @Override
        public int getHeight() {
            return 0;
        }

        @Override
        public ViewScaleType getScaleType() {
            return null;
        }

        @Override
        public int getWidth() {
            return 0;
        }

        @Override
        public View getWrappedView() {
            return null;
        }
    }

    private Context context;
    private FileSession uriResolver;
    /**
     * Key to URI. Keys are the URI's hashCode in loadWithListener and imageAware.getId() in
     * displayImage, so equal keys overwrite. Guarded by its own monitor.
     */
    private final HashMap<Integer, String> pendingKeys;

    public ThumbnailLoader(final Context context, final FileSession uriResolver) {
        this.context = context.getApplicationContext();
        this.uriResolver = uriResolver;
        this.pendingKeys = new HashMap<>();
        // Each new instance checks density again, so a density change rebuilds the shared loader.
        checkDensity(this.context);
    }

    static class SafeBitmapDisplayer implements com.nostra13.universalimageloader.core.display.BitmapDisplayer {

        @Override
        public void display(Bitmap bitmap, com.nostra13.universalimageloader.core.imageaware.ImageAware imageAware, com.nostra13.universalimageloader.core.assist.LoadedFrom loadedFrom) {
            // Skipping the 1x1 placeholder leaves the view as it was, because the options do not
            // reset views before loading.
            if (!isEmptyBitmap(bitmap)) {
                imageAware.setImageBitmap(bitmap);
            } else {
                log.severe("Bitmap not loaded");
            }
        }
    }

    // a 1x1 bitmap is the placeholder for images that could not be loaded
    private static boolean isEmptyBitmap(final Bitmap bitmap) {
        return bitmap != null && bitmap.getHeight() == 1 && bitmap.getWidth() == 1;
    }

    public static synchronized void removeFromCaches(final Context context, String imageUri) {
        // Removes the disk file and the memory entries for this URI; both lookups go through
        // getLoader, so they initialise the loader if needed.
        com.nostra13.universalimageloader.utils.DiskCacheUtils.removeFromCache(imageUri, getLoader(context).getDiskCache());
        com.nostra13.universalimageloader.utils.MemoryCacheUtils.removeFromCache(imageUri, getLoader(context).getMemoryCache());
    }

    public static synchronized void removeByPrefix(final Context context, String prefix) {
        ((DiskPhotoCache)getLoader(context).getDiskCache()).clearScheme(prefix);
        ((LruBitmapMemoryCache)getLoader(context).getMemoryCache()).removeByPrefix(prefix);
    }

    public void removeFromCache(final String prefix) {
        removeByPrefix(context, prefix);
    }

    private void loadWithListener(final String imageUri, final com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener) {
        synchronized (pendingKeys) {
            // The URI's hashCode is used because the loader identifies a load without a view by
            // the hash of its URI, so cancelPendingLoads can cancel it by this key.
            pendingKeys.put(imageUri.hashCode(), imageUri);
        }
        // The receiver getLoader(context) is evaluated before the arguments, so displayOptions is
        // already built when getDisplayOptions reads it.
        getLoader(context).loadImage(imageUri, getDisplayOptions(), listener);
    }

    public void cancelPendingLoads() {
        com.nostra13.universalimageloader.core.ImageLoader loader = getLoader(context);
        if (loader == null) {
            return;
        }

        // Every pending key is passed to loader.cancelDisplayTask and its URI released from uriResolver, then the
        // map is emptied.
        TrackedImageAware trackedImageAware = new TrackedImageAware(0);
        synchronized (pendingKeys) {
            for (Map.Entry<Integer, String> entry : pendingKeys.entrySet()) {
                int key = entry.getKey();
                String imageUri = entry.getValue();
                trackedImageAware.setKey(key);
                loader.cancelDisplayTask(trackedImageAware);
                // The session is also told to stop its own work on this URI.
                uriResolver.cancelLoading(imageUri);
            }
            // Loads recorded after this lock is released are kept for the next call.
            pendingKeys.clear();
        }

    }

    public void cancelDisplay(final ImageView imageView) {
        com.nostra13.universalimageloader.core.ImageLoader loader = getLoader(context);
        if (loader == null) {
            return;
        }

        loader.cancelDisplayTask(imageView);
    }

    private void applyTag(final ImageView imageView, final FileItem file) {
        // The tag is set only after a load completes, or fails with a decoding error, not when it
        // starts.
        imageView.setTag(file.getKey());
    }

    private void updateVideoOverlay(final ImageView imageView, final ImageView overlay, final FileItem file, Bitmap thumb) {
        final String mimeType = file.getMimeType();
        if (mimeType != null && mimeType.startsWith("video") && !isEmptyBitmap(thumb)) {
            overlay.setVisibility(View.VISIBLE);
        } else {
            overlay.setVisibility(View.GONE);
        }

        applyTag(imageView, file);
    }

    private void displayImage(final String imageUri, final ImageView imageView, final com.nostra13.universalimageloader.core.listener.ImageLoadingListener listener) {
        final com.nostra13.universalimageloader.core.imageaware.ViewAware imageAware = new com.nostra13.universalimageloader.core.imageaware.ImageViewAware(imageView);

        synchronized (pendingKeys) {
            // The view wrapper's id is the key, so a later load into the same view replaces this
            // URI in the map.
            pendingKeys.put(imageAware.getId(), imageUri);
        }

        // Cancelling the view's earlier task first keeps a slower, older load from landing in this
        // view.
        getLoader(context).cancelDisplayTask(imageAware);
        getLoader(context).displayImage(imageUri, imageAware, getDisplayOptions(), listener);
    }

    public void displayThumbnail(final FileItem file, final ImageView imageView, final ImageView videoOverlay) {
        final String imageUri = uriResolver.toUri(file);
        if (imageUri == null) {
            return;
        }

        displayImage(imageUri, imageView, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                updateVideoOverlay(imageView, videoOverlay, file, loadedImage);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                // Only a decoding failure tags the view; other failures leave the tag unchanged.
                if (failReason != null && failReason.getType() == com.nostra13.universalimageloader.core.assist.FailReason.FailType.DECODING_ERROR) {
                    applyTag(imageView, file);
                }
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    public void preload(final FileItem file) {
        final String imageUri = uriResolver.toUri(file);
        if (imageUri == null) {
            return;
        }

        // Loads into the caches without a view; every callback is empty.
        loadWithListener(imageUri, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {

            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    /**
     * On success the dialog's icon becomes a size x size centre crop of the loaded bitmap; size 48
     * gives a 48x48 icon.
     */
    public void loadThumbnailBitmap(final FileItem file, final androidx.appcompat.app.AlertDialog actionBar, final int size) {
        final String uri = uriResolver.toUri(file);
        if (uri == null) {
            return;
        }

        loadWithListener(uri, new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (loadedImage != null && !isEmptyBitmap(loadedImage)) {
                    Bitmap thumb = ThumbnailUtils.extractThumbnail(loadedImage, size, size);
                    actionBar.setIcon(new BitmapDrawable(context.getResources(), thumb));
                }
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
            }
        });
    }

    public void displayIfCached(final FileItem file, final ImageView imageView, final ImageView videoOverlay) {
        final String uri = uriResolver.toUri(file);
        if (uri == null) {
            return;
        }
        // A disk hit starts a full display; on a miss nothing is shown or loaded, and the lookup
        // may refresh the cached file's timestamp.
        if (getCachedFile(context, uri) != null) {
            displayThumbnail(file, imageView, videoOverlay);
        }
    }

    /**
     * loader.cancelDisplayTask runs before the key check, so it still runs when the item has no key.
     */
    public void displayMedia(final AppItem item, final ImageView imageView) {
        getLoader(context).cancelDisplayTask(imageView);
        ApkInfoReader.getInstance(context);
        String key = ApkInfoReader.keyOf(item);
        if (key == null) {
            return;
        }

        // Looks up memory by the URI part of the key, so any size variant matches.
        Bitmap bitmap = ((LruBitmapMemoryCache) getLoader(context).getMemoryCache()).getFirstWithPrefix(key);
        if (bitmap != null) {
            if (isEmptyBitmap(bitmap)) {
                // A cached placeholder ends the call without a new load, leaving the view as it
                // was.
                return;
            }

            imageView.setImageBitmap(bitmap);
        } else {
            // A null listener means app icons get no overlay or tag.
            displayImage(key, imageView, null);
        }
    }

    public static Bitmap getThumbnail(final Context context, final AppItem item) {
        String key = ApkInfoReader.keyOf(item);
        // A null key gives null, since getFirstWithPrefix returns null for a null prefix.
        return ((LruBitmapMemoryCache) getLoader(context).getMemoryCache()).getFirstWithPrefix(key);
    }

    /**
     * Returns true only when a real bitmap was set; a miss and a cached placeholder both give
     * false, and nothing is loaded.
     */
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

    /**
     * Same memory-only rule as loadCachedBitmap, but it also updates the video overlay on a hit.
     */
    public boolean displayFromMemory(final FileItem file, final ImageView imageView, final ImageView videoOverlay) {
        final String uri = uriResolver.toUri(file);
        if (uri == null) {
            return false;
        }

        final Bitmap bitmap = ((LruBitmapMemoryCache) getLoader(context).getMemoryCache()).getFirstWithPrefix(uri);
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

    private static void checkDensity(final Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        // Exact float comparison: any density other than the one the configuration was built for
        // causes a rebuild.
        if (displayDensity != density) {
            reinit(context);
        }
    }

    private static synchronized void initLoader(final Context context) {
        if (mountReceiver == null) {
            // A mount change rebuilds the configuration, so the cache directory is chosen again.
            mountReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    reinit(context);
                }
            };
            LocalBroadcastHelper.getInstance().registerAction("local.intent.action.MOUNT_CHANGED", mountReceiver);
        }

        if (loaderConfig == null) {
            displayDensity = context.getResources().getDisplayMetrics().density;
            final int cacheSize = (int) (THUMB_SIZE * displayDensity);
            final int cacheSizeSm = (int) (THUMB_SIZE_SM * displayDensity);
            File cacheDir = StorageVolumes.getCacheDirectory(context);
            // hasExternalCache records whether the external cache directory was used and is passed
            // to optionsBuilder.cacheOnDisk.
            if (cacheDir == null) {
                hasExternalCache = false;
                cacheDir = context.getCacheDir();
            } else {
                hasExternalCache = true;
                cacheDir = StorageVolumes.getCacheDirectory(context);
            }

            // The directory name carries the pixel size, so each density uses its own disk cache.
            File thumbnailDir = new File(cacheDir, "thumbnail" + cacheSize + "x" + cacheSize);
            thumbnailDir.mkdirs();
            File fallbackDir = new File(cacheDir, "thumbnail" + cacheSizeSm + "x" + cacheSizeSm);
            if (!fallbackDir.exists()) {
                fallbackDir = null;
            }

            // 100f keeps the division in floating point; in integers 10 / 100 is 0 and the cache
            // would get no memory.
            int cacheMemorySize = (int) (Runtime.getRuntime().maxMemory() * (LRU_CACHE_PERCENTAGE / 100f));
            com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder builder = new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(context);
            // Bitmaps are decoded to at most cacheSize on each side before being cached, and the
            // null processor leaves disk copies unchanged.
            builder.memoryCacheExtraOptions(cacheSize, cacheSize);
            builder.diskCacheExtraOptions(cacheSize, cacheSize, null);
            builder.taskExecutor(TaskExecutors.getImageLoaderExecutor());
            builder.taskExecutorForCachedImages(TaskExecutors.getImageCacheLoaderExecutor());
            builder.memoryCache(new LruBitmapMemoryCache(cacheMemorySize));
            builder.diskCache(new DiskPhotoCache(thumbnailDir, fallbackDir));
            builder.imageDownloader(new ContentStreamFetcher(context));
            builder.imageDecoder(new ThumbnailBitmapDecoder(false));
            builder.defaultDisplayImageOptions(com.nostra13.universalimageloader.core.DisplayImageOptions.createSimple());

            loaderConfig = builder.build();
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(loaderConfig);

            // ARGB_8888 when DeviceQuirks.isOreo() is true, otherwise RGB_565, which uses half the
            // bytes per pixel and has no alpha.
            final Bitmap.Config argbConfig = DeviceQuirks.isOreo() ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            com.nostra13.universalimageloader.core.DisplayImageOptions.Builder optionsBuilder = new com.nostra13.universalimageloader.core.DisplayImageOptions.Builder();
            optionsBuilder.resetViewBeforeLoading(false);
            optionsBuilder.cacheInMemory(true);
            // Disk caching is on only when the external cache directory was chosen; with the
            // internal one, thumbnails are cached in memory only.
            optionsBuilder.cacheOnDisk(hasExternalCache);
            optionsBuilder.considerExifParams(true);
            optionsBuilder.imageScaleType(com.nostra13.universalimageloader.core.assist.ImageScaleType.IN_SAMPLE_POWER_OF_2);
            optionsBuilder.bitmapConfig(argbConfig);
            optionsBuilder.displayer(new SafeBitmapDisplayer());
            optionsBuilder.handler(mainHandler);
            displayOptions = optionsBuilder.build();
        }
    }

    private static void releaseLoader() {
        if (loaderConfig != null) {
            // destroy shuts the loader down so it can be initialised again; clearing loaderConfig
            // makes the next initLoader build a new configuration.
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().destroy();
            loaderConfig = null;
            displayOptions = null;
        }
    }

    /**
     * Every access goes through here, so the loader is set up on first use and again after each
     * reinit.
     */
    private static synchronized com.nostra13.universalimageloader.core.ImageLoader getLoader(final Context context) {
        initLoader(context.getApplicationContext());
        return com.nostra13.universalimageloader.core.ImageLoader.getInstance();
    }

    private static synchronized void reinit(final Context context) {
        releaseLoader();
        initLoader(context.getApplicationContext());
    }

    /**
     * Not synchronised and does not initialise anything; it is null until initLoader has run, so
     * callers fetch the loader first.
     */
    private static com.nostra13.universalimageloader.core.DisplayImageOptions getDisplayOptions() {
        return displayOptions;
    }

    /**
     * Returns null when the URI has no file in the disk cache; the lookup may refresh the file's
     * timestamp.
     */
    public static synchronized File getCachedFile(final Context context, String imageUri) {
        final DiskPhotoCache cache = (DiskPhotoCache) getLoader(context).getDiskCache();
        return cache.getCachedFile(imageUri);
    }

}
