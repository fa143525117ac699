// Stand-in for com.tordarel.gui.model.primitive.ExInteger (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model.primitive;

public class ExInteger {
  public ExInteger() { this(null); }
  public ExInteger(java.lang.Integer value) { this.value = value; }
  private final java.lang.Integer value;
  @Override public boolean equals(java.lang.Object o) { return o instanceof ExInteger && java.util.Objects.equals(value, ((ExInteger) o).value); }
  public java.lang.Integer getValue() { return value; }
  @Override public int hashCode() { return java.util.Objects.hashCode(value); }
  @Override public java.lang.String toString() { return java.lang.String.valueOf(value); }
}
