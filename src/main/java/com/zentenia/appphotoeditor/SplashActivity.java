/*
 * Shows the splash layout and then, after 1500 ms on the main looper, starts the home screen class
 * picked from the homescreen_type string. It then finishes, so back from the home screen leaves
 * the app rather than returning here. The same class choice and a stored unlock flag are offered
 * statically to other screens.
 */
package com.zentenia.appphotoeditor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.belrivio.face.aging.R;
import com.quadalor.lib.SettingsHelper;

/**
 * Shows the logo for a moment, then opens the home screen that homescreen_type names.
 */
public class SplashActivity extends Activity {
    /**
     * Bound to the main looper, so the delayed Runnable runs on the UI thread where starting an
     * activity belongs.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startActivity(new Intent(SplashActivity.this, getHomeScreenClass(SplashActivity.this)));
                finish();
            }
        }, 1500);
    }

    // "share" picks the home screen with the promo tiles, any other value the plain one. The
    // camera screen uses the same choice to go back home.
    public static Class<?> getHomeScreenClass(Context context) {
        if ("share".equals(context.getString(R.string.homescreen_type)))
            return ShareHomeScreenActivity.class;
        return HomeScreenActivity.class;
    }

    // Nothing in this app records the unlock, so it is false unless something stored it.
    public static boolean getAppOfTheDayUnlocked(Context context) {
        return SettingsHelper.getBoolean(context, "appoftheday_unlocked", false);
    }
}
