// Stand-in for com.tordarel.gui.editors.spreadsheet.mapping.model.HeaderRangesGroup (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.editors.spreadsheet.mapping.model;

public class HeaderRangesGroup {
  public HeaderRangesGroup() { }
  public HeaderRangesGroup(org.eclipse.swt.graphics.Point p0) { }
  public java.lang.Object setCloverField(java.lang.String p0) { return null; }
  public java.lang.Object setSkip(int p0) { return null; }
}
