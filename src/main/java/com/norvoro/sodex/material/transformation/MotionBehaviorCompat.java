package com.norvoro.sodex.material.transformation;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.circularreveal.CircularRevealFrameLayout;

/**
 * Declares only the view constructors; all behaviour comes from its superclass.
 */
public class MotionBehaviorCompat extends CircularRevealFrameLayout {

    public MotionBehaviorCompat(Context context) {
        super(context);
    }

    public MotionBehaviorCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
