/*
 * Subclasses must implement all four abstract methods, but only getRootLayout is used here. Its id
 * becomes the content view, so findViewById works once a subclass's call to super.onCreate has
 * returned.
 */
package com.zentenia.ui;

import android.app.Activity;
import android.os.Bundle;

/**
 * Base of the home screens: the content view comes from getRootLayout before the subclass's
 * onCreate looks up its views.
 */
public abstract class BaseActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getRootLayout());
    }

    public abstract int getRootLayout();

    protected abstract int getPortraitLayout();

    protected abstract int getLandscapeLayout();

    protected abstract boolean isFullVersion();
}
