// Stand-in for the Yandex Mobile Ads SDK: loads an empty interstitial without any network.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;

public class InterstitialAdLoader {
    private static final int ERROR_INVALID_REQUEST = 1;

    private InterstitialAdLoadListener listener;

    public InterstitialAdLoader(Context context) {
    }

    public void setAdLoadListener(InterstitialAdLoadListener listener) {
        this.listener = listener;
    }

    public void loadAd(final AdRequestConfiguration configuration) {
        // The result arrives later on the main looper, as a real load's would.
        final InterstitialAdLoadListener l = listener;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Only an empty ad unit id fails here; the SDK can also fail for lack of fill or
                // on network errors.
                if (TextUtils.isEmpty(configuration.getAdUnitId())) {
                    l.onAdFailedToLoad(new AdRequestError(ERROR_INVALID_REQUEST, "Ad unit id is empty"));
                } else {
                    l.onAdLoaded(new InterstitialAd());
                }
            }
        });
    }
}
