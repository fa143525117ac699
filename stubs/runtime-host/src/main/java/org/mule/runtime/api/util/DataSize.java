// Stand-in for the runtime host type org.mule.runtime.api.util.DataSize: called members only.
package org.mule.runtime.api.util;

public final class DataSize {
  private final int size;
  private final DataUnit unit;
  public DataSize(int size, DataUnit unit) { this.size = size; this.unit = unit; }
  public int getSize() { return size; }
  public DataUnit getUnit() { return unit; }
  public int toBytes() { return unit.toBytes(size); }
}
