/*
 * Keeps directory listings in memory, keyed by each FileItem's cache key, in an LruCache whose
 * capacity is counted in list items rather than entries. A second map holds AppItem lists by key
 * with no expiry or size limit. Readers either peek with getCachedList, which also drops expired
 * entries, or take with takeCachedList, which removes the entry. Invalidation removes a key's list
 * and then, recursively, the lists cached under each child's key. One shared instance comes from
 * getInstance, and every instance method synchronizes on it.
 */
package com.velvatra.ezfiles.cache2;

import android.os.SystemClock;
import android.util.LruCache;

import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileUtils;
import com.velvatra.ezfiles.filesystem.StorageVolume2;
import com.velvatra.ezfiles.apps.AppItem;
import com.velvatra.ezfiles.storage.SdkVersions;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/*
 * In-memory cache of file lists keyed by their cache key. Entries expire after 30 minutes.
 */
public class FileListCache {
   private static final long THIRTY_MINUTES=30*60*1000;

   private static FileListCache instance;

   /**
    * Each entry costs its list length, with a minimum of 1 so empty lists still count. The limit
    * of 20*1024 allows about 20480 cached items in total before least recently used entries are
    * evicted.
    */
   private LruCache<String,CacheEntry> lruCache=new LruCache<String,CacheEntry>(20 * 1024) {
      @Override
      protected int sizeOf(String key,CacheEntry entry) {
         return Math.max(1,entry.items.size());
      }
   };

   /**
    * Not touched by expiry or LRU eviction; only clearLists or a put with the same key removes or
    * replaces a list.
    */
   private ConcurrentHashMap<String,List<AppItem>> listCache=new ConcurrentHashMap<>();

   public synchronized void clearLists() {
      if(listCache!=null)
         listCache.clear();
   }

   public synchronized void clearEntries() {
      if(lruCache!=null)
         lruCache.evictAll();
   }

   static class CacheEntry {
      List<FileItem> items;
      long timestamp;

      CacheEntry(List<FileItem> items) {
         this.items=items;
         // uptimeMillis does not advance during deep sleep, so the 30-minute age counts only time
         // the device was awake.
         timestamp=SystemClock.uptimeMillis();
      }

      boolean isExpired() {
         return SystemClock.uptimeMillis()-timestamp>THIRTY_MINUTES;
      }
   }

   private FileListCache() {   }

   public synchronized boolean hasCachedList(FileItem file) {
      // Has the side effect of removing the entry when it has expired.
      return getCachedList(file)!=null;
   }

   /*
    * Returns a view of the cached item list instead of a copy.
    *
    */
   public synchronized List<FileItem> getCachedList(FileItem file) {
      String cacheKey=file.getCacheKey();
      if(cacheKey==null)
         return null;
      return getCachedListByKey(cacheKey);
   }

   public synchronized List<FileItem> getCachedListByKey(String cacheKey) {
      // LruCache.get also marks the entry as most recently used, which protects it from eviction.
      CacheEntry cacheEntry=lruCache.get(cacheKey);
      if(cacheEntry==null)
         return null;

      // expired entries are dropped
      if(cacheEntry.isExpired()) {
         lruCache.remove(cacheKey);
         return null;
      }

      return cacheEntry.items;
   }

   public synchronized List<AppItem> getSourceList(String cloudSetKey) {
      return listCache.get(cloudSetKey);
   }

   /**
    * Always puts in main cache
    *
    */
   public synchronized void putCachedList(FileItem file,List<FileItem> listView) {
      String cacheKey=file.getCacheKey();
      if(cacheKey!=null && listView!=null) {
         // Stores the caller's list reference itself; a put under an existing key discards the old
         // entry. The item count on the FileItem is updated to match.
         lruCache.put(cacheKey,new CacheEntry(listView));
         file.setItemCount(listView.size());
      }
   }

   public synchronized void putSourceList(String cloudSetKey,List<AppItem> entryList) {
      listCache.put(cloudSetKey,entryList);
   }

   public synchronized List<FileItem> takeCachedList(FileItem file) {
      if(file==null)
         return null;
      return takeCachedListByKey(file.getCacheKey());
   }

   public synchronized List<FileItem> takeCachedListByPath(StorageVolume2 volume,String path) {
      return takeCachedListByKey(FileUtils.buildLocationUri(volume,path));
   }

   public synchronized List<FileItem> takeCachedListByKey(String cacheKey) {
      if(cacheKey==null) {
         return null;
      }

      // Removes the entry and returns its items with no expiry check, so an expired list can still
      // be returned here.
      CacheEntry cacheEntry=lruCache.remove(cacheKey);
      if(cacheEntry==null)
         return null;

      return cacheEntry.items;
   }

   public synchronized void invalidateCachedList(FileItem file) {
      invalidateCachedListByKey(file.getCacheKey());
   }

   public synchronized void invalidateCachedListByPath(StorageVolume2 volume,String path) {
      invalidateCachedListByKey(FileUtils.buildLocationUri(volume,path));
   }

   public synchronized void invalidateCachedListByKey(String cacheKey) {
      if(cacheKey==null) {
         return;
      }

      // The recursion stops at any child whose key is null or has no cached list.
      List<FileItem> itemsToDelete=takeCachedListByKey(cacheKey);
      if(itemsToDelete==null) {
         return;
      }

      for(FileItem childItem: itemsToDelete) {
         invalidateCachedListByKey(childItem.getCacheKey());
      }
   }

   /*
    * Removes the cached list of the item and the cached lists of its direct children.
    */
   public synchronized void invalidateSubtree(FileItem root) {
      if(root==null)
         return;

      List<FileItem> allItems=takeCachedList(root);
      if(allItems==null)
         return;

      for(FileItem file: allItems) {
         takeCachedList(file);
      }
   }

   public synchronized void growLruCache(int nLibraryItems) {
      // Raises capacity to 40*1024 items, once, when the SDK check passes and the library holds at
      // least 256 items; nothing here shrinks it back.
      if(SdkVersions.isSdkAtLeast21Gate5() && nLibraryItems>=256) {
         if(lruCache.maxSize()<40*1024) {
            lruCache.resize(40*1024);
         }
      }
   }

   public static synchronized FileListCache getInstance() {
      if(instance==null) {
         instance=new FileListCache();
      }
      return instance;
   }
}
