/*
 * Renders a capsule of frosted, refracting glass over whatever lies behind it, sized to a base
 * area plus an inset margin on every side. Each onDraw asks the GlassHost to fill a view-sized
 * capture bitmap. It then resamples the part under the capsule through the layer scale and offset
 * into a base-sized pixel array, and runs saturation, box blur and edge refraction over three
 * reused int arrays before uploading the result to a base bitmap. That bitmap is drawn clipped to
 * the capsule under the same canvas transform, with a drop shadow beneath it and tint, surface
 * fills, highlight stroke and inner shadow on top.
 */
package com.TelsaTor.MibaGlass;

import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.view.View;

/**
 * Buffers are kept between draws and rebuilt only when the view size or the base size changes.
 */
final class GlassLayer extends View {

    /**
     * Values for highlightType; any value other than HIGHLIGHT_NONE or HIGHLIGHT_AMBIENT draws the
     * default diagonal highlight.
     */
    static final int HIGHLIGHT_NONE = 0;
    static final int HIGHLIGHT_DEFAULT = 1;
    static final int HIGHLIGHT_AMBIENT = 2;

    private final GlassHost host;
    /**
     * Margin in pixels on each side of the base area; baseRect starts at this offset, and the
     * shadow blur and highlight stroke can spill into it.
     */
    private final float inset;

    /**
     * Size of the glass itself, never below 1; it sets the length of every work array.
     */
    private int baseW;
    private int baseH;
    private final RectF baseRect = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint fxPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();

    /**
     * View-sized backdrop from the host and its pixels, which ensureBuffers creates together and
     * onSizeChanged drops together.
     */
    private Bitmap captureBitmap;
    private Bitmap baseBitmap;
    private int[] capturePixels;
    /**
     * Base-sized stages: workA holds the resampled and saturated backdrop, workB the blurred copy,
     * lensOut the refracted result uploaded to baseBitmap.
     */
    private int[] workA;
    private int[] workB;
    private int[] lensOut;

    /**
     * Scale and offset about the base center, used both when sampling the backdrop and when
     * drawing, so each sampled pixel lands where it is shown.
     */
    float layerScaleX = 1f;
    float layerScaleY = 1f;
    float layerTx = 0f;
    float layerTy = 0f;
    /**
     * Track scale is undone before the layer transform when sampling the host's track backdrop; it
     * is only used when includeTrackBackdrop is set and both scales are nonzero.
     */
    float trackScaleX = 1f;
    float trackScaleY = 1f;
    boolean includeTrackBackdrop = false;

    /**
     * Blur radius is rounded to whole pixels, the lens runs only when both lens values exceed
     * 0.0001, and a saturation within 0.0001 of 1 is skipped.
     */
    float blurRadiusPx = 0f;
    float lensHeightPx = 0f;
    float lensAmountPx = 0f;
    boolean chromaticAberration = false;
    float saturation = 1f;

    /**
     * Negative disables the white overlay; other values are clamped to 0..1.
     */
    float whiteSurfaceAlpha = -1f;
    boolean hasTint = false;
    int tintColor = 0;
    boolean hasSurfaceColor = false;
    int surfaceColor = 0;

    float shadowRadiusPx = 0f;
    float shadowOffsetYPx = 0f;
    int shadowColor = 0;

    int highlightType = HIGHLIGHT_NONE;
    float highlightWidthPx = 0f;
    float highlightBlurPx = 0f;
    float highlightAlpha = 0f;

    float innerShadowRadiusPx = 0f;
    float innerShadowAlpha = 0f;

    /**
     * Touch glow strength, clamped to 0..1, and its point in base coordinates, clamped to the base
     * area.
     */
    float interactiveProgress = 0f;
    float interactiveX = 0f;
    float interactiveY = 0f;

    GlassLayer(GlassHost host, float inset, int baseW, int baseH) {
        super(host.getContext());
        this.host = host;
        this.inset = inset;
        // Sizes below 1 are raised to 1 so no buffer is empty.
        this.baseW = Math.max(1, baseW);
        this.baseH = Math.max(1, baseH);
        setWillNotDraw(false);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * A change remeasures and drops the base-sized buffers for ensureBuffers to rebuild on the
     * next draw; a size equal after clamping does nothing.
     */
    void setBaseSize(int width, int height) {
        int w = Math.max(1, width);
        int h = Math.max(1, height);
        if (w != baseW || h != baseH) {
            baseW = w;
            baseH = h;
            requestLayout();
            releaseBaseBuffers();
        }
    }

    float getEffectInset() { return inset; }

    int getBaseWidthPx() { return baseW; }

    int getBaseHeightPx() { return baseH; }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Parent specs are ignored: base 200x60 with inset 12.4 measures 225x85 (round(24.8) = 25
        // on each axis), while baseRect keeps the unrounded 12.4 offset.
        setMeasuredDimension(baseW + Math.round(inset * 2f), baseH + Math.round(inset * 2f));
        updateRect();
    }

    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateRect();
        // The capture bitmap must match the view size, so a mismatched one is freed here and
        // ensureBuffers allocates its replacement.
        if (captureBitmap != null && (captureBitmap.getWidth() != w || captureBitmap.getHeight() != h)) {
            captureBitmap.recycle();
            captureBitmap = null;
            capturePixels = null;
        }
    }

    private void updateRect() { baseRect.set(inset, inset, inset + baseW, inset + baseH); }

    private void releaseBaseBuffers() {
        if (baseBitmap != null) { baseBitmap.recycle(); baseBitmap = null; }
        workA = workB = lensOut = null;
    }

    /**
     * Allocates lazily. The work arrays are checked only through workA's length, which holds
     * because all three are created and cleared together.
     */
    private void ensureBuffers() {
        int w = Math.max(1, getWidth());
        int h = Math.max(1, getHeight());
        if (captureBitmap == null || captureBitmap.getWidth() != w || captureBitmap.getHeight() != h) {
            if (captureBitmap != null) captureBitmap.recycle();
            captureBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            capturePixels = new int[w * h];
        }
        int count = baseW * baseH;
        if (baseBitmap == null || baseBitmap.getWidth() != baseW || baseBitmap.getHeight() != baseH) {
            if (baseBitmap != null) baseBitmap.recycle();
            baseBitmap = Bitmap.createBitmap(baseW, baseH, Bitmap.Config.ARGB_8888);
        }
        if (workA == null || workA.length != count) {
            workA = new int[count];
            workB = new int[count];
            lensOut = new int[count];
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (baseW <= 0 || baseH <= 0) return;

        ensureBuffers();
        // The host fills captureBitmap with what lies behind this view; its pixels are then read
        // row-major with stride getWidth().
        host.captureBackdrop(captureBitmap, this);
        captureBitmap.getPixels(capturePixels, 0, getWidth(), 0, 0, getWidth(), getHeight());

        composeBackdrop();
        if (Math.abs(saturation - 1f) > 0.0001f) applySaturation(workA, saturation);

        int radius = Math.max(0, Math.round(blurRadiusPx));
        // Blur runs from workA into workB; with radius 0 a plain copy keeps workB the input of the
        // next stage.
        if (radius > 0) boxBlur(workA, workB, baseW, baseH, radius);
        else System.arraycopy(workA, 0, workB, 0, workA.length);

        if (lensHeightPx > 0.0001f && lensAmountPx > 0.0001f) {
            applyLens(workB, lensOut, baseW, baseH, lensHeightPx, lensAmountPx, chromaticAberration);
        } else {
            System.arraycopy(workB, 0, lensOut, 0, workB.length);
        }

        // Only baseBitmap is used by the draw calls below, so the arrays are no longer needed in
        // this pass.
        baseBitmap.setPixels(lensOut, 0, baseW, 0, 0, baseW, baseH);

        // This order sets the stacking: shadow under the glass, then fills on it, then highlight
        // and inner shadow on top.
        drawShadow(canvas);
        drawGlassAndSurface(canvas);
        drawHighlight(canvas);
        drawInnerShadow(canvas);
    }

    /**
     * Each base pixel center is mapped through the layer transform around the base center, as
     * applyCanvasTransform does, so it samples the backdrop where that pixel will be drawn.
     * Example: with scale 1.2 and no offset, a pixel 10 px right of center samples 12 px right of
     * center.
     */
    private void composeBackdrop() {
        int sw = getWidth();
        int sh = getHeight();
        float cx = baseRect.centerX();
        float cy = baseRect.centerY();
        // View position in its parent, added to reach the coordinates passed to
        // sampleTrackBackdrop.
        float ox = getX();
        float oy = getY();
        for (int y = 0; y < baseH; y++) {
            for (int x = 0; x < baseW; x++) {
                float localX = baseRect.left + x + 0.5f;
                float localY = baseRect.top + y + 0.5f;
                float srcX = cx + layerTx + layerScaleX * (localX - cx);
                float srcY = cy + layerTy + layerScaleY * (localY - cy);
                int color = bilinear(capturePixels, sw, sh, srcX, srcY);
                if (includeTrackBackdrop && Math.abs(trackScaleX) > 0.0001f && Math.abs(trackScaleY) > 0.0001f) {
                    // The track scale is undone about the center first and the layer transform
                    // applied after, so the track sample follows the track's own scaling.
                    float trackLocalX = cx + (localX - cx) / trackScaleX;
                    float trackLocalY = cy + (localY - cy) / trackScaleY;
                    float contentLocalX = cx + layerTx + layerScaleX * (trackLocalX - cx);
                    float contentLocalY = cy + layerTy + layerScaleY * (trackLocalY - cy);
                    int track = host.sampleTrackBackdrop(ox + contentLocalX, oy + contentLocalY);
                    color = GlassHost.srcOver(color, track);
                }
                workA[y * baseW + x] = color;
            }
        }
    }

    /**
     * Maps a point p to center + offset + scale * (p - center); the calls run in this order
     * because later canvas operations apply to points first.
     */
    private void applyCanvasTransform(Canvas canvas) {
        float cx = baseRect.centerX();
        float cy = baseRect.centerY();
        canvas.translate(cx + layerTx, cy + layerTy);
        canvas.scale(layerScaleX, layerScaleY);
        canvas.translate(-cx, -cy);
    }

    private void clipCapsule(Canvas canvas) {
        // Corner radius of half the base height gives fully round ends when the base is wider than
        // tall.
        float radius = baseH * 0.5f;
        path.reset();
        path.addRoundRect(baseRect, radius, radius, Path.Direction.CW);
        canvas.clipPath(path);
    }

    private void drawShadow(Canvas canvas) {
        // The negated test also skips a NaN radius.
        if (!(shadowRadiusPx > 0f) || Color.alpha(shadowColor) <= 0) return;
        canvas.save();
        applyCanvasTransform(canvas);
        fxPaint.reset();
        fxPaint.setAntiAlias(true);
        fxPaint.setStyle(Paint.Style.FILL);
        fxPaint.setColor(shadowColor);
        fxPaint.setMaskFilter(new BlurMaskFilter(shadowRadiusPx, BlurMaskFilter.Blur.NORMAL));
        // The shadow is not clipped, so its blur reaches outside the capsule into the inset
        // margin, shifted down by shadowOffsetYPx.
        RectF shadowRect = new RectF(baseRect);
        shadowRect.offset(0f, shadowOffsetYPx);
        canvas.drawRoundRect(shadowRect, baseH * 0.5f, baseH * 0.5f, fxPaint);
        fxPaint.setMaskFilter(null);
        canvas.restore();
    }

    private void drawGlassAndSurface(Canvas canvas) {
        canvas.save();
        applyCanvasTransform(canvas);
        clipCapsule(canvas);
        paint.setShader(null);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawBitmap(baseBitmap, null, baseRect, paint);

        if (hasTint) {
            final float radius = baseH * 0.5f;
            fxPaint.reset();
            fxPaint.setAntiAlias(true);
            fxPaint.setStyle(Paint.Style.FILL);
            fxPaint.setColor(tintColor);
            // From API 29 a HUE blend pass recolors the glass; on every level the tint's RGB is
            // then laid over at fixed alpha 0xBF (about 75%), so 0x4033AAFF draws as 0xBF33AAFF.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                fxPaint.setBlendMode(BlendMode.HUE);
                canvas.drawRoundRect(baseRect, radius, radius, fxPaint);
                fxPaint.setBlendMode(null);
            }
            fxPaint.setColor(0xBF000000 | (tintColor & 0xFFFFFF));
            canvas.drawRoundRect(baseRect, radius, radius, fxPaint);
        }

        if (hasSurfaceColor) {
            final float radius = baseH * 0.5f;
            fxPaint.reset();
            fxPaint.setAntiAlias(true);
            fxPaint.setColor(surfaceColor);
            canvas.drawRoundRect(baseRect, radius, radius, fxPaint);
        }

        // Example: 0.3 gives alpha round(76.5) = 77.
        if (whiteSurfaceAlpha >= 0f) {
            float alpha = GlassHost.clamp01(whiteSurfaceAlpha);
            if (alpha > 0.0005f) {
                final float radius = baseH * 0.5f;
                fxPaint.reset();
                fxPaint.setAntiAlias(true);
                fxPaint.setColor(Color.argb(Math.round(alpha * 255f), 255, 255, 255));
                canvas.drawRoundRect(baseRect, radius, radius, fxPaint);
            }
        }

        // At p = 1 the flat fill has alpha 20 and the radial glow starts at 38, fading to
        // transparent over 1.5 times the shorter base side. From API 29 both passes use PLUS
        // blending, which only brightens; older levels use normal blending.
        if (interactiveProgress > 0.0001f) {
            float p = GlassHost.clamp01(interactiveProgress);
            final float radius = baseH * 0.5f;
            fxPaint.reset();
            fxPaint.setAntiAlias(true);
            fxPaint.setColor(Color.argb(Math.round(20.4f * p), 255, 255, 255));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) fxPaint.setBlendMode(BlendMode.PLUS);
            canvas.drawRoundRect(baseRect, radius, radius, fxPaint);
            float cx = baseRect.left + GlassHost.clamp(interactiveX, 0f, baseW);
            float cy = baseRect.top + GlassHost.clamp(interactiveY, 0f, baseH);
            float rr = Math.min(baseW, baseH) * 1.5f;
            fxPaint.setShader(new RadialGradient(cx, cy, rr,
                    Color.argb(Math.round(38.25f * p), 255, 255, 255), 0, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(baseRect, radius, radius, fxPaint);
            fxPaint.setShader(null);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) fxPaint.setBlendMode(null);
        }
        canvas.restore();
    }

    private void drawHighlight(Canvas canvas) {
        // Nothing is drawn for HIGHLIGHT_NONE, an alpha not above 0.0001 (NaN included) or a width
        // of zero or less.
        if (highlightType == HIGHLIGHT_NONE || !(highlightAlpha > 0.0001f) || highlightWidthPx <= 0f) return;
        canvas.save();
        applyCanvasTransform(canvas);
        fxPaint.reset();
        fxPaint.setAntiAlias(true);
        fxPaint.setStyle(Paint.Style.STROKE);
        // A stroke straddles the outline, so the width is rounded up, capped at half the base
        // height and doubled: 1.3 px on a 40 px base gives 4 px. This stroke is not clipped to the
        // capsule.
        fxPaint.setStrokeWidth((float) Math.ceil(Math.min(highlightWidthPx, baseH * 0.5f)) * 2f);
        if (highlightBlurPx > 0f) fxPaint.setMaskFilter(new BlurMaskFilter(highlightBlurPx, BlurMaskFilter.Blur.NORMAL));
        // Full highlightAlpha gives alpha 97 for ambient and 128 for the default.
        int alpha = highlightType == HIGHLIGHT_AMBIENT ? Math.round(96.9f * highlightAlpha)
                : Math.round(127.5f * highlightAlpha);
        // Ambient fades from transparent at bottom-left to white at top-right; the default is
        // white at both diagonal ends and transparent in the middle, added with PLUS from API 29.
        if (highlightType == HIGHLIGHT_AMBIENT) {
            fxPaint.setShader(new LinearGradient(baseRect.left, baseRect.bottom, baseRect.right, baseRect.top,
                    0, Color.argb(alpha, 255, 255, 255), Shader.TileMode.CLAMP));
        } else {
            fxPaint.setShader(new LinearGradient(baseRect.left, baseRect.bottom, baseRect.right, baseRect.top,
                    new int[]{Color.argb(alpha, 255, 255, 255), 0, Color.argb(alpha, 255, 255, 255)},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) fxPaint.setBlendMode(BlendMode.PLUS);
        }
        float radius = baseH * 0.5f;
        canvas.drawRoundRect(baseRect, radius, radius, fxPaint);
        fxPaint.setShader(null);
        fxPaint.setMaskFilter(null);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) fxPaint.setBlendMode(null);
        canvas.restore();
    }

    private void drawInnerShadow(Canvas canvas) {
        // The stroke, 1.5 times the radius wide, follows the capsule shifted down by that radius.
        // The top edge's stroke falls inside the clip, while the bottom edge's lies outside it, so
        // the darkening gathers along the inner top edge. Full alpha gives black at 38.
        if (!(innerShadowAlpha > 0.0001f) || innerShadowRadiusPx <= 0.0001f) return;
        canvas.save();
        applyCanvasTransform(canvas);
        clipCapsule(canvas);
        fxPaint.reset();
        fxPaint.setAntiAlias(true);
        fxPaint.setStyle(Paint.Style.STROKE);
        fxPaint.setStrokeWidth(Math.max(1f, innerShadowRadiusPx * 1.5f));
        fxPaint.setColor(Color.argb(Math.round(38.25f * GlassHost.clamp01(innerShadowAlpha)), 0, 0, 0));
        fxPaint.setMaskFilter(new BlurMaskFilter(innerShadowRadiusPx, BlurMaskFilter.Blur.NORMAL));
        RectF innerRect = new RectF(baseRect);
        innerRect.offset(0f, innerShadowRadiusPx);
        canvas.drawRoundRect(innerRect, baseH * 0.5f, baseH * 0.5f, fxPaint);
        fxPaint.setMaskFilter(null);
        canvas.restore();
    }

    /**
     * Blends each channel with the pixel's luminance: sat 0 gives gray, 1 keeps the color, above 1
     * pushes channels apart, clamped to 0..255. The weights sum to 1, so gray stays gray. Pure red
     * at sat 0 becomes 54 in every channel (0.213 * 255 = 54.3). Alpha is kept.
     */
    private static void applySaturation(int[] pixels, float sat) {
        float weightR = 0.213f, weightG = 0.715f, weightB = 0.072f;
        float lumR = (1f - sat) * weightR, lumG = (1f - sat) * weightG, lumB = (1f - sat) * weightB;
        for (int i = 0; i < pixels.length; i++) {
            int c = pixels[i];
            int r = Color.red(c), g = Color.green(c), b = Color.blue(c);
            int nr = clamp255(Math.round((lumR + sat) * r + lumG * g + lumB * b));
            int ng = clamp255(Math.round(lumR * r + (lumG + sat) * g + lumB * b));
            int nb = clamp255(Math.round(lumR * r + lumG * g + (lumB + sat) * b));
            pixels[i] = Color.argb(Color.alpha(c), nr, ng, nb);
        }
    }

    /**
     * Separable box blur: a horizontal pass into tmp, then a vertical pass into dst. Each slides a
     * running sum over 2 * radius + 1 samples, so the cost per pixel doesn't grow with radius.
     * Indices out of range are clamped, repeating the edge pixels.
     */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int radius) {
        radius = Math.max(1, Math.min(radius, Math.max(w, h)));
        int[] tmp = new int[src.length];
        int diameter = radius * 2 + 1;
        for (int y = 0; y < h; y++) {
            // Example w = 5, radius 1, reds 10, 20, 30, 40, 50: the first window is 10 + 10 + 20 =
            // 40, stored as 13 after truncating division; dropping 10 and adding 30 gives 60, so x
            // = 1 gets 20.
            long a = 0, r = 0, g = 0, b = 0;
            for (int x = -radius; x <= radius; x++) {
                int c = src[y * w + clampi(x, 0, w - 1)];
                a += Color.alpha(c); r += Color.red(c); g += Color.green(c); b += Color.blue(c);
            }
            for (int x = 0; x < w; x++) {
                tmp[y * w + x] = Color.argb((int) (a / diameter), (int) (r / diameter), (int) (g / diameter), (int) (b / diameter));
                int out = src[y * w + clampi(x - radius, 0, w - 1)];
                int in = src[y * w + clampi(x + radius + 1, 0, w - 1)];
                a += Color.alpha(in) - Color.alpha(out);
                r += Color.red(in) - Color.red(out);
                g += Color.green(in) - Color.green(out);
                b += Color.blue(in) - Color.blue(out);
            }
        }
        for (int x = 0; x < w; x++) {
            // The same running sum down each column of tmp, written to dst.
            long a = 0, r = 0, g = 0, b = 0;
            for (int y = -radius; y <= radius; y++) {
                int c = tmp[clampi(y, 0, h - 1) * w + x];
                a += Color.alpha(c); r += Color.red(c); g += Color.green(c); b += Color.blue(c);
            }
            for (int y = 0; y < h; y++) {
                dst[y * w + x] = Color.argb((int) (a / diameter), (int) (r / diameter), (int) (g / diameter), (int) (b / diameter));
                int out = tmp[clampi(y - radius, 0, h - 1) * w + x];
                int in = tmp[clampi(y + radius + 1, 0, h - 1) * w + x];
                a += Color.alpha(in) - Color.alpha(out);
                r += Color.red(in) - Color.red(out);
                g += Color.green(in) - Color.green(out);
                b += Color.blue(in) - Color.blue(out);
            }
        }
    }

    // Refracts pixels within bezelHeight of the capsule edge along the edge normal.
    private static void applyLens(int[] src, int[] dst, int w, int h, float bezelHeight, float bezelWidth, boolean chromatic) {
        // Corner radius is half the shorter side, a capsule; gradRadius works out equal to radius
        // because min(1.5r, r) is r.
        float halfW = w * 0.5f, halfH = h * 0.5f;
        float radius = Math.min(halfW, halfH);
        float gradRadius = Math.min(radius * 1.5f, Math.min(halfW, halfH));
        float[] g = new float[2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float lx = x + 0.5f, ly = y + 0.5f;
                float dx = lx - halfW, dy = ly - halfH;
                float sd = sdRoundedRect(dx, dy, halfW, halfH, radius);
                float distIn = -sd;
                // Pixels deeper than bezelHeight are sampled in place.
                if (distIn >= bezelHeight) {
                    dst[y * w + x] = bilinear(src, w, h, lx, ly);
                    continue;
                }
                // t runs from 0 at the bezel's inner boundary to 1 at the outline and stays 1
                // outside; f = 1 - sqrt(1 - t*t) is a quarter-circle profile. Example: bezelHeight
                // 10, 5 px inside, bezelWidth 20 gives t = 0.5, f ≈ 0.134, mag ≈ -2.68.
                float t = GlassHost.clamp01(1f - (-Math.min(sd, 0f)) / bezelHeight);
                float f = 1f - (float) Math.sqrt(Math.max(0f, 1f - t * t));
                float mag = f * -bezelWidth;
                grad(dx, dy, halfW, halfH, gradRadius, g);
                float vx = g[0], vy = g[1], gl = (float) Math.sqrt(vx * vx + vy * vy);
                float nx = 0f, ny = 0f;
                // A zero-length normal, as on the long center line of a wide capsule when the
                // bezel reaches that deep, leaves the sample unshifted.
                if (gl > 0.00001f) { nx = vx / gl; ny = vy / gl; }
                // Negative mag moves the sample against the outward normal, pulling content from
                // further inside toward the edge.
                float sx = lx + mag * nx;
                float sy = ly + mag * ny;
                if (!chromatic) {
                    dst[y * w + x] = bilinear(src, w, h, sx, sy);
                } else {
                    // intensity lies in -1..1: zero on both center lines, largest toward the
                    // corners, with its sign set by the quadrant.
                    float intensity = (dx * dy) / Math.max(0.0001f, halfW * halfH);
                    float dispX = mag * nx * intensity, dispY = mag * ny * intensity;
                    // Seven samples along the normal. Red weights the +disp side (2/7 each for c0
                    // to c2 plus 1/7 of c6), green the middle (1/7 of c1 plus 2/7 each for c2 to
                    // c4), and blue the -disp side (1/3 each for c4 to c6). Each channel's weights
                    // sum to 1, and alpha is the plain mean.
                    int c0 = bilinear(src, w, h, sx + dispX, sy + dispY);
                    int c1 = bilinear(src, w, h, sx + 2f * dispX / 3f, sy + 2f * dispY / 3f);
                    int c2 = bilinear(src, w, h, sx + dispX / 3f, sy + dispY / 3f);
                    int c3 = bilinear(src, w, h, sx, sy);
                    int c4 = bilinear(src, w, h, sx - dispX / 3f, sy - dispY / 3f);
                    int c5 = bilinear(src, w, h, sx - 2f * dispX / 3f, sy - 2f * dispY / 3f);
                    int c6 = bilinear(src, w, h, sx - dispX, sy - dispY);
                    int r = clamp255(Math.round(Color.red(c0) / 3.5f + Color.red(c1) / 3.5f + Color.red(c2) / 3.5f + Color.red(c6) / 7f));
                    int gg = clamp255(Math.round(Color.green(c1) / 7f + Color.green(c2) / 3.5f + Color.green(c3) / 3.5f + Color.green(c4) / 3.5f));
                    int b = clamp255(Math.round(Color.blue(c4) / 3f + Color.blue(c5) / 3f + Color.blue(c6) / 3f));
                    int a = clamp255(Math.round((Color.alpha(c0) + Color.alpha(c1) + Color.alpha(c2) + Color.alpha(c3)
                            + Color.alpha(c4) + Color.alpha(c5) + Color.alpha(c6)) / 7f));
                    dst[y * w + x] = Color.argb(a, r, gg, b);
                }
            }
        }
    }

    /**
     * Signed distance from a point relative to the center to a rectangle with rounded corners,
     * negative inside. Example halfW 100, halfH 20, radius 20: at (0, 15) qx = -80 and qy = 15,
     * giving 15 - 20 + 0 = -5, five pixels inside the top edge.
     */
    private static float sdRoundedRect(float x, float y, float halfW, float halfH, float radius) {
        float qx = Math.abs(x) - (halfW - radius);
        float qy = Math.abs(y) - (halfH - radius);
        float ox = Math.max(qx, 0f), oy = Math.max(qy, 0f);
        return (float) Math.sqrt(ox * ox + oy * oy) - radius + Math.min(Math.max(qx, qy), 0f);
    }

    /**
     * Outward normal direction of the same shape. With both q negative it takes the axis whose
     * edge is nearer; otherwise it points from the nearest point of the inner rectangle to the
     * point. Example: (95, 5) on the shape above gives (15, 5), normalized to about (0.95, 0.32).
     * signum makes a zero coordinate give zero on that axis.
     */
    private static void grad(float x, float y, float halfW, float halfH, float radius, float[] out) {
        float qx = Math.abs(x) - (halfW - radius);
        float qy = Math.abs(y) - (halfH - radius);
        float sx = Math.signum(x), sy = Math.signum(y);
        if (qx < 0f && !(qy >= 0f)) {
            float h = qx >= qy ? 1f : 0f;
            out[0] = sx * h;
            out[1] = sy * (1f - h);
        } else {
            float ox = Math.max(qx, 0f), oy = Math.max(qy, 0f);
            float len = (float) Math.sqrt(ox * ox + oy * oy);
            if (len > 0.000001f) {
                out[0] = sx * ox / len;
                out[1] = sy * oy / len;
            } else {
                out[0] = 0f; out[1] = 0f;
            }
        }
    }

    /**
     * Coordinates are in pixel-index units and clamped so x0 + 1 stays inside the row and fx, fy
     * stay below 1, so points past an edge read border pixels. Each channel is mixed along x on
     * both rows, then along y, and rounded.
     */
    private static int bilinear(int[] pixels, int w, int h, float x, float y) {
        x = GlassHost.clamp(x, 0f, w - 1.001f);
        y = GlassHost.clamp(y, 0f, h - 1.001f);
        int x0 = (int) Math.floor(x), y0 = (int) Math.floor(y);
        int x1 = Math.min(w - 1, x0 + 1), y1 = Math.min(h - 1, y0 + 1);
        float fx = x - x0, fy = y - y0;
        int c00 = pixels[y0 * w + x0], c10 = pixels[y0 * w + x1];
        int c01 = pixels[y1 * w + x0], c11 = pixels[y1 * w + x1];
        int a = clamp255(Math.round(GlassHost.lerp(GlassHost.lerp(Color.alpha(c00), Color.alpha(c10), fx), GlassHost.lerp(Color.alpha(c01), Color.alpha(c11), fx), fy)));
        int r = clamp255(Math.round(GlassHost.lerp(GlassHost.lerp(Color.red(c00), Color.red(c10), fx), GlassHost.lerp(Color.red(c01), Color.red(c11), fx), fy)));
        int g = clamp255(Math.round(GlassHost.lerp(GlassHost.lerp(Color.green(c00), Color.green(c10), fx), GlassHost.lerp(Color.green(c01), Color.green(c11), fx), fy)));
        int b = clamp255(Math.round(GlassHost.lerp(GlassHost.lerp(Color.blue(c00), Color.blue(c10), fx), GlassHost.lerp(Color.blue(c01), Color.blue(c11), fx), fy)));
        return Color.argb(a, r, g, b);
    }

    /**
     * Used by boxBlur to repeat edge pixels.
     */
    private static int clampi(int v, int min, int max) { return Math.max(min, Math.min(max, v)); }

    private static int clamp255(int v) { return Math.max(0, Math.min(255, v)); }
}
