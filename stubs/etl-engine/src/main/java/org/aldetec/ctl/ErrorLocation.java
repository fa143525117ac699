// Stand-in for org.aldetec.ctl.ErrorLocation (the ETL engine and its designer GUI): called members only.
package org.aldetec.ctl;

public class ErrorLocation {
  public ErrorLocation() { }
  public ErrorLocation(int p0, int p1, int p2, int p3) { }
  public int getBeginLine() { return 0; }
}
