/*
 * Stand-in for the ads SDK, which no registry here serves: only what IxrotecNativeAd calls.
 */
package com.google.android.libraries.ads.mobile.sdk.nativead;

import com.google.android.libraries.ads.mobile.sdk.common.AdChoicesPlacement;
import com.google.android.libraries.ads.mobile.sdk.common.VideoOptions;
import java.util.List;

/**
 * A request for one ad unit. The stand-in serves every ad whatever the types, aspect ratio,
 * AdChoices corner and video options, so it keeps only the ad unit id.
 */
public final class NativeAdRequest {

  private final String adUnitId;

  private NativeAdRequest(String adUnitId) {
    this.adUnitId = adUnitId;
  }

  String getAdUnitId() {
    return adUnitId;
  }

  public static final class Builder {

    private final String adUnitId;

    public Builder(String adUnitId, List<NativeAd.NativeAdType> adTypes) {
      if (adUnitId == null || adUnitId.trim().isEmpty()) {
        throw new IllegalArgumentException("ad unit id is null or blank");
      }
      this.adUnitId = adUnitId;
    }

    public Builder setMediaAspectRatio(NativeAd.NativeMediaAspectRatio ratio) {
      return this;
    }

    public Builder setAdChoicesPlacement(AdChoicesPlacement placement) {
      return this;
    }

    public Builder setVideoOptions(VideoOptions options) {
      return this;
    }

    public NativeAdRequest build() {
      return new NativeAdRequest(adUnitId);
    }
  }
}
