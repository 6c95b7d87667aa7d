/*
 * The example app: the app's part of using IxrotecNativeAd, run under Robolectric by ExampleRun
 * (see README.md for the command and the system properties it reads).
 */
package com.ixrotec.ads.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;
import com.ixrotec.ads.IxrotecNativeAd;
import com.ixrotec.ads.IxrotecNativeAdListener;

/** Loads one ad unit, shows it in the box the properties give, then uses and destroys it. */
public class ExampleActivity extends Activity implements IxrotecNativeAdListener {

  /**
   * Created in onCreate and used by every step after it; showAndUse destroys it at the end.
   */
  private IxrotecNativeAd ad;
  /** Set once the run is over; ExampleRun waits for it. */
  volatile boolean finished;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(new FrameLayout(this));
    // The activity is both host and listener, so the ad's events land in the callbacks below.
    ad = new IxrotecNativeAd(this, this);
    // The unit id comes from example.unit and defaults to image; the inventory file decides
    // whether it fills.
    String unit = System.getProperty("example.unit", "image");
    print("load " + unit);
    // This only starts the load; showing waits for onAdLoaded.
    ad.load(unit);
  }

  @Override
  public void onAdLoaded() {
    print("onAdLoaded");
    // Runs on the UI thread once the content is attached and laid out.
    findViewById(android.R.id.content).post(this::showAndUse);
  }

  @Override
  public void onAdFailedToLoad(String reason) {
    print("onAdFailedToLoad: " + reason);
    // A failed load ends the run here, since showAndUse never runs.
    finished = true;
  }

  @Override
  public void onAdImpression() {
    print("onAdImpression");
  }

  @Override
  public void onAdClicked() {
    print("onAdClicked");
  }

  @Override
  public void onAdPaid(long valueMicros, String currencyCode, String precision) {
    print("onAdPaid: " + valueMicros + " micros " + currencyCode + " " + precision);
  }

  /**
   * Runs the whole use once: show, click, hide, show again and destroy, printing what each step
   * left behind.
   */
  private void showAndUse() {
    print("describe: " + ad.describe());
    print("identity: " + ad.identity());
    View content = findViewById(android.R.id.content);
    print("content: " + content.getWidth() + "x" + content.getHeight() + "px at density "
        + getResources().getDisplayMetrics().density);
    // show may build nothing when the box has no room, so the lookup below can return null.
    show();
    NativeAdView view = find(content, NativeAdView.class);
    if (view == null) {
      print("show: no room, nothing laid out");
    } else {
      FrameLayout.LayoutParams box = (FrameLayout.LayoutParams) view.getLayoutParams();
      print("show: layout " + layout(view) + ", ad view box left " + box.leftMargin + " top "
          + box.topMargin + " width " + box.width + " height " + box.height + " (px)");
      TextView cta = lastLeaf(view);
      print("click the call to action \"" + cta.getText() + "\"");
      // The click goes through the handler the ad put on the view, which reports onAdClicked.
      cta.performClick();
      ad.hide();
      print("hide: ad view shown " + view.isShown());
      // The same properties give the same box, so the print below expects the same view back.
      show();
      print("show again: same ad view " + (find(content, NativeAdView.class) == view)
          + ", shown " + view.isShown());
    }
    // Destroy runs on both paths, including when nothing was shown.
    ad.destroy();
    // view is null when show found no room, and then it counts as not attached.
    print("destroy: ad view attached " + (view != null && view.isAttachedToWindow())
        + ", describe \"" + ad.describe() + "\", identity \"" + ad.identity() + "\"");
    finished = true;
  }

  private void show() {
    // Properties are read anew on each show. Float.parseFloat throws on a malformed value, while
    // Integer.getInteger falls back to its default. The defaults cover the whole content, with the
    // adaptive reserve, a margin of 8 and no caps (0).
    ad.show(
        Float.parseFloat(System.getProperty("example.x", "0")),
        Float.parseFloat(System.getProperty("example.y", "0")),
        Float.parseFloat(System.getProperty("example.width", "1")),
        Float.parseFloat(System.getProperty("example.height", "1")),
        Integer.getInteger("example.reserve", IxrotecNativeAd.RESERVE_ADAPTIVE_BANNER),
        Integer.getInteger("example.margin", 8),
        Integer.getInteger("example.maxWidth", 0),
        Integer.getInteger("example.maxHeight", 0));
  }

  /**
   * Names the layout from the root LinearLayout, the ad view's first child: vertical orientation
   * is vertical, otherwise a MediaView makes it horizontal and no MediaView makes it compact.
   */
  public static String layout(NativeAdView view) {
    LinearLayout root = (LinearLayout) view.getChildAt(0);
    if (root.getOrientation() == LinearLayout.VERTICAL) {
      return "vertical";
    }
    return find(root, MediaView.class) != null ? "horizontal" : "compact";
  }

  /**
   * Pre-order depth-first search: it returns the view itself when it matches, else the first match
   * among its descendants in child order, or null.
   */
  public static <T extends View> T find(View view, Class<T> type) {
    if (type.isInstance(view)) {
      return type.cast(view);
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      for (int i = 0; i < group.getChildCount(); i++) {
        T found = find(group.getChildAt(i), type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  /** The call to action, which every layout adds last. */
  public static TextView lastLeaf(View view) {
    // Follows the last child at each level down to a leaf. An empty group gives getChildAt(-1),
    // which is null, ending the loop with null.
    while (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      view = group.getChildAt(group.getChildCount() - 1);
    }
    // The cast throws if the last leaf is not a TextView.
    return (TextView) view;
  }

  /**
   * The [example] prefix marks these lines in the test output.
   */
  private static void print(String line) {
    System.out.println("[example] " + line);
  }
}
