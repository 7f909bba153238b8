/*
 * Draws progress as a pie or ring: a full circle in the background colour, then an arc in the
 * progress colour from the top, clockwise. Stroke width and progress colour come from styled
 * attributes and the background colour is derived from the progress colour; each setter stores its
 * value and redraws.
 */
package com.velvatra.ezfiles.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.velvatra.ezfiles.AttrIds;

public class PieProgress extends View {
  private Paint paint;
  private RectF rect;
  private int strokeWidth = 0;
  private int progressColor = Color.WHITE;
  private int backgroundColor = 0x88FFFFFF;
  private int progressAngle;

  public PieProgress(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PieProgress(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    TypedArray a =
        context.getTheme().obtainStyledAttributes(attrs, AttrIds.StyleableAttrs.primaryAttrs, 0, 0);
    try {
      strokeWidth = a.getDimensionPixelOffset(0, 0);
      progressColor = a.getColor(1, Color.WHITE);
      // The background keeps the progress RGB at half its alpha, e.g. 0xFF2196F3 gives 0x7F2196F3;
      // plain white keeps the fixed default instead.
      backgroundColor =
          progressColor == Color.WHITE
              ? 0x88FFFFFF
              : (Color.alpha(progressColor) / 2 << 24) | (progressColor & 0xFFFFFF);
    } finally {
      a.recycle();
    }
    initPaint();
  }

  private void initPaint() {
    paint = new Paint();
    paint.setAntiAlias(true);
    rect = new RectF();
  }

  @Override
  protected void onDraw(Canvas canvas) {
    canvas.save();
    int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
    int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
    // Side of the square the circle is drawn in: the smaller of the padded width and height.
    int radius = Math.min(viewWidth, viewHeight);
    boolean fill = false;
    int left = getPaddingLeft();
    int top = getPaddingTop();
    // With no stroke both arcs are filled wedges through the centre; with a stroke the square is
    // inset by the full stroke width, so the centred stroke stays inside it.
    if (strokeWidth <= 0) {
      rect.set(left, top, left + radius, top + radius);
      fill = true;
    } else {
      rect.set(
          left + strokeWidth,
          top + strokeWidth,
          left + radius - strokeWidth,
          top + radius - strokeWidth);
      paint.setStyle(Paint.Style.STROKE);
      paint.setStrokeWidth(strokeWidth);
    }
    paint.setColor(backgroundColor);
    canvas.drawArc(rect, 0, 360, fill, paint);

    paint.setColor(progressColor);
    // Starts at -90 degrees, the top of the circle, and sweeps clockwise by progressAngle.
    canvas.drawArc(rect, -90, progressAngle, fill, paint);
    canvas.restore();
  }

  public void setProgressAngle(int angle) {
    progressAngle = angle;
    invalidate();
  }

  public void setProgressPercent(int value) {
    // Integer math, multiplied first: 25 gives 90 degrees and 33 gives 118.
    progressAngle = value * 360 / 100;
    invalidate();
  }

  public void setStrokeWidth(int width) {
    strokeWidth = width;
    invalidate();
  }
}
