// Stand-in for com.tordarel.gui.GuiPlugin (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui;

public class GuiPlugin {
  public static java.lang.Object logErrorMessage(java.lang.String p0, java.lang.Exception p1) { return null; }
  public static java.lang.Object logErrorMessage(java.lang.String p0, java.lang.InterruptedException p1) { return null; }
  public static java.lang.Object logErrorMessage(java.lang.String p0, java.lang.Throwable p1) { return null; }
}
