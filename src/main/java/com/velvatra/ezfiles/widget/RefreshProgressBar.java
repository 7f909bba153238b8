/*
 * Draws an indeterminate bar as stripes along the top edge over a faint vertical fade, moved by a
 * repeating animator. Colour, bar height and stripe gap come from styled attributes with
 * density-scaled defaults. onLayout sizes the fade and derives the duration and stripe count from
 * the width, visibility changes start and stop the animator, and each frame invalidates so onDraw
 * moves the stripes.
 */
package com.velvatra.ezfiles.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Interpolator;

import com.explorer.filemanager.file.explorer.ex.R;
import com.velvatra.ezfiles.AttrIds;

/** A custom/indefinite progress bar. */
public class RefreshProgressBar extends View {

  private final Paint paint = new Paint();
  private final GradientDrawable fadeDrawable;
  final ValueAnimator animator;
  private final int barColor;
  private final int barHeight;
  private final float density;
  private final int stripeMargin;
  private int segmentCount;

  public RefreshProgressBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    density = context.getResources().getDisplayMetrics().density;
    TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.StyleableAttrs.secondaryAttrs);
    try {
      barColor = a.getColor(0, androidx.core.content.ContextCompat.getColor(context, R.color.hu));
      barHeight = a.getDimensionPixelSize(1, Math.round(4 * density));
      stripeMargin = a.getDimensionPixelSize(2, Math.round(3 * density));
    } finally {
      a.recycle();
    }
    animator = new ValueAnimator();
    // The value runs from 1 to 2 and repeats forever; onDraw uses it as the stripe multiplier.
    animator.setFloatValues(1f, 2f);
    animator.setRepeatCount(ValueAnimator.INFINITE);
    animator.setInterpolator(new ExponentialInterpolator());
    paint.setColor(barColor);
    fadeDrawable =
        new GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {(barColor & 0x00FFFFFF) | 0x22000000, 0});
  }

  private void startPulse() {
    if (animator == null) return;
    // The update listener is added only when starting, and stopPulse removes it, so a restart
    // holds exactly one listener.
    if (!animator.isStarted()) {
      animator.addUpdateListener(
          new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
              invalidate();
            }
          });
      animator.start();
    }
  }

  private void stopPulse() {
    if (animator == null) return;
    animator.cancel();
    animator.removeAllUpdateListeners();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    stopPulse();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (!animator.isStarted()) return;
    fadeDrawable.draw(canvas);
    float multiplier = (float) animator.getAnimatedValue();
    int width = getWidth();
    // Each stripe halves the width of the one before. With width 720, 5 stripes, gap 6 and
    // multiplier 1, startOffset is 720 >> 4 = 45; stripe 0 spans 321 to 720 and stripe 1 spans 141
    // to 315, leaving the 6 px gap.
    int startOffset = width >> (segmentCount - 1);
    for (int i = 0; i < segmentCount; i++) {
      int segment = width >> (i + 1);
      float distance = segment * multiplier;
      float beginX = i == 0 ? width + startOffset : 2 * distance;
      float endX = stripeMargin + distance;
      float left = endX - startOffset;
      float right = beginX - startOffset;
      canvas.drawRect(left, 0, right, barHeight, paint);
    }
  }

  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    if (changed) {
      int width = getWidth();
      fadeDrawable.setBounds(0, barHeight, width, getHeight() - barHeight);
      // Widths are compared against 320 dp. For 720 px at density 2, adjust is 0.125, the duration
      // is (0.0375 + 1) * 1500 = 1556 ms and the count is (int) 5.0625 = 5.
      float screenAdjust = (width / density / 320f) - 1f;
      animator.setDuration((int) ((0.3f * screenAdjust + 1f) * 1500f));
      segmentCount = (int) (5 * (screenAdjust * 0.1f + 1));
    }
  }

  @Override
  protected void onVisibilityChanged(View changedView, int visibility) {
    super.onVisibilityChanged(changedView, visibility);
    // Starts only when both the changed view and this view are visible; any other visibility stops
    // the animation.
    if (visibility == View.VISIBLE) {
      if (getVisibility() == View.VISIBLE) {
        startPulse();
      }
    } else {
      stopPulse();
    }
  }

  @Override
  protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
  }

  private static class ExponentialInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float input) {
      // Maps 0..1 onto 0..1 as 2^x - 1, so the stripes start slowly and speed up.
      return (float) Math.pow(2, input) - 1;
    }
  }
}
