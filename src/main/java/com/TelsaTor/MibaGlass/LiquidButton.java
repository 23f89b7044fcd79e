/*
 * A glass-style push button that keeps a glass effect layer and a centered horizontal content row
 * as its own two children, and redirects any other added view into that row. onMeasure fixes the
 * height at 48dp and the width to fit the content, then sizes the glass layer EFFECT_INSET larger
 * on every side; onLayout places it that far up and left so its core lines up with the button.
 * updateVisuals turns press progress and touch offset into a shared scale and translation for the
 * glass layer and the row, and copies tint, surface and touch values into the glass layer. The
 * highlight state calls updateVisuals back through VisualsRunnable, and the button intercepts
 * every touch so its own onTouchEvent drives that state and fires the click.
 */
package com.TelsaTor.MibaGlass;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LiquidButton extends GlassHost {

    /**
     * Its callback is a VisualsRunnable, so every change in the highlight state re-runs
     * updateVisuals.
     */
    private final InteractiveHighlightState interactive;
    private final GlassLayer glassLayer;
    private final LinearLayout contentContainer;

    private boolean interactiveEnabled = true;
    private boolean downInside;
    /**
     * True only while the constructor attaches its own two children, so the overridden addView
     * lets them through to the host.
     */
    private boolean internalAdd;

    private Integer tint;
    private Integer surface;
    private Runnable onClickAction;

    /**
     * Margin the glass layer extends past each edge of the button; onMeasure adds it twice to each
     * dimension and onLayout shifts the layer by its negative.
     */
    private final float EFFECT_INSET = dp(64);

    public LiquidButton(Context context) {
        this(context, null);
    }

    public LiquidButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiquidButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        interactive = new InteractiveHighlightState(new VisualsRunnable());

        int height = Math.round(dp(48));
        // The width of 1 is only a starting base size; onMeasure replaces it through setBaseSize
        // on every pass.
        glassLayer = new GlassLayer(this, EFFECT_INSET, 1, height);

        contentContainer = new LinearLayout(context);
        contentContainer.setOrientation(LinearLayout.HORIZONTAL);
        contentContainer.setGravity(Gravity.CENTER);
        contentContainer.setPadding(Math.round(dp(16)), 0, Math.round(dp(16)), 0);
        contentContainer.setClipChildren(false);
        contentContainer.setClipToPadding(false);

        // ViewGroup.addView(View, LayoutParams) ends in the overridden addView(View, int,
        // LayoutParams), so without this flag both internal children would be routed into the
        // content row.
        internalAdd = true;
        super.addView(glassLayer, new ViewGroup.LayoutParams(1, 1));
        super.addView(contentContainer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        internalAdd = false;

        setClickable(true);
        configureEffects();
    }

    // Children added from outside go into the content row instead of the host itself.
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // The null check covers calls made before contentContainer is assigned; the identity
        // checks keep the two internal children on the host if they are re-added.
        if (internalAdd || contentContainer == null || child == glassLayer || child == contentContainer) {
            super.addView(child, index, params);
            return;
        }
        LinearLayout.LayoutParams lp;
        if (params instanceof LinearLayout.LayoutParams) {
            lp = (LinearLayout.LayoutParams) params;
        } else {
            lp = new LinearLayout.LayoutParams(
                    params != null ? params.width : LayoutParams.WRAP_CONTENT,
                    params != null ? params.height : LayoutParams.WRAP_CONTENT);
        }
        // Every child after the first gets a left margin of at least 8dp, for example a 4dp margin
        // becomes 8dp, while a larger one is kept; the caller's LinearLayout params object is
        // changed in place.
        if (contentContainer.getChildCount() > 0) lp.leftMargin = Math.max(lp.leftMargin, Math.round(dp(8)));
        // Any negative index is treated as -1, which appends to the row.
        contentContainer.addView(child, index < 0 ? -1 : index, lp);
        requestLayout();
    }

    public void setBackdrop(View backdrop) {
        setBackdropView(backdrop);
    }

    public View getBackdrop() {
        return getBackdropView();
    }

    public void addContentView(View view) {
        addView(view);
    }

    public void setContentView(View view) {
        // Clearing first means the new view becomes the only child and gets no spacing margin.
        clearContent();
        if (view != null) addView(view);
    }

    public void clearContent() {
        contentContainer.removeAllViews();
        requestLayout();
    }

    public LinearLayout getContentContainer() {
        return contentContainer;
    }

    public int getContentCount() {
        return contentContainer.getChildCount();
    }

    public View getContentViewAt(int index) {
        return contentContainer.getChildAt(index);
    }

    /**
     * Adds straight to the row and skips addView, which is fine because the label is then the only
     * child.
     */
    public void setText(CharSequence text) {
        clearContent();
        TextView tv = new TextView(getContext());
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        contentContainer.addView(tv, new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        requestLayout();
    }

    public void setInteractive(boolean value) {
        if (interactiveEnabled != value) {
            interactiveEnabled = value;
            // Ending the interaction when disabling stops a press that is under way from staying
            // visible.
            if (!value) interactive.end();
            updateVisuals();
        }
    }

    public boolean isInteractive() {
        return interactiveEnabled;
    }

    public boolean getInteractive() {
        return interactiveEnabled;
    }

    public void setTintColor(int tintColor) {
        tint = tintColor;
        updateVisuals();
    }

    public void clearTintColor() {
        tint = null;
        updateVisuals();
    }

    public boolean hasTintColor() {
        return tint != null;
    }

    public int getTintColor() {
        // Returns 0 when no tint is set, so hasTintColor is the only way to tell that apart from a
        // set tint of 0.
        return tint != null ? tint : 0;
    }

    public void setSurfaceColor(int surfaceColor) {
        surface = surfaceColor;
        updateVisuals();
    }

    public void clearSurfaceColor() {
        surface = null;
        updateVisuals();
    }

    public boolean hasSurfaceColor() {
        return surface != null;
    }

    public int getSurfaceColor() {
        return surface != null ? surface : 0;
    }

    public void setOnClickAction(Runnable action) {
        onClickAction = action;
    }

    public Runnable getOnClickAction() {
        return onClickAction;
    }

    public void clearOnClickAction() {
        onClickAction = null;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        super.setOnClickListener(l);
    }

    /**
     * These three values repeat the dp constants used in the constructor and onMeasure; changing
     * one side without the other makes them disagree.
     */
    public float getLiquidHeightDp() {
        return 48f;
    }

    public float getHorizontalContentPaddingDp() {
        return 16f;
    }

    public float getContentSpacingDp() {
        return 8f;
    }

    private void configureEffects() {
        glassLayer.saturation = 1.5f;
        glassLayer.blurRadiusPx = dp(2);
        glassLayer.lensHeightPx = dp(12);
        glassLayer.lensAmountPx = dp(24);
        glassLayer.chromaticAberration = false;
        glassLayer.highlightType = GlassLayer.HIGHLIGHT_DEFAULT;
        glassLayer.highlightWidthPx = dp(0.5f);
        glassLayer.highlightBlurPx = dp(0.25f);
        glassLayer.highlightAlpha = 1f;
        glassLayer.shadowRadiusPx = dp(24);
        glassLayer.shadowOffsetYPx = dp(4);
        glassLayer.shadowColor = Color.argb(Math.round(255 * 0.10f), 0, 0, 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The first pass measures the row only to learn its natural width. Width is that width but
        // at least 32dp, height is 48dp, each resolved against the parent's spec. The row is then
        // measured again exactly to the button's size so its gravity centers the content. Example
        // at density 2: content 100px gives width 100, height 96, and a glass layer of 356 by 352.
        int liquidHeight = Math.round(dp(48));
        contentContainer.measure(
                MeasureSpec.makeMeasureSpec(Math.max(0, MeasureSpec.getSize(widthMeasureSpec)),
                        MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                                ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(Math.max(liquidHeight, MeasureSpec.getSize(heightMeasureSpec)),
                        MeasureSpec.AT_MOST));
        int measuredWidth = resolveSize(
                Math.max(Math.round(dp(32)), contentContainer.getMeasuredWidth()), widthMeasureSpec);
        int measuredHeight = resolveSize(liquidHeight, heightMeasureSpec);
        setMeasuredDimension(measuredWidth, measuredHeight);
        contentContainer.measure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
        // The base size is set before measuring the layer, so the layer receives the button's own
        // size separately from its padded measure.
        glassLayer.setBaseSize(measuredWidth, measuredHeight);
        glassLayer.measure(
                MeasureSpec.makeMeasureSpec(Math.round(measuredWidth + 2f * EFFECT_INSET), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(measuredHeight + 2f * EFFECT_INSET), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int offset = Math.round(-EFFECT_INSET);
        glassLayer.layout(offset, offset, offset + glassLayer.getMeasuredWidth(), offset + glassLayer.getMeasuredHeight());
        contentContainer.layout(0, 0, getWidth(), getHeight());
        // updateVisuals reads getWidth and getHeight, so it has to run after the layout is known.
        updateVisuals();
    }

    private void updateVisuals() {
        // Setters or callbacks that run before the constructor has assigned these fields would
        // otherwise dereference null.
        if (glassLayer == null || contentContainer == null) return;

        // Press progress is 0 when disabled. At full press baseScale adds 4dp to the height: with
        // h = 48dp it is 1 + 4/48, about 1.083.
        float p = interactiveEnabled ? clamp01(interactive.press()) : 0f;
        float w = Math.max(1f, getWidth());
        float h = Math.max(1f, getHeight());
        float baseScale = lerp(1f, 1f + dp(4) / h, p);
        float parallaxX = interactiveEnabled ? interactive.offsetX() : 0f;
        float parallaxY = interactiveEnabled ? interactive.offsetY() : 0f;

        // Soft-limited translation following the touch offset
        float k = 0.05f;
        // tanh keeps each translation below bx, the shorter side. Example with h = 96px and
        // parallaxX = 200: 0.05 * 200 / 96 is about 0.104, so tx is about 10px, and very large
        // offsets approach 96.
        float bx = Math.min(w, h);
        float tx = bx * (float) Math.tanh(k * parallaxX / bx);
        float ty = bx * (float) Math.tanh(k * parallaxY / bx);

        // Each axis gets an extra stretch of up to 4dp/h, in proportion to the offset along that
        // axis over the longer side. The aspect factor damps the stretch across the shorter side.
        // With no offset, atan2(0, 0) is 0 and both extras are 0.
        float gs = dp(4) / h;
        float cosAngle = (float) Math.cos(Math.atan2(parallaxY, parallaxX));
        float sinAngle = (float) Math.sin(Math.atan2(parallaxY, parallaxX));
        float sx = baseScale + gs * Math.abs(cosAngle * parallaxX / Math.max(w, h)) * Math.min(w / h, 1f);
        float sy = baseScale + gs * Math.abs(sinAngle * parallaxY / Math.max(w, h)) * Math.min(h / w, 1f);

        glassLayer.layerScaleX = sx;
        glassLayer.layerScaleY = sy;
        glassLayer.layerTx = tx;
        glassLayer.layerTy = ty;

        glassLayer.hasTint = tint != null;
        // tintColor and surfaceColor keep their last values when cleared; the has-flags tell the
        // layer whether to use them.
        if (tint != null) glassLayer.tintColor = tint;
        glassLayer.hasSurfaceColor = surface != null;
        if (surface != null) glassLayer.surfaceColor = surface;
        glassLayer.interactiveProgress = p;
        glassLayer.interactiveX = interactive.x();
        glassLayer.interactiveY = interactive.y();

        // A centered pivot makes the row grow evenly, and the row takes the same scale and
        // translation as the glass so they move as one.
        contentContainer.setPivotX(w * 0.5f);
        contentContainer.setPivotY(h * 0.5f);
        contentContainer.setScaleX(sx);
        contentContainer.setScaleY(sy);
        contentContainer.setTranslationX(tx);
        contentContainer.setTranslationY(ty);

        glassLayer.invalidate();
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Intercepting every event means views in the content row never receive touches.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downInside = true;
                if (interactiveEnabled) interactive.start(ev.getX(), ev.getY());
                return true;
            case MotionEvent.ACTION_UP:
                if (interactiveEnabled) interactive.end();
                // downInside is recomputed on each move, so a pointer that leaves the bounds and
                // comes back still clicks on release; leaving does not end the highlight.
                if (downInside) performClick();
                downInside = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (interactiveEnabled) interactive.move(ev.getX(), ev.getY());
                downInside = ev.getX() >= 0 && ev.getX() <= getWidth()
                        && ev.getY() >= 0 && ev.getY() <= getHeight();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (interactiveEnabled) interactive.end();
                downInside = false;
                return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean performClick() {
        // The listener runs inside super.performClick and the action runs after it. A clickable
        // button reports the click as handled even when neither is set.
        boolean consumed = super.performClick();
        if (onClickAction != null) {
            onClickAction.run();
            consumed = true;
        }
        return consumed || isClickable();
    }

    /**
     * Bridges the highlight state's Runnable callback to updateVisuals.
     */
    class VisualsRunnable implements Runnable {
        @Override public void run() { updateVisuals(); }
    }
}
