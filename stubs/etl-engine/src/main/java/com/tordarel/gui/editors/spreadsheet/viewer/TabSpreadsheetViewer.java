// Stand-in for com.tordarel.gui.editors.spreadsheet.viewer.TabSpreadsheetViewer (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.editors.spreadsheet.viewer;

public class TabSpreadsheetViewer {
  public TabSpreadsheetViewer() { }
  public TabSpreadsheetViewer(org.eclipse.swt.widgets.Composite p0, int p1, boolean p2) { }
  public org.eclipse.swt.widgets.Control getControl() { return null; }
  public java.lang.Object setInputURL(java.net.URL p0, java.lang.Object p1, boolean p2) { return null; }
}
