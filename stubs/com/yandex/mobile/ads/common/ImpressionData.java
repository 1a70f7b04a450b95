// Stand-in for the Yandex Mobile Ads SDK: the data passed with an impression; it carries nothing here.
package com.yandex.mobile.ads.common;

public class ImpressionData {
}
