/*
 * Groups seven public int constants in a nested class, with no methods or other logic.
 */
package com.google.android.gms.ads.a;

/**
 * Resource identifiers.
 */
public final class a {

  /**
   * Values rise by exactly one from s1 through s7, so their order follows their numbering.
   */
  public static final class a_2 {
    public static final int s1 = 2131558674;
    public static final int s2 = 2131558675;
    public static final int s3 = 2131558676;
    public static final int s4 = 2131558677;
    public static final int s5 = 2131558678;
    public static final int s6 = 2131558679;
    public static final int s7 = 2131558680;
  }
}
