/*
 * Keeps one preloaded Yandex interstitial ad in static state shared by all callers.
 * loadInterstitial fills that slot unless an ad is already held or a load is running, and show
 * uses the ad and runs an optional follow-up action. The slot is cleared once the ad appears, so
 * each loaded ad is displayed once and callers must load again.
 */
package com.quadalor.lib;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;

public class YandexAd {
    private static final String TAG = "YandexAd";
    private static InterstitialAd mInterstitialAd;
    /**
     * Set when a request starts and cleared by either load callback, so parallel requests are not
     * made.
     */
    private static boolean mIsLoading;

    public static void loadInterstitial(Context context, String adUnitId) {
        loadInterstitial(context, adUnitId, null);
    }

    public static void loadInterstitial(Context context, String adUnitId, AdLoadCallback callback) {
        // An ad that is already held counts as an immediate success, and no request is made.
        if (mInterstitialAd != null) {
            if (callback != null) callback.onAdLoaded();
            return;
        }

        // A caller that arrives while a load is running returns silently, and its callback is
        // never invoked, even after that load finishes.
        if (mIsLoading) return;
        mIsLoading = true;

        // The loader gets the application context, so a passed activity is not kept by the loader.
        Context appContext = context.getApplicationContext();

        // Create an interstitial ad loader
        InterstitialAdLoader interstitialAdLoader = new InterstitialAdLoader(appContext);

        //Сreate listeners to source loading result
        InterstitialAdLoadListener interstitialAdLoadListener = new InterstitialAdLoadListener() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The interstitial ad has been successfully loaded.
                mInterstitialAd = interstitialAd;
                mIsLoading = false;
                Log.d(TAG, "Interstitial ad loaded successfully.");
                if (callback != null) callback.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(final AdRequestError error) {
                // The ad could not be loaded.
                mIsLoading = false;
                Log.d(TAG, "Interstitial ad failed to load: " + error.getDescription());
                if (callback != null) callback.onAdFailedToLoad();
            }
        };
        interstitialAdLoader.setAdLoadListener(interstitialAdLoadListener);


        // Create an ad request with an ad unit ID.
        AdRequestConfiguration adRequestConfiguration = new AdRequestConfiguration.Builder(adUnitId).build();

        // Start the ad loading.
        interstitialAdLoader.loadAd(adRequestConfiguration);
    }

    public static boolean isLoaded() {
        return mInterstitialAd != null;
    }

    public static boolean show(Activity activity, String adUnitId) {
        return show(activity, adUnitId, null);
    }

    public static boolean show(Activity activity, String adUnitId, final Runnable onFinishRun) {
        // With no ready ad, the follow-up runs synchronously here, so the caller's next step still
        // happens.
        if (mInterstitialAd == null) {
            Log.d(TAG, "The interstitial ad wasn't ready yet.");
            if (onFinishRun != null)
                onFinishRun.run();
            return false;
        } else {
            mInterstitialAd.setAdEventListener(new InterstitialAdEventListener() {
                // Clearing the slot on display lets the next loadInterstitial fetch a fresh ad
                // instead of reporting the used one as loaded.
                @Override
                public void onAdShown() {
                    // Called when ad is shown.
                    mInterstitialAd = null;
                    Log.d(TAG, "The ad was shown.");
                }

                @Override
                public void onAdFailedToShow(AdError adError) {
                    Log.d(TAG, "Ad failed to show: " + adError.getDescription());
                    mInterstitialAd = null;
                    if (onFinishRun != null)
                        onFinishRun.run();
                }

                // The follow-up is triggered by dismissal, not display, so the next step waits
                // until the user closes the ad.
                @Override
                public void onAdDismissed() {
                    if (onFinishRun != null)
                        onFinishRun.run();
                }

                @Override
                public void onAdClicked() {
                    // Called when a click is recorded for an ad.
                }

                @Override
                public void onAdImpression(ImpressionData impressionData) {
                    // Called when an impression is recorded for an ad.
                }
            });
            mInterstitialAd.show(activity);
            // True only means that showing has begun, and the outcome arrives later through the
            // listener.
            return true;
        }
    }

    /**
     * Reports the result of loadInterstitial, and onAdLoaded also fires at once when an ad was
     * already held.
     */
    public interface AdLoadCallback {
        void onAdLoaded();

        void onAdFailedToLoad();
    }
}
