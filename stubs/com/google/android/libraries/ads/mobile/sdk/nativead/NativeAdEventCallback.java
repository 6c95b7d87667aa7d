/*
 * Stand-in for the ads SDK, which no registry here serves: only what IxrotecNativeAd calls.
 */
package com.google.android.libraries.ads.mobile.sdk.nativead;

import com.google.android.libraries.ads.mobile.sdk.common.AdValue;

/** Events of a shown ad; NativeAdView raises them once the ad is registered with it. */
public interface NativeAdEventCallback {

  void onAdImpression();

  void onAdClicked();

  void onAdPaid(AdValue value);
}
