/*
 * Checks the splash screen's delay and where it leads. The first launch goes to privacy. The first
 * launch leaves state behind, so a second launch in the same test goes to main.
 */
package com.jalritor.supremegamer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private Intent launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Nothing has started at 1400 ms but the screen has finished by 1500 ms, which puts the
        // delay in that last 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void firstRunOpensPrivacyThenLaterRunsOpenMain() {
        assertEquals(PrivacyActivity.class.getName(), launch().getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), launch().getComponent().getClassName());
    }
}
