/*
 * The jobs of IxrotecNativeAd as an app calls it, with the ads SDK stand-in serving
 * src/test/resources/ads-test.properties; then the rules and error paths they rest on.
 */
package com.ixrotec.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoader;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;
import com.ixrotec.ads.example.ExampleActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The default screen lays the content out at 320x414px, density 1. */
@RunWith(RobolectricTestRunner.class)
public class IxrotecNativeAdTest {

  /**
   * Passed as the fifth argument of show, this asks for the adaptive banner band: in these tests
   * 15% of the content height, kept between 50dp and 90dp.
   */
  private static final int ADAPTIVE = IxrotecNativeAd.RESERVE_ADAPTIVE_BANNER;

  private Activity activity;
  private ViewGroup content;

  @Before
  public void setUp() {
    // Points the stub NativeAdLoader at the test inventory. The loader reads this property on
    // every load, so it must be set before any load runs.
    System.setProperty(NativeAdLoader.INVENTORY_PROPERTY, "src/test/resources/ads-test.properties");
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    // The content view then holds exactly one child until an ad is shown; showBeforeLoadIsIgnored
    // counts on that.
    activity.setContentView(new FrameLayout(activity));
    // Advances the paused main looper 100ms so the new layout is measured and laid out, since show
    // sizes its box from the content view (320x414px here).
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    content = activity.findViewById(android.R.id.content);
  }

  // --- one test a job ---------------------------------------------------------

  @Test
  public void loadReportsFillNoFillAndRequestErrors() throws InterruptedException {
    // A filled unit gives exactly one call, onAdLoaded, which load() below waits for.
    Recorder filled = new Recorder(false);
    load(filled, "full");
    assertEquals(Arrays.asList("loaded"), filled.events);

    Recorder unknown = new Recorder(false);
    // A unit with no keys in the inventory reaches the listener as a failure carrying the loader's
    // no-fill message.
    load(unknown, "missing");
    assertEquals(Arrays.asList("failed: No fill for missing"), unknown.events);

    Recorder blank = new Recorder(false);
    // A blank unit id makes the load throw, and the listener still gets exactly one failure, whose
    // reason starts with the exception's class.
    load(blank, " ");
    assertEquals(1, blank.events.size());
    assertTrue(blank.events.get(0),
        blank.events.get(0).startsWith("failed: load exception: java.lang.IllegalArgumentException"));
  }

  @Test
  public void showPlacesTheBoxBelowTheAdaptiveReserveOverTheContent() throws InterruptedException {
    IxrotecNativeAd ad = load(new Recorder(false), "full");
    // The box fills the content below the reserve: left 0, top 62, width 320 and height 414 - 62 =
    // 352.
    ad.show(0, 0, 1, 1, ADAPTIVE, 0, 0, 0);
    // 15% of 414dp is 62dp.
    assertEquals("0,62,320,352", box());
    // The ad view sits one level down, in a wrapper that show adds directly to the content view.
    assertSame(content, adView().getParent().getParent());
    NativeAdView first = adView();
    ad.show(0, 0, 1, 1, ADAPTIVE, 0, 0, 0);
    // A show with an unchanged box reuses the views already built.
    assertSame(first, adView());
    ad.show(0, 0, 1, 0.9f, ADAPTIVE, 0, 0, 0);
    // A different box, here 90% of the height, makes show build a new ad view.
    assertNotSame(first, adView());
  }

  @Test
  public void layoutShowsTheAdsAssets() throws InterruptedException {
    Recorder recorder = new Recorder(false);
    IxrotecNativeAd ad = load(recorder, "full");
    ad.show(0, 0, 1, 1, 0, 0, 0, 0);
    for (String text : new String[] {"Head", "Maker", "Body text", "Go"}) {
      // Each text asset appears in exactly one view, so no asset is drawn twice.
      assertEquals(text, 1, withText(text).size());
    }
    // The first ImageView in the tree is the icon, whose stub drawable is the solid colour the
    // inventory gives the full unit.
    assertEquals(0xFFFF0000,
        ((ColorDrawable) ExampleActivity.find(adView(), ImageView.class).getDrawable()).getColor());
    // The full ad has no star rating, so no RatingBar is added.
    assertNull(ExampleActivity.find(adView(), RatingBar.class));
    // A click on an asset other than the call to action also reaches the listener.
    withText("Head").get(0).performClick();
    assertTrue(recorder.events.contains("clicked"));
    // Destroyed first, so the next adView() lookup finds only the video ad's view.
    ad.destroy();

    // Stars in place of the advertiser, no icon, and "Open" for an empty call to action.
    IxrotecNativeAd video = load(new Recorder(false), "video");
    video.show(0, 0, 1, 1, 0, 0, 0, 0);
    assertEquals(4.0f, ExampleActivity.find(adView(), RatingBar.class).getRating(), 0f);
    assertTrue(withText("Studio").isEmpty());
    assertEquals(1, withText("Open").size());
    // With no icon, the first ImageView in the tree is the MediaView, which extends ImageView.
    assertTrue(ExampleActivity.find(adView(), ImageView.class) instanceof MediaView);
  }

  @Test
  public void colorsShowAtTheNextRebuild() throws InterruptedException {
    IxrotecNativeAd ad = load(new Recorder(false), "full");
    ad.show(0, 0, 1, 1, 0, 0, 0, 0);
    // The argument order is background, call-to-action background, call-to-action text, as the
    // assertions below read them.
    ad.setColors(0xFF000000, 0xFF00AA00, 0xFF111111);
    // The box is the same, so the views are reused and the call to action keeps its default
    // 0xFF1A73E8; setColors alone rebuilds nothing.
    ad.show(0, 0, 1, 1, 0, 0, 0, 0);
    assertEquals(0xFF1A73E8, background(ExampleActivity.lastLeaf(adView())));
    // A new height forces a rebuild, which applies all three colours, the first one to the
    // NativeAdView itself.
    ad.show(0, 0, 1, 0.9f, 0, 0, 0, 0);
    TextView cta = ExampleActivity.lastLeaf(adView());
    assertEquals(0xFF00AA00, background(cta));
    assertEquals(0xFF111111, cta.getCurrentTextColor());
    assertEquals(0xFF000000, background(adView()));
  }

  @Test
  public void hideKeepsTheAdAndShowBringsTheSameViewBack() throws InterruptedException {
    IxrotecNativeAd ad = load(new Recorder(false), "full");
    ad.show(0, 0, 1, 1, 0, 0, 0, 0);
    NativeAdView view = adView();
    ad.hide();
    // hide leaves the view not shown but keeps the loaded ad, so identity still answers.
    assertFalse(view.isShown());
    assertEquals("Head|Maker", ad.identity());
    ad.show(0, 0, 1, 1, 0, 0, 0, 0);
    // The box did not change, so show after hide brings back the very same view.
    assertSame(view, adView());
    assertTrue(view.isShown());
  }

  @Test
  public void destroyRemovesTheViewsAndSilencesTheAd() throws InterruptedException {
    Recorder recorder = new Recorder(false);
    IxrotecNativeAd ad = load(recorder, "full");
    ad.show(0, 0, 1, 1, 0, 0, 0, 0);
    TextView cta = ExampleActivity.lastLeaf(adView());
    ad.destroy();
    // A second destroy is accepted and changes nothing.
    ad.destroy();
    assertNull(adView());
    assertEquals("", ad.describe());
    assertEquals("", ad.identity());
    // The old call-to-action view is now detached, and a click on it no longer reaches the
    // listener.
    cta.performClick();
    assertFalse(recorder.events.contains("clicked"));
    // show after destroy builds nothing.
    ad.show(0, 0, 1, 1, 0, 0, 0, 0);
    assertNull(adView());
  }

  @Test
  public void describeNamesTheSourceWithItsFallbacks() throws InterruptedException {
    Recorder recorder = new Recorder(false);
    IxrotecNativeAd ad = new IxrotecNativeAd(activity, recorder);
    assertEquals("", ad.describe());
    // The parts are headline, advertiser, source name and whether the media is video, joined with
    // " | ".
    assertEquals("Head | Maker | Net | video=false", load(recorder, "full").describe());
    // An empty source name falls back to the adapter, no response info to "?".
    assertEquals("Clip | Studio | com.example.VideoAdapter | video=true",
        load(new Recorder(false), "video").describe());
    // A missing advertiser is printed as the word null.
    assertEquals("Plain | null | ? | video=false", load(new Recorder(false), "plain").describe());
  }

  @Test
  public void identityIsHeadlineAndAdvertiser() throws InterruptedException {
    Recorder recorder = new Recorder(false);
    assertEquals("", new IxrotecNativeAd(activity, recorder).identity());
    // identity joins headline and advertiser with |.
    assertEquals("Head|Maker", load(recorder, "full").identity());
  }

  @Test
  public void adEventsReachTheListenerOnce() throws InterruptedException {
    Recorder recorder = new Recorder(false);
    IxrotecNativeAd ad = load(recorder, "full");
    ad.show(0, 0, 1, 1, 0, 0, 0, 0);
    // The click comes before the rebuild below.
    ExampleActivity.lastLeaf(adView()).performClick();
    // Rebuilding the view for a new box registers the ad again, yet the impression and paid events
    // are not raised a second time; paid follows the impression directly.
    ad.show(0, 0, 1, 0.9f, 0, 0, 0, 0);
    assertEquals(Arrays.asList("loaded", "impression", "paid 1500 USD PRECISE", "clicked"),
        recorder.events);
  }

  // --- the rules the jobs rest on ---------------------------------------------

  @Test
  public void boxFollowsReserveMarginAndCaps() throws InterruptedException {
    IxrotecNativeAd ad = load(new Recorder(false), "full");
    // No room: the adaptive band (62px) lies below the box's bottom, or the margin eats the width.
    ad.show(0, 0, 1, 0.1f, ADAPTIVE, 0, 0, 0);
    // A 160px margin on each side of the 320px width leaves zero width.
    ad.show(0, 0, 1, 1, 0, 160, 0, 0);
    // Neither show built a view: when there is no room, show lays out nothing.
    assertNull(adView());
    // Edges 32..288 x 41..248; the top goes down to the reserve, then a 10dp margin on each side.
    ad.show(0.1f, 0.1f, 0.8f, 0.5f, 100, 10, 0, 0);
    // Left 32 + 10 = 42, top 100 + 10 = 110, width 256 - 20 = 236, height 248 - 10 - 110 = 128.
    assertEquals("42,110,236,128", box());
    // A negative reserve other than the adaptive one keeps nothing; caps centre what they cut.
    ad.show(0, 0.1f, 1, 0.5f, -5, 0, 200, 100);
    // The box is 320 wide and spans 41..248 (207px). Capped to 200x100 it is centred: left (320 -
    // 200) / 2 = 60, and top 41 plus about half the 107px cut, giving 94.
    assertEquals("60,94,200,100", box());
  }

  @Test
  @Config(qualifiers = "w400dp-h1000dp-xhdpi")
  public void adaptiveReserveStopsAt90dp() throws InterruptedException {
    load(new Recorder(false), "full").show(0, 0, 1, 1, ADAPTIVE, 0, 0, 0);
    // At xhdpi (density 2), 15% of the content height is well over 90dp, so the reserve stops at
    // 90dp, which is 180px.
    assertEquals(180, ((FrameLayout.LayoutParams) adView().getLayoutParams()).topMargin);
  }

  @Test
  @Config(qualifiers = "h300dp")
  public void adaptiveReserveStartsAt50dp() throws InterruptedException {
    load(new Recorder(false), "full").show(0, 0, 1, 1, ADAPTIVE, 0, 0, 0);
    // At 300dp tall, 15% is at most 45dp, below the 50dp floor, so the reserve is 50dp, or 50px at
    // the default density 1.
    assertEquals(50, ((FrameLayout.LayoutParams) adView().getLayoutParams()).topMargin);
  }

  @Test
  public void layoutIsChosenFromTheBoxInDp() throws InterruptedException {
    IxrotecNativeAd ad = load(new Recorder(false), "full");
    ad.show(0, 0, 1, 1, 0, 0, 0, 0);
    // The full-content box, 320x414px, has room for media above the text.
    assertEquals("vertical", ExampleActivity.layout(adView()));
    // 166px tall leaves too little media height for vertical.
    ad.show(0, 0.5f, 1, 0.4f, 0, 0, 0, 0);
    assertEquals("horizontal", ExampleActivity.layout(adView()));
    // A box 62px tall is compact.
    ad.show(0, 0, 1, 0.15f, 0, 0, 0, 0);
    assertEquals("compact", ExampleActivity.layout(adView()));
    // Vertical needs 160dp inside the padding: 176px is enough, 160px is not.
    ad.show(0, 0, 0.55f, 1, 0, 0, 0, 0);
    assertEquals("vertical", ExampleActivity.layout(adView()));
    ad.show(0, 0, 0.5f, 1, 0, 0, 0, 0);
    assertEquals("compact", ExampleActivity.layout(adView()));
    // Without media every box is compact.
    ad.destroy();
    // The plain unit has no media, so even the full-content box is compact.
    load(new Recorder(false), "plain").show(0, 0, 1, 1, 0, 0, 0, 0);
    assertEquals("compact", ExampleActivity.layout(adView()));
  }

  @Test
  public void loadThatCompletesAfterDestroyIsThrownAway() throws InterruptedException {
    // Every instance loads on one thread, so a listener that holds it queues the next loads.
    CountDownLatch release = new CountDownLatch(1);
    // Its failure callback blocks the shared load thread for up to 5 seconds, until release, so
    // the load of ad below cannot run yet.
    Recorder holder = new Recorder(false) {
      @Override
      public void onAdFailedToLoad(String reason) {
        try {
          release.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
          // Restores the interrupt flag, which await cleared when it threw.
          Thread.currentThread().interrupt();
        }
        super.onAdFailedToLoad(reason);
      }
    };
    // The missing unit fails at once, and holder then keeps the load thread busy.
    new IxrotecNativeAd(activity, holder).load("missing");
    Recorder late = new Recorder(false);
    IxrotecNativeAd ad = new IxrotecNativeAd(activity, late);
    ad.load("full");
    // destroy runs while the full load is still queued behind holder.
    ad.destroy();
    release.countDown();
    // This load queues behind the full one, so once it reports, the full load has finished and its
    // result was thrown away.
    load(new Recorder(false), "full");
    // No event reaches the destroyed ad's listener, and describe shows no ad.
    assertEquals(new ArrayList<String>(), late.events);
    assertEquals("", ad.describe());
  }

  @Test
  public void reloadReplacesTheShownAdAtTheNextShow() throws InterruptedException {
    Recorder recorder = new Recorder(false);
    IxrotecNativeAd ad = load(recorder, "full");
    ad.show(0, 0, 1, 1, 0, 0, 0, 0);
    TextView oldCta = ExampleActivity.lastLeaf(adView());
    // The reload runs on the load thread while the old ad stays on screen.
    ad.load("video");
    // Every instance loads on one thread, so the reload is done once this load is.
    load(new Recorder(false), "plain");
    // Drains the main looper so any task the finished reload posted there has run before show.
    shadowOf(Looper.getMainLooper()).idle();
    // The box is unchanged, yet the new ad is shown, so a swapped ad forces a rebuild.
    ad.show(0, 0, 1, 1, 0, 0, 0, 0);
    assertEquals(1, withText("Clip").size());
    assertTrue(withText("Head").isEmpty());
    // The old ad's call-to-action view no longer reaches the listener.
    oldCta.performClick();
    assertFalse(recorder.events.contains("clicked"));
  }

  @Test
  public void showBeforeLoadIsIgnored() {
    // No ad is loaded, so show adds nothing and the content keeps only the FrameLayout from setUp.
    new IxrotecNativeAd(activity, new Recorder(false)).show(0, 0, 1, 1, 0, 0, 0, 0);
    assertEquals(1, content.getChildCount());
  }

  @Test
  public void listenerThatThrowsBreaksNothing() throws InterruptedException {
    // record adds the event and counts down before throwing, so the failure is still recorded.
    Recorder failing = new Recorder(true);
    load(failing, "missing");
    IxrotecNativeAd ad = load(new Recorder(true), "full");
    ad.show(0, 0, 1, 1, 0, 0, 0, 0);
    // Every callback of this second listener throws: loaded, impression, paid and click.
    ExampleActivity.lastLeaf(adView()).performClick();
    // A later load still completes, so the shared load thread kept working after the throwing
    // callbacks.
    load(new Recorder(false), "full");
    assertEquals(Arrays.asList("failed: No fill for missing"), failing.events);
    // The ad whose listener threw still holds its content.
    assertEquals("Head|Maker", ad.identity());
  }

  // --- helpers ----------------------------------------------------------------

  /** The app's listener: records each call, then throws when asked to. */
  private static class Recorder implements IxrotecNativeAdListener {
    /**
     * Copy-on-write because callbacks arrive on the load thread while the test thread reads the
     * list.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * The first event of any kind releases it, so load() can wait for either loaded or failed.
     */
    final CountDownLatch done = new CountDownLatch(1);
    private final boolean throwing;

    Recorder(boolean throwing) {
      this.throwing = throwing;
    }

    private void record(String event) {
      events.add(event);
      done.countDown();
      // Throwing after recording keeps the event in the list for the assertions.
      if (throwing) {
        throw new IllegalStateException("app fault");
      }
    }

    @Override
    public void onAdLoaded() {
      record("loaded");
    }

    @Override
    public void onAdFailedToLoad(String reason) {
      record("failed: " + reason);
    }

    @Override
    public void onAdImpression() {
      record("impression");
    }

    @Override
    public void onAdClicked() {
      record("clicked");
    }

    @Override
    public void onAdPaid(long valueMicros, String currencyCode, String precision) {
      record("paid " + valueMicros + " " + currencyCode + " " + precision);
    }
  }

  /**
   * Starts the load and waits up to 5 seconds for the first callback, failing the test on timeout.
   * It returns the ad whether the load filled or failed.
   */
  private IxrotecNativeAd load(Recorder recorder, String unit) throws InterruptedException {
    IxrotecNativeAd ad = new IxrotecNativeAd(activity, recorder);
    ad.load(unit);
    assertTrue("no load result", recorder.done.await(5, TimeUnit.SECONDS));
    return ad;
  }

  /**
   * Depth-first search of the content view; it returns null once the ad is destroyed or when show
   * had no room.
   */
  private NativeAdView adView() {
    return ExampleActivity.find(content, NativeAdView.class);
  }

  /**
   * Reads the box as left margin, top margin, width and height in px, the form the assertions
   * compare.
   */
  private String box() {
    FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) adView().getLayoutParams();
    return p.leftMargin + "," + p.topMargin + "," + p.width + "," + p.height;
  }

  /** The ad's views that show the text, as a user would find them. */
  private List<View> withText(String text) {
    ArrayList<View> views = new ArrayList<>();
    // Matching is by case-insensitive containment, so a search for Head would also count a view
    // reading Headline.
    adView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
    return views;
  }

  private static int background(View view) {
    // The cast assumes the ad's views get GradientDrawable backgrounds; the colour comes from its
    // colour state list.
    return ((GradientDrawable) view.getBackground()).getColor().getDefaultColor();
  }
}
