/*
 * Stand-in for the ads SDK, which no registry here serves: only what IxrotecNativeAd calls.
 */
package com.google.android.libraries.ads.mobile.sdk.nativead;

import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;

/** How a load ends: one of the two is called. */
public interface NativeAdLoaderCallback {

  void onAdFailedToLoad(LoadAdError error);

  void onNativeAdLoaded(NativeAd ad);
}
