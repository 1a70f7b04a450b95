// Stand-in for the Yandex Mobile Ads SDK: a banner size, which keeps the width it was asked for.
package com.yandex.mobile.ads.banner;

import android.content.Context;

public class BannerAdSize {
    private final int width;

    private BannerAdSize(int width) {
        this.width = width;
    }

    /**
     * context is ignored here, while the SDK's sticky size also works out a height for the screen.
     */
    public static BannerAdSize stickySize(Context context, int width) {
        return new BannerAdSize(width);
    }
}
