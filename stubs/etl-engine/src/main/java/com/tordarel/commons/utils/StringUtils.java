// Stand-in for com.tordarel.commons.utils.StringUtils (the ETL engine and its designer GUI): called members only.
package com.tordarel.commons.utils;

public class StringUtils {
  public static boolean isEmpty(java.lang.Object p0) { return false; }
  public static boolean isEmpty(java.lang.String p0) { return false; }
  public static boolean isTrimedEmpty(java.lang.String s) { return s == null || s.trim().isEmpty(); }
}
