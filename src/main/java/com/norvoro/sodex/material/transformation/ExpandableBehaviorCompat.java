package com.norvoro.sodex.material.transformation;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.circularreveal.cardview.CircularRevealCardView;

/**
 * Declares only the view constructors; all behaviour comes from its superclass.
 */
public class ExpandableBehaviorCompat extends CircularRevealCardView {

    public ExpandableBehaviorCompat(Context context) {
        super(context);
    }

    public ExpandableBehaviorCompat(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
