// Stand-in for the Yandex Mobile Ads SDK: the listener MobileAds.initialize reports to.
package com.yandex.mobile.ads.common;

public interface InitializationListener {
    void onInitializationCompleted();
}
