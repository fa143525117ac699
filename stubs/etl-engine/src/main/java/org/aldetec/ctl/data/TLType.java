// Stand-in for org.aldetec.ctl.data.TLType (the ETL engine and its designer GUI): called members only.
package org.aldetec.ctl.data;

public class TLType {
  public boolean isBoolean() { return false; }
  public boolean isByteArray() { return false; }
  public boolean isDate() { return false; }
  public boolean isDecimal() { return false; }
  public boolean isDouble() { return false; }
  public boolean isInteger() { return false; }
  public boolean isList() { return false; }
  public boolean isLong() { return false; }
  public boolean isString() { return false; }
  public boolean isVoid() { return false; }
  public java.lang.String name() { return null; }
}
