// generated
// Stand-in for org.aldetec.util.string.StringUtils (the ETL engine and its designer GUI): called members only.
package org.aldetec.util.string;

public class StringUtils {
  public static int count(java.lang.String p0, char p1) { return 0; }
  public boolean isBlank(java.lang.Object p0) { return false; }
  public static boolean isBlank(java.lang.String p0) { return false; }
  public static boolean isEmpty(java.lang.String p0) { return false; }
  public static java.lang.String normalizeName(java.lang.String p0) { return null; }
  public static java.lang.CharSequence normalizeString(java.lang.String p0) { return null; }
  public static java.lang.String stringToSpecChar(java.lang.String p0) { return null; }
  public static java.lang.Object trim(java.lang.StringBuilder p0) { return null; }
}
