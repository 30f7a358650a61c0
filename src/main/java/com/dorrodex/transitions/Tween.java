package com.dorrodex.transitions;

import android.os.SystemClock;

/**
 * Time-based tween of one float value from a start to an end over a duration, read by polling
 * value(). Interpolator 2050 eases out strongly (exponential) and 18 eases out gently
 * (quadratic); any other code is linear.
 */
public class Tween {
    public static final int EASE_OUT_EXPO = 2050;
    public static final int EASE_OUT_QUAD = 18;

    private float from, to;
    private long startTime;
    private int duration;
    private int interpolator = 0;
    /**
     * True after reset(), or once value() has returned the end value, so a polling loop applies
     * the end value before it stops.
     */
    private volatile boolean finished = true;

    public Tween() {
    }

    /**
     * Stops the tween; isFinished() is true until the next start().
     */
    public void reset() {
        finished = true;
    }

    public void start(float from, float to, int durationMs) {
        this.from = from;
        this.to = to;
        this.duration = durationMs;
        this.startTime = SystemClock.uptimeMillis();
        finished = false;
    }

    public void setInterpolator(int interpolator) {
        this.interpolator = interpolator;
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * The value for the current time; at or after the end it is the end value.
     */
    public float value() {
        long elapsed = SystemClock.uptimeMillis() - startTime;
        if (duration <= 0 || elapsed >= duration) {
            finished = true;
            return to;
        }
        float t = (float) elapsed / duration;
        return from + (to - from) * interpolate(t);
    }

    private float interpolate(float t) {
        switch (interpolator) {
            case EASE_OUT_EXPO:
                return (float) (1 - Math.pow(2, -10 * t)) * 1024f / 1023f;
            case EASE_OUT_QUAD:
                return t * (2 - t);
            default:
                return t;
        }
    }
}
