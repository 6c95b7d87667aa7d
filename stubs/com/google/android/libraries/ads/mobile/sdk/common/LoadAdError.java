/*
 * Stand-in for the ads SDK, which no registry here serves: only what IxrotecNativeAd calls.
 */
package com.google.android.libraries.ads.mobile.sdk.common;

/** Why a load ended without an ad. */
public final class LoadAdError {

  private final String message;

  public LoadAdError(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
