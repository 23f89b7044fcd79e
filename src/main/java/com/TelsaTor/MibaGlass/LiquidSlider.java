/*
 * A horizontal value slider that draws its own capsule track and accent fill and moves a glass
 * thumb layer across it. The value is clamped into the range and handed to a DampedDragAnimation.
 * updateVisuals reads the animation's progress, press, velocity and scale to place, stretch and
 * restyle the thumb, and the animation calls it back through VisualsRunnable. A touch on the thumb
 * starts a relative drag, while a touch elsewhere jumps the value to that spot. The light or dark
 * colors follow night mode until setLightTheme overrides them. Right-to-left layout mirrors the
 * fill, the thumb position and the mapping from touch to value.
 */
package com.TelsaTor.MibaGlass;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

public class LiquidSlider extends GlassHost {

    public interface OnValueChangeListener {
        void onValueChange(LiquidSlider slider, float value);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnValueChangeListener listener;

    private float min = 0f;
    private float max = 1f;
    private float visibilityThreshold = 0.001f;
    private float value = 0f;
    private boolean lightTheme;
    /**
     * Once set by setLightTheme, configuration changes no longer replace lightTheme;
     * clearThemeOverride resets it.
     */
    private boolean themeOverride;
    private boolean dragging;
    private boolean didDrag;
    /**
     * Previous pointer x; dragging works on the change between move events, not on absolute
     * position.
     */
    private float lastX;

    private final float TRACK_H = dp(6);
    private final float THUMB_W = dp(40);
    private final float THUMB_H = dp(24);
    private final float EFFECT_INSET = dp(32);

    private final DampedDragAnimation animation;
    private final GlassLayer thumbLayer;

    public LiquidSlider(Context context) {
        this(context, null);
    }

    public LiquidSlider(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiquidSlider(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        lightTheme = detectLightTheme();

        // The animation starts from the current value and range and redraws through
        // VisualsRunnable.
        animation = new DampedDragAnimation(this, value, min, max, visibilityThreshold,
                1f, 1.5f, new VisualsRunnable());

        int glassW = Math.round(THUMB_W + 2 * EFFECT_INSET);
        int glassH = Math.round(THUMB_H + 2 * EFFECT_INSET);
        // The layer's base size is the bare thumb, while its view size adds EFFECT_INSET on each
        // side.
        thumbLayer = new GlassLayer(this, EFFECT_INSET, Math.round(THUMB_W), Math.round(THUMB_H));
        addView(thumbLayer, new ViewGroup.LayoutParams(glassW, glassH));

        configureEffects();
        setClickable(true);
    }

    private boolean detectLightTheme() {
        int mask = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        // Any mode other than night-yes, including an undefined one, counts as light.
        return mask != Configuration.UI_MODE_NIGHT_YES;
    }

    public void clearThemeOverride() {
        themeOverride = false;
        lightTheme = detectLightTheme();
        updateVisuals();
    }

    public void setLightTheme(boolean value) {
        themeOverride = true;
        lightTheme = value;
        updateVisuals();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (!themeOverride) {
            lightTheme = detectLightTheme();
            updateVisuals();
        }
    }

    /**
     * The current value is clamped into the new range and snapped without animation, and the
     * listener is not called. min above max is accepted: clamping uses the ordered bounds, and the
     * mapping then runs from min at the start edge down to max.
     */
    public void setValueRange(float minimum, float maximum, float viewThreshold) {
        min = minimum;
        max = maximum;
        visibilityThreshold = viewThreshold;
        animation.setRange(min, max, visibilityThreshold);
        setValue(value, false);
    }

    public void setValueRange(float minimum, float maximum) {
        setValueRange(minimum, maximum, visibilityThreshold);
    }

    public float getMinValue() {
        return min;
    }

    public float getMaxValue() {
        return max;
    }

    public float getVisibilityThreshold() {
        return visibilityThreshold;
    }

    public void setVisibilityThreshold(float valueThreshold) {
        setValueRange(min, max, valueThreshold);
    }

    public float getValue() {
        return value;
    }

    public void setValue(float newValue) {
        setValue(newValue, true);
    }

    public void setValue(float newValue, boolean animated) {
        // Example with range 0..1: setValue(1.4) stores 1. This path never notifies the listener.
        value = clamp(newValue, Math.min(min, max), Math.max(min, max));
        if (animated) animation.updateValue(value);
        else animation.snapValue(value);
        updateVisuals();
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    public OnValueChangeListener getOnValueChangeListener() {
        return listener;
    }

    private int accentColor() {
        return lightTheme ? Color.rgb(0, 136, 255) : Color.rgb(0, 145, 255);
    }

    private int trackColor() {
        return lightTheme ? Color.argb(Math.round(255 * 0.20f), 120, 120, 120)
                : Color.argb(Math.round(255 * 0.36f), 120, 120, 128);
    }

    private float progress() {
        return clamp01(animation.progress());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Defaults to 240dp wide and the thumb's height.
        setMeasuredDimension(resolveSize(Math.round(dp(240)), widthMeasureSpec),
                resolveSize(Math.round(THUMB_H), heightMeasureSpec));
        thumbLayer.measure(
                MeasureSpec.makeMeasureSpec(Math.round(THUMB_W + 2 * EFFECT_INSET), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(Math.round(THUMB_H + 2 * EFFECT_INSET), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Places the thumb at the start edge, the right edge in right-to-left layout;
        // updateVisuals slides it along with translationX.
        int baseLeft = getLayoutDirection() == LAYOUT_DIRECTION_RTL ? Math.round(getWidth() - THUMB_W) : 0;
        int baseTop = Math.round((getHeight() - THUMB_H) * 0.5f);
        thumbLayer.layout(Math.round(baseLeft - EFFECT_INSET), Math.round(baseTop - EFFECT_INSET),
                Math.round(baseLeft - EFFECT_INSET) + thumbLayer.getMeasuredWidth(),
                Math.round(baseTop - EFFECT_INSET) + thumbLayer.getMeasuredHeight());
        updateVisuals();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isBackdropCapturePass()) return;

        float y = (getHeight() - TRACK_H) * 0.5f;
        // Half the track height gives round capsule ends, unless the view is narrower than the
        // track.
        float radius = Math.min(getWidth(), TRACK_H) * 0.5f;
        paint.setColor(trackColor());
        canvas.drawRoundRect(0, y, getWidth(), y + TRACK_H, radius, radius, paint);

        float activeWidth = getWidth() * progress();
        if (activeWidth > 0f) {
            // The radius shrinks with the fill so short fills stay valid capsules: a 3px fill gets
            // a 1.5px radius.
            float activeRadius = Math.min(activeWidth, TRACK_H) * 0.5f;
            paint.setColor(accentColor());
            if (getLayoutDirection() == LAYOUT_DIRECTION_RTL)
                canvas.drawRoundRect(getWidth() - activeWidth, y, getWidth(), y + TRACK_H, activeRadius, activeRadius, paint);
            else
                canvas.drawRoundRect(0, y, activeWidth, y + TRACK_H, activeRadius, activeRadius, paint);
        }
    }

    // Color of the drawn track under the given point, 0 outside the track.
    @Override
    int sampleTrackBackdrop(float liveX, float liveY) {
        // Repeats the track and fill geometry of onDraw, so the returned color matches what is
        // painted at that point; with no fill the whole track reports trackColor.
        float y = (getHeight() - TRACK_H) * 0.5f;
        float y2 = y + TRACK_H;
        if (!insideCapsule(liveX, liveY, 0, y, getWidth(), y2)) return 0;

        float activeWidth = getWidth() * progress();
        if (activeWidth <= 0f) return trackColor();

        boolean active;
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) {
            active = insideCapsule(liveX, liveY, getWidth() - activeWidth, y, getWidth(), y2);
        } else {
            active = insideCapsule(liveX, liveY, 0, y, activeWidth, y2);
        }
        return active ? accentColor() : trackColor();
    }

    private void configureEffects() {
        thumbLayer.includeTrackBackdrop = true;
        thumbLayer.shadowRadiusPx = dp(4);
        thumbLayer.shadowOffsetYPx = dp(4) / 6f;
        thumbLayer.shadowColor = Color.argb(Math.round(255 * 0.05f), 0, 0, 0);
        thumbLayer.highlightType = GlassLayer.HIGHLIGHT_AMBIENT;
        thumbLayer.highlightWidthPx = dp(1f / 3f);
        thumbLayer.highlightBlurPx = dp(1f / 6f);
    }

    private void updateVisuals() {
        if (thumbLayer == null || getWidth() <= 0) return;

        // p goes from 0 at rest (8dp blur, full white surface, no lens, highlight or inner shadow)
        // to 1 when pressed (no blur or white surface, a 10dp/14dp lens, full highlight and a 4dp
        // inner shadow).
        float p = clamp01(animation.pressProgress());
        float ratio = progress();
        // Centers the thumb on the end of the fill, letting at most a quarter of it pass either
        // edge. Example at width 480 and THUMB_W 80: progress 0 gives -40, clamped to -20, and
        // progress 1 gives 440, clamped to 420. The sign flips in right-to-left layout because the
        // base position is then at the right edge.
        float x = clamp(-THUMB_W * 0.5f + getWidth() * ratio, -THUMB_W * 0.25f, getWidth() - THUMB_W * 0.75f);
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) x = -x;
        thumbLayer.setTranslationX(x);

        // Stretch the thumb along the drag direction according to its velocity
        float velocity = animation.velocity() / 10f;
        // Each factor is limited to plus or minus 0.2. Example at velocity 0.2: scaleX is divided
        // by 0.85, about 1.18 times, and scaleY is multiplied by 0.95.
        thumbLayer.layerScaleX = animation.scaleX() / (1f - clamp(velocity * 0.75f, -0.2f, 0.2f));
        thumbLayer.layerScaleY = animation.scaleY() * (1f - clamp(velocity * 0.25f, -0.2f, 0.2f));

        thumbLayer.trackScaleX = lerp(2f / 3f, 1f, p);
        thumbLayer.trackScaleY = lerp(0f, 1f, p);
        thumbLayer.blurRadiusPx = dp(8) * (1f - p);
        thumbLayer.lensHeightPx = dp(10) * p;
        thumbLayer.lensAmountPx = dp(14) * p;
        thumbLayer.chromaticAberration = true;
        thumbLayer.whiteSurfaceAlpha = 1f - p;
        thumbLayer.highlightAlpha = p;
        thumbLayer.innerShadowRadiusPx = dp(4) * p;
        thumbLayer.innerShadowAlpha = p;
        thumbLayer.invalidate();
        invalidate();
    }

    /**
     * Same clamped offset as updateVisuals; in right-to-left layout it becomes width - THUMB_W -
     * position, the left edge of the mirrored thumb.
     */
    private float thumbLeft() {
        float position = clamp(-THUMB_W * 0.5f + getWidth() * progress(),
                -THUMB_W * 0.25f, getWidth() - THUMB_W * 0.75f);
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL)
            return getWidth() - THUMB_W - position;
        return position;
    }

    /**
     * Tests the bare thumb rectangle, without the effect inset or any stretch.
     */
    private boolean hitThumb(float x, float y) {
        float left = thumbLeft();
        float top = (getHeight() - THUMB_H) * 0.5f;
        return x >= left && x <= left + THUMB_W && y >= top && y <= top + THUMB_H;
    }

    private float valueFromPosition(float x) {
        // Example at width 400: x = 100 gives ratio 0.25, or 0.75 in right-to-left layout. Points
        // outside the view clamp to the ends.
        float ratio = clamp01(x / Math.max(1f, getWidth()));
        if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) ratio = 1f - ratio;
        return min + (max - min) * ratio;
    }

    /**
     * There is no equality check, so the listener can receive the same value several times.
     */
    private void emit(float newValue) {
        value = newValue;
        if (listener != null) listener.onValueChange(this, value);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                didDrag = false;
                // Only a touch on the thumb starts a drag and stops the parent from intercepting.
                // A touch elsewhere reports the touched value at once and then animates toward it.
                if (hitThumb(ev.getX(), ev.getY())) {
                    dragging = true;
                    animation.press();
                    if (getParent() != null)
                        getParent().requestDisallowInterceptTouchEvent(true);
                } else {
                    dragging = false;
                    float snapped = valueFromPosition(ev.getX());
                    emit(snapped);
                    animation.animateToValue(snapped);
                }
                return true;

            case MotionEvent.ACTION_MOVE:
                if (dragging) {
                    float deltaX = ev.getX() - lastX;
                    lastX = ev.getX();
                    if (deltaX != 0) didDrag = true;
                    // Pixels become a value change in proportion to the range over the width:
                    // range 0..100, width 400 and a 20px move give 5. The change is added to the
                    // animation's target, so successive moves accumulate even while the thumb is
                    // still catching up.
                    float deltaValue = (max - min) * (deltaX / Math.max(1f, getWidth()));
                    if (getLayoutDirection() == LAYOUT_DIRECTION_RTL) deltaValue = -deltaValue;
                    float target = clamp(animation.targetValue() + deltaValue,
                            Math.min(min, max), Math.max(min, max));
                    emit(target);
                    animation.updateValue(target);
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    // The final value is reported only if the pointer actually moved; a tap on the
                    // thumb just releases it.
                    if (didDrag) emit(animation.targetValue());
                    animation.release();
                }
                dragging = false;
                didDrag = false;
                if (getParent() != null)
                    getParent().requestDisallowInterceptTouchEvent(false);
                // A cancelled gesture is no click.
                if (ev.getActionMasked() == MotionEvent.ACTION_UP) performClick();
                return true;
        }
        return super.onTouchEvent(ev);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        // Always reports the click as handled, whatever super.performClick returned.
        return true;
    }

    class VisualsRunnable implements Runnable {
        @Override public void run() { updateVisuals(); }
    }
}
