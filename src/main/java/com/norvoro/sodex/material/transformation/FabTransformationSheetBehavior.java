/*
 * Transforms a floating action button into a sheet inside a CoordinatorLayout, using the material
 * library's sheet expand and collapse motion specs with centered positioning. On each
 * expanded-state change, it first updates the sheet's siblings and then lets the superclass run
 * the transformation. On expand, it saves each sibling's accessibility importance in a map and
 * hides that sibling from accessibility. On collapse, it restores the saved values and drops the
 * map, so restoring depends on an earlier expand. The sheet itself and any scrim sibling are never
 * touched.
 */
package com.norvoro.sodex.material.transformation;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import androidx.core.view.ViewCompat;

import com.google.android.material.animation.MotionSpec;
import com.google.android.material.animation.Positioning;
import com.google.android.material.transformation.FabTransformationBehavior;

import java.util.HashMap;
import java.util.Map;

public class FabTransformationSheetBehavior extends FabTransformationBehavior {

    /**
     * Holds each sibling's importantForAccessibility as saved on expand; it is null from a
     * collapse until the next expand.
     */
    private Map<View, Integer> originalImportance;

    public FabTransformationSheetBehavior() {}

    public FabTransformationSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean onExpandedStateChange(View dependency, View child, boolean expanded, boolean isAnimating) {
        // The view passed here is the sheet (child), so the siblings updated are the sheet's
        // siblings.
        updateSiblingAccessibility(child, expanded);

        return super.onExpandedStateChange(dependency, child, expanded, isAnimating);
    }

    /**
     * Updates the accessibility of the dependency view's siblings, based on whether the dependency is
     * showing.
     */
    private void updateSiblingAccessibility(View dependency, boolean expanded) {
        int sdk = Build.VERSION.SDK_INT;

        ViewParent dependencyParent = dependency.getParent();
        // Without a CoordinatorLayout parent, nothing changes, and any map saved by an earlier
        // expand is kept.
        if (!(dependencyParent instanceof CoordinatorLayout)) {
            return;
        }

        CoordinatorLayout parent = (CoordinatorLayout) dependencyParent;
        int count = parent.getChildCount();

        // A new map is made for each expand; below API 16 no values are saved, so a later collapse
        // has nothing to restore.
        if (sdk >= Build.VERSION_CODES.JELLY_BEAN && expanded) {
            originalImportance = new HashMap<>(count);
        }

        for (int i = 0; i < count; i++) {
            View child = parent.getChildAt(i);

            boolean isFabTransformationScrim =
                    child.getLayoutParams() instanceof CoordinatorLayout.LayoutParams
                            && ((CoordinatorLayout.LayoutParams) child.getLayoutParams()).getBehavior()
                            instanceof FabTransformationScrimBehavior;
            // The sheet and any child whose behavior is FabTransformationScrimBehavior stay
            // reachable; every other child is affected.
            if (child != dependency && !isFabTransformationScrim) {
                if (!expanded) {
                    // Only siblings saved on expand are restored; a child added since then keeps
                    // whatever importance it has.
                    if (originalImportance != null && originalImportance.containsKey(child)) {
                        ViewCompat.setImportantForAccessibility(child, originalImportance.get(child));
                    }
                } else {
                    if (sdk >= Build.VERSION_CODES.JELLY_BEAN) {
                        originalImportance.put(child, child.getImportantForAccessibility());
                    }

                    // NO_HIDE_DESCENDANTS hides the sibling and its whole subtree from
                    // accessibility services while the sheet is open.
                    ViewCompat.setImportantForAccessibility(child, View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
                }
            }
        }

        if (!expanded) {
            // Cleared so that a collapse with no new expand restores nothing stale.
            originalImportance = null;
        }
    }

    @Override
    protected FabTransformationBehavior.FabTransformationSpec onCreateMotionSpec(Context context, boolean expanding) {
        // The direction selects between the library's expand and collapse animator resources for
        // the timings.
        int motionSpecResId =
                expanding
                        ? com.google.android.material.R.animator.mtrl_fab_transformation_sheet_expand_spec
                        : com.google.android.material.R.animator.mtrl_fab_transformation_sheet_collapse_spec;

        FabTransformationBehavior.FabTransformationSpec config = new FabTransformationBehavior.FabTransformationSpec() {};
        config.timings = MotionSpec.createFromResource(context, motionSpecResId);
        // Center gravity with zero x and y adjustment.
        config.positioning = new Positioning(Gravity.CENTER, 0f, 0f);

        return config;
    }
}
