// generated
// Stand-in for com.tordarel.gui.model.primitive.ExString (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model.primitive;

public class ExString extends java.lang.String {
  public ExString() { }
  public ExString(java.lang.String p0) { }
  public java.lang.String getValue() { return null; }
}
