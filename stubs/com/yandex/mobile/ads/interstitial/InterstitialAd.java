// Stand-in for the Yandex Mobile Ads SDK: an interstitial that shows nothing and reports shown,
// impression and dismissed.
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.ImpressionData;

public class InterstitialAd {
    private InterstitialAdEventListener listener;

    InterstitialAd() {
    }

    public void setAdEventListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        final InterstitialAdEventListener l = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onAdShown();
                l.onAdImpression(new ImpressionData());
                // Dismissed follows at once here, whereas the SDK waits for the user to close the
                // ad.
                l.onAdDismissed();
            }
        });
    }
}
