/*
 * Stand-in for the ads SDK, which no registry here serves: only what IxrotecNativeAd calls.
 */
package com.google.android.libraries.ads.mobile.sdk.common;

/** Where a loaded ad came from. */
public final class ResponseInfo {

  private final AdSourceResponseInfo loadedAdSourceResponseInfo;
  private final String adapterClassName;

  public ResponseInfo(AdSourceResponseInfo loadedAdSourceResponseInfo, String adapterClassName) {
    this.loadedAdSourceResponseInfo = loadedAdSourceResponseInfo;
    this.adapterClassName = adapterClassName;
  }

  public AdSourceResponseInfo getLoadedAdSourceResponseInfo() {
    return loadedAdSourceResponseInfo;
  }

  public String getAdapterClassName() {
    return adapterClassName;
  }
}
