package com.velvatra.ezfiles.cache;

import android.graphics.Bitmap;

import java.util.Collection;
import java.util.Iterator;

/**
 * Wraps the delegate cache and adds prefix lookup and removal, each of which scans every key.
 */
public class LruBitmapMemoryCache implements c.k.a.b.b.a_2 {

    public LruBitmapMemoryCache(int maxSize) {
        this.delegate = new c.k.a.b.b.b.a_2(new c.k.a.b.b.b.b_2(maxSize), c.k.a.d.e_2.a());
    }

    c.k.a.b.b.a_2 delegate;

    @Override
    public Bitmap a(String key) {
        return delegate.a(key);
    }

    @Override
    public Bitmap b(String key) {
        return delegate.b(key);
    }

    @Override
    public boolean c(String key, Bitmap value) {
        return delegate.c(key, value);
    }

    @Override
    public Collection<String> d() {
        return delegate.d();
    }

    /**
     * Match means the key with its last "_"-suffix removed equals prefix: "abc_1_2" matches
     * "abc_1" but not "abc". Every key that starts with prefix must contain '_', or substring
     * throws.
     */
    public Bitmap getFirstWithPrefix(String prefix) {
        if (prefix == null) {
            return null;
        }

        for (String key : d()) {
            if (!key.startsWith(prefix)) {
                continue;
            }

            // cache keys carry a suffix after the last '_'
            String skey = key.substring(0, key.lastIndexOf("_"));
            if (prefix.equals(skey)) {
                return a(key);
            }
        }

        return null;
    }

    /**
     * Removes every key that merely starts with prefix; no suffix check here.
     */
    public void removeByPrefix(String prefix) {
        Collection<String> keys = d();
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            if (key.startsWith(prefix)) {
                b(key);
            }
        }
    }
}
