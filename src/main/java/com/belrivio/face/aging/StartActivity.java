/*
 * Opens SplashActivity and then finishes itself, so this screen shows no content and is not on the
 * back stack.
 */
package com.belrivio.face.aging;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zentenia.appphotoeditor.SplashActivity;

public class StartActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        finish();
    }
}
