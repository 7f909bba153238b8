package com.velvatra.ezfiles.listener;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

/**
 * An AdapterView.OnItemClickListener that passes an item click on to onItemClicked only when the
 * previous accepted click is at least the given interval (500 ms by default) in the past.
 */
public abstract class ItemClickListener implements AdapterView.OnItemClickListener {

    private static final long DEFAULT_INTERVAL_MS = 500L;

    private final long intervalMs;
    private boolean clicked;
    private long lastClickTime;

    public ItemClickListener() {
        this(DEFAULT_INTERVAL_MS);
    }

    public ItemClickListener(long ms) {
        this.intervalMs = ms;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        long now = SystemClock.elapsedRealtime();
        if (clicked && now - lastClickTime < intervalMs) {
            return;
        }
        clicked = true;
        lastClickTime = now;
        onItemClicked(parent, view, position, id);
    }

    public abstract void onItemClicked(AdapterView<?> parent, View view, int position, long id);
}
