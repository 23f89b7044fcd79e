/*
 * A switch control that paints its own capsule track and shows the thumb through a child
 * GlassLayer, with the thumb's motion and effects coming from a DampedDragAnimation. Touch events
 * feed the animation through press, updateValue and release. The runnable handed to the animation
 * calls updateVisuals, which moves and stretches the thumb layer, fades its press-dependent
 * effects and invalidates both views so that onDraw recolors the track. The checked flag, fraction
 * and the animation's value are kept in step: fraction follows the finger during a drag and is
 * reset to 0 or 1 by setChecked and on release. The theme follows the system night mode unless
 * setLightTheme has overridden it.
 */
package com.TelsaTor.MibaGlass;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class LiquidToggle extends GlassHost {

    /**
     * Pixel sizes fixed from dp at construction: a 64×28 dp track, a 40×24 dp thumb and a 2 dp
     * inset from each track end. DRAG_W is the 20 dp of thumb travel, 64 − 40 − 2·2. EFFECT_INSET
     * is the extra margin on every side of the thumb inside the glass layer.
     */
    private final float TRACK_W;
    private final float TRACK_H;
    private final float THUMB_W;
    private final float THUMB_H;
    private final float PADDING;
    private final float DRAG_W;
    private final float EFFECT_INSET;

    private final DampedDragAnimation animation;
    private final GlassLayer thumbLayer;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean checked;
    private boolean lightTheme;
    private boolean themeOverride;
    private float lastX;
    /**
     * Drag position in 0..1. It builds up from finger deltas during MOVE and is reset to 0 or 1 by
     * setChecked and on release.
     */
    private float fraction;
    /**
     * Set by any MOVE with a nonzero x change. On UP it decides whether the new state comes from
     * the drag position or from a plain toggle.
     */
    private boolean didDrag;
    private OnCheckedChangeListener listener;

    public LiquidToggle(Context context) {
        this(context, null);
    }

    public LiquidToggle(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiquidToggle(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TRACK_W = dp(64);
        TRACK_H = dp(28);
        THUMB_W = dp(40);
        THUMB_H = dp(24);
        PADDING = dp(2);
        DRAG_W = dp(20);
        EFFECT_INSET = dp(32);

        lightTheme = detectLightTheme();

        animation = new DampedDragAnimation(
                this,
                0f, 0f, 1f,
                0.001f,
                1.0f,
                1.5f,
                new UpdateVisualsRunnable()
        );

        // The layer is the thumb plus EFFECT_INSET on every side, 40 + 2·32 = 104 dp by 24 + 2·32
        // = 88 dp, so it reaches well past the 64×28 dp track; onLayout offsets it by
        // −EFFECT_INSET.
        thumbLayer = new GlassLayer(this, EFFECT_INSET, Math.round(THUMB_W), Math.round(THUMB_H));
        addView(thumbLayer, new ViewGroup.LayoutParams(Math.round(THUMB_W + EFFECT_INSET * 2), Math.round(THUMB_H + EFFECT_INSET * 2)));

        setClickable(true);
        configureEffects();
    }

    private boolean detectLightTheme() {
        int uiMode = getResources().getConfiguration().uiMode;
        // Any mode other than night-yes, including an undefined night mode, counts as light.
        return (uiMode & Configuration.UI_MODE_NIGHT_MASK)
                != Configuration.UI_MODE_NIGHT_YES;
    }

    public void setLightTheme(boolean light) {
        // The flag stops onConfigurationChanged from replacing this choice until
        // clearThemeOverride is called.
        themeOverride = true;
        lightTheme = light;
        updateVisuals();
    }

    public void clearThemeOverride() {
        themeOverride = false;
        lightTheme = detectLightTheme();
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

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean value) {
        setChecked(value, true);
    }

    public void setChecked(boolean value, boolean animated) {
        // Changes made in code never notify the listener; only a finished touch gesture does. The
        // animated flag chooses between animateToValue and snapValue on the animation.
        checked = value;
        fraction = value ? 1f : 0f;
        if (animated) {
            animation.animateToValue(fraction);
        } else {
            animation.snapValue(fraction);
        }
        updateVisuals();
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Requests the track size of 64×28 dp. The parent's spec may change the measured size, but
        // drawing and hit testing still use the fixed TRACK_W.
        int width = resolveSize(Math.round(TRACK_W), widthMeasureSpec);
        int height = resolveSize(Math.round(TRACK_H), heightMeasureSpec);
        setMeasuredDimension(width, height);

        int effectW = Math.round(THUMB_W + EFFECT_INSET * 2);
        int effectH = Math.round(THUMB_H + EFFECT_INSET * 2);
        // The glass layer is always measured at exactly its padded size, whatever size this view
        // gets.
        thumbLayer.measure(
                MeasureSpec.makeMeasureSpec(effectW, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(effectH, MeasureSpec.EXACTLY)
        );
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // In RTL the thumb's base is the track's right end, and updateVisuals translates it
        // leftwards. The layer is placed EFFECT_INSET before the thumb, so the thumb sits at x.
        int x = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                ? Math.round(TRACK_W - THUMB_W)
                : 0;
        // Centers the thumb vertically; in a view 28 dp tall, y = (28 − 24) / 2 = 2 dp.
        int y = Math.round((getHeight() - THUMB_H) * 0.5f);
        thumbLayer.layout(
                Math.round(x - EFFECT_INSET),
                Math.round(y - EFFECT_INSET),
                Math.round(x - EFFECT_INSET) + thumbLayer.getMeasuredWidth(),
                Math.round(y - EFFECT_INSET) + thumbLayer.getMeasuredHeight()
        );
        // Reapplies the translation, because its sign depends on the layout direction used above.
        updateVisuals();
    }

    private int trackColor() {
        // Light uses alpha round(255·0.20) = 51 and dark uses round(255·0.36) = 92, so the track
        // is a translucent grey that blends toward the opaque accent color.
        return lightTheme
                ? Color.argb(Math.round(255 * 0.20f), 120, 120, 120)
                : Color.argb(Math.round(255 * 0.36f), 120, 120, 128);
    }

    private int accentColor() {
        return lightTheme
                ? Color.rgb(52, 199, 89)
                : Color.rgb(48, 209, 88);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // In a backdrop capture pass the track is not painted; sampleTrackBackdrop returns the
        // same blended color for any point inside the capsule.
        if (isBackdropCapturePass()) return;

        float y = (getHeight() - TRACK_H) * 0.5f;

        // The color follows the animated value rather than checked, so mid-drag the track shows a
        // blend. clamp01 keeps spring overshoot from pushing the blend past either color.
        trackPaint.setColor(lerpColor(
                trackColor(),
                accentColor(),
                clamp01(animation.value())
        ));

        // A corner radius of TRACK_H / 2 = 14 dp turns the rectangle into a capsule.
        canvas.drawRoundRect(
                0,
                y,
                TRACK_W,
                y + TRACK_H,
                TRACK_H * 0.5f,
                TRACK_H * 0.5f,
                trackPaint
        );
    }

    @Override
    int sampleTrackBackdrop(float x, float y) {
        float top = (getHeight() - TRACK_H) * 0.5f;

        // Points outside the capsule get 0, which is fully transparent.
        return insideCapsule(x, y, 0, top, TRACK_W, top + TRACK_H) ?
                lerpColor(
                        trackColor(),
                        accentColor(),
                        clamp01(animation.value())
                ) :
                0;
    }

    private void configureEffects() {
        thumbLayer.includeTrackBackdrop = true;
        thumbLayer.saturation = 1f;
        thumbLayer.shadowRadiusPx = dp(4);
        // 4 dp / 6 is about 0.67 dp.
        thumbLayer.shadowOffsetYPx = dp(4) / 6f;
        // 5% black, alpha round(12.75) = 13.
        thumbLayer.shadowColor = Color.argb(Math.round(255 * 0.05f), 0, 0, 0);
        thumbLayer.highlightType = GlassLayer.HIGHLIGHT_AMBIENT;
        thumbLayer.highlightWidthPx = dp(1f / 3f);
        thumbLayer.highlightBlurPx = dp(1f / 6f);
    }

    private void updateVisuals() {
        // Guards any call that arrives before thumbLayer is assigned in the constructor, such as
        // one through the runnable handed to the animation just before it.
        if (thumbLayer == null) return;
        float press = clamp01(animation.pressProgress());
        float progress = clamp01(animation.value());

        // In LTR the translation runs from 2 dp at value 0 to 22 dp at value 1. In RTL, layout
        // places the thumb at 24 dp, so −2 to −22 dp puts it at 22 dp down to 2 dp, keeping the 2
        // dp inset at each end.
        float translation = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                ? lerp(-PADDING, -(PADDING + DRAG_W), progress)
                : lerp(PADDING, PADDING + DRAG_W, progress);
        thumbLayer.setTranslationX(translation);

        // Velocity is scaled down and clamped, so the stretch never passes 20%. At velocity 50 the
        // X term hits 0.2, giving a width of scaleX / 0.8 = 1.25× and a height of scaleY · 0.8. At
        // −50 the width shrinks to scaleX / 1.2 and the height grows 1.2×. The X term stays
        // unclamped while |velocity| < 13.3.
        float velocity = animation.velocity() / 50f;
        thumbLayer.layerScaleX = animation.scaleX() / (1f - clamp(velocity * 0.75f, -0.2f, 0.2f));
        thumbLayer.layerScaleY = animation.scaleY() * (1f - clamp(velocity * 0.25f, -0.2f, 0.2f));

        // At rest, where press is 0, the scales are 0.667 in X and 0 in Y; fully pressed, both
        // reach 0.75.
        thumbLayer.trackScaleX = lerp(0.75f / 1.125f, 0.75f, press);
        thumbLayer.trackScaleY = lerp(0f, 0.75f, press);

        // Press crossfades two looks. At 0 the thumb is a blurred, opaque white surface. At 1 it
        // has no blur, and the lens, highlight and inner shadow are at full strength.
        thumbLayer.blurRadiusPx = dp(8) * (1f - press);
        thumbLayer.lensHeightPx = dp(5) * press;
        thumbLayer.lensAmountPx = dp(10) * press;
        thumbLayer.chromaticAberration = true;

        thumbLayer.whiteSurfaceAlpha = 1f - press;
        thumbLayer.highlightAlpha = press;
        thumbLayer.innerShadowRadiusPx = dp(4) * press;
        thumbLayer.innerShadowAlpha = press;

        // The layer redraws its effects, and this view redraws the track color for the new value.
        thumbLayer.invalidate();
        invalidate();
    }

    private boolean hitThumb(float x, float y) {
        // Rebuilds the thumb rectangle from the same formulas as onLayout and updateVisuals,
        // without the velocity stretch, so a touch has to start on the thumb's drawn position.
        float progress = clamp01(animation.value());
        float startX = getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
                ? TRACK_W - THUMB_W + lerp(-PADDING, -(PADDING + DRAG_W), progress)
                : lerp(PADDING, PADDING + DRAG_W, progress);
        float startY = (getHeight() - THUMB_H) * 0.5f;
        return x >= startX && x <= startX + THUMB_W
                && y >= startY && y <= startY + THUMB_H;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Declining DOWN off the thumb means the rest of that gesture is not delivered here,
            // so taps elsewhere on the track do nothing.
            if (!hitThumb(event.getX(), event.getY())) return false;
            // Stops a scrolling parent from taking over the drag.
            getParent().requestDisallowInterceptTouchEvent(true);
            lastX = event.getX();
            didDrag = false;
            animation.press();
            return true;
        } else if (action == MotionEvent.ACTION_MOVE) {
            float deltaX = event.getX() - lastX;
            lastX = event.getX();
            if (deltaX != 0f) didDrag = true;
            // DRAG_W of finger travel covers the whole 0..1 range, so moving 10 dp right from 0
            // gives 0.5. In RTL the direction is reversed.
            float delta = deltaX / DRAG_W;
            if (getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
                delta = -delta;
            }
            fraction = clamp01(fraction + delta);
            animation.updateValue(fraction);
            return true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (getParent() != null) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            // After a drag, the result comes from the animation's target, so a thumb left at 0.5
            // or more ends checked. A touch with no movement flips the state.
            checked = didDrag
                    ? !(animation.targetValue() < 0.5f)
                    : !checked;
            fraction = checked ? 1f : 0f;
            animation.updateValue(fraction);
            animation.release();
            // Fires on every UP and CANCEL, even when a drag ends in the state it started from.
            if (listener != null) {
                listener.onCheckedChanged(this, checked);
            }
            didDrag = false;
            // Runs after the state and listener are updated, so click listeners see the new state.
            performClick();
            return true;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        // Returns true whether or not super found a click listener.
        super.performClick();
        return true;
    }

    class UpdateVisualsRunnable implements Runnable {

        @Override
        public void run() {
            updateVisuals();
        }
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(LiquidToggle toggle, boolean isChecked);
    }
}
