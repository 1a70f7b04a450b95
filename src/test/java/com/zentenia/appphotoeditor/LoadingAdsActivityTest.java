/*
 * Checks the three result codes LoadingAdsActivity gives for the flag named by its interstitialId
 * extra: 100 when that flag is not on, 101 when it is on but no ad is loaded, and 102 after a
 * loaded ad is shown. YandexAd holds its loaded and loading state statically across tests, so each
 * test first sets that state as it needs it.
 */
package com.zentenia.appphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.belrivio.face.aging.R;
import com.quadalor.lib.SettingsHelper;
import com.quadalor.lib.YandexAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LoadingAdsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every test starts the screen this way, with the stored flag's name in the interstitialId
     * extra.
     */
    private Activity start(String interstitialId) {
        Intent intent = new Intent(app, LoadingAdsActivity.class).putExtra("interstitialId", interstitialId);
        return Robolectric.buildActivity(LoadingAdsActivity.class, intent).setup().get();
    }

    @Test
    public void answers100WhenTheAdIsNotEnabled() {
        // No "gallery" flag has been stored in this test, so the screen answers 100 and is already
        // finishing when setup returns.
        Activity ads = start("gallery");
        assertTrue(ads.isFinishing());
        assertEquals(100, shadowOf(ads).getResultCode());
    }

    @Test
    public void answers101WhenNoAdIsLoaded() {
        // An ad left loaded by another test is shown, which uses it up and leaves none loaded.
        if (YandexAd.isLoaded()) {
            YandexAd.show(Robolectric.buildActivity(Activity.class).setup().get(), "", null);
            shadowOf(Looper.getMainLooper()).idle();
        }
        SettingsHelper.setBoolean(app, "gallery", true);
        Activity ads = start("gallery");
        // With the flag on, the screen first waits. Four seconds of looper time let it give up and
        // answer 101.
        assertFalse(ads.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(ads.isFinishing());
        assertEquals(101, shadowOf(ads).getResultCode());
    }

    @Test
    public void answers102AfterTheAdAndClearsTheBackSaveShareFlags() {
        // A load left in flight by an earlier test never answers: its looper was cleared.
        ReflectionHelpers.setStaticField(YandexAd.class, "mIsLoading", false);
        // Loads an ad before the screen starts, so showing it is the path taken.
        YandexAd.loadInterstitial(app, app.getString(R.string.adUnitIdInterstitial));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(YandexAd.isLoaded());
        // "camera" enables the ad, and back, save and share are set so the test can see the screen
        // clear them.
        for (String flag : new String[] { "camera", "back", "save", "share" })
            SettingsHelper.setBoolean(app, flag, true);

        Activity ads = start("camera");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertTrue(ads.isFinishing());
        assertEquals(102, shadowOf(ads).getResultCode());
        assertFalse(YandexAd.isLoaded());
        // getBoolean defaults to true here, so a key that was removed rather than set to false
        // would also fail.
        for (String flag : new String[] { "back", "save", "share" })
            assertFalse(flag, SettingsHelper.getBoolean(app, flag, true));
    }
}
