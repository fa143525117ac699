// Stand-in for the runtime host type org.mule.runtime.api.util.DataUnit: called members only.
package org.mule.runtime.api.util;

public enum DataUnit {
  BYTE(1L), KB(1024L), MB(1024L * 1024), GB(1024L * 1024 * 1024);
  private final long factor;
  DataUnit(long factor) { this.factor = factor; }
  public int toBytes(int size) { return Math.toIntExact(size * factor); }
}
