// Stand-in for org.aldetec.util.string.CloverString (the ETL engine): the engine's mutable text value.
package org.aldetec.util.string;

public class CloverString implements CharSequence {
  private final StringBuilder value;
  public CloverString(String value) { this.value = new StringBuilder(value); }
  public int length() { return value.length(); }
  public char charAt(int index) { return value.charAt(index); }
  public CharSequence subSequence(int start, int end) { return value.subSequence(start, end); }
  public String toString() { return value.toString(); }
  public boolean equals(Object o) { return o instanceof CloverString && o.toString().equals(toString()); }
  public int hashCode() { return toString().hashCode(); }
}
