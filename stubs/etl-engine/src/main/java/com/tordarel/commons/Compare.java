// Stand-in for com.tordarel.commons.Compare (the ETL engine and its designer GUI): called members only.
package com.tordarel.commons;

public class Compare {
  public static boolean equals(java.lang.Object a, java.lang.Object b) { return java.util.Objects.equals(a, b); }
}
