/*
 * A base view group whose glass layer children can draw past its bounds and show a backdrop view
 * behind them. The backdrop is set through setBackdropView or its alias, and captureBackdrop draws
 * it into a bitmap lined up with one layer's window position. While that capture runs, a flag
 * makes this host skip drawing its own children, so if the host sits inside the backdrop its
 * children stay out of the captured picture. On attach, clipping is turned off up the ancestor
 * chain. Static helpers clamp and interpolate values and colors, test points against a capsule,
 * and blend colors source-over.
 */
package com.TelsaTor.MibaGlass;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

abstract class GlassHost extends ViewGroup {
  /**
   * Pixels per dp from the display metrics; with a density of 2.75, dp(8) gives 22 pixels.
   */
  final float density;

  private View backdropView;
  /**
   * Set to true only while captureBackdrop draws the backdrop, and read by dispatchDraw and
   * isBackdropCapturePass.
   */
  private boolean suppressForBackdropCapture;

  GlassHost(Context context) {
    this(context, null);
  }

  GlassHost(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  GlassHost(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    density = getResources().getDisplayMetrics().density;
    // A ViewGroup skips its own onDraw by default, so this turns it back on.
    setWillNotDraw(false);
    setClipChildren(false);
    setClipToPadding(false);
  }

  final float dp(float value) {
    return value * density;
  }

  public final void setBackdropView(View view) {
    backdropView = view;
    invalidateGlass();
  }

  public final void setTargetContentView(View view) {
    setBackdropView(view);
  }

  public final View getBackdropView() {
    return backdropView;
  }

  /**
   * Expands clipping for GlassHost and every ancestor up to 48 levels deep.
   */
  public final void allowOverflowDrawing() {
    setClipChildren(false);
    setClipToPadding(false);
    ViewParent parent = getParent();
    int depth = 0;
    // The walk stops at the first null parent, which ends the chain. A parent that is not a
    // ViewGroup gets no change, but the walk still goes on past it.
    while (parent != null && depth++ < 48) {
      if (parent instanceof ViewGroup) {
        ViewGroup group = (ViewGroup) parent;
        group.setClipChildren(false);
        group.setClipToPadding(false);
      }
      parent = parent.getParent();
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // Ancestors are only known once the view is attached, so the clipping change is made again
    // here.
    allowOverflowDrawing();
  }

  @Override
  protected LayoutParams generateDefaultLayoutParams() {
    return new LayoutParams(LayoutParams.WRAP_CONTENT,
      LayoutParams.WRAP_CONTENT);
  }

  @Override
  public LayoutParams generateLayoutParams(AttributeSet attrs) {
    return new LayoutParams(getContext(), attrs);
  }

  @Override
  protected LayoutParams generateLayoutParams(LayoutParams candidateParams) {
    return new LayoutParams(candidateParams);
  }

  @Override
  protected boolean checkLayoutParams(LayoutParams candidateParams) {
    // Any non-null params are kept, so a child keeps params of any subclass without conversion.
    return candidateParams != null;
  }

  final boolean isBackdropCapturePass() {
    return suppressForBackdropCapture;
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    if (suppressForBackdropCapture) return;
    super.dispatchDraw(canvas);
  }

  final boolean captureBackdrop(Bitmap bitmap, GlassLayer owner) {
    // The bitmap is cleared before any check, so a false return still leaves it transparent rather
    // than holding an older picture.
    if (bitmap != null) bitmap.eraseColor(Color.TRANSPARENT);
    final View backdrop = backdropView;
    if (backdrop == null || bitmap == null || owner.getWidth() <= 0 || owner.getHeight() <= 0) {
      return false;
    }

    final int[] targetLocation = new int[2];
    final int[] overlayLocation = new int[2];
    backdrop.getLocationInWindow(targetLocation);
    owner.getLocationInWindow(overlayLocation);

    final Canvas capture = new Canvas(bitmap);
    capture.save();
    // The shift is the backdrop's window position minus the owner's. With the backdrop at (0,100)
    // and the owner at (40,300), the shift is (-40,-200), so the backdrop point (40,200) lands at
    // the bitmap's top-left corner.
    capture.translate(
      targetLocation[0] - overlayLocation[0],
      targetLocation[1] - overlayLocation[1]
    );

    // The old value is restored in finally, so a nested capture or a draw that throws still leaves
    // the flag as it was.
    final boolean oldSuppressed = suppressForBackdropCapture;
    suppressForBackdropCapture = true;
    try {
      backdrop.draw(capture);
    } finally {
      suppressForBackdropCapture = oldSuppressed;
      capture.restore();
    }
    return true;
  }

  int sampleTrackBackdrop(float lx, float ly) {
    // Returns transparent for every point.
    return Color.TRANSPARENT;
  }

  void invalidateGlass() {
    invalidate();
    // A glass layer is a software layer: it keeps its old picture until it is invalidated itself.
    for (int i = 0; i < getChildCount(); i++) {
      if (getChildAt(i) instanceof GlassLayer) getChildAt(i).invalidate();
    }
  }

  static float clamp(float value, float min, float max) {
    return Math.max(min, Math.min(max, value));
  }

  static float clamp01(float value) {
    return clamp(value, 0f, 1f);
  }

  static float lerp(float start, float end, float fraction) {
    return start + (end - start) * fraction;
  }

  static int lerpColor(int start, int end, float fraction) {
    // The fraction is clamped, so each channel stays between its start and end values; black to
    // white at 0.5 gives 127.5, rounded to 128 per channel.
    fraction = clamp01(fraction);
    return Color.argb(
      Math.round(lerp(Color.alpha(start), Color.alpha(end), fraction)),
      Math.round(lerp(Color.red(start), Color.red(end), fraction)),
      Math.round(lerp(Color.green(start), Color.green(end), fraction)),
      Math.round(lerp(Color.blue(start), Color.blue(end), fraction))
    );
  }

  static boolean insideCapsule(float px, float py, float left, float top, float right, float bottom) {
    // The negated tests also reject NaN coordinates, and an empty or inverted box holds no points.
    if (!(right > left) || bottom <= top || !(px >= left) || !(px <= right) || !(py >= top) || py > bottom) {
      return false;
    }
    final float width = right - left;
    final float height = bottom - top;
    final float radius = Math.min(width, height) * .5f;
    final float cx = (left + right) * .5f;
    final float cy = (top + bottom) * .5f;
    // Points in the straight middle band are inside; any other point must lie within radius of the
    // nearer cap center. For the box (0,0,100,40) the radius is 20, and (5,5) is 15 and 15 away
    // from the cap center (20,20), so 450 > 400 and the point is outside.
    if (width >= height) {
      if (px >= left + radius && px <= right - radius) return true;
      final float circleX = px < cx ? left + radius : right - radius;
      final float dx = px - circleX;
      final float dy = py - cy;
      return !(dx * dx + dy * dy > radius * radius);
    } else {
      if (py >= top + radius && py <= bottom - radius) return true;
      final float dx = px - cx;
      final float circleY = py < cy ? top + radius : bottom - radius;
      final float dy = py - circleY;
      return !(dx * dx + dy * dy > radius * radius);
    }
  }

  static int srcOver(int destination, int source) {
    final float sourceAlpha = Color.alpha(source) / 255f;
    if (sourceAlpha <= 0f) return destination;
    if (sourceAlpha >= 1f) return source;
    final float destinationAlpha = Color.alpha(destination) / 255f;
    // Unpremultiplied source-over: half-alpha red over opaque blue gives alpha 255, red about 128
    // and blue about 127.
    final float outAlpha = sourceAlpha + destinationAlpha * (1f - sourceAlpha);
    if (outAlpha <= 0f) return Color.TRANSPARENT;
    final float red = (Color.red(source) * sourceAlpha
      + Color.red(destination) * destinationAlpha * (1f - sourceAlpha)) / outAlpha;
    final float green = (Color.green(source) * sourceAlpha
      + Color.green(destination) * destinationAlpha * (1f - sourceAlpha)) / outAlpha;
    final float blue = (Color.blue(source) * sourceAlpha
      + Color.blue(destination) * destinationAlpha * (1f - sourceAlpha)) / outAlpha;
    return Color.argb(Math.round(outAlpha * 255f), Math.round(red), Math.round(green),
      Math.round(blue));
  }
}
