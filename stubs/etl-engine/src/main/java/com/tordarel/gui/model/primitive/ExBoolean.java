// Stand-in for com.tordarel.gui.model.primitive.ExBoolean (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model.primitive;

public class ExBoolean {
  public ExBoolean() { this(null); }
  public ExBoolean(java.lang.Boolean value) { this.value = value; }
  private final java.lang.Boolean value;
  @Override public boolean equals(java.lang.Object o) { return o instanceof ExBoolean && java.util.Objects.equals(value, ((ExBoolean) o).value); }
  public java.lang.Boolean getValue() { return value; }
  @Override public int hashCode() { return java.util.Objects.hashCode(value); }
  @Override public java.lang.String toString() { return java.lang.String.valueOf(value); }
}
