/*
 * Stand-in for the camera kit library's RectOverlay (a Kotlin library built on React Native and ML
 * Kit, which can't be built here): draws the rectangles it is given as outlines and clears them
 * after a moment.
 */
package com.rncamerakit;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class RectOverlay extends View {
  private static final long SHOWN_MS = 1000;
  private final List<RectF> rectBounds = new ArrayList<>();
  private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Runnable clear = () -> {
    rectBounds.clear();
    invalidate();
  };

  public RectOverlay(Context context) {
    super(context);
    paint.setStyle(Paint.Style.STROKE);
    paint.setColor(Color.YELLOW);
    paint.setStrokeWidth(5f);
  }

  public void drawRectBounds(List<RectF> rectBounds) {
    this.rectBounds.clear();
    this.rectBounds.addAll(rectBounds);
    invalidate();
    removeCallbacks(clear);
    postDelayed(clear, SHOWN_MS);
  }

  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    for (RectF rect : rectBounds) {
      canvas.drawRect(rect, paint);
    }
  }
}
