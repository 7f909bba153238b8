/*
 * Loads one image, or one video frame, for the photo viewer from a source string, first turning it
 * into a URI that can be read. loadBitmap holds the FileSession for the whole load and picks a
 * path from the category of the URI path's extension. Images, where needed after being downloaded
 * to a local copy, and unknown types go through loadImage. Videos go through loadVideoFrame.
 * loadImage decodes through the photo library's ImageUtils, retries smaller on status 2 and wraps
 * local GIFs in AnimatedGifDrawable through Glide, which onReleaseResources later recycles.
 * FileInputStreamFactory serves session-backed streams for storage-location schemes.
 */
package com.velvatra.ezfiles.viewer;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.velvatra.ezfiles.FileManagerLog;
import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.cache.ThumbnailLoader;
import com.velvatra.ezfiles.exception.BareException;
import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.FileCategory2;
import com.velvatra.ezfiles.filesystem.FileIntents;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.FileTypes;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.FileEntry;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.filesystem.SafUtils;
import com.velvatra.ezfiles.storage.DeviceQuirks;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.util.AssertUtils;
import com.velvatra.ezfiles.util.PriorityAsyncTask;
import com.velvatra.ezfiles.util.TaskExecutors;
import com.telralix.utilsone.reporter.ReportBuilder;
import com.telralix.utilsone.reporter.Reporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Logger;

public class FileImageLoader extends com.android.ex.photo.loaders.PhotoBitmapLoader {
   private static final Logger logger = FileManagerLog.getLogger(FileImageLoader.class);

   /**
    * Session that is held during loadBitmap and used to download items and to open their streams.
    */
   private FileSession fileOperator;
   /**
    * Item behind the source; loadImage needs it for storage-location schemes and loadVideoFrame
    * for local or SAF items.
    */
   private FileItem fileInfo;
   private String source;
   /**
    * When true, source is a key looked up through ThumbnailLoader.getCachedFile rather than parsed
    * as a URI, and loadImage then turns off disk caching.
    */
   private boolean cacheFile;
   /**
    * Controls whether loadImage may hand back a stream factory for disk caching; the constructor
    * forces it off on devices matched by DeviceQuirks.
    */
   private boolean cacheEnabled;


   public FileImageLoader(Context context, FileSession fileOperator, FileItem fileInfo, String source, boolean cacheFile
         , boolean cacheEnabled) {
      // The superclass runs loads on the high-priority executor, keyed by the same source string.
      super(context, TaskExecutors.getExecutor(PriorityAsyncTask.Priority.HIGH), source);
      this.source = source;
      this.cacheFile = cacheFile;
      this.fileInfo = fileInfo;
      this.fileOperator = fileOperator;
      this.cacheEnabled = cacheEnabled;
      // The device quirk overrides whatever the caller passed.
      if (DeviceQuirks.isKnownDevice()) {
         this.cacheEnabled = false;
      }

   }

   /**
    * acquire is paired with release in the finally block, so every exit returns the session, the
    * early placeholder return included. A null context or source yields an untouched default
    * BitmapResult.
    */
   @Override
   public com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult loadBitmap() throws IOException {
      com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult bitmapResult = new com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult();
      Context context = this.getContext();
      this.fileOperator.acquire();

      try {
         if (context != null && this.source != null) {
            try {
               Uri uri;
               if (this.cacheFile) {
                  File fileInfo = ThumbnailLoader.getCachedFile(this.getContext(), this.source);
                  if (fileInfo == null) {
                     // A missing cached file gives a transparent 1x1 bitmap with status 0, so the
                     // viewer shows a blank image instead of an error.
                     bitmapResult.bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
                     bitmapResult.bitmap.eraseColor(0);
                     bitmapResult.status = 0;
                     return bitmapResult;
                  }

                  uri = FileIntents.plainFileUri(fileInfo);
               } else {
                  uri = Uri.parse(this.source);
               }

               // The category comes from the lowercased extension of the resolved URI path, not
               // from the FileItem.
               FileCategory2 category = FileTypes.getCategory(PathUtils.getExtensionLower(uri.getPath()));
               if (FileCategory2.IMAGE == category) {
                  String scheme = uri.getScheme();
                  boolean isNotNetworkType = StorageLocation.isNotNetwork(StorageLocation.findByCode(scheme));
                  boolean canAnimation = this.isAnimatedFormat(this.source);
                  // The URI is swapped for a local file only for non-file schemes whose location
                  // is network, or that name gif/webp. For example, a network jpg is swapped, a
                  // non-network jpg keeps its URI and a non-network gif is swapped.
                  if (!"file".equals(scheme) && (!isNotNetworkType || canAnimation)) {
                     FileItem item = this.fileInfo;
                     if (item != null) {
                        if (FileUtils.isLocalFile(item)) {
                           uri = FileIntents.plainFileUri(((FileEntry)item).getFile());
                        } else {
                           File localFile = item.toFile();
                           // A download runs only when the local copy fails isCacheValid. A
                           // session/item location mismatch is reported instead of downloaded, and
                           // uri is pointed at localFile either way.
                           if (!FileUtils.isCacheValid(localFile, item)) {
                              if (this.fileOperator.getLocation() != item.getLocation()) {
                                 ReportBuilder reportBuilder = Reporter.create();
                                 reportBuilder.debug("IMAGE VIEWER LOCATION ERROR");
                                 reportBuilder.setData("" + this.fileOperator.getLocation().getCode() + ":" + item.getLocation().getCode());
                                 reportBuilder.send();
                              } else {
                                 try {
                                    // Download errors are dropped, so decoding goes on with
                                    // whatever localFile holds.
                                    this.fileOperator.download(item, localFile, null, null);
                                 } catch (FileException e) {
                                 } catch (BareException e) {
                                 }
                              }
                           }

                           uri = FileIntents.plainFileUri(localFile);
                        }
                     }
                  }

                  bitmapResult = this.loadImage(uri, this.cacheFile);
               } else if (FileCategory2.VIDEO == category) {
                  bitmapResult = this.loadVideoFrame(uri);
                  bitmapResult.isVideo = true;
               } else {
                  // Types outside IMAGE and VIDEO are still tried as images.
                  bitmapResult = this.loadImage(uri, this.cacheFile);
               }
            } catch (UnsupportedOperationException e) {
               bitmapResult.status = 1;
               bitmapResult.error = e;
            }
         }
      } finally {
         this.fileOperator.release();
      }

      return bitmapResult;
   }

   @Override
   protected void onReleaseResources(Drawable drawable) {
      // Only the GIF wrapper is recycled here; the instanceof test already excludes null.
      if (drawable != null && drawable instanceof FileImageLoader.AnimatedGifDrawable) {
         FileImageLoader.AnimatedGifDrawable gifDrawable = (FileImageLoader.AnimatedGifDrawable)drawable;
         gifDrawable.recycle();
      }

   }

   /**
    * Judged only by the source's extension, so every webp counts as animated whether or not it has
    * frames.
    */
   boolean isAnimatedFormat(String source) {
      String ext = PathUtils.getExtensionLower(source);
      return "gif".equals(ext) || "webp".equals(ext);
   }

   /**
    * Schemes that findByKey maps to a StorageLocation are read through the session and need
    * fileInfo; any other scheme is read through the ContentResolver.
    */
   com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult loadImage(Uri uri, boolean cached) {
      com.android.ex.photo.util.ImageUtils.InputStreamFactory Callback;
      boolean useDiskCache;
      ContentResolver resolver = this.getContext().getContentResolver();
      String scheme = uri.getScheme();
      String ext = PathUtils.getExtensionLower(uri.getPath());
      StorageLocation location = StorageLocation.findByKey(scheme);
      if (location != null) {
         FileItem item = this.fileInfo;
         if (item == null) {
            AssertUtils.debugLog("FILE INO == null in load image uri :" + uri);
            com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult empty = new com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult();
            empty.status = 1;
            empty.error = new Exception("FILE INO == null in load image");
            return empty;
         }

         Callback = new FileImageLoader.FileInputStreamFactory(this.fileOperator, item);
         // Disk caching needs all three: the source is not a cached file, the location is not
         // network and caching is enabled. For example, a network location turns it off even when
         // cacheEnabled is true.
         useDiskCache = !cached && StorageLocation.isNotNetwork(location) && this.cacheEnabled;
      } else {
         Callback = com.android.ex.photo.util.ImageUtils.createInputStreamFactory(resolver, uri);
         useDiskCache = !cached && this.cacheEnabled;
      }

      // The last flag is the negation of useDiskCache, and the factory is kept on the result only
      // when disk caching is on.
      com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult result = com.android.ex.photo.util.ImageUtils.createLocalBitmap(Callback, com.android.ex.photo.PhotoViewController.sMaxPhotoSize, !useDiskCache);
      if (useDiskCache) {
         result.streamFactory = Callback;
      } else if (this.cacheEnabled) {
      }

      // Glide decoding runs only for file-scheme .gif paths that are either disk-cached or already
      // decoded. submit().get() blocks this loader thread until the GIF is ready.
      if ("file".equals(scheme) && (useDiskCache || result.bitmap != null) && "gif".equalsIgnoreCase(ext)) {
         try {
            com.bumptech.glide.request.RequestOptions requestOptions = (new com.bumptech.glide.request.RequestOptions()).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).skipMemoryCache(true);
            com.bumptech.glide.RequestBuilder<com.bumptech.glide.load.resource.gif.GifDrawable> requestBuilder = com.bumptech.glide.Glide.with(this.getContext()).asGif();
            requestBuilder.load(new File(uri.getPath()));
            requestBuilder.apply(requestOptions);
            com.bumptech.glide.load.resource.gif.GifDrawable gifDrawable = requestBuilder.submit().get();
            // A loop count of -1 repeats the animation forever.
            gifDrawable.setLoopCount(-1);
            result.drawable = new FileImageLoader.AnimatedGifDrawable(this.getContext(), gifDrawable);
         } catch (Exception e) {
            // Any Glide failure leaves result.drawable unset, so the static bitmap is still shown.
            e.printStackTrace();
         }
      }

      if (result.bitmap != null) {
         // 160 dpi is Android's baseline density; AnimatedGifDrawable scales its size from that
         // same base.
         result.bitmap.setDensity(160);
      } else {
         // Status 2 is treated as a possible out-of-memory decode and retried once at 80% of the
         // maximum size. With integer maths multiplying first, 2048 gives 2048*8/10 = 1638.
         if (result.status == 2) {
            logger.severe("Error loading bitmap : It could be OutOfMemoryError");
            // Retry with a smaller maximum size
            result = com.android.ex.photo.util.ImageUtils.createLocalBitmap(Callback, com.android.ex.photo.PhotoViewController.sMaxPhotoSize * 8 / 10, !useDiskCache);
            if (useDiskCache) {
               result.streamFactory = Callback;
            }

            if (result.bitmap != null) {
               logger.severe("Bitmap reloaded : " + result.bitmap.getWidth() + "/" + result.bitmap.getHeight());
               result.bitmap.setDensity(160);
            }
         }

      }

      return result;
   }

   /**
    * The frame source is picked in order: local items through their item URI, then non-file,
    * non-file-category schemes through a SAF descriptor (API 21+ folder items only), and otherwise
    * the raw URI path.
    */
   com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult loadVideoFrame(Uri uri) throws IOException {
      com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult bitmapResult = new com.android.ex.photo.loaders.PhotoBitmapLoaderInterface.BitmapResult();
      MediaMetadataRetriever retriever = new MediaMetadataRetriever();
      ParcelFileDescriptor pfd = null;

      try {
         FileItem info = this.fileInfo;
         StorageLocation storage = StorageLocation.findByCode(uri.getScheme());
         if (FileUtils.isLocalFile(info)) {
            Uri path = FileIntents.getItemUri(info);
            retriever.setDataSource(this.getContext(), path);
         } else if (!"file".equals(uri.getScheme()) && !StorageLocation.isFileCategory(storage)) {
            if (SdkVersions.isSdkAtLeast21() && FileUtils.isFolderItem(info)) {
               Uri videoUri = SafUtils.getDocumentUri(info);
               pfd = SafUtils.openFileDescriptor(this.getContext(), videoUri, "r");
               retriever.setDataSource(pfd.getFileDescriptor());
            } else {
               // Items that fit no branch end as status 1, with the error recording whether info
               // was null.
               AssertUtils.failUnreachable();
               bitmapResult.status = 1;
               bitmapResult.error = new Exception("Invalid fileinfo : isNull=" + (info == null));
               return bitmapResult;
            }
         } else {
            retriever.setDataSource(uri.getPath());
         }

         // A negative time asks MediaMetadataRetriever for any frame it picks as representative.
         Bitmap bitmap = retriever.getFrameAtTime(-1L);
         if (bitmap == null) {
            bitmapResult.status = 1;
            bitmapResult.error = new Exception("Frame cannot be retrieved");
            return bitmapResult;
         }

         bitmapResult.size = new Point(bitmap.getWidth(), bitmap.getHeight());
         bitmapResult.bitmap = bitmap;
         bitmapResult.status = 0;
         bitmap.setDensity(160);
      } catch (FileException e) {
         bitmapResult.status = 1;
         bitmapResult.error = e;
      } catch (IllegalArgumentException e) {
         bitmapResult.status = 1;
         bitmapResult.error = e;
      } catch (RuntimeException e) {
         bitmapResult.status = 1;
         bitmapResult.error = e;
      } finally {
         // Cleanup failures are ignored so they don't replace the result. The retriever is
         // released before the descriptor it reads from is closed.
         try {
            retriever.release();
         } catch (RuntimeException e) {
         }

         if (pfd != null) {
            try {
               pfd.close();
            } catch (IOException e) {
            }
         }

      }

      return bitmapResult;
   }

   /**
    * Wraps a Glide GifDrawable and reports its size scaled from 160 dpi to the screen density, to
    * match the density set on bitmaps in loadImage.
    */
   public static class AnimatedGifDrawable extends androidx.appcompat.graphics.drawable.DrawableWrapper implements Animatable {
      boolean recycled = false;
      com.bumptech.glide.load.resource.gif.GifDrawable frameLoader;
      int intrinsicWidth;
      int intrinsicHeight;

      public AnimatedGifDrawable(Context context, com.bumptech.glide.load.resource.gif.GifDrawable gifFrameLoader) {
         super(gifFrameLoader);
         this.frameLoader = gifFrameLoader;
         int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
         this.intrinsicWidth = scaleDimension(this.frameLoader.getIntrinsicWidth(), 160, densityDpi);
         this.intrinsicHeight = scaleDimension(this.frameLoader.getIntrinsicHeight(), 160, densityDpi);
      }

      /**
       * Rounds to the nearest integer by adding half of fromDensity before dividing. For example,
       * 100 px from 160 to 480 gives (48000+80)/160 = 300. Zero or equal densities return size
       * unchanged.
       */
      private static int scaleDimension(int size, int fromDensity, int toDensity) {
         int result = size;
         if (fromDensity != 0 && toDensity != 0 && fromDensity != toDensity) {
            result = (size * toDensity + (fromDensity >> 1)) / fromDensity;
         }

         return result;
      }

      public void recycle() {
         // The flag is set before recycling, so later draw calls skip the recycled frames.
         this.recycled = true;
         this.frameLoader.recycle();
      }

      /**
       * A NullPointerException from the wrapped drawable is reported and not rethrown, so a bad
       * frame doesn't crash drawing.
       */
      @Override
      public void draw(Canvas canvas) {
         if (!this.recycled) {
            try {
               super.draw(canvas);
            } catch (NullPointerException e) {
               ReportBuilder reportBuilder = Reporter.create();
               reportBuilder.error("GifDrawable FrameLoader Null");
               reportBuilder.setThrowable(e);
               reportBuilder.send();
            }

         }
      }

      @Override
      public int getIntrinsicHeight() {
         return this.intrinsicHeight;
      }

      @Override
      public int getIntrinsicWidth() {
         return this.intrinsicWidth;
      }

      @Override
      public boolean isRunning() {
         return this.frameLoader.isRunning();
      }

      @Override
      public void start() {
         // A NullPointerException from the wrapped loader is ignored here and in stop.
         try {
            this.frameLoader.start();
         } catch (NullPointerException e) {
         }

      }

      @Override
      public void stop() {
         try {
            this.frameLoader.stop();
         } catch (NullPointerException e) {
         }

      }
   }

   /**
    * Each call opens a new stream from offset 0 through the session, so ImageUtils can read the
    * item more than once. Session FileExceptions are rethrown as IOException, and a disconnected
    * session fails with its location code.
    */
   private static class FileInputStreamFactory implements com.android.ex.photo.util.ImageUtils.InputStreamFactory {
      protected final FileItem fileInfo;
      protected final FileSession fileOperator;

      public FileInputStreamFactory(FileSession fileOperator, FileItem fileInfo) {
         this.fileInfo = fileInfo;
         this.fileOperator = fileOperator;
      }

      @Override
      public InputStream createInputStream() throws IOException {
         if (this.fileOperator.isConnected()) {
            try {
               return this.fileOperator.openInputStream(this.fileInfo, 0L);
            } catch (FileException e) {
               throw new IOException(e);
            }
         } else {
            throw new IOException("File operator is not connected : " + this.fileOperator.getLocation().getCode());
         }
      }
   }
}
