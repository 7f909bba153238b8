/*
 * Places per-location, per-item and temporary working directories under the app's cache storage
 * and trims old files from them. CleanupTask runs at low background priority. It deletes stale
 * files from the temp dir, the cache dir and, on API 30 and later, the separate local cache dir,
 * then asks LocalManager to remove old recycle files. The directory getters create missing
 * directories before returning them, except getTempDir, which only builds the path. On API 30 and
 * later, location caches sit under the local cache dir instead of the main cache dir.
 */
package com.velvatra.ezfiles.cache2;

import android.content.Context;

import com.velvatra.ezfiles.StorageLocation;
import com.velvatra.ezfiles.StorageVolumes;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.PathUtils;
import com.velvatra.ezfiles.storage.SdkVersions;
import com.velvatra.ezfiles.util.PriorityAsyncTask;

import java.io.File;

public class CacheDirs {
   /*
    * Trims the old files within the caches.
    */
   public static class CleanupTask extends PriorityAsyncTask<Void,Void,Void> {
      Context appContext;

      public CleanupTask(Context context) {
         super(PriorityAsyncTask.Priority.LOW);

         // Keeps the application context so the task does not hold on to the caller's context
         // while it runs.
         this.appContext=context.getApplicationContext();
      }

      @Override
      protected Void doInBackground(Void... voids) {
         trimOldFiles(appContext);
         LocalManager.getInstance().cleanupOldRecycleFiles();
         return null;
      }
   }

   private static void trimOldFiles(Context context) {
      // temporary files are kept for three hours
      long tmpThreshold=System.currentTimeMillis()-3*60*60*1000;
      // The temp dir lies inside the cache dir, so its files meet the short limit here and the
      // long limit again below. No exists check is needed because deleteOlderThan copes with a
      // missing folder.
      File tmpDir=getTempDir(context);
      if(tmpDir!=null) {
         deleteOlderThan(tmpDir,tmpThreshold);
      }

      // cached files are kept for two weeks
      long thumbThreshold=System.currentTimeMillis()-14*24*60*60*1000;
      File cacheDir=getCacheDir(context);
      if(cacheDir!=null && cacheDir.exists()) {
         deleteOlderThan(cacheDir,thumbThreshold);
      }

      if(SdkVersions.isSdkAtLeast30()) {
         File localCache=getExternalCacheDir(context);
         if(localCache!=null && localCache.exists()) {
            deleteOlderThan(localCache,thumbThreshold);
         }
      }
   }

   // recursively delete files older than the threshold and remove directories left empty
   public static void deleteOlderThan(File folder,long threshold) {
      // listFiles gives null for a missing or unreadable folder, and then nothing happens.
      // Directory timestamps are never compared: a subdirectory is removed only when it is empty
      // after its own contents were trimmed. The folder passed in is never removed.
      File[] children=folder.listFiles();
      if(children!=null) {
         for(File child: children) {
            if(child.isDirectory()) {
               deleteOlderThan(child,threshold);
               String[] directoryFiles=child.list();
               if(directoryFiles!=null && directoryFiles.length==0) {
                  child.delete();
               }
            } else if(child.lastModified()<threshold) {
               child.delete();
            }
         }
      }
   }

   public static File getCacheDir(Context context) {
      return StorageVolumes.getCacheDirOrDefault(context);
   }

   public static File getExternalCacheDir(Context context) {
      return StorageVolumes.getLocalCacheDir(context);
   }

   public static File getLocationCacheDir(Context context,StorageLocation location,int volumeIndex) {
      File base;
      if(SdkVersions.isSdkAtLeast30()) {
         base=getExternalCacheDir(context);
      } else {
         base=getCacheDir(context);
      }
      // Example: location code X and volume index 0 give <base>/X/0.
      String path=PathUtils.joinPath(PathUtils.joinPath(base.getAbsolutePath(),location.getCode()),String.valueOf(volumeIndex));
      File dest=new File(path);
      if(!dest.exists()) {
         dest.mkdirs();
      }
      return dest;
   }

   public static File getItemCacheDir(Context context,FileItem item) {
      File locationDir=getLocationCacheDir(context,item.getLocation(),item.getLocationKey());
      // The directory is named by the decimal hashCode of the item's path, which can be negative.
      File itemDir=new File(locationDir,String.valueOf(item.getPath().hashCode()));
      if(!itemDir.exists()) {
         itemDir.mkdirs();
      }
      return itemDir;
   }

   /*
    * Returns a file system directory unique to the file.
    */
   public static File getTempItemDir(Context context,FileItem file) {
      String tmpDir=PathUtils.joinPath(CacheDirs.getTempDir(context).getAbsolutePath(),file.getLocation().getCode());
      // Mirrors the item cache layout under the temp dir as temp/<location code>/<location
      // key>/<path hash>.
      tmpDir=PathUtils.joinPath(tmpDir,String.valueOf(file.getLocationKey())+"/"+file.getPath().hashCode());
      File returnDir=new File(tmpDir);

      if(!returnDir.exists()) {
         returnDir.mkdirs();
      }

      return returnDir;
   }

   /*
    * Returns a temporary directory by a specific dir name.
    */
   public static File getTempSubdir(Context context,String dirName) {
      File tempDir=getTempDir(context);

      File theDir=new File(tempDir,dirName);
      if(!theDir.exists()) {
         theDir.mkdirs();
      }
      return theDir;
   }

   public static File getTempDir(Context context) {
      // Only builds the path; callers that need the directory to exist must create it, as
      // getTempSubdir and getTempItemDir do.
      return new File(getCacheDir(context),"temp");
   }

}
