// Stand-in for com.tordarel.gui.jface.ShellUtils (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.jface;

public class ShellUtils {
  public static java.lang.Object center(java.lang.Object p0) { return null; }
}
