/*
 * Stand-in for the ads SDK, which no registry here serves: only what IxrotecNativeAd calls.
 */
package com.google.android.libraries.ads.mobile.sdk.nativead;

import android.graphics.Color;
import com.google.android.libraries.ads.mobile.sdk.common.AdSourceResponseInfo;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.Image;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Serves ads from an inventory: the properties file that the system property ads.inventory
 * names, else stubs/ads.properties. A unit's keys are its id, a dot and the field (see
 * stubs/ads.properties); a unit with no key there is a no fill. Calls back on the caller's thread.
 */
public final class NativeAdLoader {

  public static final String INVENTORY_PROPERTY = "ads.inventory";
  public static final String DEFAULT_INVENTORY = "stubs/ads.properties";

  private NativeAdLoader() {}

  /**
   * Unlike the SDK, which requests ads from its servers, this stub rereads a local inventory file
   * on each call and fills from its keys. A missing or unreadable file throws UncheckedIOException
   * instead of reaching the callback.
   */
  public static void load(NativeAdRequest request, NativeAdLoaderCallback callback) {
    String path = System.getProperty(INVENTORY_PROPERTY, DEFAULT_INVENTORY);
    Properties inventory = new Properties();
    try (Reader in = Files.newBufferedReader(Paths.get(path))) {
      inventory.load(in);
    } catch (IOException e) {
      throw new UncheckedIOException("inventory " + path, e);
    }
    String prefix = request.getAdUnitId() + ".";
    if (inventory.stringPropertyNames().stream().noneMatch(key -> key.startsWith(prefix))) {
      callback.onAdFailedToLoad(new LoadAdError("No fill for " + request.getAdUnitId()));
      return;
    }
    String media = inventory.getProperty(prefix + "media", "none");
    NativeAd.MediaContent mediaContent = media.equals("none")
        ? null
        : new NativeAd.MediaContent(media.equals("video"),
            image(inventory.getProperty(prefix + "media.color", "#9E9E9E")));
    String stars = inventory.getProperty(prefix + "stars");
    String source = inventory.getProperty(prefix + "source");
    String adapter = inventory.getProperty(prefix + "adapter");
    ResponseInfo responseInfo = source == null && adapter == null
        ? null
        : new ResponseInfo(source != null ? new AdSourceResponseInfo(source) : null, adapter);
    String micros = inventory.getProperty(prefix + "paid.micros");
    AdValue paid = micros == null
        ? null
        : new AdValue(Long.parseLong(micros), inventory.getProperty(prefix + "paid.currency"),
            AdValue.PrecisionType.valueOf(
                inventory.getProperty(prefix + "paid.precision", "UNKNOWN")));
    callback.onNativeAdLoaded(new NativeAd(
        inventory.getProperty(prefix + "headline"),
        inventory.getProperty(prefix + "advertiser"),
        inventory.getProperty(prefix + "body"),
        inventory.getProperty(prefix + "cta"),
        stars != null ? Double.valueOf(stars) : null,
        image(inventory.getProperty(prefix + "icon")),
        mediaContent,
        responseInfo,
        paid));
  }

  private static Image image(String color) {
    return color != null ? new Image(Color.parseColor(color)) : null;
  }
}
