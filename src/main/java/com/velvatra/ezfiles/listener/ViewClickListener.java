package com.velvatra.ezfiles.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * A View.OnClickListener that passes a click on to onViewClick only when the previous accepted
 * click is at least the given interval (500 ms by default) in the past, so a double tap acts once.
 */
public abstract class ViewClickListener implements View.OnClickListener {

    private static final long DEFAULT_INTERVAL_MS = 500L;

    private final long intervalMs;
    private boolean clicked;
    private long lastClickTime;

    public ViewClickListener() {
        this(DEFAULT_INTERVAL_MS);
    }

    public ViewClickListener(long ms) {
        this.intervalMs = ms;
    }

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (clicked && now - lastClickTime < intervalMs) {
            return;
        }
        clicked = true;
        lastClickTime = now;
        onViewClick(v);
    }

    public abstract void onViewClick(View v);
}
