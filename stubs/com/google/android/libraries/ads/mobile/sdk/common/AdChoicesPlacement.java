/*
 * Stand-in for the ads SDK, which no registry here serves: only what IxrotecNativeAd calls.
 */
package com.google.android.libraries.ads.mobile.sdk.common;

/** Corner for the AdChoices overlay; the stand-in draws none. */
public enum AdChoicesPlacement {
  TOP_RIGHT
}
