// Stand-in for com.tordarel.gui.model.primitive.ExString (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model.primitive;

public class ExString {
  public ExString() { this(null); }
  public ExString(java.lang.String value) { this.value = value; }
  private final java.lang.String value;
  @Override public boolean equals(java.lang.Object o) { return o instanceof ExString && java.util.Objects.equals(value, ((ExString) o).value); }
  public java.lang.String getValue() { return value; }
  @Override public int hashCode() { return java.util.Objects.hashCode(value); }
  @Override public java.lang.String toString() { return java.lang.String.valueOf(value); }
}
