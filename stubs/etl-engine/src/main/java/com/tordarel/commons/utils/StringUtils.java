// generated
// Stand-in for com.tordarel.commons.utils.StringUtils (the ETL engine and its designer GUI): called members only.
package com.tordarel.commons.utils;

public class StringUtils {
  public boolean isEmpty(java.lang.Object p0) { return false; }
  public static boolean isEmpty(java.lang.String p0) { return false; }
  public java.lang.Object isTrimedEmpty(java.lang.String p0) { return null; }
}
