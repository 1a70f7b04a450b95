/*
 * Reads the saved ad consent flag, which defaults to false when absent, passes it to the Yandex
 * ads SDK, and then starts SDK initialization before the base application setup.
 */
package com.belrivio.face.aging;

import android.app.Application;
import android.preference.PreferenceManager;

import com.yandex.mobile.ads.common.InitializationListener;
import com.yandex.mobile.ads.common.MobileAds;

public class MyApplication extends Application {
    @Override
    public void onCreate() {

        boolean consent = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("USER_CONSENT_KEY", false);

        MobileAds.setUserConsent(consent);

        MobileAds.initialize(this, new InitializationListener() {
            @Override
            public void onInitializationCompleted() {
            }
        });

        super.onCreate();
    }
}
