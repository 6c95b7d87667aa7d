/*
 * Loads one native ad on a shared background thread, keeps it in a volatile field, and on request
 * lays it out as a hand-built NativeAdView inside a full-size FrameLayout added over the
 * activity's content. The load path ends in deliverLoaded, which wires the ad's events to the
 * listener and publishes the ad. show, hide and destroy post their work to the UI thread, the only
 * place the container, the ad view and the saved box are touched. show turns fractional
 * coordinates into a pixel box, and buildAdView picks a vertical, horizontal or compact layout
 * from that box's size in dp. The destroyed flag, set before any UI work is posted, makes later
 * load results and shows back out.
 */
package com.ixrotec.ads;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.libraries.ads.mobile.sdk.common.AdChoicesPlacement;
import com.google.android.libraries.ads.mobile.sdk.common.AdSourceResponseInfo;
import com.google.android.libraries.ads.mobile.sdk.common.AdValue;
import com.google.android.libraries.ads.mobile.sdk.common.Image;
import com.google.android.libraries.ads.mobile.sdk.common.LoadAdError;
import com.google.android.libraries.ads.mobile.sdk.common.ResponseInfo;
import com.google.android.libraries.ads.mobile.sdk.common.VideoOptions;
import com.google.android.libraries.ads.mobile.sdk.nativead.MediaView;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAd;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdEventCallback;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoader;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdLoaderCallback;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdRequest;
import com.google.android.libraries.ads.mobile.sdk.nativead.NativeAdView;

import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A single native ad, loaded on a background thread and shown as a
 * view-based {@link NativeAdView} in a box over the activity's content.
 * Call {@link #destroy} when done, or the ad stays on screen.
 */
public final class IxrotecNativeAd {

  private static final String TAG = "IxrotecNativeAd";

  /**
   * Passed as reserveTopDp: keeps the height of an adaptive banner
   * (50..90dp, from the screen height) clear at the top.
   */
  public static final int RESERVE_ADAPTIVE_BANNER = -1;
  /** Bounds of the adaptive banner height. */
  private static final int RESERVE_ADAPTIVE_MIN_DP = 50;
  private static final int RESERVE_ADAPTIVE_MAX_DP = 90;
  /** Layout sizes in dp. */
  private static final int PADDING_DP = 8;
  private static final int HEADER_DP = 44;
  private static final int CTA_DP = 40;
  private static final int MIN_MEDIA_DP = 120;
  private static final int TEXT_SMALL_DP = 11;
  private static final int TEXT_BODY_DP = 12;
  private static final int TEXT_LARGE_DP = 15;
  private static final int BODY_LINE_DP = 16;
  private static final int GAP_DP = 6;

  /**
   * Static and single-threaded, so load calls from every instance are queued and started one at a
   * time.
   */
  private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();

  private final Activity activity;
  private final IxrotecNativeAdListener listener;
  /**
   * Pixels per dp, read once at construction; dp() and every layout size below scale by it.
   */
  private final float density;

  private int backgroundColor = 0xFFFFFFFF;
  private int ctaColor = 0xFF1A73E8;
  private int ctaTextColor = 0xFFFFFFFF;
  /**
   * Written by destroy on the caller's thread and read by the load callback and by show on the UI
   * thread, hence volatile; once true it is never reset.
   */
  private volatile boolean destroyed;

  /**
   * Set by the load callback and cleared by destroy on the UI thread; readers copy it to a local
   * first so a concurrent clear cannot null it between the check and the use.
   */
  private volatile NativeAd nativeAd;
  /**
   * adView and container are created, replaced and cleared only inside UI-thread runnables.
   */
  private NativeAdView adView;
  private FrameLayout container;
  // Last laid-out box in pixels; the ad view is rebuilt only when it changes.
  private int boxLeft = -1;
  private int boxTop = -1;
  private int boxWidth = -1;
  private int boxHeight = -1;

  public IxrotecNativeAd(Activity activity, IxrotecNativeAdListener listener) {
    this.activity = activity;
    this.listener = listener;
    this.density = activity.getResources().getDisplayMetrics().density;
  }

  /**
   * Colors are read only inside buildAdView, so they take effect at the next rebuild, which show
   * does only when the box changes or no ad view exists.
   */
  public void setColors(int backgroundColor, int ctaColor, int ctaTextColor) {
    this.backgroundColor = backgroundColor;
    this.ctaColor = ctaColor;
    this.ctaTextColor = ctaTextColor;
  }

  /** Loads the native ad. Safe to call on any thread. */
  public void load(String adUnitId) {
    // The task catches any Throwable from building the request or starting the load and reports it
    // as a failure through the listener instead of letting it escape on the loader thread.
    LOADER.execute(
        () -> {
          try {
            NativeAdLoader.load(
                new NativeAdRequest.Builder(adUnitId,
                        Collections.singletonList(NativeAd.NativeAdType.NATIVE))
                    .setMediaAspectRatio(NativeAd.NativeMediaAspectRatio.ANY)
                    .setAdChoicesPlacement(AdChoicesPlacement.TOP_RIGHT)
                    .setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build())
                    .build(),
                new NativeAdLoaderCallback() {
                  @Override
                  public void onAdFailedToLoad(LoadAdError error) {
                    // A null error still produces a failure callback, with a fixed reason.
                    deliverFailure(error != null ? error.getMessage() : "unknown error");
                  }

                  @Override
                  public void onNativeAdLoaded(NativeAd ad) {
                    deliverLoaded(ad);
                  }
                });
          } catch (Throwable t) {
            Log.e(TAG, "load failed", t);
            deliverFailure("load exception: " + t);
          }
        });
  }

  /**
   * Shows the ad in a rect given as fractions of the content view.
   * {@code reserveTopDp} keeps the top clear ({@link #RESERVE_ADAPTIVE_BANNER}
   * for an adaptive banner's height), {@code marginDp} insets every side,
   * and positive {@code maxWidthDp}/{@code maxHeightDp} cap the size,
   * centering the ad in the space left over.
   */
  public void show(
      float x,
      float y,
      float width,
      float height,
      int reserveTopDp,
      int marginDp,
      int maxWidthDp,
      int maxHeightDp) {
    // Exceptions during layout are logged and swallowed, so a failed show leaves the ad off screen
    // without any listener call.
    activity.runOnUiThread(
        () -> {
          try {
            showOnUiThread(
                x, y, width, height, reserveTopDp, marginDp, maxWidthDp, maxHeightDp);
          } catch (Throwable t) {
            Log.e(TAG, "show failed", t);
          }
        });
  }

  /** Hides the ad views without destroying (keeps the loaded ad). */
  public void hide() {
    // Only visibility changes; the ad view and the saved box stay, so a later show with the same
    // box just makes the container visible again without rebuilding.
    activity.runOnUiThread(
        () -> {
          if (container != null) {
            container.setVisibility(View.GONE);
          }
        });
  }

  /** Destroys the native ad and removes its views. Safe to call twice. */
  public void destroy() {
    // Set before posting so a load that completes, or a show already queued, sees it and backs
    // out.
    destroyed = true;
    activity.runOnUiThread(
        () -> {
          try {
            // The container is detached from whatever parent it has, normally the content frame it
            // was added to.
            if (container != null) {
              ViewParent parent = container.getParent();
              if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(container);
              }
              container = null;
            }
            if (adView != null) {
              adView.destroy();
              adView = null;
            }
            // The field is read and cleared before destroying, so describe and identity return
            // empty from here on.
            NativeAd ad = nativeAd;
            nativeAd = null;
            if (ad != null) {
              ad.destroy();
            }
          } catch (Throwable t) {
            Log.e(TAG, "destroy failed", t);
          }
        });
  }

  /**
   * Describes the loaded ad: headline, advertiser, ad source and whether
   * it has video. Empty when nothing is loaded.
   */
  public String describe() {
    // Works on a snapshot of the field so a concurrent destroy cannot clear it mid-call.
    NativeAd ad = nativeAd;
    if (ad == null) {
      return "";
    }
    // "?" remains when there is no response info or reading it throws; otherwise the loaded
    // source's name is used, falling back to the adapter class name when that name is empty.
    String source = "?";
    try {
      ResponseInfo info = ad.getResponseInfo();
      if (info != null) {
        AdSourceResponseInfo source_info = info.getLoadedAdSourceResponseInfo();
        source = source_info != null && !TextUtils.isEmpty(source_info.getName())
            ? source_info.getName()
            : info.getAdapterClassName();
      }
    } catch (Throwable ignored) { }
    // video is false when the ad has no media content.
    boolean video = ad.getMediaContent() != null && ad.getMediaContent().getHasVideoContent();
    // A null headline or advertiser is printed as "null" by string concatenation.
    return ad.getHeadline() + " | " + ad.getAdvertiser() + " | " + source + " | video=" + video;
  }

  /**
   * Content key of the loaded creative (headline and advertiser).
   * Empty when nothing is loaded.
   */
  public String identity() {
    NativeAd current = nativeAd;
    if (current == null) {
      return "";
    }
    // Null parts become the text "null", so the key is never null once an ad is loaded.
    return current.getHeadline() + "|" + current.getAdvertiser();
  }

  // --- load callbacks ------------------------------------------------------

  private void deliverLoaded(NativeAd ad) {
    // A load that completes after destroy is thrown away at once and the listener hears nothing.
    if (destroyed) {
      ad.destroy();
      return;
    }
    // Each listener call is wrapped so an exception in app code is logged rather than thrown back
    // into the SDK's callback.
    ad.setAdEventCallback(new NativeAdEventCallback() {
      @Override
      public void onAdImpression() {
        try {
          listener.onAdImpression();
        } catch (Throwable t) {
          Log.e(TAG, "listener", t);
        }
      }

      @Override
      public void onAdClicked() {
        try {
          listener.onAdClicked();
        } catch (Throwable t) {
          Log.e(TAG, "listener", t);
        }
      }

      @Override
      public void onAdPaid(AdValue value) {
        try {
          // The precision type is passed on as its String.valueOf form.
          listener.onAdPaid(
              value.getValueMicros(),
              value.getCurrencyCode(),
              String.valueOf(value.getPrecisionType()));
        } catch (Throwable t) {
          Log.e(TAG, "listener", t);
        }
      }
    });
    NativeAd previous = nativeAd;
    // Published before the second check: if destroy's UI-thread part ran before this write, it
    // found no ad, so the recheck destroys the ad here instead of leaving it alive.
    nativeAd = ad;
    if (previous != null) {
      // A reload replaces the earlier ad: its view is dropped, so the next show builds one for
      // this ad, and the earlier ad is destroyed.
      activity.runOnUiThread(
          () -> {
            if (adView != null) {
              container.removeView(adView);
              adView.destroy();
              adView = null;
            }
            previous.destroy();
          });
    }
    // destroy() may have run meanwhile
    if (destroyed) {
      nativeAd = null;
      ad.destroy();
      return;
    }
    try {
      listener.onAdLoaded();
    } catch (Throwable t) {
      Log.e(TAG, "listener", t);
    }
  }

  /**
   * Reached from the SDK's failure callback or from the loader task's catch; the listener's own
   * exceptions are logged.
   */
  private void deliverFailure(String reason) {
    try {
      listener.onAdFailedToLoad(reason);
    } catch (Throwable t) {
      Log.e(TAG, "listener", t);
    }
  }

  // --- UI thread -----------------------------------------------------------

  private void showOnUiThread(
          float reqLeft, float reqTop, float reqWidth, float reqHeight,
          int reserveTopDp, int marginDp,
          int maxWidthDp, int maxHeightDp) {
    // Nothing is drawn until an ad is loaded; a show before that is ignored, not queued.
    NativeAd currentAd = nativeAd;
    if (destroyed || currentAd == null) {
      return;
    }
    // size of the content view, or of the screen before it is laid out
    View content = activity.findViewById(android.R.id.content);
    int avail_w = content != null ? content.getWidth() : 0;
    int avail_h = content != null ? content.getHeight() : 0;
    // The content view reports zero size before its first layout, so the full display size is used
    // instead.
    if (avail_w <= 0 || avail_h <= 0) {
      DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
      avail_w = metrics.widthPixels;
      avail_h = metrics.heightPixels;
    }

    // Each edge is rounded on its own; e.g. x 0.1 and width 0.8 on a 1080px-wide view give left
    // 108 and right 972.
    int left = Math.round(reqLeft * avail_w);
    int right = Math.round((reqLeft + reqWidth) * avail_w);
    int top = Math.round(reqTop * avail_h);
    int bottom = Math.round((reqTop + reqHeight) * avail_h);
    // the top never goes above the reserved band; the adaptive band is
    // 15% of the height in dp, within 50..90dp
    int adaptive_dp =
        Math.max(
            RESERVE_ADAPTIVE_MIN_DP,
            Math.min(RESERVE_ADAPTIVE_MAX_DP, Math.round(avail_h / density * 0.15f)));
    // Example: a 2400px-tall view at density 3 is 800dp, 15% of that is 120, clamped to 90, so the
    // band is 270px; negative values other than the adaptive marker reserve nothing through the
    // max with 0.
    int effective_reserve_dp = reserveTopDp == RESERVE_ADAPTIVE_BANNER
        ? adaptive_dp : reserveTopDp;
    top = Math.max(
        top,
        dp(Math.max(0, effective_reserve_dp)));

    // The margin shrinks the rect on all four sides; with left 108, right 972 and 8dp at density 3
    // (24px), ask_left is 132 and w is 816.
    int margin = dp(marginDp);
    int ask_left = left + margin;
    int ask_top = top + margin;
    int w = right - margin - ask_left;
    int h = bottom - margin - ask_top;

    // size caps center the ad in the space they free
    int maxW = dp(maxWidthDp);
    int maxH = dp(maxHeightDp);
    // A 200dp cap (600px) on that 816px width moves ask_left by 108 to 240 and sets w to 600; caps
    // of zero or below are ignored.
    if (maxWidthDp > 0 && w > maxW) {
      ask_left += (w - maxW) / 2;
      w = maxW;
    }
    if (maxHeightDp > 0 && h > maxH) {
      ask_top += (h - maxH) / 2;
      h = maxH;
    }
    // A rect narrower than twice the margin, or pushed down past its bottom by the reserved band,
    // ends here without touching the views.
    if (w <= 0 || h <= 0) {
      Log.w(TAG, "no room for the native ad: " + w + "x" + h);
      return;
    }

    // Added once at full size over the content, so the ad's margins below place it in
    // content-frame coordinates.
    if (container == null) {
      container = new FrameLayout(activity);
      activity.addContentView(container, new ViewGroup.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }
    // Any change of position or size rebuilds, since the layout choice depends on the box; this is
    // also when new colors show up.
    if (adView == null || ask_left != boxLeft || ask_top != boxTop
        || w != boxWidth || h != boxHeight) {
      // buildAdView registers the same NativeAd with the fresh view before the old view is removed
      // below.
      adView = buildAdView(currentAd, w, h);
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h);
      params.leftMargin = ask_left;
      params.topMargin = ask_top;
      params.gravity = Gravity.START | Gravity.TOP;
      container.removeAllViews();
      container.addView(adView, params);
      boxLeft = ask_left;
      boxTop = ask_top;
      boxWidth = w;
      boxHeight = h;
    }
    container.setVisibility(View.VISIBLE);
    // Raised on each show so views added to the content later do not cover the ad.
    container.bringToFront();
  }

  private NativeAdView buildAdView(NativeAd ad, int w, int h) {
    // Inner size in dp after padding on both sides; e.g. 900px at density 3 is 300dp, minus 16,
    // giving 284.
    float wDp = w / density - 2f * PADDING_DP;
    float hDp = h / density - 2f * PADDING_DP;
    // rounded background with a hairline border
    NativeAdView av = new NativeAdView(activity);
    GradientDrawable frame = new GradientDrawable();
    frame.setColor(backgroundColor);
    frame.setCornerRadius(dp(10));
    // Half a dp by integer division, but at least 1px; density 3 gives 1px, density 4 gives 2px.
    frame.setStroke(Math.max(1, dp(1) / 2), 0x33000000);
    av.setBackground(frame);
    LinearLayout root = new LinearLayout(activity);
    root.setPadding(dp(PADDING_DP), dp(PADDING_DP), dp(PADDING_DP), dp(PADDING_DP));
    av.addView(root, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));

    boolean hasMedia = ad.getMediaContent() != null;
    boolean hasBody = !TextUtils.isEmpty(ad.getBody());
    // two body lines only in tall boxes
    int bodyLines = hasBody ? (hDp >= 320 ? 2 : 1) : 0;
    // media gets the height the header, CTA and body leave; the body is
    // dropped when that is below the minimum media height
    float mediaH = hDp - (HEADER_DP + GAP_DP + CTA_DP + GAP_DP
        + (bodyLines > 0 ? GAP_DP + bodyLines * BODY_LINE_DP : 0));
    // With hDp 284: one body line, so mediaH is 284 - (44+6+40+6+6+16) = 166, enough for media; at
    // hDp 200 it would be 82, so the body is dropped and mediaH becomes 104, still under 120,
    // which rules out the vertical layout.
    if (hasMedia && mediaH < MIN_MEDIA_DP && bodyLines > 0) {
      bodyLines = 0;
      mediaH = hDp - (HEADER_DP + GAP_DP + CTA_DP + GAP_DP);
    }
    // As wide as 16:9 of the height allows but at most half the width; e.g. hDp 140 and wDp 400
    // give min(248.9, 200) = 200, which passes the horizontal test since 400 - 200 >= 150.
    float landscapeMediaW = Math.min(hDp * 16f / 9f, wDp * 0.5f);
    // Vertical is chosen first whenever the media fits at 120dp and the box is at least 160dp
    // wide; horizontal is tried only after that.
    boolean wantVertical = hasMedia && mediaH >= MIN_MEDIA_DP && wDp >= 160f;
    MediaView media;
    if (wantVertical) {
      media = buildVertical(av, root, ad, bodyLines);
    } else if (hasMedia && hDp >= MIN_MEDIA_DP && landscapeMediaW >= MIN_MEDIA_DP
        && wDp - landscapeMediaW >= 150f) {
      media = buildHorizontal(av, root, ad, landscapeMediaW, hDp);
    } else {
      // compact: header and CTA in one row, no media
      buildCompact(av, root, ad, hDp);
      media = null;
    }

    // Registration uses the asset views the builders set on av; media is null in the compact
    // layout, which has no MediaView.
    av.registerNativeAd(ad, media);
    return av;
  }

  /** Single-row layout for small rects, without media. */
  private void buildCompact(NativeAdView av, LinearLayout root, NativeAd ad, float hDp) {
    root.setOrientation(LinearLayout.HORIZONTAL);
    root.setGravity(Gravity.CENTER_VERTICAL);
    // Two headline lines once the row is at least 60dp tall.
    int headline_lines = hDp >= 60f ? 2 : 1;
    // The icon follows the row height within 24..56dp; e.g. hDp 40 gives a 40dp icon and a 40dp
    // CTA, while hDp 20 gives 24dp for both.
    int icon_dp = (int) Math.max(24, Math.min(56, hDp));
    root.addView(
        buildHeader(av, ad, icon_dp, headline_lines),
        new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f));
    int cta_dp = (int) Math.max(24, Math.min(CTA_DP, hDp));
    // Fixed 96dp wide; the header takes the rest of the row through its weight.
    LinearLayout.LayoutParams ctaParams = new LinearLayout.LayoutParams(dp(96), dp(cta_dp));
    ctaParams.leftMargin = dp(8);
    addCallToAction(av, root, ad, ctaParams);
  }

  /** Media left, text column right. */
  private MediaView buildHorizontal(
      NativeAdView av, LinearLayout root, NativeAd ad, float mediaW, float hDp) {
    root.setOrientation(LinearLayout.HORIZONTAL);
    MediaView media = buildMedia();
    root.addView(media, new LinearLayout.LayoutParams(dp(mediaW), MATCH_PARENT));

    LinearLayout text_col = new LinearLayout(activity);
    text_col.setOrientation(LinearLayout.VERTICAL);
    LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, MATCH_PARENT, 1f);
    textParams.leftMargin = dp(8);
    root.addView(text_col, textParams);

    int headerLines = hDp >= 150f ? 2 : 1;
    text_col.addView(buildHeader(av, ad, 36, headerLines),
        new LinearLayout.LayoutParams(MATCH_PARENT, dp(HEADER_DP)));
    // body lines that fit between header and CTA (at most 4); without a
    // body a spacer keeps the CTA at the bottom
    int body_lines = Math.max(0, Math.min(4,
        (int) Math.floor((hDp - HEADER_DP - GAP_DP - CTA_DP - GAP_DP) / BODY_LINE_DP)));
    // Lines that fit, e.g. hDp 150 gives floor((150 - 96) / 16) = 3; under 112dp the count is 0
    // and the spacer is used.
    if (body_lines > 0 && !TextUtils.isEmpty(ad.getBody())) {
      TextView body = text(ad.getBody(), TEXT_BODY_DP, 0xFF555555, false, body_lines);
      LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
      bodyParams.topMargin = dp(GAP_DP);
      text_col.addView(body, bodyParams);
      av.setBodyView(body);
    } else {
      View spacer = new View(activity);
      text_col.addView(spacer, new LinearLayout.LayoutParams(0, 0, 1f));
    }
    addCallToAction(av, text_col, ad,
        new LinearLayout.LayoutParams(MATCH_PARENT, dp(CTA_DP)));
    return media;
  }

  private void addCallToAction(NativeAdView av, LinearLayout parent, NativeAd ad,
      LinearLayout.LayoutParams params) {
    String cta = ad.getCallToAction();
    // An empty call to action falls back to the text "Open".
    TextView ctaView = text(TextUtils.isEmpty(cta) ? "Open" : cta, 14, ctaTextColor, true, 1);
    ctaView.setGravity(Gravity.CENTER);
    GradientDrawable ctaBg = new GradientDrawable();
    ctaBg.setColor(ctaColor);
    ctaBg.setCornerRadius(dp(GAP_DP));
    ctaView.setBackground(ctaBg);
    // gap above the button in a column
    if (params.topMargin == 0 && parent.getOrientation() == LinearLayout.VERTICAL) {
      params.topMargin = dp(GAP_DP);
    }
    parent.addView(ctaView, params);
    av.setCallToActionView(ctaView);
  }

  /** Portrait layout: header row, full-width media, body, CTA. */
  private MediaView buildVertical(
      NativeAdView av, LinearLayout root, NativeAd ad, int bodyLines) {
    root.setOrientation(LinearLayout.VERTICAL);
    // The icon is 40dp, reusing the CTA height, inside the 44dp header row.
    root.addView(
        buildHeader(av, ad, CTA_DP, 1),
        new LinearLayout.LayoutParams(MATCH_PARENT, dp(HEADER_DP)));
    MediaView media = buildMedia();
    // Zero height with weight 1 gives the media whatever the header, body and CTA leave, the space
    // estimated as mediaH in buildAdView.
    LinearLayout.LayoutParams mediaParams = new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f);
    mediaParams.topMargin = dp(GAP_DP);
    root.addView(media, mediaParams);
    if (bodyLines > 0) {
      // bodyLines is nonzero only when the body text is non-empty, as computed in buildAdView.
      TextView body = text(ad.getBody(), TEXT_BODY_DP, 0xFF555555, false, bodyLines);
      LinearLayout.LayoutParams bodyParams =
          new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
      bodyParams.topMargin = dp(GAP_DP);
      root.addView(body, bodyParams);
      av.setBodyView(body);
    }
    addCallToAction(av, root, ad,
        new LinearLayout.LayoutParams(MATCH_PARENT, dp(CTA_DP)));
    return media;
  }

  /** Shared header row: icon, headline, "Ad" badge + stars/advertiser. */
  private LinearLayout buildHeader(
      NativeAdView av, NativeAd ad, int icon_dp, int headline_lines) {
    LinearLayout header = new LinearLayout(activity);
    header.setOrientation(LinearLayout.HORIZONTAL);
    header.setGravity(Gravity.CENTER_VERTICAL);
    // The icon view is added and registered only when the ad has an icon image; otherwise the
    // headline column fills the row.
    Drawable icon = drawable(ad.getIcon());
    if (icon != null) {
      ImageView iconView = new ImageView(activity);
      iconView.setImageDrawable(icon);
      iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      LinearLayout.LayoutParams iconParams =
          new LinearLayout.LayoutParams(dp(icon_dp), dp(icon_dp));
      iconParams.rightMargin = dp(8);
      header.addView(iconView, iconParams);
      av.setIconView(iconView);
    }
    LinearLayout left = new LinearLayout(activity);
    left.setOrientation(LinearLayout.VERTICAL);
    left.setGravity(Gravity.CENTER_VERTICAL);
    header.addView(left, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f));
    // The headline is always added and registered, even when empty, since text() turns null into
    // an empty string.
    TextView headline = text(ad.getHeadline(), TEXT_LARGE_DP, 0xFF202020, true, headline_lines);
    left.addView(headline, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    av.setHeadlineView(headline);

    LinearLayout sub = new LinearLayout(activity);
    sub.setOrientation(LinearLayout.HORIZONTAL);
    sub.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
    subParams.topMargin = dp(2);
    left.addView(sub, subParams);

    TextView adLabel = text("Ad", 10, 0xFFFFFFFF, true, 1);
    GradientDrawable adPill = new GradientDrawable();
    adPill.setColor(0xFFF4B400);  // amber badge
    adPill.setCornerRadius(dp(3));
    adLabel.setBackground(adPill);
    adLabel.setPadding(dp(4), 0, dp(4), 0);
    sub.addView(adLabel, new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT));

    // A positive star rating is shown instead of the advertiser; only one of the two is registered
    // with the ad view.
    Double stars = ad.getStarRating();
    if (stars != null && stars > 0) {
      RatingBar bar = new RatingBar(
          activity, null, android.R.attr.ratingBarStyleSmall);
      bar.setNumStars(5);
      bar.setStepSize(0.5f);
      bar.setRating(stars.floatValue());
      bar.setIsIndicator(true);
      LinearLayout.LayoutParams ratingParams =
          new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
      ratingParams.leftMargin = dp(GAP_DP);
      sub.addView(bar, ratingParams);
      av.setStarRatingView(bar);
    } else if (!TextUtils.isEmpty(ad.getAdvertiser())) {
      TextView advertiser =
          text(ad.getAdvertiser(), TEXT_SMALL_DP, 0xFF777777, false, 1);
      LinearLayout.LayoutParams advertiserParams =
          new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
      advertiserParams.leftMargin = dp(GAP_DP);
      sub.addView(advertiser, advertiserParams);
      av.setAdvertiserView(advertiser);
    }
    return header;
  }

  /**
   * Text is ellipsized at the end after the given line count and sized in dp, so it does not
   * follow the user's font scale.
   */
  private TextView text(String s, int textSizeDp, int color, boolean bold, int lines) {
    TextView view = new TextView(activity);
    view.setText(s != null ? s : "");
    view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSizeDp);
    view.setTextColor(color);
    view.setIncludeFontPadding(false);
    if (bold) {
      view.setTypeface(Typeface.DEFAULT_BOLD);
    }
    view.setMaxLines(lines);
    view.setEllipsize(TextUtils.TruncateAt.END);
    return view;
  }

  private MediaView buildMedia() {
    MediaView media = new MediaView(activity);
    // fit, so the creative is never cropped
    media.setImageScaleType(ImageView.ScaleType.FIT_CENTER);
    return media;
  }

  /**
   * A null image gives a null drawable, which buildHeader treats as no icon.
   */
  private static Drawable drawable(Image image) {
    return image != null ? image.getDrawable() : null;
  }

  /**
   * Rounded to the nearest pixel; e.g. 8dp at density 2.625 is 21px.
   */
  private int dp(float value) {
    return Math.round(value * density);
  }
}
