// Stand-in for org.aldetec.util.string.TagName (the ETL engine and its designer GUI): called members only.
package org.aldetec.util.string;

public class TagName {
  public static java.lang.String decode(java.lang.String p0) { return null; }
  public static java.lang.String encode(java.lang.String p0) { return null; }
}
