// Stand-in for com.tordarel.gui.dialog.GridViewDataDialog (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.dialog;

public class GridViewDataDialog extends org.eclipse.jface.dialogs.Dialog {
  public GridViewDataDialog(org.eclipse.swt.widgets.Shell p0, java.lang.String p1, boolean p2) { super(p0); }
  public java.lang.String getValue() { return null; }
  public java.lang.Object setEditable(boolean p0) { return null; }
  public java.lang.Object setMetadata(org.aldetec.metadata.DataRecordMetadata p0) { return null; }
}
