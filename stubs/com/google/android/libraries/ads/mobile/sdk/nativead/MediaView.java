/*
 * Stand-in for the ads SDK, which no registry here serves: only what IxrotecNativeAd calls.
 */
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.content.Context;
import android.widget.ImageView;

/** Shows the ad's media: its image, as a still even for video. */
public class MediaView extends ImageView {

  public MediaView(Context context) {
    super(context);
  }

  public void setImageScaleType(ImageView.ScaleType scaleType) {
    setScaleType(scaleType);
  }

  void setMediaContent(NativeAd.MediaContent content) {
    setImageDrawable(content != null ? content.getImage().getDrawable() : null);
  }
}
