/*
 * Receives one native ad's load result and its impression, click and revenue events.
 */
package com.ixrotec.ads;

/**
 * Lifecycle events of a single native ad.
 */
public interface IxrotecNativeAdListener {

  void onAdLoaded();

  void onAdFailedToLoad(String reason);

  void onAdImpression();

  void onAdClicked();

  void onAdPaid(long valueMicros, String currencyCode, String precision);
}
