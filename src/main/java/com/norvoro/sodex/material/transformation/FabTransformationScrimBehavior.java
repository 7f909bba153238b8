/*
 * Drives a scrim view in a CoordinatorLayout that follows the expanded state of any
 * FloatingActionButton sibling. When that state changes, the superclass asks for an AnimatorSet,
 * and this class builds one that fades the scrim's alpha to 1 when expanding or to 0 when
 * collapsing. A listener on the set shows the scrim before the fade-in and hides it after the
 * fade-out. Touch handling is left to the superclass.
 */
package com.norvoro.sodex.material.transformation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.animation.AnimatorSetCompat;
import com.google.android.material.animation.MotionTiming;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.transformation.ExpandableTransformationBehavior;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the scrim that appears as the {@link FloatingActionButton} expands.
 */
public class FabTransformationScrimBehavior extends ExpandableTransformationBehavior {

    /**
     * MotionTiming takes a delay and a duration: the fade-in waits 75 ms and lasts 150 ms, so it
     * reaches full alpha at 225 ms.
     */
    private final MotionTiming enterTiming =
            new MotionTiming(75L, 150L);
    /**
     * The fade-out starts at once and lasts 150 ms.
     */
    private final MotionTiming exitTiming = new MotionTiming(0L, 150L);

    public FabTransformationScrimBehavior() {}

    public FabTransformationScrimBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, View child, MotionEvent ev) {
        return super.onTouchEvent(parent, child, ev);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        // Any FloatingActionButton sibling is a dependency, so that button's expanded state drives
        // this scrim.
        return dependency instanceof FloatingActionButton;
    }

    @Override
    protected AnimatorSet onCreateExpandedStateChangeAnimation(
            View dependency, final View child, boolean expanding, boolean isAnimating) {
        List<Animator> animators = new ArrayList<>();
        List<Animator.AnimatorListener> listeners = new ArrayList<>();

        addAlphaAnimator(child, expanding, isAnimating, animators, listeners);

        AnimatorSet set = new AnimatorSet();
        AnimatorSetCompat.playTogether(set, animators);

        // Visibility changes at the ends of the set: the scrim is made visible before the fade-in
        // so that the fade can be seen, and is hidden only after the fade-out has finished
        // playing.
        set.addListener(
                new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (expanding) {
                            child.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (!expanding) {
                            child.setVisibility(View.INVISIBLE);
                        }
                    }
                });

        return set;
    }

    private void addAlphaAnimator(
            View child,
            boolean expanding,
            boolean isAnimating,
            List<Animator> animators,
            List<Animator.AnimatorListener> listeners) {
        MotionTiming timing = expanding ? enterTiming : exitTiming;
        ObjectAnimator alphaAnimator;

        if (expanding) {
            // A fresh expand starts from fully transparent; when it interrupts a running
            // animation, the current alpha is kept so the fade goes on without a jump.
            if (!isAnimating) {
                child.setAlpha(0f);
            }
            alphaAnimator = ObjectAnimator.ofFloat(child, View.ALPHA, 1f);
        } else {
            alphaAnimator = ObjectAnimator.ofFloat(child, View.ALPHA, 0f);
        }

        // Sets the animator's start delay and duration from the chosen timing, e.g. 75 and 150 ms
        // when expanding.
        timing.apply(alphaAnimator);
        animators.add(alphaAnimator);
    }
}
