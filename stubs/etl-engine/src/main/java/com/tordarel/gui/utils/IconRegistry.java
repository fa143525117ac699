// Stand-in for com.tordarel.gui.utils.IconRegistry (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.utils;

public class IconRegistry {
  public static org.eclipse.swt.graphics.Image getImage(java.lang.String p0) { return null; }
}
