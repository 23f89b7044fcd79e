package com.TelsaTor.MibaGlass;

import android.view.View;

/**
 * Thumb motion of LiquidSlider and LiquidToggle: the value, its velocity, the press and the press
 * scale, each a SpringFloat with the settings MibaLiquidBottomTabs gives its selector. onUpdate
 * runs on every frame of any of them.
 */
final class DampedDragAnimation {
    private final Runnable onUpdate;
    private final float initialScale;
    private final float pressedScale;
    private final SpringFloat value;
    private final SpringFloat velocity;
    private final SpringFloat press;
    private final SpringFloat scaleX;
    private final SpringFloat scaleY;
    private float min;
    private float max;
    private boolean releasePending;

    /**
     * The view is the control being moved; onUpdate redraws it.
     */
    DampedDragAnimation(View view, float initialValue, float min, float max,
            float visibilityThreshold, float initialScale, float pressedScale, Runnable onUpdate) {
        this.onUpdate = onUpdate;
        this.initialScale = initialScale;
        this.pressedScale = pressedScale;
        this.min = min;
        this.max = max;
        FrameListener frameListener = new FrameListener();
        value = new SpringFloat(initialValue, 1f, 1000f, visibilityThreshold, frameListener);
        velocity = new SpringFloat(0f, .5f, 300f, .01f, frameListener);
        press = new SpringFloat(0f, 1f, 1000f, .001f, frameListener);
        scaleX = new SpringFloat(initialScale, .6f, 250f, .001f, frameListener);
        scaleY = new SpringFloat(initialScale, .7f, 250f, .001f, frameListener);
    }

    void setRange(float min, float max, float visibilityThreshold) {
        this.min = min;
        this.max = max;
        value.threshold = visibilityThreshold;
    }

    float value() { return value.value; }
    float targetValue() { return value.target; }
    float velocity() { return velocity.value; }
    float pressProgress() { return press.value; }
    float scaleX() { return scaleX.value; }
    float scaleY() { return scaleY.value; }

    /**
     * For example, a value of 2.5 in the range 0..10 gives 0.25; an empty range gives 0.
     */
    float progress() {
        return max == min ? 0f : (value.value - min) / (max - min);
    }

    void updateValue(float target) {
        value.animateTo(target);
    }

    void snapValue(float target) {
        value.snapTo(target);
    }

    /**
     * Presses, moves, and releases once the value is within 2.5% of the range of its target.
     */
    void animateToValue(float target) {
        press();
        updateValue(target);
        releasePending = true;
    }

    void press() {
        releasePending = false;
        press.animateTo(1f);
        scaleX.animateTo(pressedScale);
        scaleY.animateTo(pressedScale);
    }

    void release() {
        releasePending = false;
        press.animateTo(0f);
        scaleX.animateTo(initialScale);
        scaleY.animateTo(initialScale);
    }

    class FrameListener implements SpringFloat.Listener {
        @Override public void onFrame(SpringFloat spring, long frameTimeNanos) {
            if (spring == value) {
                // The velocity follows the value's speed in ranges per second, and 0 once it
                // settles.
                float span = Math.abs(max - min);
                velocity.animateTo(span > 0f ? value.velocity / span : 0f);
                if (releasePending
                        && Math.abs(value.value - value.target) < Math.max(.001f, span * .025f)) {
                    release();
                }
            }
            onUpdate.run();
        }
    }
}
