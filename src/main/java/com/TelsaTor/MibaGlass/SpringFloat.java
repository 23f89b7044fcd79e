/*
 * Moves one float toward a target with a damped spring, stepping once per display frame through
 * Choreographer. animateTo sets the target and starts the frame loop if it is idle. doFrame
 * integrates one step, reports it to the Listener and reposts itself until the spring settles,
 * while snapTo stops the loop and jumps straight to a value. value and velocity are
 * package-visible, so the listener, which receives the spring, can read them. Calls belong on one
 * thread with a Looper, because Choreographer.getInstance() is per thread.
 */
package com.TelsaTor.MibaGlass;

import android.view.Choreographer;

final class SpringFloat implements Choreographer.FrameCallback {

    interface Listener {
        void onFrame(SpringFloat spring, long frameTimeNanos);
    }

    float value;
    float velocity;
    float target;
    final float dampingRatio;
    final float stiffness;
    float threshold;

    private final Listener listener;
    private boolean running;
    private long lastNs;

    SpringFloat(
            float initialValue,
            float dampingRatio,
            float stiffness,
            float threshold,
            Listener listener) {
        this.value = initialValue;
        this.target = initialValue;
        this.dampingRatio = dampingRatio;
        this.stiffness = stiffness;
        this.threshold = threshold;
        this.listener = listener;
    }

    /**
     * Cancels any pending frame and reports the new value once, stamped with the current time.
     */
    void snapTo(float value) {
        this.value = value;
        this.target = value;
        this.velocity = 0f;
        this.running = false;
        Choreographer.getInstance().removeFrameCallback(this);
        if (listener != null) listener.onFrame(this, System.nanoTime());
    }

    void animateTo(float target) {
        this.target = target;
        // Retargeting a running spring keeps its velocity. Setting lastNs to 0 makes the next
        // frame only record the time.
        if (!running) {
            running = true;
            lastNs = 0L;
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (!running) return;
        // The first frame only takes a timestamp, because no interval exists yet.
        if (lastNs == 0L) {
            lastNs = frameTimeNanos;
            Choreographer.getInstance().postFrameCallback(this);
            return;
        }
        float dt = (frameTimeNanos - lastNs) / 1_000_000_000f;
        // Caps a step at 1/30 s, so a 200 ms stall is integrated as about 33 ms instead of one
        // large jump.
        dt = Math.min(dt, 1f / 30f);
        lastNs = frameTimeNanos;

        // Assumes unit mass: stiffness 400 gives omega 20 and, at a damping ratio of 1, damping
        // 40. Velocity is updated before value, so the new velocity moves the value in the same
        // step.
        float omega = (float) Math.sqrt(stiffness);
        float damping = 2f * dampingRatio * omega;
        float acceleration = -stiffness * (value - target) - damping * velocity;
        velocity += acceleration * dt;
        value += velocity * dt;
        if (listener != null) {
            listener.onFrame(this, frameTimeNanos);
        }

        // Settles when the value is within threshold and slow enough; with threshold 0.001, speeds
        // up to 0.01 qualify. The listener then gets a second call with the exact target.
        if (Math.abs(value - target) <= threshold && Math.abs(velocity) <= Math.max(0.001f, threshold * 10f)) {
            value = target;
            velocity = 0f;
            running = false;
            if (listener != null) {
                listener.onFrame(this, frameTimeNanos);
            }
        } else {
            Choreographer.getInstance().postFrameCallback(this);
        }
    }
}
