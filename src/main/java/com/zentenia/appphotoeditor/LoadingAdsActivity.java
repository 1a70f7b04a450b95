/*
 * Full-screen waiting screen that tries to show an interstitial ad and reports the outcome to its
 * caller through result codes. onCreate starts a spinner animation and checks the "interstitialId"
 * extra against a stored boolean flag. If the check fails it finishes at once with 100; otherwise
 * it schedules showAd on the main looper three seconds later. showAd reports 101 when the ad is
 * not loaded or cannot be shown, and 102 once the ad's completion callback runs, while onDestroy
 * drops any show still pending.
 */
package com.zentenia.appphotoeditor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.belrivio.face.aging.R;
import com.quadalor.lib.SettingsHelper;
import com.quadalor.lib.YandexAd;

public class LoadingAdsActivity extends AppCompatActivity {
    /**
     * Bound to the main looper so the delayed showAd runs on the UI thread; onDestroy clears
     * everything posted to it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Guards showAd so at most one show attempt is made for this screen.
     */
    private boolean showAttempted = false;
    private TextView tvAppear;
    private String interstitialId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.loading_screen);

        View loading = findViewById(R.id.splash_loading);
        tvAppear = (TextView) findViewById(R.id.tvAppear);

        // The animation is looked up by name at runtime; getIdentifier returns 0 when no
        // "progress_anim" resource exists, and then the spinner simply stays still.
        int progressAnimId = getResources().getIdentifier("progress_anim", "anim", getPackageName());
        if(progressAnimId != 0 && loading != null) {
            Animation progressAnimation = AnimationUtils.loadAnimation(this, progressAnimId);
            progressAnimation.setDuration(800);
            loading.startAnimation(progressAnimation);
        }

        Intent intent = getIntent();
        interstitialId = intent != null ? intent.getStringExtra("interstitialId") : null;
        // Result 100 means no ad should be shown: the extra is missing or empty, or the stored
        // flag under that id is false or was never set.
        if (interstitialId == null || interstitialId.isEmpty() || !SettingsHelper.getBoolean(this, interstitialId, false)) {
            setResult(100);
            finish();
            return;
        }
        // Gives the ad 3000 ms before showAd checks whether it is loaded.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showAd();
            }
        }, 3000);
    }

    @Override
    protected void onDestroy() {
        // A show still pending would reach a screen that is gone.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void showAd() {
       if (!showAttempted) {
           showAttempted = true;
           if (!YandexAd.isLoaded()) {
               setResult(101);
               finish();
               return;
           }
           // Resets the "back", "save" and "share" flags just before the ad is shown.
           clearAdFlags();
           // A false return means the ad could not be displayed and is reported as 101, like the
           // not-loaded case; the Runnable is the completion path and reports 102.
           if (!YandexAd.show(this, getString(R.string.adUnitIdInterstitial), new Runnable() {
               @Override
               public void run() {
                   setResult(102);
                   finish();
               }
           })) {
               setResult(101);
               finish();
           }
       }
    }

    private void clearAdFlags() {
        SettingsHelper.setBoolean(this, "back", false);
        SettingsHelper.setBoolean(this, "save", false);
        SettingsHelper.setBoolean(this, "share", false);
    }
}
