/*
 * Holds decoded bitmaps in memory under the image loader's cache keys. The standard calls pass to
 * a byte-bounded LRU cache, which is wrapped so that keys differing only in their size suffix
 * replace one another. getFirstWithPrefix matches the URI part of a key exactly, while
 * removeByPrefix removes every key that starts with the prefix.
 */
package com.velvatra.ezfiles.cache;

import android.graphics.Bitmap;

import java.util.Collection;
import java.util.Iterator;

public class LruBitmapMemoryCache implements com.nostra13.universalimageloader.cache.memory.MemoryCache {

    public LruBitmapMemoryCache(int maxSize) {
        this.delegate = new com.nostra13.universalimageloader.cache.memory.impl.FuzzyKeyMemoryCache(new com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache(maxSize), com.nostra13.universalimageloader.utils.MemoryCacheUtils.createFuzzyKeyComparator());
    }

    com.nostra13.universalimageloader.cache.memory.MemoryCache delegate;

    @Override
    public Bitmap get(String key) {
        return delegate.get(key);
    }

    @Override
    public Bitmap remove(String key) {
        return delegate.remove(key);
    }

    @Override
    public boolean put(String key, Bitmap value) {
        return delegate.put(key, value);
    }

    @Override
    public Collection<String> keys() {
        return delegate.keys();
    }

    @Override
    public void clear() {
        delegate.clear();
    }

    public Bitmap getFirstWithPrefix(String prefix) {
        if (prefix == null) {
            return null;
        }

        for (String key : keys()) {
            if (!key.startsWith(prefix)) {
                continue;
            }

            // cache keys carry a suffix after the last '_'
            String skey = key.substring(0, key.lastIndexOf("_"));
            if (prefix.equals(skey)) {
                return get(key);
            }
        }

        return null;
    }

    public void removeByPrefix(String prefix) {
        Collection<String> keys = keys();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.startsWith(prefix)) {
                remove(key);
            }
        }
    }
}
