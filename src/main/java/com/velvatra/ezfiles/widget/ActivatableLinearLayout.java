package com.velvatra.ezfiles.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Row root of the file list and grid items. Tells a listener when its activated state changes, so
 * the row can show or hide the parts that belong to a selected item.
 */
public class ActivatableLinearLayout extends LinearLayout {

    public interface OnActivatedListener {
        void onActivated(boolean activated);
    }

    private OnActivatedListener onActivatedListener;

    public ActivatableLinearLayout(Context context) {
        super(context);
    }

    public ActivatableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ActivatableLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnActivatedListener(OnActivatedListener listener) {
        this.onActivatedListener = listener;
        if (listener != null) {
            listener.onActivated(isActivated());
        }
    }

    /**
     * The list view activates checked rows; the listener hears only real changes.
     */
    @Override
    public void setActivated(boolean activated) {
        boolean changed = activated != isActivated();
        super.setActivated(activated);
        if (changed && onActivatedListener != null) {
            onActivatedListener.onActivated(activated);
        }
    }
}
