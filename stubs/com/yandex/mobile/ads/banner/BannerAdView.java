// Stand-in for the Yandex Mobile Ads SDK: a banner that is an empty view and loads without any
// network.
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;

public class BannerAdView extends View {
    private static final int ERROR_INVALID_REQUEST = 1;

    private String adUnitId;
    private BannerAdSize adSize;
    private BannerAdEventListener listener;

    public BannerAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(BannerAdSize adSize) {
        this.adSize = adSize;
    }

    public void setBannerAdEventListener(BannerAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest adRequest) {
        // The result arrives later on the main looper, as a real load's would.
        final BannerAdEventListener l = listener;
        final boolean noAdUnit = TextUtils.isEmpty(adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (noAdUnit) {
                    l.onAdFailedToLoad(new AdRequestError(ERROR_INVALID_REQUEST, "Ad unit id is empty"));
                } else {
                    // Any non-empty ad unit id loads here, and adRequest and adSize are never
                    // used; the SDK fetches an ad and can fail for lack of fill.
                    l.onAdLoaded();
                }
            }
        });
    }
}
