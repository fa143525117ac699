// generated
// Stand-in for com.tordarel.gui.model.primitive.ExInteger (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model.primitive;

public class ExInteger {
  public ExInteger() { }
  public ExInteger(int p0) { }
  public java.lang.String getValue() { return null; }
}
