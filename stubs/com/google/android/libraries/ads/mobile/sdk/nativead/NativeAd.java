/*
 * Stand-in for the ads SDK, which no registry here serves: only what IxrotecNativeAd calls.
 */
package com.google.android.libraries.ads.mobile.sdk.nativead;

import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.Image;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;

/** One loaded ad, its assets as NativeAdLoader read them from the inventory. */
public final class NativeAd {

  public enum NativeAdType {
    NATIVE
  }

  public enum NativeMediaAspectRatio {
    ANY
  }

  /** The ad's image or video, shown as a still image. */
  public static final class MediaContent {

    private final boolean hasVideoContent;
    private final Image image;

    MediaContent(boolean hasVideoContent, Image image) {
      this.hasVideoContent = hasVideoContent;
      this.image = image;
    }

    public boolean getHasVideoContent() {
      return hasVideoContent;
    }

    Image getImage() {
      return image;
    }
  }

  private final String headline;
  private final String advertiser;
  private final String body;
  private final String callToAction;
  private final Double starRating;
  private final Image icon;
  private final MediaContent mediaContent;
  private final ResponseInfo responseInfo;
  /** Paid at the impression; null when the unit gives no value. */
  private final AdValue paidValue;

  private volatile NativeAdEventCallback adEventCallback;
  private volatile boolean destroyed;
  private boolean impressionRecorded;

  NativeAd(String headline, String advertiser, String body, String callToAction,
      Double starRating, Image icon, MediaContent mediaContent, ResponseInfo responseInfo,
      AdValue paidValue) {
    this.headline = headline;
    this.advertiser = advertiser;
    this.body = body;
    this.callToAction = callToAction;
    this.starRating = starRating;
    this.icon = icon;
    this.mediaContent = mediaContent;
    this.responseInfo = responseInfo;
    this.paidValue = paidValue;
  }

  public String getHeadline() {
    return headline;
  }

  public String getAdvertiser() {
    return advertiser;
  }

  public String getBody() {
    return body;
  }

  public String getCallToAction() {
    return callToAction;
  }

  public Double getStarRating() {
    return starRating;
  }

  public Image getIcon() {
    return icon;
  }

  public MediaContent getMediaContent() {
    return mediaContent;
  }

  public ResponseInfo getResponseInfo() {
    return responseInfo;
  }

  public void setAdEventCallback(NativeAdEventCallback callback) {
    adEventCallback = callback;
  }

  /** Ends the ad: no event is raised after this. */
  public void destroy() {
    destroyed = true;
    adEventCallback = null;
  }

  /** The first impression only, followed by the paid event when the unit has a value. */
  void recordImpression() {
    NativeAdEventCallback callback = adEventCallback;
    if (destroyed || impressionRecorded || callback == null) {
      return;
    }
    impressionRecorded = true;
    callback.onAdImpression();
    if (paidValue != null) {
      callback.onAdPaid(paidValue);
    }
  }

  void recordClick() {
    NativeAdEventCallback callback = adEventCallback;
    if (!destroyed && callback != null) {
      callback.onAdClicked();
    }
  }
}
