// Stand-in for com.tordarel.gui.dialog.FromStringSimulation (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.dialog;

public class FromStringSimulation {
  public FromStringSimulation() { }
  public FromStringSimulation(org.aldetec.metadata.DataRecordMetadata p0, java.lang.String p1, com.tordarel.gui.dialog.GridViewDataDialog p2) { }
  public java.lang.Object setCharset(java.lang.String p0) { return null; }
  public java.lang.Object start() { return null; }
}
