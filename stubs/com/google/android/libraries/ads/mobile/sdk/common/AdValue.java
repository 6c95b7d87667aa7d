/*
 * Stand-in for the ads SDK, which no registry here serves: only what IxrotecNativeAd calls.
 */
package com.google.android.libraries.ads.mobile.sdk.common;

/** What an impression earned, as the inventory gives it. */
public final class AdValue {

  /** How exact the value is. */
  public enum PrecisionType {
    UNKNOWN,
    ESTIMATED,
    PUBLISHER_PROVIDED,
    PRECISE
  }

  private final long valueMicros;
  private final String currencyCode;
  private final PrecisionType precisionType;

  public AdValue(long valueMicros, String currencyCode, PrecisionType precisionType) {
    this.valueMicros = valueMicros;
    this.currencyCode = currencyCode;
    this.precisionType = precisionType;
  }

  public long getValueMicros() {
    return valueMicros;
  }

  public String getCurrencyCode() {
    return currencyCode;
  }

  public PrecisionType getPrecisionType() {
    return precisionType;
  }
}
