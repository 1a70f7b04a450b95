// Stand-in for the Yandex Mobile Ads SDK: keeps the consent and reports initialisation at once.
package com.yandex.mobile.ads.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobileAds {
    private static boolean userConsent;

    public static void setUserConsent(boolean consent) {
        // Consent is only stored and never read in this stub.
        userConsent = consent;
    }

    public static void initialize(Context context, final InitializationListener listener) {
        // There is nothing to set up, but the SDK reports later on the main looper, not inside the call.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onInitializationCompleted();
            }
        });
    }
}
