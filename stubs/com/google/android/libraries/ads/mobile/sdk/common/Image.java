/*
 * Stand-in for the ads SDK, which no registry here serves: only what IxrotecNativeAd calls.
 */
package com.google.android.libraries.ads.mobile.sdk.common;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/** An ad image: a plain placeholder of one solid colour. */
public final class Image {

  private final int color;

  public Image(int color) {
    this.color = color;
  }

  public Drawable getDrawable() {
    return new ColorDrawable(color);
  }
}
