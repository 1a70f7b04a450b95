/*
 * Robolectric checks of the launch path. The first test follows StartActivity to the splash, runs
 * the paused main looper's clock for two seconds, then expects the splash to open
 * HomeScreenActivity and finish. The second test swaps in resources whose homescreen_type is share
 * and expects SplashActivity.getHomeScreenClass to pick ShareHomeScreenActivity.
 */
package com.belrivio.face.aging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;

import com.zentenia.appphotoeditor.HomeScreenActivity;
import com.zentenia.appphotoeditor.ShareHomeScreenActivity;
import com.zentenia.appphotoeditor.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    @Test
    public void startGoesThroughTheSplashToTheHomeScreen() {
        // setup runs create, start, resume and visible; StartActivity is expected to hand off at
        // once and be finishing by then.
        Activity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(start.isFinishing());
        Intent toSplash = shadowOf(start).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), toSplash.getComponent().getClassName());

        Activity splash = Robolectric.buildActivity(SplashActivity.class, toSplash).setup().get();
        // splash_screen shows until the pause is over.
        assertNotNull(splash.findViewById(splash.getResources().getIdentifier("splash", "id", splash.getPackageName())));
        // Nothing has started yet, so the hand-off must wait for the looper time advanced below.
        assertNull(shadowOf(splash).getNextStartedActivity());
        // Advances the main looper's clock and runs the tasks due within two seconds. The splash's
        // delayed start must fall inside this window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        Intent toHome = shadowOf(splash).getNextStartedActivity();
        // Confirms the run uses the default homescreen_type, so the plain home screen is the
        // expected target.
        assertEquals("home", splash.getString(R.string.homescreen_type));
        assertEquals(HomeScreenActivity.class.getName(), toHome.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        assertFalse(Robolectric.buildActivity(HomeScreenActivity.class, toHome).setup().get().isFinishing());
    }

    @Test
    public void homescreenTypeSharePicksTheShareHomeScreen() {
        final Context app = RuntimeEnvironment.getApplication();
        final Resources res = app.getResources();
        // Returns a fresh Resources on each call, sharing the real assets, metrics and
        // configuration. It answers share for homescreen_type alone, and every other id comes from
        // the real strings.
        Context share = new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
                    @Override
                    public String getString(int id) {
                        return id == R.string.homescreen_type ? "share" : super.getString(id);
                    }
                };
            }
        };
        assertEquals(ShareHomeScreenActivity.class, SplashActivity.getHomeScreenClass(share));
    }
}
