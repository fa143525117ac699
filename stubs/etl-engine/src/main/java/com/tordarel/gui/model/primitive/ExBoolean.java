// generated
// Stand-in for com.tordarel.gui.model.primitive.ExBoolean (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model.primitive;

public class ExBoolean {
  public ExBoolean() { }
  public ExBoolean(boolean p0) { }
  public ExBoolean(java.lang.Boolean p0) { }
  public boolean getValue() { return false; }
}
