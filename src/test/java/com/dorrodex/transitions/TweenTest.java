/*
 * Checks Tween against Robolectric's shadow clock, which moves only when advanced, so each sampled
 * value is exact.
 */
package com.dorrodex.transitions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class TweenTest {
    @Test
    public void aTweenEasesToItsEndValueAndThenReportsFinished() {
        Tween tween = new Tween();
        // Runs from 100 to 300 over 400 ms.
        tween.start(100, 300, 400);
        tween.setInterpolator(Tween.EASE_OUT_EXPO);
        assertFalse(tween.isFinished());
        assertEquals(100, tween.value(), 0.01);
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        float quarter = tween.value();
        // A linear tween would reach 150 after 100 of 400 ms. The ease-out curve must be ahead of
        // that but not yet at 300.
        assertTrue(String.valueOf(quarter), quarter > 100 + 200 * 0.25f && quarter < 300);
        assertFalse(tween.isFinished());
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        // At the full 400 ms the tween still reports unfinished until value() is read. Only after
        // value() returns 300 does isFinished turn true.
        assertFalse(tween.isFinished());
        assertEquals(300, tween.value(), 0);
        assertTrue(tween.isFinished());
    }
}
