// generated
// Stand-in for com.tordarel.gui.model.ElementBase (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model;

public class ElementBase {
  public java.lang.Object getPropertyValue(java.lang.String p0) { return null; }
  public java.lang.String setPropertyValue(java.lang.String p0, java.lang.String p1) { return null; }
}
