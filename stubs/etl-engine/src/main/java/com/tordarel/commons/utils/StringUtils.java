// Stand-in for com.tordarel.commons.utils.StringUtils (the ETL engine and its designer GUI): called members only, doing what their names say.
package com.tordarel.commons.utils;

public class StringUtils {
  public static boolean isEmpty(java.lang.Object o) { return o == null || o.toString().isEmpty(); }
  public static boolean isEmpty(java.lang.String s) { return s == null || s.isEmpty(); }
  public static boolean isTrimedEmpty(java.lang.String s) { return s == null || s.trim().isEmpty(); }
}
