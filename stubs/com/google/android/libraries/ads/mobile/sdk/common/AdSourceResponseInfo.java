/*
 * Stand-in for the ads SDK, which no registry here serves: only what IxrotecNativeAd calls.
 */
package com.google.android.libraries.ads.mobile.sdk.common;

/** The ad source that filled the request. */
public final class AdSourceResponseInfo {

  private final String name;

  public AdSourceResponseInfo(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
