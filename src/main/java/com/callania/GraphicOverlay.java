/*
 * A transparent view that outlines one rectangle in red over whatever lies beneath it. Callers
 * pass a rectangle in source coordinates with per-axis scale factors, and the scaled copy is kept
 * until the next call replaces or clears it.
 */
package com.callania;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class GraphicOverlay extends View {
  private final Paint strokePaint;

  private float xScale = 1.0f;
  private float yScale = 1.0f;
  private RectF overlayRect = null;

  public GraphicOverlay(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    strokePaint = new Paint();
  }

  private RectF scaleRect(Rect rect) {
    return rect != null ? new RectF(scaleX(rect.left), scaleY(rect.top), scaleX(rect.right), scaleY(rect.bottom)) : null;
  }

  private float scaleX(float f) {
    return f * this.xScale;
  }

  private float scaleY(float f) {
    return f * this.yScale;
  }

  /**
   * The scales are stored before scaleRect runs because it reads them. For example, rect
   * (10,20,110,220) with xScale 2 and yScale 0.5 becomes (20,10,220,110); a null rect clears the
   * outline.
   */
  public void setOverlayRect(Rect overlayRect, float xScale, float yScale) {
    this.xScale = xScale;
    this.yScale = yScale;
    this.overlayRect = scaleRect(overlayRect);
    postInvalidate();
    requestLayout();
  }

  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    this.strokePaint.setColor(Color.RED);

    if (this.overlayRect != null) {
      this.strokePaint.setStrokeWidth(1F);
      this.strokePaint.setStyle(Paint.Style.STROKE);
      canvas.drawRoundRect(this.overlayRect, 10F, 10F, strokePaint);
    }


  }
}
