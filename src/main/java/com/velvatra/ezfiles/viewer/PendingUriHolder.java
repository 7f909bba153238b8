/*
 * Holds one pending list of source and target URI pairs in a shared, lazily created instance, and
 * hands it over once to whoever takes it.
 */
package com.velvatra.ezfiles.viewer;

import android.net.Uri;

import java.util.ArrayList;

public class PendingUriHolder {
    public static class UriPair {
        public Uri source;
        public Uri target;

        public UriPair(Uri source, Uri target) {
            this.source = source;
            this.target = target;
        }
    }

    ArrayList<UriPair> pending;

    private static PendingUriHolder instance;

    public static PendingUriHolder getInstance() {
        if (instance == null)
            instance = new PendingUriHolder();
        return instance;
    }

    public void clear() {
        pending = null;
    }


    /**
     * Returns the list and clears it, so a second call gets null until setPending runs again.
     */
    public ArrayList<UriPair> takePending() {
        ArrayList<UriPair> result = pending;
        pending = null;
        return result;
    }

    public void setPending(ArrayList<UriPair> pending) {
        this.pending = pending;
    }

}
