/*
 * Stand-in for the ads SDK, which no registry here serves: only what IxrotecNativeAd calls.
 */
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Holds the views of one ad. Once an ad is registered, a click on any of its asset views is the
 * ad's click, and the first attach to a window its impression.
 */
public class NativeAdView extends FrameLayout {

  private View headlineView;
  private View bodyView;
  private View callToActionView;
  private View iconView;
  private View starRatingView;
  private View advertiserView;
  /** Cleared by destroy, which ends the events. */
  private NativeAd nativeAd;

  public NativeAdView(Context context) {
    super(context);
  }

  public void setHeadlineView(View view) {
    headlineView = view;
  }

  public void setBodyView(View view) {
    bodyView = view;
  }

  public void setCallToActionView(View view) {
    callToActionView = view;
  }

  public void setIconView(View view) {
    iconView = view;
  }

  public void setStarRatingView(View view) {
    starRatingView = view;
  }

  public void setAdvertiserView(View view) {
    advertiserView = view;
  }

  public void registerNativeAd(NativeAd ad, MediaView mediaView) {
    nativeAd = ad;
    if (mediaView != null) {
      mediaView.setMediaContent(ad.getMediaContent());
    }
    View[] assets = {
      headlineView, bodyView, callToActionView, iconView, starRatingView, advertiserView, mediaView
    };
    for (View asset : assets) {
      if (asset != null) {
        asset.setOnClickListener(
            v -> {
              NativeAd current = nativeAd;
              if (current != null) {
                current.recordClick();
              }
            });
      }
    }
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    NativeAd current = nativeAd;
    if (current != null) {
      current.recordImpression();
    }
  }

  public void destroy() {
    nativeAd = null;
  }
}
