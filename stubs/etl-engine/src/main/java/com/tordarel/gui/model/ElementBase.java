// generated
// Stand-in for com.tordarel.gui.model.ElementBase (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model;

public class ElementBase extends com.tordarel.gui.model.GraphMetadata {
  public java.lang.Object getPropertyValue(java.lang.String p0) { return null; }
  public java.lang.Object setPropertyValue(java.lang.String p0, java.lang.String p1) { return null; }
}
