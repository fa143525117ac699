// generated
// Stand-in for com.tordarel.gui.dialog.GridViewDataDialog (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.dialog;

public class GridViewDataDialog {
  public GridViewDataDialog() { }
  public GridViewDataDialog(org.eclipse.swt.widgets.Shell p0, java.lang.String p1, boolean p2) { }
  public org.mule.tooling.core.model.IMuleProject create() { return null; }
  public java.lang.Object getShell() { return null; }
  public boolean getValue() { return false; }
  public int open() { return 0; }
  public java.lang.Object setEditable(boolean p0) { return null; }
  public java.lang.Object setMetadata(org.aldetec.metadata.DataRecordMetadata p0) { return null; }
}
